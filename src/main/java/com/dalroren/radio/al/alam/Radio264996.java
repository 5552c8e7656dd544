/*
 * Shows a fixed playlist of radio stations in a RecyclerView and plays them through a bound
 * AudioService, mirroring its state in a control bar of title, elapsed time and play, pause and
 * stop buttons. The playlist is either built at once from resource arrays, or, when those arrays
 * need expanding, loaded, expanded and saved by the Radio264996_PlaylistManager service. That
 * service hands the result back through its static shared playlist and a local broadcast that
 * PlaylistManagerReceiver handles, while AudioServiceReceiver updates the controls only while the
 * service holds this activity's playlist. onStart binds to the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so every callback that
 * touches audioService must tolerate it being null. Item context menus chain two managed dialogs
 * for track info, and a permission sequence (write settings, then storage, then
 * SetRingtoneService) for ringtone, notification and alarm sounds.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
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
 * An activity showing the list of radio stations of a playlist, with controls for playing them
 * through the AudioService.
 */
public class Radio264996 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Last toolbar swatch received in onToolbarSwatchReady; it becomes the background colour of
     * the music controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved under StatusText and restored in onCreate; the Stopped handling also compares it with
     * the no_track string.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy; it stays
     * null until the first bind completes, so every use is guarded.
     */
    @Nullable
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Reflects the cache connection: set true on connect and false on disconnect.
     */
    private boolean cacheBound;
    /**
     * Non-null only while the cache connection is up; when it is null the download, delete and
     * queue actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    @Nullable
    private AudioCacheService audioCacheService;
    /**
     * Non-null exactly while registered with broadcastManager, between onStart and onStop; the
     * null check in onStart keeps it from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Same lifetime as the other receivers: created and registered in onStart, unregistered and
     * nulled in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, which runs before onStart, where all three receivers are registered
     * with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache check; onStop cancels it and drops the reference so it cannot post results
     * to a stopped activity.
     */
    @Nullable
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll view to remember the position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog, saved across recreation and reapplied after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * Dialog fields are held here rather than in the views so they survive recreation through the
     * instance state bundle under the TrackInfo* keys.
     */
    @Nullable
    String trackInfoTitle;
    @Nullable
    String trackInfoAlbum;
    @Nullable
    String trackInfoArtist;
    @Nullable
    String trackInfoYear;
    @Nullable
    String trackInfoShoutcast;
    @Nullable
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; a non-null value is saved
     * as GettingTrackInfo so a recreated activity knows a fetch was under way.
     */
    @Nullable
    AudioItem trackInfoItem;
    /**
     * The running fetch for the track info; listeners drop their result when this is null, which
     * is how cancelling the progress dialog or finishing early discards late results.
     */
    @Nullable
    TrackInfoTask trackInfoTask;
    /**
     * Text reported by the last failed stream metadata request with code -3 or -1, persisted under
     * LastBad7Html and compared by isNewBadHtml before a new stream request.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; refreshList or
     * onServiceConnected, whichever runs with both playlist and service ready, clears it after one
     * attempt.
     */
    private boolean autoPlay;
    /**
     * Set when the instance is retained for a configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Tiles (primary view)
    protected RecyclerView recyclerView;
    /**
     * Also used to save and restore the first fully visible row across pauses.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Shared by every instance of this activity and used to decide whether the parent activity can
     * be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * The refresh action item, or null whenever the menu lacks it; startRefreshAnimation records a
     * pending request instead of animating when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu existed; onCreateOptionsMenu
     * starts it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; true only for an expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers reset it, and
     * it is saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; it is replaced by load and expand broadcasts, and by the service's
     * own instance when the service already holds the same playlist, so both then share one
     * current index.
     */
    private Playlist playlist;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    @Nullable
    private TrackInfoLoader cacheHelper;
    /**
     * The control bar views below are looked up lazily with findViewById; null means not looked up
     * yet or absent from the layout, and onStop nulls some of them so the next use finds them
     * again.
     */
    @Nullable
    private SeekBar seekBar;
    @Nullable
    private TextView timeCurrentView;
    @Nullable
    private TextView trackTitleView;
    @Nullable
    private ImageButton playButton;
    @Nullable
    private ImageButton pauseButton;
    @Nullable
    private ImageButton stopButton;
    /**
     * -1 by default; it is passed to StationNames.getName to build the fallback share text when no
     * track text is available.
     */
    int stationId = -1;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) of a ringtone request waiting on a
     * permission or the settings screen; -1 means none is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position that goes with pendingRequestType; both are reset to -1 together whenever
     * the request finishes or is abandoned.
     */
    private int pendingRequestIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast statusToast = null;
    /**
     * Accent colours start at this placeholder until applyToolbarTheme runs at the end of onCreate
     * and again on each swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int darkAccentColor = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart and playTrack do not bind twice while a
     * connection is pending; reset in onStop together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Ringtone, notification and alarm entries start disabled and sharing enabled; these flags
     * gate both the context menu entries and their handlers in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick will apply to the elapsed time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts run on the thread that built it; used to show the track
     * info dialog and toasts after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int initialRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh launch, or -1; it takes priority
     * over autoPlay, which would play index 0.
     */
    private int autoPlayTrack = -1;

    /**
     * Blinks the elapsed time text while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Applies the state chosen on the previous tick and then flips it; since
                // blinkVisible starts false, the first tick hides the text and the next shows it.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // With no bound service nothing is rescheduled, which ends the once-a-second loop
            // until syncPlaybackState posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position yet, so the text shows
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // It reposts itself only while playing, so pausing or stopping ends the loop
                    // without an explicit removal.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio264996.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the elapsed time text is kept current, rescheduled on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio264996.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the now-playing share text from an AudioItem.
     * Uses title (+ optional album, artist, year) and the stream URI.
     */
    private String buildNowPlayingText(@Nullable AudioItem item) {
        // With no item the result is the listening_to text with an empty name; the share handlers
        // then may substitute the station name.
        if (item == null) {
            return getString(R.string.listening_to, "");
        }

        String title = item.title;
        // A missing title falls back to the item URI, and if that is also empty the empty-name
        // text is returned; in the URI case no tags or second URI are appended.
        if (title == null || title.length() <= 0) {
            title = item.uri;
            if (title == null || title.length() <= 0) {
                return getString(R.string.listening_to, "");
            }
            title = item.uri;
        } else {
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // Tags present are appended in parentheses in the order album, artist, year,
            // comma-separated; for title Song with album A and year 1999 and no artist, the text
            // becomes Song (A, 1999).
            if (hasAlbum || hasArtist || hasYear) {
                title = title + " (";

                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }

                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }

                title += ")";
            }

            // Remote items also get their URI after a space, so the shared text carries something
            // a recipient can open.
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title = title + " ";
                }

                title = title + item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE permission before calling setAsRingtone.
     */
    private void requestStorageThenSetRingtone(int ringtoneType, int position) {
        // The pair is stored before any permission work so onRequestPermissionsResult and the
        // dialog handlers can find the position again after the asynchronous round trip.
        pendingRequestType = ringtoneType;
        pendingRequestIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for an explanation, the confirmation dialog is shown first
            // and the real request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending menu type doubles as the request code, so
                                        // onRequestPermissionsResult can map codes 1, 2 and 3 back
                                        // to the sound type.
                                        ActivityCompat.requestPermissions(Radio264996.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, so the system prompt appears directly with the menu type
                // as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission is already granted, so the sound is set at once and the pending pair
            // cleared.
            switch (ringtoneType) {
                case 1:
                case 2:
                case 3:
                    // Menu types map to service types 1 ringtone, 2 notification and 4 alarm; for
                    // example menu type 3 calls setAsRingtone(position, 4). The case falls through
                    // to default so the pending pair is cleared after setting.
                    setAsRingtone(position, ringtoneType == 1 ? 1 : (ringtoneType == 2 ? 2 : 4));
                default:
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
            }
        }
    }

    /**
     * Requests the PlaylistManager service to load the saved playlist file.
     */
    private void loadPlaylistFile(long maxAgeMilliSecs) {
        // Asks the playlist manager to read the saved JSON file; it replies with PLAYLIST_LOADED,
        // or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist from
        // resources instead.
        Intent addIntent = new Intent(
                "com.dalroren.radio.al.alam.Radio264996.PlaylistManager.action.LOAD",
                null,
                this,
                Radio264996_PlaylistManager.class
        );
        addIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264996_playlist.json");
        addIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs
        );
        startService(addIntent);
    }

    /**
     * Displays the Track Info dialog with the given track and stream information.
     */
    private void showTrackInfo(AudioItem track, StreamInfo streamInfo) {
        // Clearing the task first makes any later listener callback return early, and clearing the
        // item keeps onSaveInstanceState from reopening the progress dialog after recreation.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted so it runs after the current callback, whichever callback
            // requested it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the progress dialog entirely, so the next showDialog(3) builds a fresh
                    // one and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    String streamInfoString = "";
                    // StreamInfo.empty() is compared by identity, so only real metadata produces
                    // the stream lines.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        // A known song title is placed below the station title after a blank line.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + eol + eol + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        streamInfoString = getString(
                                streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + getString(
                                R.string.metadata_current_listeners,
                                streamInfo.currentListeners,
                                streamInfo.uniqueListeners
                        ) + eol + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol + getString(
                                R.string.metadata_max_listeners,
                                streamInfo.maxListeners
                        ) + eol + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    // Streams carry no tags, so artist, album and year are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = streamInfoString;
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills the dialog from the fields set above each time it is
                    // shown.
                    showDialog(2);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode of the current playlist and persists it to shared preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, @Nullable String toastMessage) {
        // The activity's playlist and the service's playlist can be separate objects, so both are
        // updated; the saved PLAYLIST_MODE is what getPlaylistMode prefers on later reads.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before any playlist reload
                // reads it.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode of the current playlist and persists it to shared preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, @Nullable String toastMessage) {
        // Repeat mode goes through the service's setter, while the local playlist field is set
        // directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE; getPlaylistMode reads only PLAYLIST_MODE, and reloaded
                // playlists take their repeat mode from the previous playlist object.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a confirm dialog with OK/Cancel buttons.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener
    ) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // the cancel listener covers back presses and outside taps, which trigger neither button.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Updates the play/pause button visibility based on current playback state.
     */
    private void updatePlayPauseButtons(boolean hide) {
        // Callers pass whether the service is playing; the pause button shows only when it is
        // playing and holds this activity's playlist, otherwise the play button shows, so exactly
        // one of the two is visible.
        boolean isMyPlaylist = hide && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isMyPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isMyPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the given HTML string differs from the last known bad HTML.
     */
    private boolean isNewBadHtml(@Nullable String html) {
        // Returns false for null and for a value equal to lastBadHtml; onPrepareDialog passes the
        // item URI and skips the stream request when this is false.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Saves the pending request and shows a confirm dialog prompting the user to allow "Modify
     * system settings", which is required before setting any type of ringtone.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int position) {
        // Stored before showing the dialog because the settings screen returns through
        // onActivityResult, which needs the pair to continue with the storage step.
        pendingRequestType = ringtoneType;
        pendingRequestIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system Modify system settings page for this package;
                                // request code 50 lets onActivityResult recognise the return.
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Shows a toast message, reusing the same toast.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored; the toast is created once with empty text and its
        // text replaced on each call.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Applies the given accent color and the theme's dark accent to the player controls.
     *
     * @param accentColor The accent color to apply to the UI. -1 means use the color of the
     *                    toolbar_theme attribute.
     */
    private void applyToolbarTheme(int accentColor) {
        // 0xFFFFFFFF, which is -1 as an int, is the sentinel for using the text colour of the
        // toolbar_theme attribute; if that attribute is unset, the previously stored accent colour
        // is kept.
        if (accentColor == 0xFFFFFFFF) {
            // This setting means to use the theme color
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // The dark accent defaults to the accent and is replaced by the theme's accent colour when
        // toolbar_theme resolves.
        darkAccentColor = this.accentColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            darkAccentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeAttr),
                    this.accentColor);
        }

        // Icons are tinted with SRC_IN, so only their shapes take the accent colour; the title and
        // elapsed time use it as text colour.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts the SetRingtoneService to set the audio item at the given position as a ringtone,
     * notification sound or alarm sound.
     *
     * @param position     Position of audioitem in playlist
     * @param ringtoneType 1 for ringtone, 2 for notification sound, 4 for alarm sound
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // The service copies the sound through external storage, so nothing is attempted unless it
        // is mounted; a failure toast names the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(
                        position) : null;
                if (audioItem != null) {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the sound type.
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        boolean hasPhone = hasPhoneService();
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // allowed on devices without telephony.
                        if (hasPhone || ringtoneType != 1) {
                            // Start the service to do the work
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM",
                                    audioItem
                            );
                            intent.putExtra(
                                    "com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder
                            );
                            intent.putExtra(
                                    "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType
                            );
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Sets the elapsed time text in the audio control bar.
     */
    private void setTimeText(String text) {
        // The view is looked up only once it is needed, and the lookup is repeated while it stays
        // missing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the title in the audio control bar to the given text.
     */
    private void setTrackTitle(String title) {
        // The text is recorded before the view lookup, so it is saved even when the control bar
        // lacks a title view.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Tells the audio service to start playing the given track index in the current playlist.
     */
    private void playTrack(int trackIndex) {
        // The local index is set first so the list and later syncs agree on the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter, so a position the list does not hold plays nothing.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(
                trackIndex) : null;
        // Playback needs a bound service; with none, only the local index changed.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The service supplies its own action names, and TRACK_INDEX picks the track in the
            // playlist handed over just before.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view forces syncPlaybackState, which sets the title only
            // when that view is null, to refresh the title.
            trackTitleView = null;
            // If not yet bound, the same intent is used to bind, and onServiceConnected then syncs
            // the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    /**
     * Takes service sound types 1, 2 and 4, not menu types; any other value, including menu type
     * 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Returns the event name that should be used when logging Analytics events for this activity.
     */
    private static String getAnalyticsEventName() {
        // Lower-cases the prefix, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Launches the PlaylistManager service to expand the playlist files.
     */
    private void expandPlaylist() {
        // Expansion reads the track arrays, fills the template playlist, saves it to the JSON file
        // and broadcasts PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent(
                "com.dalroren.radio.al.alam.Radio264996.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio264996_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264996/radio_playlist_1041433_437239_264996";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The template is handed over through the manager's static shared playlist before the
        // service starts, so it must be set first.
        Playlist template = expander.build();
        Radio264996_PlaylistManager.setSharedPlaylist(template);
        expandIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264996_track_files
        );
        expandIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264996_track_titles
        );
        expandIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264996_track_descriptions
        );
        expandIntent.putExtra(
                "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264996_track_types
        );
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264996_playlist.json");
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * (Re)Creates the list of audio tracks from the current playlist.
     */
    private void refreshList() {
        // Called before onCreate has found the list, it does nothing.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter is created on the first call and afterwards only given the new playlist,
            // so the list keeps its adapter across reloads.
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio264996
            ));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // listIndex lives in the activity's private preferences, written by saveListPosition on
        // each pause and before a refresh.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int savedListIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
        // Auto-play needs both the playlist and the service; whichever of this method and
        // onServiceConnected runs with both present performs it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback is taken over only when the service is stopped, or paused on a
                // different playlist; for example, if it is paused on this same playlist, nothing
                // plays but the flags are still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isMyPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlay = false;
            } else if (autoPlay) {
                boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMyPlaylist)) {
                    playTrack(0);
                }
                autoPlay = false;
            }
        }
    }

    /**
     * A SetRingtoneService has finished setting one of the ringtone types.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for RINGTONE_SET and ERROR; neither action changes any state or
         * view here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Returns the shared preferences object for the App
     */
    private SharedPreferences getAudioPreferences() {
        // One preferences file holds PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity-private file that holds the list position.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode for the playlist: the saved PLAYLIST_MODE, else the playlist's or
     * the service's.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved value wins, then the local playlist, then the service, then SEQUENTIAL; a
        // saved name that is not a ShuffleMode constant makes valueOf throw.
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Saves the current list position and playlist information to shared preferences.
     */
    private void saveListPosition() {
        // Records the first fully visible row, or 0 when none is fully visible and the call
        // returns -1.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        // Player state and current index are written too, though only listIndex is
                        // read back here.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the playlist being stored internally matches the playlist that the
     * AudioService is holding onto.
     */
    private boolean isPlaylistPlaying() {
        // Compares playlist identity only, so it is true while the service is paused or stopped on
        // this playlist, not just while playing.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist()));
    }

    /**
     * Returns true if the given cached file path exists in the audio cache.
     */
    private boolean isCachedFileAvailable(String path) {
        // The cache maps the stored file name to a path, and the file must exist on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored, so nothing plays and nothing is logged.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264996");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the position;
        // onContextItemSelected decodes the pair, so the two must stay in step.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry also requires a phone, matching the check in setAsRingtone.
                if (hasPhoneService()) {
                    menu.add(
                            1,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone
                    );
                }
            }
            if (notificationMenuEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmMenuEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareMenuEnabled) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Handle results returned to this Activity.
     *
     * @param requestCode Request code originally supplied to startActivityForResult(), allowing
     *                    you to identify who this result came from.
     * @param resultCode  Result code returned by the child activity through its setResult().
     * @param data         An Intent, which can return result data to the caller (various data can
     *                    be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 50, from the settings prompt, is handled; other codes go straight to the
        // superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With the setting granted, the chain continues with the storage permission step
                // for the saved request.
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestStorageThenSetRingtone(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the user taps navigates backward from this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a user clicks a player control button or plays a track
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts it at the local current index, or
            // 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                            "com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264996");
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(pauseIntent);
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(stopIntent);
                    return;
                }
                return;
            } else {
                // Previous and next are sent to the service when it holds this playlist; otherwise
                // only the local index moves and the list redraws, with no playback.
                if (id == R.id.prev) {
                    if (isPlaylistPlaying()) {
                        Intent prevIntent =
                                new Intent(
                                        audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                );
                        startService(prevIntent);
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else if (id == R.id.next) {
                    if (isPlaylistPlaying()) {
                        Intent nextIntent =
                                new Intent(
                                        audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                );
                        startService(nextIntent);
                        return;
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE from the mode getPlaylistMode
                    // reports, then saves it and toasts.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on)
                        );
                        return;
                    }
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                    return;
                } else if (id == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                    // repeat mode counts as OFF.
                    switch (playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song)
                            );
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs)
                            );
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off)
                            );
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handle context menu item selections.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set by menu.add; -1 means no position and goes to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            Intent intent;
            switch (item.getGroupId()) {
                // Track info: storing the item and showing the progress dialog makes
                // onPrepareDialog start the matching fetch.
                case 6:
                    // Track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Setting a sound needs write-settings access first, then storage permission,
                    // before SetRingtoneService runs.
                    if (ringtoneMenuEnabled) {
                        int ringtoneType = 1;
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(
                                    ringtoneType,
                                    position
                            );
                        } else {
                            requestWriteSettingsThenSet(
                                    ringtoneType,
                                    position
                            );
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(
                                    2,
                                    position
                            );
                        } else {
                            requestWriteSettingsThenSet(
                                    2,
                                    position
                            );
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(
                                    3,
                                    position
                            );
                        } else {
                            requestWriteSettingsThenSet(
                                    3,
                                    position
                            );
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    String stationName = StationNames.getName(this, stationId);
                                    shareText = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download-then-play: a PLAY intent for AudioService is wrapped in a PendingIntent
                // that the cache fires once the download completes.
                case 11:
                    // Download the track and play it when the download is done
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = audioItem.title;
                                intent = new Intent(
                                        "com.dalroren.radio.al.alam.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );
                                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    intent.putExtra(
                                            "com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                            currentPlaylist.id
                                    );
                                }
                                // The manager prefix and a second PendingIntent that reloads the
                                // saved JSON playlist travel with the play request for the
                                // service's use.
                                intent.putExtra(
                                        "com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio264996_PlaylistManager.getActionPrefix()
                                );
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", trackTitle);
                                }
                                Intent addIntent = Radio264996_PlaylistManager.createLoadIntent(
                                        this,
                                        "Radio264996_playlist.json"
                                );
                                // Each PendingIntent takes its own code from RequestCodes.next(),
                                // so the load and play intents do not stand in for each other.
                                PendingIntent pendingLoadPlaylistIntent =
                                        PendingIntent.getService(this, RequestCodes.next(), addIntent, 0);
                                intent.putExtra(
                                        "com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                        pendingLoadPlaylistIntent
                                );
                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    // With a bound cache the download is queued directly;
                                    // otherwise AudioCacheService is started with the URI,
                                    // AUTOPLAY set and the play PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent(
                                                "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                        intent.putExtra(
                                                "com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                                pendingIntent
                                        );
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio264996");
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download the track
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Plain download, only for downloadable items that are not live
                            // streams, with AUTOPLAY false when it goes through an intent.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                } else {
                                    intent = new Intent(
                                            "com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel the download
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the position.
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264996");
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                                position))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                                position))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // Reset the cache progress, stopping playback of the current track
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                                position))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass; every handled group returns true even when
                // its guard let nothing happen.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Attach/bind to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called after the AudioCacheService starts up.
         *
         * @param binder Binder that provides access to the service.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; selectFile and requestLoad set which
            // cache data files the service uses.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264996_cache.dat");
        }

        /**
         * Called when the AudioCacheService is killed and restarted in low-memory situations.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache service reference itself stays set after a disconnect.
            cacheHelper = null;
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Called after the AudioService starts up.
         *
         * @param binder Binder that provides access to the service.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The controls are synced first so the UI reflects whatever the service was already
            // doing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            syncPlaybackState();
            // Blinking resumes here when the service is paused on this playlist, matching the note
            // in onStop.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Auto-play runs here when the service connects after the playlist already exists.
                // refreshList covers the opposite order, and as there, it only takes over a
                // service that is stopped, or paused on a different playlist. Both clear the
                // flags, so auto-play happens at most once.
                boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // It reads isMyPlaylist after the handover above, so a playlist just given to an
                // empty service counts as this activity's own.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isMyPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isMyPlaylist)) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        /**
         * Called when the AudioService is killed and restarted in low-memory situations.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference, and bindRequested
            // stays set.
            serviceBound = false;
        }
    };

    /**
     * Create the Activity.
     *
     * @param savedState A Bundle object that contains data most recently supplied in
     *                   onSavedInstanceState(). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Must be obtained here because onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264996_activity_title);

        boolean showingInfo = false;
        // The stub is replaced by the radio controls layout; with NO_ID the inflated root keeps
        // the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        // Fixed size lets RecyclerView skip remeasuring itself when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores dialog fields, status text and refresh flags saved by onSaveInstanceState; a
        // saved GettingTrackInfo item means a fetch was in progress.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent fromIntent = getIntent();
        if (fromIntent != null) {
            // The auto-play index is taken only on a fresh launch, so recreation after rotation
            // does not restart playback.
            autoPlayTrack = savedState == null ? fromIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = fromIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlay = savedState == null && !fromNotification;

        // When the manager is idle the activity decides how to get the playlist; otherwise the
        // pending load or expansion will report through PlaylistManagerReceiver once onStart
        // registers it.
        if (!Radio264996_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio264996_track_types,
                    R.array.Radio264996_track_files
            );
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the playlist from the saved file. While the track info is shown,
                // any saved file is accepted.
                long maxAgeMilliSecs = !showingTrackInfo && !showingInfo ? (60 * 60) * 24 * 1000 : 0;
                // The normal limit is 60 x 60 x 24 x 1000 = 86,400,000 ms, one day; 0 is passed
                // while track info is shown or being fetched.
                loadPlaylistFile(maxAgeMilliSecs);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264996/radio_playlist_1041433_437239_264996";
                expander = expander.fromResources(
                        this,
                        R.array.Radio264996_track_files,
                        R.array.Radio264996_track_titles,
                        R.array.Radio264996_track_descriptions,
                        R.array.Radio264996_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The expandable flag is recomputed only on a fresh start; after recreation it was
            // restored from the bundle.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio264996_track_types,
                        R.array.Radio264996_track_files
                );
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running keeps its refresh animation, deferred until the menu
            // item exists.
            if (Radio264996_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation at creation is stored in initialRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // The sentinel selects the toolbar theme's text colour until a swatch arrives.
        applyToolbarTheme(0xFFFFFFFF);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the progress dialog; as managed dialogs they are
        // created once and onPrepareDialog runs on every showDialog.
        switch (id) {
            case 2: {
                // Track info
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps the dialog content from being treated as
                                // open after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                // Getting track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and clears both references so any listener
                        // returns early; removing the dialog means the next request builds and
                        // prepares a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Create the option menu to display in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon; otherwise it is removed from
        // the menu.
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

        // The refresh item stays only for expandable playlists, and a refresh requested before the
        // menu existed starts animating now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass call is passed the inflater and true to add its own items to the inflated
        // menu.
        result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    /**
     * Prepare the Screen's standard options menu to be displayed. This is called right before the
     * menu is shown, every time it is shown.
     *
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
     *
     * @return You must return true for the menu to be displayed; if you return false it will not be
     *     shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the class names of the parent activities.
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
        boolean result = navigationHelper.isReachable(this, "material");
        return result;
    }

    /**
     * Handle menu item selections. This method is called when an item in the options menu is
     * selected.
     *
     * @param item The menu item selected by the user.
     *
     * @return Return true if this function handles the menu item click event. That prevents
     *     subsequent handlers from being called. Return false to let the default menu button handle
     *     the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Repeat options need a playlist; without one the item is passed to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;

            // Shuffle options set and save the mode but still report unprocessed, so the
            // superclass also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.share:
                String nowPlayingText = "";
                // If playing, build "Listening to: <name> <stream URI>"
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(
                            getString(
                                    R.string.no_track
                            ))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If nothing produced text, the station name for stationId is shared instead.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            R.string.listening_to, StationNames.getName(
                                    this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(stopIntent);
                }

                break;

            // The list position is saved first so refreshList can scroll back to it once the
            // expanded playlist arrives.
            case R.id.refresh:

                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264996");
                break;

            default:
                processed = false;
                break;
        }

        // Not handled by the code above so pass it on to superclass
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return processed;
    }

    /**
     * Prepare a dialog.
     *
     * @param id     Dialog identifier that was passed to showDialog().
     * @param dialog The dialog that is about to be displayed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Fills the track info dialog only while it is marked as showing and its view exists.
            case 2: {
                // Track info
                if (showingTrackInfo && trackInfoView != null) {

                    // Set title text
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title falls back to the track_has_no_title text.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    View headingView;
                    View lineView;
                    TextView textView;

                    // Artist
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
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

                    // Album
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

                    // Year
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

                    // Shoutcast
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

                    // Description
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

                            // The scroll is posted so it runs after layout has measured the new
                            // text; before that the view could not scroll that far.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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

            // Every time the progress dialog is shown, a fetch for trackInfoItem starts here.
            case 3: {
                // Getting track info
                final AudioItem getTrackInfoFor = trackInfoItem;
                if (getTrackInfoFor != null) {
                    trackInfoItem = getTrackInfoFor;

                    // For a live stream, the metadata request is skipped when the item URI equals
                    // lastBadHtml, and the dialog opens with empty stream info.
                    if (getTrackInfoFor.type.isLiveStream()) {
                        boolean needRequest = isNewBadHtml(getTrackInfoFor.uri);
                        if (!needRequest) {
                            showTrackInfo(getTrackInfoFor, StreamInfo.empty());
                        } else {
                            // Get the stream metadata from the server.
                            final StreamInfoTask.TrackListener listener =
                                    new StreamInfoTask.TrackListener() {
                                        @Override
                                        public void onError(String badHtml, int code) {
                                            // Stored and saved across recreation, so the check
                                            // before the next stream request can compare against
                                            // it. Only codes -3 and -1 record it.
                                            if (code == -3 || code == -1) {
                                                lastBadHtml = badHtml;
                                            }
                                            // The empty info that onStreamInfo gets next shows
                                            // nothing, so the dialog opens here without stream
                                            // data, and that late result is dropped.
                                            showTrackInfo(getTrackInfoFor, StreamInfo.empty());
                                        }

                                        @Override
                                        public void onStreamInfo(StreamInfo streamMetadata) {
                                            // A null task means the fetch was cancelled or already
                                            // finished, so the result is dropped.
                                            if (trackInfoTask == null) {
                                                return;
                                            }

                                            removeDialog(3);
                                            // Only real metadata fills the fields; showTrackInfo
                                            // then sets the title and stream lines again from the
                                            // same metadata and takes the description from the
                                            // item.
                                            if (streamMetadata != null && streamMetadata != StreamInfo.empty()) {
                                                String eol = System.getProperty("line.separator");
                                                if (streamMetadata.getSongTitle().length() > 0) {
                                                    trackInfoTitle = getTrackInfoFor.title +
                                                            eol + eol + streamMetadata.getSongTitle();
                                                } else {
                                                    trackInfoTitle = getTrackInfoFor.title;
                                                }
                                                trackInfoDescription = "";
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = getString(
                                                        streamMetadata.status != 0 ? R.string.metadata_status_online :
                                                                R.string.metadata_status_offline
                                                ) + eol + getString(
                                                        R.string.metadata_current_listeners,
                                                        streamMetadata.currentListeners,
                                                        streamMetadata.uniqueListeners
                                                ) + eol + getString(
                                                        R.string.metadata_peak_listeners,
                                                        streamMetadata.peakListeners
                                                ) + eol + getString(
                                                        R.string.metadata_max_listeners,
                                                        streamMetadata.maxListeners
                                                ) + eol + getString(
                                                        R.string.metadata_bitrate,
                                                        streamMetadata.bitrate
                                                );
                                                showTrackInfo(getTrackInfoFor, streamMetadata);
                                            }
                                        }
                                    };
                            // The stream URI is the single parameter of the task.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            String[] params = { getTrackInfoFor.uri };
                            task.execute(params);
                        }
                    } else {
                        // The listener receives the information here
                        final TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo info) {
                                        // Results after cancellation are dropped, as in the stream
                                        // listener.
                                        if (trackInfoTask == null) {
                                            return;
                                        }
                                        // The tags hold no comment: the item's description
                                        // stands in its place.
                                        String comment = getTrackInfoFor.description;

                                        if (comment != null) {
                                            // Every whitespace character, including line breaks
                                            // and tabs, becomes a single space.
                                            comment = comment.replaceAll("\\s", " ");
                                        }

                                        removeDialog(3);
                                        trackInfoTitle = getTrackInfoFor.title;
                                        // Missing tag info leaves album, artist and year empty,
                                        // which hides their sections.
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = comment;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                };

                        // Start the task to get the track info
                        if (getTrackInfoFor.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            AssetFileDescriptor afd;
                            try {
                                String fileName = getTrackInfoFor.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    fileName = path + '/' + fileName;
                                }
                                afd = getAssets().openFd(fileName);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            String message = getString(
                                                    R.string.getting_track_info_task_failed,
                                                    getTrackInfoFor.uri,
                                                    ""
                                            );
                                            showToast(message);
                                        }
                                    });
                                }
                            }

                        } else {
                            // Other items go to RemoteInfoTask with the item URI.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            String[] params = { getTrackInfoFor.uri };
                            task.execute(params);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so only an error toast is posted.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        Radio264996.this,
                                        R.string.error_no_track_info_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handle permission request results here.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // Request codes are the menu types 1 to 3 and map to service types 1, 2 and 4; setting
        // happens only when the first result is a grant.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, whatever the code or outcome.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Activity lifecycle event.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart: an EXPANDED status expands again, and a
        // SAVED one reloads the file with the one-day age limit.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264996_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(60 * 60 * 24 * 1000);
            }
        }
    }

    /**
     * Activity lifecycle event.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save instance data (current app state)
     *
     * @param outState The information that will be saved between sessions.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending, so onCreate can tell a fetch was
        // interrupted.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the open dialog; otherwise the last stored value
        // stays unsaved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /** Activity lifecycle event. */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // Binds once per start; BIND_AUTO_CREATE creates the service if needed, and onStop resets
        // both flags so the next start binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Start audio service by binding to it.
            Intent intent =
                    new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra(
                    "com.dalroren.radio.al.alam.extra.PLAYER_TYPE",
                    3
            );
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Registered only when not already present; onStop unregisters and nulls each receiver.
        if (audioServiceReceiver == null) {
            // Filter receiver for incoming broadcasts from AudioService
            IntentFilter filter =
                    new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Filter receiver for incoming broadcasts from SetRingtoneService
            IntentFilter filter =
                    new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Filter receiver for incoming broadcasts from PlaylistManager
            final IntentFilter filter =
                    new IntentFilter("com.dalroren.radio.al.alam.Radio264996.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264996.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264996.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        // Syncs the controls in case the service connection survived from an earlier start.
        syncPlaybackState();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        // -1 means no swatch, so the background is left alone while the accent still applies.
        if (swatch != -1) {
            this.toolbarColor = swatch;

            LinearLayout musicLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        final int resId = R.string.Radio264996_activity_title;
        String title = getString(resId);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Activity lifecycle event.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves unless the manager is already saving or expanding, since expansion saves on its
        // own.
        boolean needToSave = (playlistExpandable && !Radio264996_PlaylistManager.isSavingOrExpanding(
                this));
        if (needToSave) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only an active binding is released; onServiceConnected runs again after the next onStart
        // binds.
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinker.stop();
        // The updater may be posted on either view, so it is removed from both.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // These views are looked up again on next use, which also makes syncPlaybackState refresh
        // the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Activity lifecycle event.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position current for refreshList after recreation
        // or a refresh.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Activity lifecycle event.
     */
    @Override
    protected void onDestroy() {
        // The task is cancelled so no listener acts on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Starts the refresh action's progress, or remembers to start it once the menu item exists.
     */
    private void startRefreshAnimation() {
        // Without the menu item, the request is kept in progressWhenReady until
        // onCreateOptionsMenu can start it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stop the refresh animation until it's time to start it again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Sets the track title, elapsed time and play/pause buttons to reflect the state of the audio
     * service, if it is playing this activity's playlist.
     */
    private void syncPlaybackState() {
        // Only a service holding this activity's playlist drives the control bar.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is set only when the cached title view is null, which playTrack and
                // onStop arrange to force a refresh.
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                String currentTime;
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    currentTime = TimeFormatter.format(currentPosition);
                } else {
                    currentTime = "0:00";
                }
                setTimeText(currentTime);
                // Removing any pending updater first keeps repeated syncs from starting several
                // loops.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Save the current playlist through the PlaylistManager service.
     */
    private void savePlaylist() {
        // The playlist is passed through the manager's static shared playlist before the SAVE
        // request starts; the PLAYLIST_SAVED reply is ignored.
        Intent addIntent = new Intent(
                "com.dalroren.radio.al.alam.Radio264996.PlaylistManager.action.SAVE",
                null,
                this,
                Radio264996_PlaylistManager.class
        );
        addIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264996_playlist.json");

        Radio264996_PlaylistManager.setSharedPlaylist(playlist);
        startService(addIntent);
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the current track if the
     * service is playing the same content.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already set the playlist field to the new playlist before calling.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match it, the handover continues only if it
                // is the same playlist by identity; a different playlist is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at its current item;
                    // otherwise the current item is searched for in the new playlist by item, then
                    // by URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state so the list shows the right
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Its onReceive ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; valueOf throws for null or
                // unknown names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Playing: sync the controls, show pause, stop blinking and leave the time
                    // visible.
                    case Playing: {
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;

                    // Paused: show play and blink the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Preparing: show the new title and reset the time and seek bar to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped: reset time and seek bar, show play, stop blinking and clear the
                    // title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Each state change redraws every row so per-item indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPos;
                if (seekBar != null) {
                    seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekPos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle =
                        intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, other text is replaced by an empty
                // title unless the title shows no_track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                // Service errors are shown in the title area.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Playlist receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the old one.
                boolean isMyPlaylist = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is kept from the old playlist, OFF if none. Shuffle comes from
                // getPlaylistMode.
                Playlist.RepeatMode savedRepeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                // The manager returns the loaded playlist through its static shared field.
                Playlist loadedPlaylist = Radio264996_PlaylistManager.getSharedPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The loaded playlist is saved again straight away.
                    savePlaylist();
                    // A service that held the old playlist, or none, takes the new one.
                    if (isMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();
                    // Blinking restarts when the service is paused on the new playlist.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.dalroren.radio.al.alam.Radio264996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // Tried to load a saved file but it wasn't found
                expandPlaylist();

            } else if ("com.dalroren.radio.al.alam.Radio264996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, without saving, since expansion saves on its
                // own.
                boolean isMyPlaylist = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio264996_PlaylistManager.getSharedPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();

            } else if ("com.dalroren.radio.al.alam.Radio264996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dalroren.radio.al.alam.Radio264996.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A STATUS that is not a PlaylistStatus name makes valueOf throw; only
                // ERROR_EXPANDING stops the animation.
                String statusString =
                        intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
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
     * Runs in the background to bring the cache state of each playlist item in line with the
     * cached files and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Radio264996 activity;

        /**
         * Update the cache state of each item in the playlist.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            // Returns whether any item's cache state changed, so the list redraws only when
            // needed.
            boolean didChange = false;
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Cached files count only on Wi-Fi, and queued items restart only when downloading
                // is allowed.
                boolean isWifi = NetworkState.isWifi();
                boolean isCacheAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final Playlist audioServicePlaylist = activity.audioService.getPlaylist();
                    boolean isMyPlaylist =
                            activity.playlist.isSamePlaylist(audioServicePlaylist);
                    // Items from another playlist are compared with the empty item, so none of
                    // them counts as current.
                    AudioItem currentItem = isMyPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A cached entry stays cached only on Wi-Fi with its file on disk;
                                // for example, an entry read while not on Wi-Fi is marked not
                                // cached.
                                if (cacheItem.cached) {
                                    boolean isStillCached = isWifi &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isStillCached) {
                                        activity.audioCacheService.markCached(uri, false);
                                        didChange = true;
                                    }
                                } else {
                                    // A downloaded entry not yet cached is marked cached when its
                                    // file exists on Wi-Fi, and reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isWifi &&
                                                activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.audioCacheService.markCached(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        didChange = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloadable items are requeued when allowed; stale
                                // PLAYING or STREAMING states on items that are not current become
                                // STOPPED.
                                if (isCacheAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isMyPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    didChange = true;
                                }
                            }

                            // Show the playback state of the current track
                            if (isMyPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    didChange = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    didChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cache file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean isStillCached = isWifi &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isStillCached) {
                                        activity.audioCacheService.markCached(uri, false);
                                        didChange = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isWifi &&
                                                activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.audioCacheService.markCached(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        didChange = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(didChange);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Update the list with the new cache states.
         */
        @Override
        protected void onPostExecute(Boolean didChange) {
            // A cancelled task or one that changed nothing leaves the list alone.
            if (!isCancelled() && didChange) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for writing settings, so it is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        // No telephony manager counts as having a phone; only PHONE_TYPE_NONE returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
