/*
 * Shows one radio playlist in a RecyclerView and drives a bound AudioService by sending it
 * start-service intents, then mirrors what the service reports in the play/pause buttons, a time
 * label and a seek bar. The playlist comes from Radio264137_PlaylistManager. onCreate either asks
 * it to load a saved JSON file or builds the list from resource arrays, and
 * PlaylistManagerReceiver swaps in each loaded or expanded list, syncs it to the service and
 * refreshes the adapter. The service binding and three local broadcast receivers are set up in
 * onStart and torn down in onStop, and most UI refreshes wait until onServiceConnected has filled
 * audioService. A per-track context menu encodes the action in the group id and the track in the
 * item id, covering track info dialogs, ringtone, notification and alarm sounds behind a
 * permission chain, sharing and cache actions. Shuffle and repeat modes are kept in
 * SharedPreferences so later playlists pick them up.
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
import android.content.res.Resources;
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

import com.dalroren.radio.al.alam.AudioService.PlaybackState;
import com.dalroren.radio.al.alam.CacheItem.CacheState;
import com.dalroren.radio.al.alam.Playlist.AdvanceReason;
import com.dalroren.radio.al.alam.Playlist.PlaylistExpander;
import com.dalroren.radio.al.alam.Playlist.PlaylistSource;
import com.dalroren.radio.al.alam.Playlist.RepeatMode;
import com.dalroren.radio.al.alam.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The three interfaces let the activity pass itself to AudioListAdapter as both the row click
 * listener and the context menu listener (see refreshPlaylistAdapter). It is also the click
 * listener for the play, pause and stop buttons wired in onCreate.
 */
public class Radio264137 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * Holds the last text passed to setTrackTitle. It is saved under "StatusText" and restored in
     * onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Starts as STREAM but is overwritten from PodcastPreferences.getPlayerType every time onStart
     * runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The activity's own copy of the playlist. onServiceConnected can replace it with the
     * service's object when both describe the same playlist, and the LOADED and EXPANDED
     * broadcasts replace it with the manager's current playlist. Many methods therefore null-check
     * it.
     */
    private Playlist playlist;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily with findViewById and kept, so a layout without one of these ids just
     * leaves the field null and the matching code is skipped.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Set only in onServiceConnected from the binder's serviceReference, and cleared in onDestroy.
     * Until the first bind completes it is null, which is why almost every method checks it before
     * touching playback.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * A running cache reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask prefetchTask;
    private boolean cacheServiceBound;
    /**
     * Passed to StationNames.getName to build the share text when neither the service nor the
     * playlist gives a usable track name.
     */
    int stationIndex = -1;
    /**
     * accentColor and secondaryColor start from this fixed ARGB value and keep it until
     * applyToolbarColors finds a swatch or toolbar theme colour to replace it.
     */
    private int toolbarColor, accentColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;
    /**
     * audioServiceBound becomes true in onServiceConnected. audioServiceBinding is set just before
     * bindService so that onStart does not request a second binding while the first is still
     * pending. onStop clears both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags decide which context menu entries appear and whether the matching group is acted
     * on in onContextItemSelected. Only sharing starts out enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * pendingRingtoneType (1, 2 or 3) and pendingTrackIndex carry one ringtone request across the
     * confirm dialog, the system permission prompt and the write-settings screen. A value of -1
     * means nothing is pending, and every outcome path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onCreate loads a saved playlist, whether onStop saves it and whether onRestart reloads it.
     * It is saved in instance state so recreation keeps it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It makes track 0 play
     * once after the playlist and the service are both ready, and it is cleared as soon as it is
     * consumed.
     */
    private boolean autoPlayOnStart;
    /**
     * Flipped on every blinkTimer tick. The time label's visibility is set from the value it had
     * before the flip, so the label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Set when the activity retains its non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Posts dialog changes from the track info task callbacks onto the looper of the thread that
     * created the activity.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView trackTitleView, timeCurrentView;
    /**
     * These fields hold the contents of the track info dialog (id 2). They are saved in instance
     * state so onPrepareDialog can refill the dialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is parcelled
     * under "GettingTrackInfo", and when it comes back non-null onCreate treats a track info
     * request as pending.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, so that cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackLoadTask;
    /**
     * Holds the last stream address for which StreamInfoTask reported code -1 or -3, and
     * hasNewHtml refuses to query that address again. Because it is volatile, a write made on any
     * thread is seen by readers on other threads. It is kept across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private static boolean initialized = true;
    private TrackInfoLoader prefetchRequest;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    boolean showingTrackInfo;
    /**
     * needRefresh keeps the refresh item in the options menu. progressWhenReady remembers that a
     * progress indicator was requested before that menu item existed, so onCreateOptionsMenu can
     * show it once the menu is built.
     */
    private boolean needRefresh, progressWhenReady;
    /**
     * Stays null until onCreateOptionsMenu runs with needRefresh set, and it is nulled again when
     * the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    private int initialRotation = -1;
    /**
     * A single Toast is reused so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * The track index from the launch intent's "AutoPlayTrack" extra, read only when there is no
     * saved state. A value of -1 means none. It takes priority over autoPlayOnStart and is reset
     * to -1 once it has been used.
     */
    private int autoPlayTrack = -1;


    /**
     * Builds the share text for one item as "title (album, artist, year)", leaving out any part
     * that is missing or empty. For example, title "Song" with only artist "A" and year "1999"
     * gives "Song (A, 1999)". For a remote item the uri is added after a space. An untitled item
     * falls back to its uri alone. The result is always passed through the listening_to format
     * string, even when the inner text is empty.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of album, artist or year is
                // present; with none of them the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    listeningText = itemTitle + " (";

                    if (hasAlbum) {
                        listeningText += album;

                        if (hasArtist) {
                            listeningText += ", " + artist;
                        }

                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningText += artist;

                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }

                    listeningText += ")";
                } else {
                    listeningText = itemTitle;
                }

                // This runs only in the titled branch, so an untitled remote item shows its uri
                // once rather than twice.
                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += item.uri;
                }
            } else {
                String itemUrl = item.uri;

                if (itemUrl != null && itemUrl.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        listeningText = getString(R.string.listening_to, listeningText);

        return listeningText;
    }


    /**
     * Second step of the ringtone flow, reached after canWriteSettings has passed. The pending
     * fields are written first because the dialog and permission callbacks run later and read
     * them. Without storage permission it either shows a rationale dialog or asks the system
     * directly, using the ringtone type as the request code so that onRequestPermissionsResult can
     * tell which sound to set. With permission already granted it sets the sound at once.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code is pendingRingtoneType, which
                                    // onRequestPermissionsResult matches against cases 1 to 3.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio264137.this, new
                                                String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    // Cancel, and any other button, drops the pending request so
                                    // that a later permission result cannot act on a stale track
                                    // index.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE,},
                        ringtoneType);
            }
        } else {
            // Maps the menu group numbers to RingtoneManager types: 1 is ringtone, 2 is
            // notification and 3 is alarm. Any other value sets nothing but still clears the
            // pending state below.
            switch (ringtoneType) {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);

                    break;
                }
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing a maximum age in
     * milliseconds. onCreate passes 0 when a track info dialog was showing or pending, and
     * otherwise 86400000, which is one day. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264137.PlaylistManager.action.LOAD", null, this,
                Radio264137_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264137_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }


    /**
     * Completion path for live stream info. It clears the task references at once, then does all
     * view work in a Runnable posted to handler: it removes the progress dialog (id 3), fills the
     * track info fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackLoadTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A null info, or the very object returned by StreamInfo.empty(), means no
                    // metadata, so the dialog shows only the item's title and no stream section.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        // The stream's song title goes under the item title after a blank line.
                        // For example, item "Station" with song "X" gives "Station", an empty
                        // line, then "X".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines joined by the system line separator: online or offline
                        // status (online when status is non-zero), current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator + getString(R
                                .string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Stream info has no artist, album or year, so those fields are cleared to
                    // keep values from an earlier dialog out of this one. The scroll position is
                    // reset so the dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * The new mode is written to the local playlist and to the service's playlist, which can be
     * separate objects. It is then committed under "PLAYLIST_MODE", which getPlaylistMode reads
     * before anything else. A null or empty toast message shows nothing.
     */
    private void setPlaylistMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * The service gets the mode through setRepeatMode, the local playlist gets it through its
     * field, and it is committed under "REPEAT_MODE". The toast follows the same rule as in
     * setPlaylistMode.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * OK and Cancel share one click listener, so each caller switches on the button value. The
     * separate cancel listener covers the dialog being dismissed with back or an outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener
                                           onClickListener,
                                   DialogInterface.OnCancelListener
                                           onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }


    /**
     * Exactly one of play and pause is visible. Pause shows only when a track is playing and the
     * service holds this activity's playlist. For example, if the service is playing another
     * playlist, isTrackPlaying is true but the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isTrackPlaying) {
        boolean showPause = isTrackPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id
                    .play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id
                    .pause);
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
     * Returns false for a null address or for the address saved in lastBadHtml, so onPrepareDialog
     * shows empty info at once instead of asking that stream again.
     */
    private boolean hasNewHtml(String html) {
        boolean newHtml = true;

        if (html == null || html.equals(lastBadHtml)) {
            newHtml = false;
        }

        return newHtml;
    }


    /**
     * First step of the ringtone flow on devices where canWriteSettings is false. After
     * confirmation it opens the system write-settings screen for this package with request code
     * 50. onActivityResult case 50 resumes the flow through requestRingtonePermission if the
     * permission was granted.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                                startActivityForResult(intent, 50);

                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    /**
     * Null or empty messages are ignored. The single Toast is created on first use and its text is
     * replaced on later calls.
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
     * A swatchTextColor of -1 means no swatch is available, so the text colour of the toolbar
     * theme is used when a theme is set; otherwise accentColor keeps its previous value.
     * secondaryColor starts equal to the accent and is replaced by the themed accent when a
     * toolbar theme exists. The play, pause and stop icons are then tinted and the title and time
     * text coloured. onCreate calls this with -1 and onToolbarSwatchReady calls it with the real
     * swatch.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = swatchTextColor;
            }
        } else {
            accentColor = swatchTextColor;
        }

        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape from its alpha and replaces its colour with
            // accentColor.
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }


        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Runs the checks in order: external storage mounted, playlist present, index valid, item
     * found, not a live stream, and telephony present for a phone ringtone. Each failure shows a
     * long toast instead of throwing. When all checks pass, the item, the playlist folder and the
     * type go to SetRingtoneService, which reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    // Live streams are refused, and the message names the sound type through
                    // getRingtoneTypeName.
                    if (selectedItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds are
                        // allowed on devices that have none.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The time label is looked up on first use; if the layout has no time_current view the text is
     * dropped without error.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }


    /**
     * Selects the track in the local playlist, then looks up the item through the adapter, so
     * recyclerView must already exist. Nothing is sent to the service unless the item and
     * audioService are both non-null. The service receives this activity's playlist and a play
     * intent carrying TRACK_INDEX, with auto-play turned off.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing the cached title view makes refreshPlayerUi's null check pass, so the next
            // refresh reloads the now-playing text for the new track.
            trackTitleView = null;

            // If the binding has been dropped, the play intent also serves to rebind, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed right away.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(serviceIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }


    /**
     * statusText is updated even when the view is missing, so the text still reaches saved state
     * and the Stopped check.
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
     * Accepts only the three RingtoneManager type constants and throws IllegalArgumentException
     * for any other value. Every call site shown passes one of those three.
     */
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);

                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);

                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);

                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    private static String getAnalyticsEventName() {
        // This always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Starts a full rebuild of the playlist. A seed playlist is built with the saved shuffle mode
     * and repeat OFF, registered as the manager's current playlist, and then an EXPAND intent is
     * sent that names the four track resource arrays and asks for a save afterwards. The result
     * arrives as PLAYLIST_EXPANDED or ERROR. The refresh menu item shows progress until
     * hideRefreshIndicator runs.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264137.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264137_PlaylistManager.class);

        PlaylistExpander playlistExpander = new PlaylistExpander(this);

        playlistExpander.path = "Radio264137/radio_playlist_1041433_437239_264137";
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        // The seed playlist is registered before the intent is sent, and the EXPANDED handler
        // later reads the result back with getCurrentPlaylist.
        Radio264137_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264137_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264137_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264137_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264137_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264137_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        updateProgressMenu();
    }


    /**
     * The first call creates the adapter, passing this activity as both listeners; later calls
     * only swap in the new playlist. The list scroll position is restored from "listIndex" in the
     * activity's private preferences, as written by savePlaybackState. Then one pending auto-play
     * is consumed, but only while audioService is set, because otherwise onServiceConnected
     * handles it.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_radio264137);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                int restoredIndex = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(restoredIndex);
                }
            }

            if (playlist != null && audioService != null) {
                // An explicit track from the launch intent wins over autoPlayOnStart. For example,
                // "AutoPlayTrack" 4 with the service stopped plays index 4; afterwards
                // autoPlayTrack is -1 and autoPlayOnStart is false.
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

                    // Auto-play must not interrupt the user's own playback. It goes ahead only
                    // when the service is stopped, or paused on some other playlist.
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayOnStart) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !isSamePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending the method returns early, which skips the reset of
                    // autoPlayOnStart below.
                    return;
                }

                autoPlayOnStart = false;
            }
        }
    }


    /**
     * A shared preferences file separate from the one getPreferences uses. It holds PLAYLIST_MODE
     * and REPEAT_MODE, while list position and player state go to the activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences
                ("com.dalroren.radio.al.alam.AudioActivity",
                        MODE_PRIVATE);
    }


    /**
     * The saved preference wins. Without one, the mode comes from the local playlist, then from
     * the service, and finally SEQUENTIAL. ShuffleMode.valueOf throws IllegalArgumentException if
     * the stored string is not the name of one of its constants.
     */
    private ShuffleMode getPlaylistMode() {
        SharedPreferences settings = getPrefs();
        String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    /**
     * Saves the first fully visible row, where -1 means no row is fully visible and becomes 0,
     * along with the player state name and the current track index. Nothing at all is saved while
     * layoutManager is null. It runs from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor prefsEditor = settings.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }


    /**
     * Gates every service broadcast and the pause button. It is true only when the service is
     * bound and its playlist is the same playlist as this activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }


    private boolean canWriteSettings() {
        boolean canWriteSettings;

        // Before API 23 there is no runtime write-settings grant, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }


    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType;
        boolean hasTelephony;

        // A missing TelephonyManager counts as having telephony. Only a phone type of
        // PHONE_TYPE_NONE turns ringtone setting off.
        if (telMgr != null) {
            phoneType = telMgr.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasTelephony = true;
        }

        return hasTelephony;
    }


    /**
     * Shows progress by expanding the refresh item's action view. If the menu has not been created
     * yet, the request is remembered in progressWhenReady, which is also saved across recreation,
     * and onCreateOptionsMenu calls this again.
     */
    private void updateProgressMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }


    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }


    /**
     * Does nothing unless the service holds this activity's playlist. A position of -1 is shown as
     * "0:00". While playing, the progress updater is removed and then reposted one second later,
     * so repeated calls keep a single one-second chain instead of stacking several.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is reloaded only when the cached view is null. That happens after
                // playTrack and onStop, or on first use.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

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
     * Registers the current playlist with the manager and then asks it to save the playlist to the
     * JSON file that loadPlaylist reads. The reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264137.PlaylistManager.action.SAVE", null, this,
                Radio264137_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264137_playlist.json");

        Radio264137_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    // Hands a reloaded playlist to the service, keeping the track the service is playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, the new list is handed over without changes. If the
        // service playlist neither matches the old local list nor is the same playlist as the new
        // one, the method returns without touching the service. If it matches the old local list,
        // the index repair is skipped and only the playback state is copied across.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only if it still points at the item the service
                    // is playing. Otherwise the item is searched for in the new list, first by
                    // item and then by uri, and -1 is used when it cannot be found.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, or one past the end, leaves the new list's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the service's playback state, so the rows of the new list show the same
                // playing, paused or stopped state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Makes the time label blink while paused. It is started in the Paused handler and on a paused
     * rebind, and stopped in the Preparing, Playing and Stopped handlers and in onStop; those
     * stops also force the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });


    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceReference rather than from a
            // method call on the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            refreshPlayerUi();

            if (audioService != null) {
                // Resumes the paused blink after a rebind, for example when returning to the
                // activity while playback is paused.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given this activity's list. When
                // the service already holds the same playlist, the activity adopts the service's
                // object instead, so both share one current index and state and the adapter is
                // pointed at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play is cleared in both branches so it fires once per launch. As in the
                // refreshPlaylistAdapter path, it plays only if the service is stopped, or paused on
                // another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() &&
                        !playlist.isSamePlaylist(audioService.getPlaylist()));

                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };


    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connection the cache service is pointed at "audio_cache.dat" and asked to load
            // "Radio264137_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264137_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            prefetchRequest = null;
        }
    };


    /**
     * Keeps the seek bar, if there is one, and the time label in step with the service. It reposts
     * itself one second later for as long as the service reports playing, so the chain ends on its
     * own after pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored, so such a click neither plays anything nor logs an event.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264137");
    }


    /**
     * Each entry's item id is the track index and its group id is the action, and
     * onContextItemSelected decodes both. The track info entry (group 6) appears only for a
     * non-null item. With the default flags, only track info and share are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and telephony, which matches the check in
            // setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Ignores every broadcast while the service is on another playlist, so another screen's
     * playback cannot change this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws if the STATE extra is missing or is not the name of
                // a constant.
                PlaybackState playbackState = PlaybackState.valueOf(state);

                switch (playbackState) {
                    // While a track prepares, the pause button is shown early, blinking stops and
                    // the position is reset to 0.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }
                    // The seek bar is looked up here because onStop nulls it. The title is blanked
                    // unless it already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById
                                    (R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // Every state change redraws all rows so that their indicators follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra
                            ("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra
                            ("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingtText = intent.getStringExtra
                        ("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");

                // An empty text is shown as no_track. When the service is already stopped and the
                // title is not no_track, the new text is blanked instead, the same way the Stopped
                // handler clears it.
                if (nowPlayingtText == null || nowPlayingtText.length() == 0) {
                    nowPlayingtText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() ==
                            PlaybackState.Stopped && statusText != null &&
                            !statusText.equals
                                    (getString(R.string.no_track))) {
                        nowPlayingtText = "";
                    }
                }

                setTrackTitle(nowPlayingtText);
            } else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");

                // A service error message replaces the title; a missing message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Checks the cache records against the playlist on a background thread. Missing files are
     * unmarked, downloaded files are marked cached, queued downloads are restarted, and the
     * service's current item gets a PLAYING, STREAMING or PAUSED status. The activity field must
     * be set before execute, because doInBackground reads everything through it. Cancellation is
     * checked once per item, and onPostExecute redraws the list only when something changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio264137 activity;

        @Override
        protected Object doInBackground(Object[] arguments) {
            boolean updated = false;

            // Without a playlist or a cache service nothing is checked and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // File-existence checks below run only when allowCellularDownload, which comes
                // from NetworkState.isWifi(), is true. Restarting queued downloads depends on
                // allowWiFiDownload, which comes from NetworkState.isDownloadAllowed().
                boolean allowCellularDownload = NetworkState.isWifi();
                boolean allowWiFiDownload = NetworkState.isDownloadAllowed();
                AudioItem currentItem;
                boolean isCurrentPlaylist;
                int trackCount;

                if (activity.audioService != null) {
                    isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, the empty item stands in as the
                        // current item for this list.
                        currentItem = AudioItem.empty();
                    }

                    trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);

                                // If a cached item's file cannot be confirmed, it is marked
                                // uncached. When the existence check is skipped, cachedTrackExists
                                // stays false, so the item is unmarked.
                                if (cacheitem.cached) {
                                    boolean cachedTrackExists = false;

                                    if (allowCellularDownload && activity.audioCacheService != null) {
                                        if (cacheitem.fileName != null && cacheitem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(cacheitem.fileName);
                                            cachedTrackExists = new File(path).exists();
                                        }
                                    }

                                    // Catch cache files deleted by user
                                    if (!cachedTrackExists) {
                                        activity.audioCacheService.markCached(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // An item in DOWNLOADED state that is not yet marked cached is
                                    // marked cached if its file exists; otherwise it goes back to
                                    // NONE. Either way the list needs a redraw.
                                    if (cacheitem.state == CacheState.DOWNLOADED) {
                                        boolean hasDownloadedFile = false;

                                        if (allowCellularDownload && activity.audioCacheService != null) {
                                            if (cacheitem.fileName != null && cacheitem.fileName.length() > 0) {
                                                String path = activity.audioCacheService.getFilePath(cacheitem.fileName);
                                                hasDownloadedFile = new File(path).exists();
                                            }
                                        }

                                        // Catch cache files deleted by user
                                        if (hasDownloadedFile) {
                                            activity.audioCacheService.markCached(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                // This state is read from the CacheItem fetched at the top of this
                                // iteration.
                                CacheState cachestate = cacheitem.state;

                                // Queued items are restarted only for downloadable, non-live
                                // items.
                                if (allowWiFiDownload && cachestate == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's status follows the service: streaming or playing
                            // while it plays, paused while it is paused. A stopped service leaves
                            // the status unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run, and no play statuses are
                    // set.
                    trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.audioCacheService.isAvailable(uri)) {
                                final CacheItem cacheitem = activity.audioCacheService.getItem(uri);

                                if (cacheitem.cached) {
                                    boolean cachedTrackExists = false;

                                    if (allowCellularDownload && activity.audioCacheService != null) {
                                        if (cacheitem.fileName != null && cacheitem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(cacheitem.fileName);
                                            cachedTrackExists = new File(path).exists();
                                        }
                                    }

                                    // Catch cache files deleted by user
                                    if (!cachedTrackExists) {
                                        activity.audioCacheService.markCached(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheitem.state == CacheState.DOWNLOADED) {
                                        boolean hasDownloadedFile = false;

                                        if (allowCellularDownload && activity.audioCacheService != null) {
                                            if (cacheitem.fileName != null && cacheitem.fileName.length() > 0) {
                                                String path = activity.audioCacheService.getFilePath(cacheitem.fileName);
                                                hasDownloadedFile = new File(path).exists();
                                            }
                                        }

                                        // Catch cache files deleted by user
                                        if (hasDownloadedFile) {
                                            activity.audioCacheService.markCached(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The redraw is skipped when the task was cancelled, for example by onStop.
            final Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Applies the results of playlist manager work. LOADED and EXPANDED both install the manager's
     * current playlist, NOT_LOADED starts an expansion, and ERROR clears the refresh progress
     * after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistsMatched = false;

                // playlistsMatched is worked out before the local playlist is replaced. It is true
                // when the service has no playlist or holds the same playlist as the old local
                // one, and in that case the new list is pushed to the service below.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playlistsMatched = true;
                    }
                }

                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : RepeatMode.OFF;
                // Shuffle comes from the saved preference rather than from the old list, so a mode
                // chosen with setPlaylistMode survives the reload.
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio264137_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A reload keeps the repeat mode of the playlist it replaces, OFF if none.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // Writes the loaded list back through the manager, after the repeat and
                    // shuffle modes have been applied.
                    savePlaylist();

                    if (playlistsMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();

                    if (audioService != null) {
                        // Blinking resumes if the service is paused on the newly installed
                        // playlist.
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the track
                // resources.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264137.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED but without savePlaylist, since the EXPAND intent
                // carried SAVE_AFTER_EXPANDING. The refresh progress is hidden even when no new
                // playlist is available.
                boolean playlistsMatched = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playlistsMatched = true;
                    }
                }

                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio264137_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (playlistsMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshIndicator();
            } else if ("com.dalroren.radio.al.alam.Radio264137.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.dalroren.radio.al.alam.Radio264137.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra
                        ("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // PlaylistStatus.valueOf throws for a status that is not a constant name. Only
                    // ERROR_EXPANDING has a visible effect, which is hiding the progress; loading
                    // and saving errors change nothing here.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);

                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                    }
                }
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264137_activity_title);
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
        Resources resources = getResources();
        // The parent class names come from a string array resource.
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);

        return classNames;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // The reachability decision is delegated to the shared static ParentChecker with the
        // argument "material".
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and both pending values are set, the flow continues to the storage
     * permission step. If not, the pending request is dropped. The super call runs for every
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1) {
                        if (pendingTrackIndex != -1) {
                            requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                        }
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Play gives the service this activity's playlist and starts at its current index, or 0 when
     * there is no playlist. Pause and stop forward the matching service action. Previous and next
     * go to the service only while it holds this playlist; otherwise they just move the local
     * selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264137");
                    }

                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                // Shuffle toggles on the saved mode: SEQUENTIAL becomes SHUFFLE, and any other
                // mode becomes SEQUENTIAL.
                case R.id.indicator_shuffle: {
                    ShuffleMode playlistMode = getPlaylistMode();

                    if (playlistMode == ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
                    // from OFF when there is no playlist or no mode set.
                    RepeatMode repeatState = playlist != null && playlist.repeatMode != null ?
                            playlist.repeatMode : RepeatMode.OFF;

                    switch (repeatState) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string
                                    .repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string
                                    .repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string
                                    .repeat_is_off));
                            break;
                    }

                    break;
                }
            }
        }
    }


    /**
     * The item id is the track index and the group id is the action. An id of -1, or an unknown
     * group, goes to the superclass. Groups 1 to 3 check write-settings first and storage
     * permission second before setting a sound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();

        if (trackIndex != -1) {
            int groupId = menuItem.getGroupId();

            switch (groupId) {
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }

                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }

                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null) {
                                String trackName = buildListeningText(item);

                                // If the listening text comes out empty, the station name is
                                // shared instead.
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, StationNames.getName(this,
                                            stationIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }
                // Only remembers the item and shows the progress dialog (id 3); onPrepareDialog
                // starts the actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            item.type.isLiveStream();

                            pendingTrack = item;

                            showDialog(3);
                        }
                    }

                    break;
                }
                // Download-then-play. A play intent for AudioService, with the playlist id,
                // manager prefix and title, is wrapped in a PendingIntent and handed to the cache
                // service, either directly or through a DOWNLOAD intent with AUTOPLAY true. A
                // second PendingIntent, which reloads the playlist JSON, travels inside the play
                // intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int playRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null,
                                    this, AudioService.class);
                            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio264137_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                            }

                            // Create an intent to reload the playlist if the app has been killed
                            Intent playlistIntent = Radio264137_PlaylistManager
                                    .createLoadIntent(this, "Radio264137_playlist.json");
                            // Every PendingIntent gets its own request code from RequestCodes.
                            // Intents that differ only in extras count as equal, so a shared
                            // request code would make the system reuse an earlier PendingIntent
                            // with stale extras.
                            PendingIntent playlistPendingIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), playlistIntent, 0);

                            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                    playlistPendingIntent);

                            PendingIntent servicePendingIntent = PendingIntent
                                    .getService(this, playRequestCode, serviceIntent, 0);

                            // If no PendingIntent is available, nothing is downloaded and the user
                            // gets a toast.
                            if (servicePendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri,
                                            false, true, servicePendingIntent);
                                } else {
                                    Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT",
                                            servicePendingIntent);

                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio264137");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        // Queues a download without auto-play. Live streams and items that are not
                        // downloadable are skipped.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }

                    break;
                }
                case 14: {
                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264137");
                    break;
                }
                case 15: {
                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264137");
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop (groups 16 and 17) act only on the row the service is
                        // currently playing from this playlist.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }

                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }

                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean handled = false;

                        // For the service's current track, playback is stopped before saved
                        // progress is reset to 0. Other tracks only have their progress reset, and
                        // the rows are redrawn whenever anything was done.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            }

                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        // Deletes the cached copy, either directly or through a DELETE intent when
                        // the cache service is not bound.
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }


    /**
     * Builds the controls, restores the track info and menu state, and works out auto-play. It
     * then either loads the playlist through the manager or builds it from resources at once. When
     * the manager is already busy, for example on recreation during a load, it waits for that
     * result and shows progress if an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean trackInfoWasPending = false;

        setToolbarTitle(R.string.Radio264137_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);

            // View.NO_ID lets the inflated root keep the id from radio_controls and not take over
            // the stub's id.
            controls.setInflatedId(View.NO_ID);

            // A null inflation result hides the stub instead of leaving empty space.
            View content = controls.inflate();
            if (content == null) {
                controls.setVisibility(View.GONE);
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

        // The keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info request found in saved state later forces loadPlaylist to use a
            // maximum age of 0.
            trackInfoWasPending = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // The "AutoPlayTrack" extra is honoured only on a fresh launch, so recreation after
            // rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Launches from the notification do not auto-play, so the user returns to whatever is
        // already playing.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        if (!Radio264137_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264137_track_types, R.array.Radio264137_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // A max age of 0 forces a fresh load while track info was involved; otherwise a
                // saved playlist up to one day old (86400000 ms) is accepted.
                loadPlaylist(showingTrackInfo || trackInfoWasPending ? 0 : 86400000L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown right away, without involving the manager.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);

                playlistExpander.path = "Radio264137/radio_playlist_1041433_437239_264137";
                PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Radio264137_track_files,
                        R.array.Radio264137_track_titles,
                        R.array.Radio264137_track_descriptions,
                        R.array.Radio264137_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264137_track_types, R.array.Radio264137_track_files);
                // needRefresh follows expandability only on a fresh start; after recreation the
                // saved value is kept.
                needRefresh = playlistExpandable;
            }

            if (Radio264137_PlaylistManager.isExpanding(this)) {
                updateProgressMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the toolbar theme colours are used until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarColors(-1);
    }
    /**
     * Dialog 2 inflates its view into trackInfoView so that onPrepareDialog can fill it, and both
     * OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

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
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            }
            case 3: {
                ProgressDialog portraitProgressDialog = new ProgressDialog(this);
                portraitProgressDialog.setMessage(getString(R.string.getting_track_info));
                portraitProgressDialog.setIndeterminate(true);
                portraitProgressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // removeDialog forces the next showDialog(3) to build a new
                                // dialog, which in turn prepares a new fetch.
                                if (trackLoadTask != null) {
                                    trackLoadTask.cancel(true);
                                    trackLoadTask = null;
                                    pendingTrack = null;
                                    removeDialog(3);
                                }
                            }
                        });

                return portraitProgressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Share is shown as an always-visible action when enabled and removed otherwise. The refresh
     * item is kept only when needRefresh is set, and any progress requested earlier is started
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                updateProgressMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(menuInflater, menu, true);

        return result;
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }


    @Override
    protected void onDestroy() {
        // Cancels the info task so it cannot post dialogs to a destroyed activity, then drops the
        // track and service references.
        if (trackLoadTask != null) {
            trackLoadTask.cancel(true);
            trackLoadTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean usedOption = true;

        switch (menuItem.getItemId()) {
            case R.id.share: {
                String message = "";
                Intent intent;

                // Prefers the service's now-playing text, unless it is empty or equals no_track,
                // and adds the current item's uri for remote items. For example, text "Song" for a
                // remote item with uri U shares the listening_to text for "Song", then a space,
                // then U.
                if (audioService != null && audioService.hasTrack()) {
                    String currentText = audioService.getNowPlayingText();

                    if (currentText != null && currentText.length() > 0 &&
                            !currentText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, currentText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int selectedIndex = playlist.getCurrentIndex();

                    if (selectedIndex != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        message = buildListeningText(selectedItem);
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this,
                            stationIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);

                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            // The scroll position is saved first so that refreshPlaylistAdapter can restore it
            // after the expanded list arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264137");

                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle items set usedOption to false, so the superclass also sees the
                // selection after the mode has been changed.
                usedOption = false;

                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode newShuffleMode = ShuffleMode.SEQUENTIAL;

                usedOption = false;

                setPlaylistMode(newShuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off:
                // The repeat items apply only when a playlist exists; otherwise they fall through
                // to the superclass.
                if (playlist != null) {
                    RepeatMode newRepeatMode = RepeatMode.OFF;

                    setRepeatMode(newRepeatMode, null);
                    break;
                }
                usedOption = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode newRepeatMode = RepeatMode.ONE_TRACK;

                    setRepeatMode(newRepeatMode, null);
                    break;
                }
                usedOption = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode newRepeatMode = RepeatMode.ALL_TRACKS;

                    setRepeatMode(newRepeatMode, null);
                    break;
                }
                usedOption = false;
                break;

            default:
                usedOption = false;
                break;
        }

        if (!usedOption) {
            usedOption = super.onOptionsItemSelected(menuItem);

            if (!usedOption) {
                return false;
            }
        }

        return true;
    }


    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        configChanging = false;
    }


    /**
     * Dialog 2 fills the title and shows each of artist, album, year, stream info and description
     * only when non-empty, hiding its heading and divider otherwise. Dialog 3 starts the info
     * fetch for pendingTrack: stream info for live streams, asset info for bundled files and
     * remote info for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        String titleText;
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText = trackInfoTitle;
                            } else {
                                titleText = getString(R.string.track_has_no_title);
                            }

                            titleTextView.setText(titleText);
                        }

                        View artistHeadingTextView = trackInfoView
                                .findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id
                                .artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingTextView != null) {
                                artistHeadingTextView.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingTextView != null) {
                                artistHeadingTextView.setVisibility(View.GONE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingTextView = trackInfoView
                                .findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id
                                .album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingTextView != null) {
                                albumHeadingTextView.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingTextView != null) {
                                albumHeadingTextView.setVisibility(View.GONE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }

                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingTextView = trackInfoView
                                .findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingTextView != null) {
                                yearHeadingTextView.setVisibility(View.VISIBLE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingTextView != null) {
                                yearHeadingTextView.setVisibility(View.GONE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }

                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingTextView = trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id
                                .shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingTextView != null) {
                                shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingTextView != null) {
                                shoutcastHeadingTextView.setVisibility(View.GONE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingTextView = trackInfoView
                                .findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id
                                .description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingTextView != null) {
                                descriptionHeadingTextView.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                final ScrollView scroll = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);

                                if (scroll != null) {
                                    // The scroll is posted so it runs after layout; scrolling
                                    // before the view is measured would have no effect.
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingTextView != null) {
                                descriptionHeadingTextView.setVisibility(View.GONE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            }
            case 3: {
                if (pendingTrack != null) {
                    final AudioItem seletedItem = pendingTrack;
                    boolean isLiveStream = seletedItem.type.isLiveStream();

                    // Live streams that hasNewHtml rejects get empty info straight away instead of
                    // a network request.
                    if (isLiveStream) {
                        if (hasNewHtml(seletedItem.uri)) {
                            pendingTrack = seletedItem;

                            StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(seletedItem, streamInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // onStreamInfo follows with the empty info. Only codes -1 and -3
                                    // mean the server has no info for this address.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackLoadTask = task;
                            task.execute(new String[]{seletedItem.uri});
                        } else {
                            showTrackInfo(seletedItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = seletedItem;
                        // Both the asset and the remote tasks report through this listener. It
                        // clears the task references and posts the dialog switch to handler; a
                        // null TrackInfo leaves album, artist and year empty.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                trackLoadTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = seletedItem.title;
                                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = seletedItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (seletedItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackLoadTask = task;

                            try {
                                String assetUri = seletedItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;

                                // A non-empty playlist folder is put in front of the asset path.
                                // For example, folder "tracks" and uri "a.mp3" open
                                // "tracks/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetUri = assetFolder + "/" + assetUri;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackLoadTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = seletedItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = seletedItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackLoadTask = task;
                            task.execute(new String[]{seletedItem.uri});
                        }
                    }
                } else {
                    // Nothing is pending, so only the progress dialog is removed.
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
        boolean prepared = super.onPrepareOptionsMenu(menu);

        return prepared;
    }


    /**
     * The request code is the ringtone type (1, 2 or 3) set by requestRingtonePermission. A grant
     * sets the matching sound for pendingTrackIndex, and a denial does nothing. The pending values
     * are cleared after every result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status repeats the
        // expansion and a SAVED status reloads a saved file of up to one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio264137_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is stored only when it is set, so on restore a missing key means no
        // info request was in progress.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view; otherwise the last stored value is
        // kept in the field but not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView
                        .findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds the service unless a binding exists or is pending, and registers the three receivers.
     * The null checks keep each receiver to a single registration, and onStop unregisters and
     * nulls them so the next start registers them again. refreshPlayerUi has an effect only while
     * audioService is already set.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {

            audioServiceBinding = true;
            Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }


        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalroren.radio.al.alam.Radio264137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264137.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio264137_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }

        // Unbinding happens only after a completed bind. A bind still pending keeps
        // audioServiceBinding set, so onStart does not bind again.
        if (audioServiceBound) {
            unbindService(playServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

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

        // Removing the updater from both views ends the one-second chain whichever view it was
        // posted on.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // The cached views are dropped so they are looked up again after the next start, and the
        // title is reloaded on the next refresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }


    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor,
                                        int swatchTextColor) {
        // A background value of -1 leaves the controls' colour unchanged; text colours are applied
        // either way.
        if (swatchBackgroundColor != -1) {
            toolbarColor = swatchBackgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById
                    (R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchTextColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
