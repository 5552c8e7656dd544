/*
 * Runs one radio screen. It builds or loads a playlist of stations, shows it in a RecyclerView,
 * and drives a bound AudioService by sending play, pause, stop, next and previous intents through
 * startService. The service connection, the playlist manager service and three local broadcast
 * receivers work on the shared playlist field and the on-screen controls. The receivers are
 * registered in onStart and unregistered in onStop, and together these pieces keep the screen's
 * playlist and the service's playlist in step. Row context menus can show track or stream info
 * through two numbered dialogs, start a share, or set an item as ringtone, notification or alarm
 * sound. Setting a sound first obtains the system-settings and storage permissions, and
 * pendingRequestCode and pendingSoundType carry the request across those permission round trips.
 * Instance state keeps the track-info dialog contents, refresh flags and status text across
 * recreation.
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

public class Radio264145 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    /**
     * Passed to StationNames.getName to name the station when share text would otherwise be empty.
     * The constructor sets it to -1, and no other shown code assigns it.
     */
    int fallbackId;
    /**
     * Holds 1, 2 or 3 while a set-as-sound request waits for a permission, and -1 when nothing is
     * pending. The codes map to sound types 1 (ringtone), 2 (notification) and 4 (alarm), and the
     * same number is used as the runtime-permission request code.
     */
    private int pendingRequestCode;
    /**
     * Holds the playlist index of the item to set as a sound, as stored from the itemIndex
     * argument. onActivityResult and onRequestPermissionsResult read it back. The value is -1 when
     * nothing is pending, and it is always reset together with pendingRequestCode.
     */
    private int pendingSoundType;
    private PlayerType playerType;
    /**
     * Created in onCreate and used by onStart and onStop to register and unregister the receivers,
     * so onCreate must have run before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each of these three receivers is non-null only between onStart and onStop. The null checks
     * in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static boolean enabled = true;

    /**
     * Obtained from the ServiceBinder in onServiceConnected and cleared in onDestroy. Nearly every
     * use checks it for null, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * When this is null, the cache actions in onContextItemSelected send intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Any running task is cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2). onSaveInstanceState reads
     * its scroll view to keep the description position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's scroll view. It is saved in the bundle, reapplied
     * after the dialog is filled, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the track-info dialog shows. They are filled by applyStreamInfo
     * or by the TrackInfoListener, saved and restored through the bundle, and a null or empty
     * value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * "GettingTrackInfo", so a recreated activity knows a lookup was under way and onCreate then
     * loads with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set back to null once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stores the html argument of a StreamInfoTask error with code -1 or -3.
     * isDifferentFromLastBad compares a stream uri against it, and an equal uri skips the network
     * query. The value survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding by the
     * playlist manager. In that case the playlist arrives through the load and expand broadcasts
     * rather than being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It is cleared after the
     * first auto-play attempt so reconnects do not start playback again.
     */
    private boolean autoPlayOnStart;
    private boolean resumeFromRetain;

    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * Null when the refresh action is unavailable or the options menu has not been created yet.
     * updateRefreshButton and hideRefreshProgress handle the null case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved as "StartProgressWhenActionReady". It stays true when a refresh starts before the menu
     * exists, and onCreateOptionsMenu uses it to show the progress then.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved as
     * "NeedRefreshAction".
     */
    private boolean refreshAvailable;
    /**
     * True while the track-info dialog is meant to be visible. onPrepareDialog(2) only fills the
     * dialog when it is set, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * The screen's playlist. It is replaced by the playlist manager's result after a load or
     * expand, or by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheDownloadTask;

    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with
     * R.string.no_track when the service reports Stopped.
     */
    private String statusText;
    /**
     * These views are looked up lazily with findViewById because the controls come from an
     * inflated stub. onStop drops trackTitleView and seekBar, so they are looked up again after
     * the next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A single Toast is reused, so quick successive messages replace each other instead of
     * queueing up.
     */
    private Toast toast;
    private int toolbarColor;
    private int primaryColor;
    private int accentColor;

    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceStartRequested blocks
     * a second bindService while one is already pending, and onStop resets both flags.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;
    /**
     * These three flags gate both the context menu entries and their handlers. The constructor
     * sets them all to false.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Flipped by each blink tick, so successive ticks alternate the time view between VISIBLE and
     * INVISIBLE.
     */
    private boolean progressToggle;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. The info
     * lookups use it to move their results onto that thread before touching dialogs.
     */
    private final Handler uiHandler;
    private BlinkTimer progressTimer;
    private Runnable progressRunnable;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;

    private int displayRotation;
    private int autoPlayTrackIndex; // Track index to auto-play, taken from the launching intent

    /**
     * Sets the defaults. -1 in the pending fields and in autoPlayTrackIndex means "none". The two
     * colors stay until applyThemeColors runs from onCreate.
     */
    public Radio264145()
    {
        this.trackInfoScrollY = 0;
        this.pendingRequestCode = -1;
        this.pendingSoundType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceStartRequested = false;
        this.ringtoneEnabled = false;
        this.notificationSoundEnabled = false;
        this.alarmSoundEnabled = false;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.progressToggle = false;
        this.uiHandler = new Handler();
        this.displayRotation = -1;
        this.fallbackId = -1;
        this.autoPlayTrackIndex = -1;
        // On connect, the UI is refreshed from the service and the playlists are reconciled. If
        // the service already holds a non-empty playlist that isSamePlaylist with ours, the screen
        // adopts the service's instance so positions and state match. If the service holds an
        // empty or missing playlist, the screen's playlist is handed to it. A non-empty but
        // different playlist is left untouched.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to ServiceBinder, so this connection only works with a
                // service that returns that binder type.
                Radio264145.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Radio264145.this.serviceBound = true;
                Radio264145.this.updateFromService();
                if (Radio264145.this.audioService != null && Radio264145.this.isPlayingCurrentPlaylist() && Radio264145.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Playback paused on this screen's playlist is shown by blinking the elapsed
                    // time, which also picks blinking up again after onStop stopped it.
                    Radio264145.this.startBlinking();
                }
                if (Radio264145.this.playlist != null && Radio264145.this.audioService != null) {
                    final Playlist playlist = Radio264145.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Radio264145.this.playlist.isSamePlaylist(playlist)) {
                            // Adopting the service's object means later setCurrentIndex and
                            // shuffle changes act directly on the playlist being played.
                            Radio264145.this.playlist = playlist;
                            Radio264145.this.audioService.playerType = 3;
                            Radio264145.this.audioService.setAutoPlay(false);
                            final AudioListAdapter audioListAdapter = (AudioListAdapter) Radio264145.this.playlistView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        Radio264145.this.audioService.setPlaylist(Radio264145.this.playlist);
                        Radio264145.this.audioService.playerType = 3;
                        Radio264145.this.audioService.setAutoPlay(false);
                    }
                    // An explicit track index from the launching intent wins over the generic
                    // auto-play. As in refreshPlaylistAdapter, a track only starts when the service
                    // is stopped, or paused on a different playlist. Both flags are cleared here so
                    // the play happens once per launch, not again on every later reconnect.
                    final boolean sameTracks = Radio264145.this.playlist.isSamePlaylist(Radio264145.this.audioService.getPlaylist());
                    final boolean mayPlay = Radio264145.this.audioService.isStopped() || Radio264145.this.audioService.isPaused() && !sameTracks;
                    if (Radio264145.this.autoPlayTrackIndex >= 0) {
                        if (mayPlay) {
                            Radio264145.this.playTrack(Radio264145.this.autoPlayTrackIndex);
                        }
                        Radio264145.this.autoPlayTrackIndex = -1;
                        Radio264145.this.autoPlayOnStart = false;
                        return;
                    }
                    if (Radio264145.this.autoPlayOnStart) {
                        if (mayPlay) {
                            Radio264145.this.playTrack(0);
                        }
                        Radio264145.this.autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio264145.this.serviceBound = false;
            }
        };
        this.cacheBound = false;
        // On connect, the cache service is told which cache file to use and asked to load this
        // screen's own cache data file.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio264145.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Radio264145.this.cacheBound = true;
                Radio264145.this.audioCacheService.selectFile("audio_cache.dat");
                Radio264145.this.audioCacheService.requestLoad("Radio264145_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio264145.this.cacheBound = false;
                Radio264145.this.cacheDownloadTask = null;
            }
        };
        this.cacheTask = null;
        // Blinks the elapsed time while paused by flipping between VISIBLE and INVISIBLE.
        // stopBlinking stops it and leaves the time visible.
        this.progressTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The time view may not have been looked up yet, in which case the tick does
                // nothing.
                if (Radio264145.this.timeCurrentView != null) {
                    TextView view; int visibility;
                    // A tick with progressToggle false hides the time and sets the toggle to true.
                    // The next tick shows it and sets the toggle back, so the time blinks at the
                    // timer's rate.
                    if (Radio264145.this.progressToggle) {
                        view = Radio264145.this.timeCurrentView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        view = Radio264145.this.timeCurrentView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    Radio264145.this.progressToggle = !Radio264145.this.progressToggle;
                }
            }
        });
        // Updates the seek bar and elapsed time from the service's current position. It
        // reschedules itself every 1000 ms only while the service reports playing, so the ticker
        // stops by itself on pause or stop, and updateFromService restarts it.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // It posts on the seek bar when one exists and otherwise on the time view. onStop
                // removes the callback from both views for that reason.
                if (Radio264145.this.audioService != null) {
                    if (Radio264145.this.seekBar != null) {
                        final int position = Radio264145.this.audioService.getPosition();
                        // A position of -1 means the service has no position yet, so the time
                        // reads 0:00.
                        if (position != -1) {
                            Radio264145.this.seekBar.setProgress(position);
                            Radio264145.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio264145.this.seekBar.setProgress(position);
                            Radio264145.this.setCurrentTimeText("0:00");
                        }
                        if (Radio264145.this.audioService.isPlaying()) {
                            Radio264145.this.seekBar.postDelayed(Radio264145.this.progressRunnable, 1000L);
                        }
                    }
                    else {
                        final int position = Radio264145.this.audioService.getPosition();
                        if (position != -1) {
                            Radio264145.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio264145.this.setCurrentTimeText("0:00");
                        }
                        if (Radio264145.this.audioService.isPlaying()) {
                            Radio264145.this.timeCurrentView.postDelayed(Radio264145.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Builds the share text for an item. Title "Song" with artist "A" and year "1999" gives "Song
     * (A, 1999)". Album "B" with no artist gives "Song (B)", and a year alone gives "Song (1999)".
     * A remote item gets a space and its uri appended. An item without a title falls back to its
     * uri alone, and a null item gives empty text.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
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
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    // The length check avoids a leading space; the outer branch already guarantees
                    // a non-empty title, so a space is always added here.
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                final String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Every result, including the empty one, is wrapped in the listening_to format string.
        return this.getString(R.string.listening_to, text);
    }
    
    /**
     * The index is written to the screen's playlist first, so the service receives a playlist
     * already pointing at the chosen track. The play intent also carries the index. trackTitleView
     * is cleared because updateFromService only refreshes the title when that view reference is
     * null.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.playlistView.getAdapter();
        // Nothing is sent when the adapter has no item at that index or the service is not
        // connected yet, though the index has already been stored in the playlist.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            // If the service is not bound, binding starts now and onServiceConnected later calls
            // updateFromService. In that case the immediate update is skipped.
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateFromService();
        }
    }
    
    /**
     * An argument of -1 asks for the toolbar theme's text color. With no such theme, primaryColor
     * keeps its previous value. Only primaryColor is applied to the controls below.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = color;
            }
        }
        else {
            this.primaryColor = color;
        }
        this.accentColor = this.primaryColor;
        final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }
        final ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN replaces the icon's colors with primaryColor while keeping the icon's alpha
            // shape.
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        final TextView timeText = (TextView)this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.primaryColor);
        }
        final ImageView stopImage = (ImageView)this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so older devices
        // always pass.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * The shuffle mode is resolved in this order: the value saved under "PLAYLIST_MODE", then the
     * screen's playlist, then the service, and finally SEQUENTIAL. A stored name that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final SharedPreferences preferences = this.getPrefs();
        final String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        final Playlist.ShuffleMode shuffle = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        Playlist.ShuffleMode shuffleMode = shuffle;
        if (shuffle == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private SharedPreferences getPrefs() {
        // This named preferences file holds the repeat and shuffle choices. The list scroll
        // position goes to getPreferences, which is private to this activity.
        return this.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Maps the sound types used here: 1 ringtone, 2 notification, 4 alarm. Any other value throws,
     * and every shown caller passes one of the three.
     */
    private String getSoundTypeName(final int soundType) {
        int string_id = 0;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 4: {
                string_id = R.string.alarm_sound;
                break;
            }
            case 2: {
                string_id = R.string.notification_sound;
                break;
            }
            case 1: {
                string_id = R.string.ringtone;
                break;
            }
        }
        return this.getString(string_id);
    }
    
    /**
     * The phone type is TelephonyManager.PHONE_TYPE_NONE on Wi-Fi-only devices. A missing
     * TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * A null uri counts as "not different", so a live stream without a uri skips the query and
     * shows empty stream info.
     */
    private boolean isDifferentFromLastBad(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    private boolean isPlayingCurrentPlaylist() {
        // Most UI updates and all broadcast handling are gated on this, so a service playing
        // another screen's playlist leaves this screen alone.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    private boolean isCachedFilePresent(final String filePath) {
        // Needs the cache service to map a cache file name to its full path; without the service,
        // or with an empty name, the file counts as absent.
        return this.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(this.audioCacheService.getFilePath(filePath)).exists();
    }
    
    /**
     * Pause is shown only while playing this screen's playlist. Play and pause are never both
     * visible. Views are looked up lazily because the controls come from an inflated stub.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON copy, passing the allowed age. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * the receiver call expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.action.LOAD", null, this, Radio264145_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264145_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Hands the manager a playlist descriptor through the static setCurrentPlaylist, plus the
     * resource array ids for files, titles, descriptions and types. The manager then expands the
     * tracks, saves the result, and broadcasts PLAYLIST_EXPANDED. The application context ties the
     * request to the app rather than this activity.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264145_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio264145/radio_playlist_1041433_437239_264145";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        // Repeat is OFF here, but the PLAYLIST_EXPANDED receiver overwrites it with the repeat
        // mode of the playlist being replaced.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio264145_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264145_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264145_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264145_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264145_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264145_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the refresh progress until the expand or error broadcast calls
        // hideRefreshProgress.
        this.updateRefreshButton();
    }
    
    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then restores
     * the saved scroll position and runs the pending auto-play. onServiceConnected runs the same
     * auto-play logic, so playback starts at whichever of the two finds both the playlist and the
     * service present.
     */
    private void refreshPlaylistAdapter() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio264145));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The row index saved by savePlaybackState. It is 0 when nothing was saved.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.playlistLayoutManager != null) {
                this.playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean sameTracks = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // A track starts only when the service is stopped, or paused on a different
                // playlist. Playback already going on this playlist is not restarted, though the
                // request is still consumed.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameTracks) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else {
                // Without a pending auto-play there is nothing to consume, so the flag is left as
                // it is.
                if (!this.autoPlayOnStart) {
                    return;
                }
                final boolean sameTracks = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameTracks) {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), along with the
     * playlist state and current index. commit writes synchronously before onPause returns.
     */
    private void savePlaybackState() {
        if (this.playlistLayoutManager != null) {
            int position = this.playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    private void savePlaylist() {
        final Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.action.SAVE", null, this, Radio264145_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264145_playlist.json");
        // The playlist is passed through the manager's static slot, so it must be set before the
        // save intent is processed.
        Radio264145_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Before giving target to the service, the current index of target is aligned with what the
     * service is playing when the two differ. If the service's own index points at its current
     * item, that index is reused. Otherwise target is searched for the item, then for its uri, and
     * -1 remains when neither is found. An index invalid for target is not applied.
     */
    private void syncServicePlaylist(final Playlist target) {
        if (this.audioService != null && target != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(this.playlist)) {
                    // A service playlist that is a different playlist altogether is left in place,
                    // and target is not handed over.
                    if (!current.isSamePlaylist(target)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = target.indexOf(currentItem);
                            if (index == -1) {
                                index = target.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto target whether or not the index was
                // changed.
                target.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(target);
            this.audioService.playerType = 3;
        }
    }
    
    /**
     * Setting a sound needs mounted external storage and a non-stream item. A ringtone also needs
     * a phone radio. Each failure shows a long toast.
     */
    private void setAsSound(final int itemIndex, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An out-of-range index yields null, which falls through to the "could not get
                // selected item" toast.
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, (CharSequence)this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService does the actual work in the background; its outcome
                        // comes back as a RINGTONE_SET or ERROR broadcast.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, (CharSequence)this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Request codes 1, 2 and 3 select ringtone, notification and alarm, which are sound types 1, 2
     * and 4. The request code doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound was meant.
     */
    private void setAsSoundWithPermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = itemIndex;
        // When the permission is already granted, the sound is set immediately and the pending
        // fields are cleared below.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user sees the explanation
            // dialog before the permission prompt. Otherwise the prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Declining drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio264145.this.pendingRequestCode = -1;
                                Radio264145.this.pendingSoundType = -1;
                                return;
                            }
                            // The pending fields stay set so onRequestPermissionsResult can finish
                            // the job.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio264145.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio264145.this.pendingRequestCode);
                                return;
                            }
                            // Any other button value also drops the pending request.
                            default: {
                                Radio264145.this.pendingRequestCode = -1;
                                Radio264145.this.pendingSoundType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio264145.this.pendingRequestCode = -1;
                        Radio264145.this.pendingSoundType = -1;
                    }
                });
                return;
            }
            // The pending fields stay set for onRequestPermissionsResult, which clears them after
            // handling the answer.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: {
                this.setAsSound(itemIndex, 1);
                break;
            }
            case 2: {
                this.setAsSound(itemIndex, 2);
                break;
            }
            case 3: {
                this.setAsSound(itemIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingSoundType = -1;
    }
    
    /**
     * Asks the user to open the system screen that grants this package permission to write
     * settings. onActivityResult handles request 50 and, once the permission is granted, continues
     * through setAsSoundWithPermission, which then deals with the storage permission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio264145.this.pendingRequestCode = -1;
                        Radio264145.this.pendingSoundType = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: scheme selects this app on the settings screen.
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        Radio264145.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio264145.this.pendingRequestCode = -1;
                        Radio264145.this.pendingSoundType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio264145.this.pendingRequestCode = -1;
                Radio264145.this.pendingSoundType = -1;
            }
        });
    }
    
    /**
     * The time view is looked up lazily, because it belongs to the controls inflated from the
     * stub.
     */
    private void setCurrentTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText((CharSequence)text);
        }
    }
    
    /**
     * Applies the mode to the service and the screen's playlist, and stores its name under
     * "REPEAT_MODE". The toast appears only for a non-empty message, so menu callers pass null and
     * change the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Both the screen's playlist and the service's playlist get the mode, and they may be the same
     * object. The stored "PLAYLIST_MODE" is what getPlaylistMode reads first when later playlists
     * are built or loaded.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffle, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
        }
        final SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    private void setTrackTitle(final String statusText) {
        // Recorded so onSaveInstanceState can keep it and the Stopped handling can compare it with
        // R.string.no_track.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence)statusText);
        }
    }
    
    /**
     * The same click listener handles both OK and Cancel. Callers tell them apart by the which
     * argument. Dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Empty or null text shows nothing. A non-empty text replaces whatever the shared toast was
     * showing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, (CharSequence)"", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence)text);
                this.toast.show();
            }
        }
    }
    
    /**
     * The task fields are cleared at once, and the dialog work is posted to uiHandler's thread.
     * That work removes the progress dialog (id 3), fills the info fields, resets the scroll and
     * opens the info dialog (id 2).
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog dismisses the managed progress dialog and discards it, so the
                    // next showDialog(3) creates a fresh one.
                    Radio264145.this.removeDialog(3);
                    Radio264145.this.applyStreamInfo(audioItem, streamInfo);
                    Radio264145.this.trackInfoScrollY = 0;
                    Radio264145.this.showingTrackInfo = true;
                    Radio264145.this.showDialog(2);
                    Radio264145.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * The song title follows the title after a blank line (two separators). Stream info carries
     * no artist, album or year, so those fields are emptied to hide their sections.
     */
    private void applyStreamInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        String shoutcast;
        // The identity check against StreamInfo.empty() sends the value passed for skipped streams
        // down the else branch.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + separator + separator + streamInfo.getSongTitle() : audioItem.title;
            // A status of 0 reads as offline and any other value as online. The remaining lines
            // list the current and unique listeners, the peak and maximum listeners, and the
            // bitrate, one per line.
            shoutcast = this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator
                    + this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator
                    + this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator
                    + this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    /**
     * Does nothing unless the service plays this screen's playlist. The title is refreshed only
     * when trackTitleView is null, which is the case after playTrack or onStop. The elapsed-time
     * ticker is restarted only while playing.
     */
    private void updateFromService() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing the callback before posting keeps the ticker from running twice
                    // when this is called repeatedly.
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    
    /**
     * If the menu item exists, its action view is expanded to show progress and the pending flag
     * is cleared. Otherwise the flag stays true, and onCreateOptionsMenu calls this again once the
     * item exists.
     */
    private void updateRefreshButton() {
        boolean refreshInProgress = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshInProgress = false;
        }
        this.refreshInProgress = refreshInProgress;
    }
    
    /**
     * Collapses the progress view if the menu item exists, and always clears the pending flag so a
     * recreated menu does not show progress again.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }
    
    private void stopBlinking() {
        if (this.progressTimer != null && this.timeCurrentView != null) {
            this.progressTimer.stop();
            // Needed because the timer may have stopped on a tick that left the time INVISIBLE.
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    private void startBlinking() {
        if (this.progressTimer != null) {
            this.progressTimer.start();
        }
    }
    
    private void resetProgress() {
        // Looks the seek bar up if needed, then sets both the bar and the time back to the start.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio264145");
        }
    }
    
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // The group id encodes the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // The item id carries the row position, and onContextItemSelected reads both back. Nothing
        // is added for an invalid position.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle((CharSequence)item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, which matches the check setAsSound
            // makes later.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio264145_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 comes from requestWriteSettingsPermission. When the grant is now present and
        // a request is pending, it resumes through setAsSoundWithPermission. When the grant is
        // still missing, the pending request is dropped. The superclass is called in every case.
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingSoundType != -1) {
                        this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingSoundType);
                        break;
                    }
                    break;
                }
                else {
                    this.pendingRequestCode = -1;
                    this.pendingSoundType = -1;
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Unlike playTrack, this does not bind when the service is missing, so a tap
                // before connection does nothing. The current index is sent, or 0 when there is no
                // playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264145");
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, next and previous go to the service.
                // Otherwise only the screen's playlist index moves and the list is redrawn, so the
                // highlighted row changes without playback starting.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the resolved mode
                // rather than the playlist field alone.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or a null mode counts as OFF.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the playlist position set when the menu was built; -1 is passed to
        // the superclass. Every case that breaks out of the switch returns true, even if it did
        // nothing.
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Group 19 deletes the item's cached file, directly on the cache service when it
                // is connected and otherwise through a DELETE intent.
                case 19: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item.uri);
                            break;
                        }
                        final Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                    break;
                }
                // Group 18 resets the item's stored progress to 0. For the item currently playing
                // from this playlist, playback is also stopped, and the list is redrawn only when
                // something was done.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean handled = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                            }
                            handled = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                            handled = true;
                        }
                        if (handled) {
                            final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Groups 17 and 16 stop or pause, and only when the item is the current one of the
                // playlist the service is playing.
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                // Group 15 falls through into 14, so both play the item.
                case 15: {}
                case 14: {
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264145");
                    break;
                }
                // Group 13 cancels a download, and needs the cache service to be connected.
                case 13: {
                    if (this.playlist == null || this.audioCacheService == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        break;
                    }
                    break;
                }
                // Group 12 queues a download for a downloadable, non-stream item.
                case 12: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.queueDownload(item.uri);
                        break;
                    }
                    final Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                // Group 11 downloads the item and then plays it. The play intent is wrapped in a
                // PendingIntent that the cache service fires when the download completes.
                case 11: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }
                    // Separate request codes from RequestCodes.next keep the two PendingIntents
                    // distinct, since PendingIntents that differ only in extras would otherwise be
                    // treated as one.
                    final int requestCode = RequestCodes.next();
                    final Playlist playlist = this.playlist;
                    final String title = item.title;
                    final Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264145_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                    }
                    // The play intent also carries a PendingIntent for the playlist manager's load
                    // intent, along with the playlist id and action prefix, so the service has
                    // what it needs to get this playlist back.
                    final Intent loadIntent = Radio264145_PlaylistManager.createLoadIntent(this, "Radio264145_playlist.json");
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoPlayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(item.uri, false, true, autoPlayIntent);
                    }
                    else {
                        final Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        this.startService(downloadIntent);
                    }
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264145");
                    break;
                }
                // The sound groups first check their enabling flag. Without the write-settings
                // grant they ask for it, and otherwise they go on to the storage permission step.
                case 3: {
                    if (!this.alarmSoundEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    break;
                }
                case 2: {
                    if (!this.notificationSoundEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    break;
                }
                case 1: {
                    if (!this.ringtoneEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    break;
                }
                case 4: {
                    if (!this.shareEnabled) {
                        break;
                    }
                    // Share text comes from buildNowPlayingText, with the station name as a
                    // fallback. Errors show a toast and still count as handled.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text;
                            if ((text = this.buildNowPlayingText(item)).length() == 0) {
                                text = this.getString(R.string.listening_to, StationNames.getName(this, this.fallbackId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                    break;
                }
                // Only the item is recorded and the progress dialog opened here; the actual lookup
                // starts in onPrepareDialog(3).
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingTrackInfoItem = item;
                            this.showDialog(3);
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
    
    @Override
    public void onCreate(final Bundle bundle) {
        // The superclass is expected to set the content view, because the views below are looked
        // up right after.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio264145_activity_title);
        // The stub is replaced by the radio controls. An inflated id of View.NO_ID lets the
        // inflated root keep its own layout id.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        // The stub must be inflated before the play, pause and stop buttons can be found.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener((View.OnClickListener)this);
        }
        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.playlistLayoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager((RecyclerView.LayoutManager)this.playlistLayoutManager);
        // When the activity is recreated in the middle of a lookup, this flag makes the playlist
        // load below use a max age of 0.
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The explicit auto-play track from the launching intent is honored only on a fresh
            // start, so rotation does not replay it.
            this.autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        boolean autoPlayOnStart;
        // A fresh launch that did not come from the notification plays the first track once both
        // the playlist and the service are ready.
        if (bundle == null && !fromNotification) {
            autoPlayOnStart = true;
        }
        else {
            autoPlayOnStart = false;
        }
        this.autoPlayOnStart = autoPlayOnStart;
        // While the manager is still loading, the result arrives by broadcast, so only the flags
        // are set here. Otherwise an expandable playlist is loaded from its saved copy, and a
        // plain playlist is built right away from the resource arrays.
        if (!Radio264145_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264145_track_types, R.array.Radio264145_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                long maxAgeMillis;
                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    // 86400000 ms is 24 hours. The value is 0 while the info dialog is showing or
                    // a lookup is pending.
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio264145/radio_playlist_1041433_437239_264145";
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio264145_track_files, R.array.Radio264145_track_titles, R.array.Radio264145_track_descriptions, R.array.Radio264145_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                // Built synchronously from the resource arrays with the resolved shuffle mode and
                // repeat OFF, then shown at once. The adapter refresh may also start auto-play if
                // the service is already connected.
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // After recreation these flags already came from the bundle, so they are recomputed
            // only on a fresh start.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264145_track_types, R.array.Radio264145_track_files);
                this.refreshAvailable = this.playlistExpandable;
            }
            if (Radio264145_PlaylistManager.isExpanding(this)) {
                this.updateRefreshButton();
            }
        }
        // Hardware volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; the rotation is stored in displayRotation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the text color from the toolbar theme. onToolbarSwatchReady may apply another
        // color later.
        this.applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            // The info dialog view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll. OK and cancel both clear showingTrackInfo,
            // so the dialog is not reopened after recreation.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio264145.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio264145.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels and forgets a running lookup, so its
                // result does not open the info dialog later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio264145.this.trackInfoTask != null) {
                            Radio264145.this.trackInfoTask.cancel(true);
                            Radio264145.this.trackInfoTask = null;
                            Radio264145.this.pendingTrackInfoItem = null;
                            Radio264145.this.removeDialog(3);
                        }
                    }
                });
                return (Dialog)progressDialog;
            }
        }
    }
    
    /**
     * A refresh still in progress from before recreation is reapplied once the menu item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon; when sharing is off it is
        // removed from the menu.
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is available. A refresh that was in
        // progress gets its progress view back now that the item exists.
        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.updateRefreshButton();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        // Cancelling the lookup keeps a late result from posting dialog work to a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // The current-track action always shows the "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt, so
                // refreshPlaylistAdapter can scroll back to it.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264145");
                handled = true;
                break;
            }
            // The repeat entries count as handled only when a playlist exists; otherwise they go
            // to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text, unless it is the "no track"
                // text, and appends the uri of a remote current item. Without a track it uses the
                // playlist's current item. When the text is still empty, it names the station
                // instead.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, StationNames.getName(this, this.fallbackId)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries apply the mode and then still pass the item on to the
            // superclass.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position each time the screen leaves the foreground.
        this.savePlaybackState();
        this.resumeFromRetain = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                return;
            }
            // For a live stream, the stream info is queried unless the uri matches the last bad
            // response, in which case empty info is shown. Other items are read from the asset's
            // file descriptor or from the remote uri. Each path ends with the info dialog, or
            // removes the progress dialog on failure.
            case 3: {
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (this.isDifferentFromLastBad(item.uri)) {
                            this.pendingTrackInfoItem = item;
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.TrackListener() {
                                @Override
                                public void onStreamInfo(final StreamInfo streamInfo) {
                                    Radio264145.this.showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onError(final String html, final int code) {
                                    // Only codes -1 and -3 mean the server has no info for it.
                                    if (code == -1 || code == -3) {
                                        Radio264145.this.lastBadHtml = html;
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
                    this.pendingTrackInfoItem = item;
                    final TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            Radio264145.this.trackInfoTask = null;
                            Radio264145.this.pendingTrackInfoItem = null;
                            if (Radio264145.this.uiHandler != null) {
                                Radio264145.this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio264145.this.removeDialog(3);
                                        // A missing or empty title falls back to the item's title.
                                        // Missing info leaves album, artist and year empty, which
                                        // hides their sections, and the shoutcast section is
                                        // always emptied for non-stream items.
                                        Radio264145.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                        Radio264145.this.trackInfoAlbum = info != null ? info.album : "";
                                        Radio264145.this.trackInfoArtist = info != null ? info.artist : "";
                                        Radio264145.this.trackInfoYear = info != null ? info.year : "";
                                        Radio264145.this.trackInfoShoutcast = "";
                                        Radio264145.this.trackInfoDescription = item.description;
                                        Radio264145.this.trackInfoScrollY = 0;
                                        Radio264145.this.showingTrackInfo = true;
                                        Radio264145.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String location = item.uri;
                            final String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            // Asset tracks live under the playlist's audio folder, when one is set
                            final String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + location : location;
                            // With folder "music" and uri "a.mp3", the asset opened is
                            // "music/a.mp3"; a null or empty folder opens "a.mp3".
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                            return;
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // progress dialog removed, so no info dialog follows.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio264145.this.removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    final RemoteInfoTask urlTask = new RemoteInfoTask(trackInfoListener);
                    this.trackInfoTask = urlTask;
                    urlTask.execute(new String[] { item.uri });
                    return;
                }
                // With no pending item, such as a progress dialog restored without one, the dialog
                // is removed again. Removal is posted so it runs after this preparation finishes.
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio264145.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            case 2: {
                // The dialog is filled only while it is meant to be showing and after
                // onCreateDialog(2) has inflated its view.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    }
                    else {
                        // An empty title is replaced with the "track has no title" text instead of
                        // being hidden like the other fields.
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText((CharSequence)trackInfoTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each field shows or hides its heading, divider and text together, so an empty
                // field leaves no empty section.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText((CharSequence)this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText((CharSequence)this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText((CharSequence)this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText((CharSequence)this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText((CharSequence)this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; otherwise scrollTo could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio264145.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    break;
                }
                break;
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The pending fields are cleared after every result, granted or not and for any request code.
     * Only a grant with at least one result sets the sound.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingSoundType holds the item index here, and the sound type comes from
                    // the request code: 1 ringtone, 2 notification, 3 alarm (type 4).
                    this.setAsSound(this.pendingSoundType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingSoundType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingSoundType, 4);
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingSoundType = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the stopped state, an expandable playlist is refreshed: EXPANDED status
        // expands again and SAVED status reloads a copy up to 24 hours old. Other statuses do
        // nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio264145_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumeFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only while a lookup runs; onCreate uses its presence to know a
        // lookup was interrupted.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // field keeps its last value without being saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.refreshAvailable);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The service is bound at most once per start. The START intent creates it if needed, and
        // onServiceConnected finishes the setup.
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            final Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            // The DEFAULT category is added so broadcasts sent with that category still match
            // these filters.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Refreshes the controls at once when the service was already bound before this start.
        this.updateFromService();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving it.
        if (this.playlistExpandable && !Radio264145_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Resetting both flags lets the next onStart bind again.
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        this.stopBlinking();
        // The ticker may be posted on either view, so it is removed from both.
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        // Dropping these references makes the next start look them up again, and makes
        // updateFromService refresh the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        // -1 means no swatch color, so the background is left alone, but the text color is still
        // applied, and applyThemeColors treats a -1 text color as "take it from the theme".
        if (color != -1) {
            this.toolbarColor = color;
            // music_controls was the stub's id, and the stub was inflated with View.NO_ID, so this
            // finds the inflated layout only if its root carries that id.
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's playlist, so another
            // screen's playback does not change these controls.
            if (!Radio264145.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw. Preparing shows pause and
                // resets the time. Stopped clears the title unless it already reads "no track".
                // Playing refreshes from the service. Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (Radio264145.this.audioService != null) {
                            Radio264145.this.setTrackTitle(Radio264145.this.audioService.getNowPlayingText());
                        }
                        Radio264145.this.updatePlayPauseButtons(true);
                        Radio264145.this.stopBlinking();
                        if (Radio264145.this.seekBar != null) {
                            Radio264145.this.seekBar.setProgress(0);
                        }
                        Radio264145.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio264145.this.resetProgress();
                        Radio264145.this.updatePlayPauseButtons(false);
                        Radio264145.this.stopBlinking();
                        if (Radio264145.this.statusText != null && !Radio264145.this.statusText.equals(Radio264145.this.getString(R.string.no_track))) {
                            Radio264145.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio264145.this.updateFromService();
                        Radio264145.this.updatePlayPauseButtons(true);
                        Radio264145.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio264145.this.updatePlayPauseButtons(false);
                        Radio264145.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change, so rows reflect the new playback
                // state.
                final RecyclerView.Adapter adapter = Radio264145.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio264145.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    final int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    Radio264145.this.seekBar.setProgress(position);
                    Radio264145.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    Radio264145.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle;
                // A null or empty now-playing text shows "no track". A non-empty text arriving
                // while the service is stopped is blanked, unless the title already reads "no
                // track".
                if ((trackTitle = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT")) != null) {
                    if (trackTitle.length() != 0) {
                        if (Radio264145.this.audioService != null && Radio264145.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio264145.this.statusText != null && !Radio264145.this.statusText.equals(Radio264145.this.getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    else {
                        trackTitle = Radio264145.this.getString(R.string.no_track);
                    }
                }
                else {
                    trackTitle = Radio264145.this.getString(R.string.no_track);
                }
                Radio264145.this.setTrackTitle(trackTitle);
            }
            else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED needs nothing here. ERROR shows its message in the title, and a
                // null message is ignored.
                if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio264145.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Checks each playlist item's cache record against the files on disk in the background. When
     * the service is known, it also updates the playback status of the current item and stops
     * stale PLAYING or STREAMING marks. It returns whether anything changed, and onPostExecute
     * redraws the list only in that case.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Radio264145 activity;
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // An item counts as cached only while NetworkState.isWifi() is true and its cache
                // file exists.
                final boolean canRead = NetworkState.isWifi();
                final boolean canDownload = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean sameTracks = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // An empty item stands in for the current one when the service plays another
                    // playlist, so no row matches it.
                    final AudioItem currentItem = sameTracks ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String location = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isAvailable(location)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(location);
                                // A cached flag is cleared when its file is not readable. A
                                // DOWNLOADED record becomes cached when the file exists, and
                                // otherwise goes back to NONE.
                                if (cacheItem.cached) {
                                    if (!(canRead && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.markCached(location, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canRead && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.markCached(location, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are re-queued when downloads are allowed. Items
                                // marked PLAYING or STREAMING that are not the service's current
                                // item become STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameTracks || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused. A stopped current item is left unchanged and
                            // does not count as a change.
                            if (sameTracks && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the cached and downloaded flags are reconciled,
                    // and playback states are not touched.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String location = item.uri;
                            if (this.activity.audioCacheService.isAvailable(location)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(location);
                                if (cacheItem.cached) {
                                    if (canRead && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.markCached(location, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canRead && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.markCached(location, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // Nothing is redrawn after cancellation or when nothing changed.
            if (!this.isCancelled() && changed.booleanValue() && this.activity.playlistView != null) {
                final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // On LOADED, whether the service gets the new playlist is decided before the old one
            // is replaced: it gets it only when it holds no playlist or the same one as the
            // screen. The loaded playlist is then adopted, synced, shown (which may auto-play),
            // saved and pushed, and blinking restarts if playback is paused.
            if ("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = false;
                if (Radio264145.this.audioService != null && (Radio264145.this.audioService.getPlaylist() == null || Radio264145.this.audioService.getPlaylist().isSamePlaylist(Radio264145.this.playlist))) {
                    updateService = true;
                }
                final Playlist.RepeatMode repeatMode = Radio264145.this.playlist != null && Radio264145.this.playlist.repeatMode != null ? Radio264145.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio264145.this.getPlaylistMode();
                // The loaded playlist always gets the repeat mode of the playlist it replaces (OFF
                // if none) and the screen's shuffle mode, whatever was stored with it.
                final Playlist loadedPlaylist = Radio264145_PlaylistManager.getCurrentPlaylist()
;
                if (loadedPlaylist != null) {
                    Radio264145.this.playlist = loadedPlaylist;
                    Radio264145.this.playlist.repeatMode = repeatMode;
                    Radio264145.this.playlist.shuffleMode = shuffleMode;
                    Radio264145.this.syncServicePlaylist(Radio264145.this.playlist);
                    Radio264145.this.refreshPlaylistAdapter();
                    Radio264145.this.savePlaylist();
                    if (updateService) {
                        Radio264145.this.audioService.setPlaylist(Radio264145.this.playlist);
                        Radio264145.this.audioService.playerType = 3;
                    }
                    Radio264145.this.updateFromService();
                    if (Radio264145.this.audioService != null && Radio264145.this.isPlayingCurrentPlaylist() && Radio264145.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio264145.this.startBlinking();
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio264145.this.expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio264145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // On EXPANDED the same handover happens, without the save that the manager already
                // did. The refresh progress is hidden even when no playlist came back.
                boolean updateService = false;
                if (Radio264145.this.audioService != null && (Radio264145.this.audioService.getPlaylist() == null || Radio264145.this.audioService.getPlaylist().isSamePlaylist(Radio264145.this.playlist))) {
                    updateService = true;
                }
                final Playlist.RepeatMode repeatMode = Radio264145.this.playlist != null && Radio264145.this.playlist.repeatMode != null ? Radio264145.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio264145.this.getPlaylistMode();
                final Playlist loadedPlaylist = Radio264145_PlaylistManager.getCurrentPlaylist()
;
                if (loadedPlaylist != null) {
                    Radio264145.this.playlist = loadedPlaylist;
                    Radio264145.this.playlist.repeatMode = repeatMode;
                    Radio264145.this.playlist.shuffleMode = shuffleMode;
                    Radio264145.this.syncServicePlaylist(Radio264145.this.playlist);
                    Radio264145.this.refreshPlaylistAdapter();
                    if (updateService) {
                        Radio264145.this.audioService.setPlaylist(Radio264145.this.playlist);
                        Radio264145.this.audioService.playerType = 3;
                    }
                }
                Radio264145.this.hideRefreshProgress();
            }
            else if (!"com.dalroren.radio.al.alam.Radio264145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dalroren.radio.al.alam.Radio264145.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio264145.this.hideRefreshProgress();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
}
