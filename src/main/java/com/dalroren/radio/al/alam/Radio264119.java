/*
 * Runs a radio-station screen that lists the station's tracks in a RecyclerView and drives
 * playback through a bound AudioService, with play, pause, stop, previous, next, shuffle and
 * repeat controls. The playlist is either built at once from resource arrays or requested from the
 * Radio264119_PlaylistManager service, whose result comes back as a local broadcast;
 * PlaylistManagerReceiver then swaps the `playlist` field, syncs it into the service and refreshes
 * the adapter. The service is bound in onStart and unbound in onStop, and the three receivers are
 * registered and unregistered in the same pair of callbacks. Autoplay is requested once per launch
 * and carried out by whichever of onServiceConnected or updateListAdapter first has both a
 * playlist and a service. The per-track context menu opens track-info dialogs that are filled by
 * asynchronous tasks, and it sets ringtones, notification sounds or alarm sounds after the
 * write-settings and storage permission steps.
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
 * The activity passes itself to AudioListAdapter as both the row click listener and the row
 * context-menu listener, so row taps arrive in onItemClick and long presses arrive in
 * onCreateItemContextMenu.
 */
public class Radio264119 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean PROHIBIT_CACHING = true;

    /**
     * Passed to StationNames.getName to build the fallback share text when no track text can be
     * produced for a share.
     */
    int stationId = -1;

    // For passing permission results
    private int pendingPermissionType = -1;
    /**
     * The pending pair remembers which sound type (1 = ringtone, 2 = notification, 3 = alarm) and
     * which track wait on an asynchronous permission answer; -1 in both means nothing is pending,
     * and the pending type also serves as the permission request code.
     */
    private int pendingTrackIndex = -1;

    // Radio/audio player
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Palette color received in onToolbarSwatchReady and applied as the background of the music
     * controls layout.
     */
    private int toolbarColor;
    /**
     * One Toast is created lazily and reused, so each message updates the same toast instead of
     * building a new one per call.
     */
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF; applyToolbarTheme replaces it with the themed toolbar text color
     * when a toolbar theme is available.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Derived from textColor in applyToolbarTheme, using the toolbar theme's accent color when a
     * toolbar theme exists.
     */
    private int toolbarTextColor = 0xDFFFFFFF;

    // Broadcasts
    private LocalBroadcastManager localBroadcastManager;

    // Audio service
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding is set before each
     * bindService call so onStart does not issue a second bind while one is pending, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Cache service
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; saved in onSaveInstanceState and applied in
     * onPrepareDialog so the description keeps its place across recreation, and reset to 0 for
     * each new stream-info result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by setTrackInfo or by the TrackInfoListener in
     * onPrepareDialog, read by onPrepareDialog for dialog 2, and saved and restored by key so the
     * dialog content survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; it is saved as a
     * parcelable, and a restored non-null value makes onCreate treat track info as active.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml; a live stream whose URL equals this value gets empty stream info
     * instead of a network fetch. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    // Context menu
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both building a context-menu entry in onCreateItemContextMenu and acting on
     * it in onContextItemSelected, so a disallowed action is ignored even if its group id arrives.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false
     * it removes the share item.
     */
    private boolean showShareAction = true;

    // Player
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Self-reposting progress ticker: each run reads the service position and schedules itself
     * again after 1000 ms only while the service reports playing, so it stops by itself on pause
     * or stop. onStop removes it from both host views.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // With no service yet, the ticker does nothing and does not reschedule;
            // refreshPlaybackUi posts it again later.
            if (audioService != null)
            {
                // The seek bar, when present, hosts the next tick; otherwise the time label does,
                // which is why onStop removes the callback from both views.
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();

                    // A position of -1 means the service has no position to report, so the label
                    // shows "0:00" instead of a formatted time.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);

                    return;
                }

                // Same step as above for layouts without a seek bar: only the time label is
                // updated.
                int currentPosition = audioService.getPosition();

                if (currentPosition != -1)
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    /**
     * Binding callbacks shared by onStart and playTrack; on connect they refresh the controls,
     * reconcile the activity playlist with the service playlist, and carry out any pending
     * autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder holds a reference to the service; the code below checks audioService for
            // null before each use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Redraws title, time and play/pause state; it does nothing unless the activity's
            // playlist is the one the service holds.
            refreshPlaybackUi();

            // onStop stops the blinking time label, so it is restarted here when the service comes
            // back paused on this playlist.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // An empty or missing service playlist receives the activity's list; if the service
            // already holds the same list, the activity adopts the service's instance so both
            // share the current index and player state.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // we'll use the service playlist instead
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter must show the adopted service instance, or its rows would keep
                    // reading the replaced list.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit AutoPlayTrack index from the launching intent wins over
                // autoPlayOnStart. Both are cleared, so autoplay happens once per launch even if
                // the service reconnects. As in updateListAdapter, a track starts only when the
                // service is stopped, or paused on a different list.
                boolean proceed = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service paused on another station's list gives proceed false and
                // mayPlay true, so the requested track starts; service paused on this same list
                // gives mayPlay false, leaving the paused track alone.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !proceed);
                if (autoPlayTrackIndex >= 0)
                {
                    if (mayPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared here; audioService keeps its last reference until
        // onDestroy sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    /**
     * Created and registered in onStart only when null, and unregistered and set to null in
     * onStop, so registration happens at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only for a fresh launch that did not come from the notification; it is cleared once the
     * autoplay decision has been made.
     */
    private boolean autoPlayOnStart;

    // Cache service
    private AudioCacheService audioCacheService;
    /**
     * On connection the cache service is pointed at its cache data file and asked to load this
     * screen's own cache data file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264119_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The loader is dropped together with the cache connection.
            trackInfoLoader = null;
        }
    };
    private boolean cacheServiceBound;

    // Playlist
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state; -1 means no explicit track, and it is reset to -1 after use.
     */
    private int autoPlayTrackIndex = -1;
    private TrackInfoLoader trackInfoLoader;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;
    /**
     * True when the playlist is produced by the playlist manager rather than built directly; it
     * decides the save in onStop and the reload in onRestart, and it is saved across recreation.
     */
    private boolean playlistExpandable;

    // List
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the list position from the "listIndex" preference and to read the first
     * fully visible row when saving it.
     */
    protected LinearLayoutManager layoutManager;

    // View
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Null until the options menu exists or when the refresh item was removed;
     * updateRefreshIndicator then defers the spinner through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared with the no_track string.
     */
    private String statusText;
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Each tick shows the time label when textBlinkVisible is true and hides it otherwise, then
     * flips the flag, so consecutive ticks alternate; startBlinking runs it while paused and
     * stopBlinking restores visibility.
     */
    private BlinkTimer textBlinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (textBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    private boolean textBlinkVisible;

    // Handler
    private final Handler handler = new Handler();

    /*
     *
     * Utility methods
     *
     */

    private String formatListeningTo(final AudioItem audioItem)
    {
        // Builds "title (artist, album, description)" with only the parts that are present, then
        // appends the URI for remote items, and wraps the result in the listening_to string.
        String text = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            // An item without a title falls back to its URI alone, with no parenthesised details.
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String description = audioItem.description;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDescription = (description != null && description.length() > 0);

                // Example: title "Song", artist "A", no album, description "D" gives "Song (A,
                // D)"; title "Song" with only album "B" gives "Song (B)".
                if (hasArtist || hasAlbum || hasDescription)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasDescription)
                            title += ", " + description;
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasDescription)
                            title += ", " + description;
                    }
                    else if (hasDescription)
                        title += description;

                    title += ")";
                }

                // Remote items also carry their URI, e.g. "Song (A) u" for a URI "u", so the
                // shared text points at the stream.
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += audioItem.uri;
                }

                text = title;
            }
            else
            {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a ringtone/notification sound/alarm sound once the storage permission is granted,
     * requesting the permission first if needed.
     * @param type Request type (1 = ringtone, 2 = notification sound, 3 = alarm sound)
     * @param trackIndex Index of track
     */
    private void handleStoragePermission(final int type, final int trackIndex)
    {
        // The request is recorded first because the rationale dialog and the permission result
        // both finish asynchronously and read these fields back.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, the permission is requested only after
            // the user confirms the explanation dialog; otherwise it is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm requests apart by switching on it.
                                ActivityCompat.requestPermissions
                                (
                                    Radio264119.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType
                                );
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining, or any other button, drops the pending request so a
                                // later result cannot act on stale values.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the dialog without a button is treated the same as declining.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showMessageDialog(message, listener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
        else
        {
            // Continue setting the ringtone; the alarm request maps to ringtone type 4
            switch (type)
            {
                // Type values other than 1, 2 or 3 start nothing but still clear the pending
                // request below.
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is complete
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Requests loading of the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager service to load the saved JSON playlist no older than
        // maxAgeMillis; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // and the latter makes PlaylistManagerReceiver expand the playlist. Example: onCreate
        // passes 86400000 ms, one day, or 0 while track info is active.
        Context context = this;
        Intent intent = new Intent
        (
            "com.dalroren.radio.al.alam.Radio264119.PlaylistManager.action.LOAD",
            null,
            context,
            Radio264119_PlaylistManager.class
        );

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264119_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Sets the shuffle mode.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message)
    {
        // The mode is applied to the activity's list and to the service's list separately, since
        // after a playlist reload they can be different instances.
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // Stored by enum name under "PLAYLIST_MODE", the same key getPlaylistMode reads
                // back; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);

    }

    /**
     * Sets the repeat mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        // The service receives the mode through its setter, while the activity's list gets its
        // field set directly.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // Stored by enum name under "REPEAT_MODE"; commit writes synchronously.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);

    }

    /**
     * Shows a message and buttons.
     */
    private void showMessageDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener, which tells them apart by the `which` button
        // constant.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows either play or pause depending on state.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        // Pause is shown only when the service is playing this activity's playlist; example: the
        // service playing a different list leaves the play button visible here.
        boolean show = playing && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Compares a URL to the last one returned as HTML instead of a stream.
     * @param url The URL to check
     * @return true if the HTML is for a different URL, false if it's for this URL
     */
    private boolean isNewHtml(String url)
    {
        // A null URL returns false, so a live item without a URI gets empty stream info instead of
        // a fetch.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Gets write settings permission from the user (a requirement by Android 6+).
     * @param type Request type (1 = ringtone, 2 = notification sound, 3 = alarm sound)
     * @param trackIndex Index of track
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        // The request is stored before the dialog so onActivityResult can resume it after the
        // system settings screen closes.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system write-settings page for this package; request code 50
                        // is what onActivityResult checks to resume the pending request.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showMessageDialog(message, listener, cancelListener);
    }

    /**
     * Displays a message in a toast.
     * @param message The message to display
     */
    private void showToast(final String message)
    {
        // Null or empty messages are ignored, so callers may pass optional text.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the current time text in the UI.
     * @param currentTimeText Text in the format "[m]m:ss" indicating the current time
     */
    private void setCurrentTimeText(String currentTimeText)
    {
        // Show which position
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        // The view lookup is cached in the field, and onStop does not clear it.
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);

    }

    /**
     * Applies the correct theme to all toolbar items, based on the color provided,
     * after the toolbar background color has changed.
     */
    private void applyToolbarTheme(final int backgroundColor)
    {
        // The argument is used as the text color for the controls; -1 asks for the text color of
        // the themed toolbar context instead. Example: -1 with no toolbar theme attribute leaves
        // textColor at its previous value.
        int actualBackgroundColor = backgroundColor;

        if (actualBackgroundColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                actualBackgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = actualBackgroundColor;
            }
        }
        else
            textColor = actualBackgroundColor;

        toolbarTextColor = textColor;

        // The accent color of the toolbar theme wins for toolbarTextColor, with textColor passed
        // as its fallback.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);

        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the color.
        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null)
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null)
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setTextColor(textColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null)
            timeView.setTextColor(textColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null)
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Initiates the service used for copying the selected track to the ringtone storage area.
     */
    private void startSetRingtoneService(final int trackIndex, final int type)
    {
        // The checks run in order, storage mounted, playlist present, index valid, not a live
        // stream, phone service for ringtones, and each failure shows its own toast and starts
        // nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null)
                {
                    // getRingtoneTypeName throws for unknown types, so type must be one of the
                    // three RingtoneManager constants.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without a phone radio can still set notification and alarm sounds;
                    // only the ringtone type is refused.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the playlist's asset folder and the ringtone type
                    // as extras and does the copying.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

    }

    /**
     * Initiates playback of a particular track.
     * @param trackIndex The index of the track to play, relative to the current playlist
     */
    private void playTrack(final int trackIndex)
    {
        // The playlist's current index is set before the service is handed the list, so the
        // service starts from the chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item is read from the adapter, so a list without an adapter or an out-of-range index
        // does nothing.
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (listAdapter != null)
            audioItem = listAdapter.getItem(trackIndex);

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Context context = this;
            Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());

            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi set the title from the
            // service again, since it only does so when the view field is null.
            trackTitleView = null;

            // If the connection was lost, the play intent is reused to bind again, and
            // onServiceConnected then refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();

        }
    }

    /**
     * Sets the info text in the UI.
     * @param title Text to display
     */
    private void setTrackTitle(String title)
    {
        // The text is recorded before the view lookup so it is saved even when the title view is
        // missing.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);

    }

    private String getRingtoneTypeName(final int type)
    {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        int stringId;

        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fills the track info fields for a stream.
     */
    private void setTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // StreamInfo.empty() is compared by identity, so only that shared instance, or null, takes
        // the title-only branch.
        if (info != null && info != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            String title;
            String shoutcast;

            // Example: item title "Station" and song title "Tune" give "Station", two line
            // separators, then "Tune"; an empty song title leaves just "Station".
            if (info.getSongTitle().length() > 0)
                title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            else
                title = item.title;

            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners, and bitrate, separated by the system line separator.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                        getString(R.string.metadata_bitrate, info.bitrate);

            trackInfoTitle = title;
            trackInfoShoutcast = shoutcast;
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Stream info carries no artist, album or year, so those sections are blanked and the
        // dialog hides them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands the playlist to the audio service, keeping the current track if the service plays the same list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Does nothing without a service or a new list; otherwise the new list usually replaces
        // the service's list, after its current track and player state are copied from the
        // service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // A service list that is neither the activity's current list nor the same list as
                // newPlaylist belongs to another screen, so the method returns and leaves the
                // service untouched.
                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Get the current track by path if possible
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    // Example: the service index is 2 but item 2 is no longer what plays, so the
                    // playing item is searched for in the new list by item, then by URI; a miss
                    // leaves -1, which the validity check below skips.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);

                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else
                            currentTrackIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(currentTrackIndex))
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                }

                // Player state is copied even when the index was kept, so rows render the
                // service's current state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks whether a cached file exists.
     */
    private boolean cachedFileExists(final String fileName)
    {
        // False when the cache service is missing or the name is empty; otherwise it checks the
        // file at the path the cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void startBlinking()
    {
        if (textBlinkTimer != null)
            textBlinkTimer.start();
    }

    private void stopBlinking()
    {
        // Visibility is forced back on, or a stop during a hidden tick would leave the time label
        // invisible.
        if (textBlinkTimer != null && currentTimeView != null)
        {
            textBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        // Sets the seek bar and the label back to zero.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /*
     *
     * Event handlers
     *
     */

    /**
     * Handler method for the OnClick callback on the play/pause/stop/prev/next buttons.
     * @param view The view that was clicked, if any
     */
    @Override
    public void onClick(final View view)
    {
        // Play, pause and stop go to the service as intents through startService; previous and
        // next go to the service only when it plays this list and otherwise move the list cursor
        // locally.
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                // Play hands the service this list and starts from its current index, or 0 when
                // there is no list.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Context context = this;
                    Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());

                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264119");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Context context = this;
                    Intent intent = new Intent(audioService.getPauseAction(), null, context, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Context context = this;
                    Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service plays another list, only the local cursor moves back and the
                // rows are redrawn to show it, with no playback change.
                if (isPlaybackActive())
                {
                    Context context = this;
                    Intent intent = new Intent(audioService.getPreviousAction(), null, context, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();

                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }
            else if (viewId == R.id.next)
            {
                // Same split for next: the service advances when it plays this list; otherwise the
                // list advances with a MANUAL reason and the rows are redrawn.
                if (isPlaybackActive())
                {
                    Context context = this;
                    Intent intent = new Intent(audioService.getNextAction(), null, context, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();

                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggle mode
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycle through modes
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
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
     * Handles item selections on the options menu.
     * @param item The menu item that was selected
     * @return true if processing was completed here, false to allow processing elsewhere
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean processed = false;
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The list position is saved before re-expanding so it can be restored when the
                // expanded list is shown.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264119");
                processed = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                // Repeat items count as handled only when a playlist exists; otherwise the
                // superclass also gets the selection.
                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }

                break;
            }

            case R.id.share:
            {
                String message = "";

                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the URI of a remote current item. Example: text "Tune" with a remote URI
                // "u" gives the listening_to text for "Tune", a space, then "u".
                if (audioService != null && audioService.hasTrack())
                {
                    String activeItemTitle = audioService.getNowPlayingText();

                    if (activeItemTitle != null && activeItemTitle.length() > 0 && !activeItemTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, activeItemTitle);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (message.length() > 0)
                            message += " ";

                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    message = formatListeningTo(playlist.getCurrentItem());

                // With no text at all, the station name fills the listening_to string.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));

                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(emailIntent);

                processed = true;
                break;
            }

            // The shuffle items leave processed false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Context context = this;
                    Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
                    startService(intent);
                }

                processed = true;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
        }

        // Unhandled items fall through to the superclass.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the activity and activity UI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The controls come from a stub that is inflated with radio_controls and hidden if
        // inflation returns null.
        setToolbarTitle(R.string.Radio264119_activity_title);
        // Buttons
        //
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            // Playback controls
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);

        }
        //
        // Buttons

        // Event listeners
        //
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        //
        // Event listeners

        // List
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's content
        // changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //
        // List

        // Saved state
        //
        boolean trackInfoActive = false;

        if (savedInstanceState != null)
        {
            // Track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            // The key matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending info fetch counts as active track info, which makes the playlist load
            // ignore the cached copy's age.
            if (pendingTrackInfoItem != null)
                trackInfoActive = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown again at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null)
        {
            // Only a fresh launch reads the extra, so recreation after rotation does not play the
            // track again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            // Used to skip autoplay if user selects notification icon
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is skipped after a rotation and when the notification opened the screen.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        //
        // Saved state

        // Playlist
        //
        if (!Radio264119_PlaylistManager.isLoading(this))
        {
            // An expandable playlist is loaded through the manager; a failed load is answered with
            // an expansion.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264119_track_types, R.array.Radio264119_track_files);

            if (playlistExpandable)
            {
                // Request a load; if not found, the load will try expanding the playlist
                needRefreshAction = true;

                // Example: no track info pending gives a max age of 86400000 ms, one day; a
                // pending or showing info dialog passes 0.
                loadPlaylist(showingTrackInfo || trackInfoActive ? 0L : 86400000L);
            }
            else
            {
                // Neither load nor expansion necessary
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The non-expandable list is built here from the file, title, description and type
                // resource arrays, with shuffle from preferences and repeat off.
                expander.path = "Radio264119/radio_playlist_1041433_437239_264119";

                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Radio264119_track_files, R.array.Radio264119_track_titles, R.array.Radio264119_track_descriptions, R.array.Radio264119_track_types);

                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();

                playlist = tracksExpander.build();

                // The service is normally not connected yet during onCreate, so autoplay then
                // happens in onServiceConnected.
                updateListAdapter();
            }
        }
        else
        {
            // A load already in progress keeps the restored flags after recreation; only a fresh
            // launch recomputes them.
            if (savedInstanceState == null)
            {
                needRefreshAction = Playlist.isExpandable(this, R.array.Radio264119_track_types, R.array.Radio264119_track_files);
                playlistExpandable = needRefreshAction;
            }

            // The menu usually does not exist yet, so this only records the spinner request for
            // onCreateOptionsMenu.
            if (Radio264119_PlaylistManager.isLoading(this))
                updateRefreshIndicator();

        }
        //
        // Playlist

        // Audio controls
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //
        // Audio controls

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is stored in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        if (d != null)
            displayRotation = d.getRotation();

        // -1 asks applyToolbarTheme to take colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Called to create the context menu for a track.
     * @param menu Menu for the context menu
     * @param trackIndex Index of the selected track
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Track may have been removed since
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Each entry uses the action as group id and the track index as item id;
                // onContextItemSelected reads both back.
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs both the flag and a phone radio.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationSoundAllowed)
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmSoundAllowed)
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Creates the track info dialog (2) and the progress dialog shown while getting track info (3).
     * @param id The dialog ID
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Dialog 2 inflates a fresh info view on each creation; onPrepareDialog fills it.
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which)
                        {
                            // Closing the dialog clears showingTrackInfo so it is not restored on
                            // recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes dialog 3, so the next
                // showDialog(3) creates it again and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * Fills the track info dialog, or initiates asynchronous track info retrieval.
     * @param id The dialog ID
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // The fields are filled only while the info is meant to be shown and the view
                // exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Title
                    //
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    // A missing or empty title shows the track_has_no_title text instead.
                    if (textView != null)
                    {
                        String titleText;

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText = trackInfoTitle;
                        else
                            titleText = getString(R.string.track_has_no_title);

                        textView.setText(titleText);
                    }
                    //
                    // Title

                    // Artist
                    //
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section hides its heading, separator line and text together when its
                    // value is empty, so no blank headings remain.
                    View artistView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);

                        if (artistView != null)
                            artistView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);

                        if (artistView != null)
                            artistView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);

                    }
                    //
                    // Artist

                    // Album
                    //
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);

                        if (albumView != null)
                            albumView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);

                        if (albumView != null)
                            albumView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);

                    }
                    //
                    // Album

                    // Year
                    //
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);

                        if (yearView != null)
                            yearView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);

                        if (yearView != null)
                            yearView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);

                    }
                    //
                    // Year

                    // Shoutcast
                    //
                    View scHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (scHeadingView != null)
                            scHeadingView.setVisibility(View.VISIBLE);

                        if (scView != null)
                            scView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (scHeadingView != null)
                            scHeadingView.setVisibility(View.GONE);

                        if (scView != null)
                            scView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);

                    }
                    //
                    // Shoutcast

                    // Description
                    //
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);

                        if (descriptionView != null)
                            descriptionView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content; it is applied only when a description is shown.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);

                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);

                    }
                    //
                    // Description
                }
                break;
            }

            // Preparing dialog 3 starts the fetch; each path ends in showing dialog 2 or in an
            // error toast.
            case 3:
            {
                final AudioItem audioItem = pendingTrackInfoItem;

                if (audioItem != null)
                {
                    // Live streams are queried for stream info unless their URL matches
                    // lastBadHtml, in which case empty info is shown at once.
                    if (audioItem.type.isLiveStream())
                    {
                        final String url = audioItem.uri;

                        if (isNewHtml(url))
                        {
                            pendingTrackInfoItem = audioItem;

                            StreamInfoTask.TrackListener trackInfoListener = new StreamInfoTask.TrackListener()
                            {
                                @Override
                                public final void onStreamInfo(final StreamInfo streamInfo)
                                {
                                    // The result reaches showTrackInfo, which posts the dialog
                                    // switch to the handler.
                                    showTrackInfo(audioItem, streamInfo);
                                }

                                @Override
                                public final void onError(final String url, final int code)
                                {
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { url });
                        }
                        else
                            showTrackInfo(audioItem, StreamInfo.empty());
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;

                        final TrackInfoListener trackInfoListener = new TrackInfoListener()
                        {
                            @Override
                            public final void onTrackInfo(final TrackInfo trackInfo)
                            {
                                // A null result falls back to the item title with empty artist,
                                // album and year.
                                removeDialog(3);
                                trackInfoTitle = trackInfo != null ? trackInfo.title : audioItem.title;
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Assets are opened from inside the playlist's folder; example: folder
                        // "Radio264119" and URI "a.mp3" open "Radio264119/a.mp3".
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetInfoTask;

                            try
                            {
                                String audioFile = audioItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;

                                if (folderName != null && !"".equals(folderName))
                                    audioFile = folderName + "/" + audioFile;

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(audioFile);

                                assetInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null)
                                {
                                    Runnable runnable = new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            showToast(getString(R.string.error_could_not_get_selected_item));
                                        }
                                    };

                                    handler.post(runnable);
                                }
                            }
                        }
                        else
                        {
                            // Other items are read from their URI by the remote task.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else if (handler != null)
                {
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            showToast(getString(R.string.error_could_not_get_selected_item));
                        }
                    };

                    handler.post(runnable);
                }
                break;
            }
        }
    }

    /**
     * Handler method for the onDelayedAdLoad method.
     * This handler is called if there was a delay in getting the initial ad displayed.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // A delayed first ad triggers a new content-ad load into the same layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called upon return from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // Once settings can be written, a pending request continues with the
            // storage-permission step; otherwise it is dropped.
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    handleStoragePermission(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called upon return from a permission request, to handle granting/denial appropriately.
     * @param requestCode The original request code
     * @param permissions Permissions requested
     * @param grantResults Permission request results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Request codes 1 to 3 are the pending types used by handleStoragePermission; a
            // granted first result resumes setting that sound for the pending track.
            case 1:
            {
                // Granting the request causes the setting of the ringtone to resume
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared whatever the result, including unrecognised codes.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called by the system to create the activity menu.
     * @param menu Menu for the activity
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with an icon when showShareAction is true.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needRefreshAction is true; a spinner requested
        // earlier starts now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                updateRefreshIndicator();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles item selections on the track context menu.
     * @param item The menu item that was selected
     * @return true if processing was completed here, false to allow processing elsewhere
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The menu item id is the track index set in onCreateItemContextMenu; -1 is passed to the
        // superclass.
        final int trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            switch (item.getGroupId())
            {
                // Track info only records the item and shows progress dialog 3; onPrepareDialog
                // does the fetch.
                case 6: // Track info
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                case 1: // Ringtone
                {
                    if (ringtoneAllowed)
                    {
                        // Setting a sound needs write-settings access first, then storage
                        // permission; each step resumes the next.
                        if (canWriteSettings())
                            handleStoragePermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }

                    break;
                }

                case 2: // Notification sound
                {
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                            handleStoragePermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);

                    }

                    break;
                }

                case 3: // Alarm sound
                {
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                            handleStoragePermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);

                    }

                    break;
                }

                case 4: // Share
                {
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null)
                            {
                                String message = formatListeningTo(audioItem);

                                // Falls back to the station name when the formatted text is empty.
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                    break;
                }

                // Downloads the track into the cache and plays it when ready: the cache service
                // gets a PendingIntent for the PLAY action with the track index, playlist id,
                // manager prefix and title.
                case 11: // Play through the cache
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Separate request codes keep the play and load PendingIntents
                            // distinct, because PendingIntents with equal intents and the same
                            // request code are shared.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Context context = this;
                            Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, context, AudioService.class);

                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null)
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);

                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264119_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);

                            Intent playlistIntent = Radio264119_PlaylistManager.createLoadIntent(this, "Radio264119_playlist.json");
                            // A load intent for the saved playlist JSON is embedded so the
                            // receiver of the play intent can reload this playlist.
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playPendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with autoplay starts the cache service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // A missing PendingIntent ends the handling with a toast and no
                                // analytics event.
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio264119");
                        }
                    }

                    break;
                }

                case 12: // Download
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        // Only downloadable, non-live items are queued for download.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                case 13: // Cancel download
                {
                    // Cancelling a download needs the bound cache service.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }

                    break;
                }

                case 14:
                case 15: // Play
                {
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264119");
                    break;
                }

                case 16: // Pause
                {
                    // Pause and stop act only when this row is the current track of the list the
                    // service plays.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Context context = this;
                        Intent intent = new Intent(audioService.getPauseAction(), null, context, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case 17: // Stop
                {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Context context = this;
                        Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case 18: // Reset
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean updated = false;

                        // Reset stops playback if this is the playing track, and zeroes its saved
                        // progress in the cache; the rows are redrawn when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null)
                                audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);

                            updated = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
                        }

                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                case 19: // Delete
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Unknown groups go to the superclass.
                default:
                {
                    // Unrecognized menu option
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
            return super.onContextItemSelected(item);

        // Menu option processed
        return true;
    }

    /**
     * Destroys the activity and activity UI.
     */
    @Override
    protected void onDestroy()
    {
        // The running info task is cancelled and its item dropped so a late result is not applied.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        // Dropping the service reference stops later callbacks from using it.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the activity pause event.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and player state are saved on every pause.
        savePlaybackState();
        configurationChanging = false;
    }

    /**
     * Called by the system when the activity is undergoing a configuration change.
     * We use this callback as a flag to know whether the activity is undergoing a configuration change.
     * @return Retained non-configuration instance object
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress before the superclass result is
        // returned.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Preserves state across activity configuration changes.
     * @param state Bundle containing state information
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Track info
        if (pendingTrackInfoItem != null)
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        // Keys match those read back in onCreate.
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is showing.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Handles the activity start event.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Audio service
        //
        // If the service is already running, binding will start it
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Context context = this;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, context, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and paired with the unregister in onStop.
        if (audioServiceReceiver == null)
        {
            // Register audio receiver
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);

        }

        if (setRingtoneReceiver == null)
        {
            // Register set ringtone receiver
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);

        }

        if (playlistManagerReceiver == null)
        {
            // Register playlist manager receiver
            IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio264119.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);

        }

        // Uses the service reference kept from an earlier binding, if any; nothing changes until
        // playback on this list is active.
        refreshPlaybackUi();
    }

    /**
     * Handles the activity stop event.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist whose status is not SAVED is saved when the screen leaves view.
        if (playlistExpandable && Radio264119_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED)
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only an established binding is unbound; both flags are cleared so onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister audio receiver
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister set ringtone receiver
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        stopBlinking();

        // The ticker is removed from both possible host views.
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // Clearing the cached views makes them be looked up again, and clearing the title view
        // lets refreshPlaybackUi set the title again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * When the toolbar swatch becomes ready, update the color of player UI accordingly.
     */
    @Override
    protected void onToolbarSwatchReady(final int paletteColor, final int toolbarTheme)
    {
        // -1 means no palette color; only a real color changes the controls background.
        if (paletteColor != -1)
        {
            toolbarColor = paletteColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);

        }

        // The second argument is passed on as applyToolbarTheme's color value.
        applyToolbarTheme(toolbarTheme);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When the screen restarts, an expanded playlist is expanded again and a saved one is
        // reloaded with a one-day max age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio264119_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes the "material" key to the shared parent checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264119_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
     *
     * Playlist and refresh indicator
     *
     */

    private void updateRefreshIndicator()
    {
        // If the refresh item is not available yet, the request is remembered and
        // onCreateOptionsMenu starts the spinner later.
        boolean deferStart = false;

        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        else
            deferStart = true;

        startProgressWhenReady = deferStart;
    }

    private void stopRefreshAnimation()
    {
        // Also clears a deferred spinner request.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    private void updateListAdapter()
    {
        // Creates the adapter on first use and swaps the playlist afterwards, restores the saved
        // scroll position, then decides any pending autoplay.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264119));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);

        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            // "listIndex" is the first fully visible row saved by savePlaybackState, 0 when none
            // was saved.
            int recyclerViewFirstItemPosition = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(recyclerViewFirstItemPosition);

        }

        // Example: autoPlayTrackIndex 3 with the service stopped plays track 3; with the service
        // paused on this same list nothing starts. Either way both autoplay requests are cleared.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean proceed = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !proceed))
                    playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                boolean proceed = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !proceed))
                    playTrack(0);

                autoPlayOnStart = false;
            }
        }
    }

    private void expandPlaylist()
    {
        // The manager receives a skeleton playlist, with path, shuffle, repeat and id, as its
        // current list before the EXPAND service call fills it from the resource arrays and saves
        // it afterwards.
        Context context = getApplicationContext();
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264119.PlaylistManager.action.EXPAND", null, context, Radio264119_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264119/radio_playlist_1041433_437239_264119";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio264119_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264119_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264119_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264119_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264119_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264119_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        updateRefreshIndicator();
    }

    private SharedPreferences getAudioPreferences()
    {
        // A named preferences file for shuffle and repeat, separate from the per-activity
        // preferences that hold the list position.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the playlist shuffle mode.
     * @return The shuffle mode
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Precedence: the saved preference, then the activity's list, then the service, then
        // SEQUENTIAL; valueOf throws if the stored name is not a ShuffleMode.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            String savedMode = preferences.getString("PLAYLIST_MODE", null);

            if (savedMode != null)
                mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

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

    private void savePlaybackState()
    {
        // Example: the first fully visible row is 5, so 5 is stored; when no row is fully visible,
        // NO_POSITION is stored as 0.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // The player state is stored by enum name with the current track index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private boolean isPlaybackActive()
    {
        // True only when the service holds a list that isSamePlaylist reports as this activity's
        // list; the controls and receiver use it to ignore other screens' playback.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below API level M no runtime write-settings permission exists, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE reports
        // no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.hasTrack())
            {
                // The title comes from the service only when the title view field is null, which
                // playTrack and onStop arrange.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int currentPosition = audioService.getPosition();

                if (currentPosition != -1)
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // The ticker is removed before being posted so repeated refreshes do not start
                    // parallel update chains.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
                setCurrentTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        // The manager takes the current list through its static setter, then saves it to the JSON
        // file.
        Context context = this;
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264119.PlaylistManager.action.SAVE", null, context, Radio264119_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264119_playlist.json");
        Radio264119_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * ItemClickListener implementation
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative indexes are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264119");
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another list's playback are ignored.
            if (!isPlaybackActive())
                return;

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or unknown.
                switch (AudioService.PlaybackState.valueOf(playbackState))
                {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop, the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    // While preparing, the title updates and progress resets, but the pause button
                    // shows already.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn so their playing or paused markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The service's position extra defaults to 0 and updates the seek bar when
                    // present and the time label.
                    int playPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playPosition);
                    setCurrentTimeText(TimeFormatter.format(playPosition));
                }
                else
                {
                    int playPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(playPosition));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string; while the service is stopped, other text
                // is blanked unless the status is already no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");

                // Service errors are shown in the title line.
                if (message != null)
                    setTrackTitle(message);

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalroren.radio.al.alam.Radio264119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap: the service counts as playing this screen when it has
                // no list or holds the old list.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist managerPlaylist = Radio264119_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null)
                {
                    // The loaded list takes over, keeping the current repeat mode and the stored
                    // shuffle mode.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    // The loaded list is saved again after being synced and shown.
                    savePlaylist();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A paused service on this list restarts the blinking time label.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.dalroren.radio.al.alam.Radio264119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for a loaded list, without a save here, since expandPlaylist asks
                // the manager to save after expanding.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist managerPlaylist = Radio264119_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateListAdapter();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not the manager returned a list.
                stopRefreshAnimation();
            }
            else if ("com.dalroren.radio.al.alam.Radio264119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalroren.radio.al.alam.Radio264119.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    // valueOf throws if the status is not a PlaylistStatus name; only an expansion
                    // error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;

                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the service plays, reporting whether any row needs a redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean needUpdate = false;

            if (playlist != null && audioCacheService != null)
            {
                // Without Wi-Fi, cached entries are marked not cached; queued downloads resume
                // only when downloads are allowed.
                boolean cacheAllowed = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (audioService != null)
                {
                    boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, items are compared against an empty
                    // item.
                    AudioItem serviceItem = playlistMatchesService ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);

                            if (audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    // If the file was not found, mark it as not cached
                                    if (!(cacheAllowed && cachedFileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.markCached(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // If the file was not found, just reset to none
                                    if (cacheAllowed && cachedFileExists(cacheItem.fileName))
                                        audioCacheService.markCached(uri, true);
                                    else
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    needUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are queued again only for downloadable, non-live
                                // items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        audioCacheService.queueDownload(item.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playlistMatchesService || !isServiceItem)
                                    {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // The playing item gets STREAMING, PLAYING or PAUSED; a stopped
                            // service skips it without flagging an update.
                            if (playlistMatchesService && isServiceItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                else if (audioService.isPaused())
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                else
                                    continue;

                                needUpdate = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only file reconciliation runs; entries that need no
                    // change are skipped before needUpdate.
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    // If the file was not found, mark it as not cached
                                    if (cacheAllowed && cachedFileExists(cacheItem.fileName))
                                        continue;

                                    audioCacheService.markCached(uri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheAllowed && cachedFileExists(cacheItem.fileName))
                                        audioCacheService.markCached(uri, true);
                                    else
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;

                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // Runs on the UI thread; a cancelled task does not redraw.
            Boolean needUpdate = (Boolean) result;

            if (!isCancelled() && needUpdate.booleanValue() && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Displays track info in a dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Clears the fetch state at once, then posts the dialog switch to the handler so dialogs
        // change on the thread that created the handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // New info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            };

            handler.post(runnable);
        }
    }
}
