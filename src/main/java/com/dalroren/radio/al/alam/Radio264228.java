/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, while a bound
 * AudioService does the actual playback. The playlist is either built directly from resource
 * arrays or loaded and expanded by the Radio264228_PlaylistManager service, whose results come
 * back as local broadcasts to PlaylistManagerReceiver; refreshList then gives it to the adapter
 * and syncServicePlaylist gives it to the service. State, position and title broadcasts from the
 * audio service drive the title text, time display, play/pause buttons and the paused blink, but
 * only while the service is playing this activity's playlist. Context menu entries lead to
 * ringtone setting through a write-settings and storage permission flow, to sharing, to track info
 * dialogs and to cache actions. Binding and receiver registration happen in onStart and are undone
 * in onStop, so the screen only follows playback while it is visible.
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
 * Receives row clicks and context menu creation from the AudioListAdapter built in refreshList,
 * which is given this activity for all three listener roles, and receives clicks from the player
 * control buttons wired in onCreate.
 */
public class Radio264228 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Created in onCreate and dereferenced without null checks by playTrack, onClick and the
     * broadcast receivers, so those paths assume onCreate has run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row under "listIndex" in savePlaybackState and to
     * scroll back to it in refreshList.
     */
    protected LinearLayoutManager layoutManager;

    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info dialog (id 2). showTrackInfo fills
     * them, onPrepareDialog reads them, and onSaveInstanceState stores them so the dialog content
     * survives recreation; showingTrackInfo is cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description inside the info dialog; captured on save only
     * while the dialog is showing and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True when the resource arrays describe an expandable playlist; it decides whether onCreate
     * goes through the playlist manager, whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that refresh progress was requested before the menu item existed;
     * onCreateOptionsMenu replays showRefreshMenu when it is set. Saved under
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    private boolean retainingInstance;
    /**
     * Set in onCreate only for a fresh start that did not come from a notification, and cleared
     * the first time the playlist and the bound service meet, in refreshList or
     * onServiceConnected, whether or not playback actually started.
     */
    private boolean autoPlayOnStart;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, so the two then share one object and its current
     * index.
     */
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;

    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; it is null until
     * binding completes, so nearly every use is null-checked.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Passed to StationNames.getName to build share text when formatting the track yields nothing.
     */
    int fallbackStationId = -1;

    /**
     * Pending ringtone request: the action is 1, 2 or 3 for ringtone, notification sound or alarm,
     * and the value is the track position. -1 means nothing pending. The action also serves as the
     * runtime permission request code, so onRequestPermissionsResult switches on the same numbers.
     */
    private int pendingPermissionAction = -1;
    private int pendingPermissionValue = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Null before the options menu is created and whenever the refresh item has been removed;
     * showRefreshMenu and hideRefreshMenu check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    // Whether the refresh action item is shown in the options menu
    private boolean needRefreshAction;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved as
     * "StatusText" and compared with R.string.no_track to decide whether a Stopped state should
     * blank the title.
     */
    private String statusText;
    private TrackInfoLoader pendingDialogTrack;
    /**
     * Track whose info dialog is being prepared. It is set before showDialog(3), read by
     * onPrepareDialog, and saved as a parcelable so a recreated activity can show the request
     * again.
     */
    AudioItem pendingTrack;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * A live stream whose uri equals this value is not queried again: isHtmlChanged returns false
     * for it and onPrepareDialog shows empty stream info instead. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private TextView timeCurrentView;
    private TextView trackTitleView;

    private LocalBroadcastManager broadcastManager;

    private static boolean initialized = true;

    /**
     * One toast is reused so quick successive messages replace the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int swatchColor;
    /**
     * Both colours are replaced by applyToolbarColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the toolbar colour it receives.
     */
    private int toolbarColor = -536870913;
    private int toolbarTintColor = -536870913;

    /**
     * Shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
     * marks a bind request in flight so onStart does not bind a second time while the first is
     * pending. onStop resets both only when bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the context menu: an entry is added only when its flag is true, and
     * onContextItemSelected checks the flag again before acting. Only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped on every blink tick; the value before flipping picks the visibility.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted to it from showTrackInfo or
     * onPrepareDialog runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track to start automatically, read from the "AutoPlayTrack" extra only on a fresh start; -1
     * means none, and it takes priority over autoPlayOnStart.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection for AudioService, bound in onStart and in playTrack and unbound in onStop. On
     * connect it refreshes the controls, restarts the blink when paused, reconciles playlists and
     * carries out any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // AudioService; any other binder would fail this cast.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it only changes the UI when the service
            // was already playing this playlist.
            syncPlayerUi();

            // If paused, blink the time display
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused)
            {
                if (timeBlinker != null) timeBlinker.start();
            }

            // Share the playlist with the now bound service
            if (playlist != null && audioService != null)
            {
                // Three cases: the service has no playlist or an empty one, so it takes ours; it
                // holds the same playlist, so the activity and adapter adopt the service's
                // instance to share its current index and state; or it holds a different playlist,
                // which is left playing untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null) audioListAdapter.setPlaylist(servicePlaylist);
                }

                // Auto play only starts when the service is stopped, or is paused on some other
                // playlist; it never interrupts playback in progress or a pause on this playlist.
                // For example, returning to a screen whose playlist is paused gives false and
                // keeps the paused position.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index wins over plain auto play of track 0, and both requests
                // are cleared even when canAutoPlay is false, so each happens at most once per
                // start.
                if (autoPlayTrackIndex >= 0)
                {
                    if (canAutoPlay) playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder must be a ServiceBinder holding an AudioCacheService, as with the audio
            // connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            // Select the cache metadata file and load it
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264228_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            pendingDialogTrack = null;
        }
    };

    /**
     * Blink for the time display: each tick toggles timeCurrentView between visible and invisible.
     * It starts when playback is paused for this playlist and stops on Preparing, Stopped, Playing
     * and in onStop.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // timeBlinkVisible starts false, so the first tick hides the time and the second
                // shows it again.
                timeCurrentView.setVisibility(timeBlinkVisible? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Builds share text as "title (album, artist, year)", leaving out empty parts and their
     * commas, appends the uri for remote items, and falls back to the bare uri for an untitled
     * item. Example: title "Song", no album, artist "X", year "1999" gives "Song (X, 1999)"; if
     * the item is remote, a space and its uri follow.
     */
    private String formatNowPlaying(AudioItem track)
    {
        String text = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of album, artist or year is
                // present, so a title alone stays unchanged.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // The title is non-empty at this point, so the uri always follows a single space.
                text = track.isRemote()? (title.length() > 0? title + " " : title) + track.uri : title;
            }
            else
            {
                String url = track.uri;
                if (url != null && url.length() > 0)
                {
                    text = track.uri;
                }
            }
        }
        // A null track, or one with neither title nor uri, formats the template with an empty
        // argument.
        return getString(R.string.listening_to, text);
    }

    private static String getEventName()
    {
        // Returns "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    private SharedPreferences getAudioPreferences()
    {
        // Named private preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity's own getPreferences file used for the list position.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; without one the mode comes from the activity's playlist, then
     * from the service, then defaults to SEQUENTIAL. ShuffleMode.valueOf throws
     * IllegalArgumentException for a stored string that is not a constant name; setPlaylistMode
     * stores only name() values.
     */
    private ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null? prefs.getString("PLAYLIST_MODE", null) : null;
        ShuffleMode playlistMode = savedMode != null? ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Persists the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index, so refreshList can scroll back after the playlist
     * is replaced. Does nothing before the layout manager exists; commit writes synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Central gate used by the receivers, buttons and UI sync: false when either side is missing
     * or when the service holds a different playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService == null || playlist == null) return false;
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    /**
     * Mirrors the service into the controls only when the service is playing this playlist. A null
     * trackTitleView makes it rewrite the title; playTrack and onStop null that field for this
     * purpose. A position of -1 shows "0:00".
     */
    private void syncPlayerUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int msec = audioService.getPosition();
                setCurrentTimeText(msec != -1? TimeFormatter.format(msec) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing before posting keeps repeated syncs from stacking several
                    // one-second updaters on the view.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // The last track was unloaded from the service
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static setCurrentPlaylist before starting the
     * SAVE action, so the service finds it when it handles the intent; the order must stay this
     * way.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264228.PlaylistManager.action.SAVE", null, this, Radio264228_PlaylistManager.class);
        final String FILENAME = "Radio264228_playlist.json";
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", FILENAME);
        Radio264228_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One-second position ticker: it updates the seek bar when present, otherwise just the time
     * text, and reschedules itself only while the service reports playing, so it stops on its own
     * after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int msec = audioService.getPosition();
                    if (msec != -1)
                    {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    }
                    else
                    {
                        seekBar.setProgress(msec);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int msec = audioService.getPosition();
                    if (msec != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(msec));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Records the text in statusText before updating the view, so the saved title stays correct
     * even when the view cannot be found; the view is looked up lazily.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Looks the time view up lazily, because onStop and other paths may leave the field unset.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * Applies the mode to the service and the activity's playlist and persists it under
     * REPEAT_MODE. A toast appears only for a non-empty message, so the options menu paths, which
     * pass null, change the mode silently.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the activity's playlist and separately on the service's playlist, which may
     * be another object, then persists it under PLAYLIST_MODE so getShuffleMode returns it from
     * now on.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Maps the three RingtoneManager types to display labels; any other value throws
     * IllegalArgumentException. The callers in this class pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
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
     * Both buttons share one listener, which tells them apart through its which argument;
     * dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String text,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Pause is shown only when playing and the service is on this playlist; in every other case
     * play is shown. So while the service plays another playlist this screen offers play, which
     * would hand it this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A colour of -1 means use the toolbar theme's text colour; if there is no toolbar theme,
     * toolbarColor keeps its earlier value. The tint colour is the theme's accent colour with
     * toolbarColor as fallback. The resulting toolbarColor then tints the play, pause and stop
     * icons, the title and the time text.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = color;
            }
        }
        else
        {
            toolbarColor = color;
        }
        toolbarTintColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }

        // Tint the player control icons
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) trackTitleText.setTextColor(toolbarColor);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setTextColor(toolbarColor);
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Empty or null messages are ignored; the single toast is created on first use and its text
     * replaced afterwards.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False for null or for the uri recorded in lastBadHtml; onPrepareDialog uses it to decide
     * whether to query a live stream.
     */
    private boolean isHtmlChanged(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the cache service reports for it.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its current track selected. If
     * the service already holds a playlist that matches() does not pair with the old activity
     * playlist and that is not the same playlist as the new one, the service is left alone.
     * Otherwise its current index is carried over when the item there is still the service's
     * current item; if not, the current item is looked up in the new list by item and then by uri.
     * Example: service index 4 holds X but it is playing Y, Y found at 7 in the new list, so the
     * new list selects 7.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An item that is missing from the new list yields -1, which fails
                    // isValidIndex and leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist adopts the service's playback state so the adapter can show the
                // right row status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Selects the track in the activity's playlist, then, if the adapter has that row and the
     * service is bound, hands the playlist to the service and starts its play action with the
     * track index. trackTitleView is nulled so the next syncPlayerUi rewrites the title. If the
     * connection was lost, it binds with the same intent and onServiceConnected syncs the UI;
     * otherwise it syncs at once. recyclerView must already exist.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = audioListAdapter != null ? audioListAdapter.getItem(track) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", track);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerUi();
            }
        }
    }

    /**
     * Needs mounted external storage, a valid position and a non-live item; a ringtone also needs
     * telephony. Otherwise the item, the playlist folder and the type go to SetRingtoneService,
     * whose outcome arrives as broadcasts on SetRingtoneReceiver. Each refusal explains itself in
     * a long toast.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean isStorageAvailable = "mounted".equals(Environment.getExternalStorageState());
        if (isStorageAvailable)
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Can be called from a lookup callback off the UI thread: it clears the pending task and track
     * at once, then posts the dialog work to the main handler. The posted code removes the
     * progress dialog 3, fills the info fields and shows dialog 2. Artist, album and year are
     * always emptied here, so only title, stream status and description sections can appear.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo info)
    {
        pendingTask         = null;
        pendingTrack        = null;
        if (handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
                removeDialog(3);

                // No information, or StreamInfo.empty(), shows only the item title with no stream
                // section.
                if (info == null || info == StreamInfo.empty())
                {
                    trackInfoTitle = track.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    String separator = System.getProperty("line.separator");
                    // With a song title the dialog title becomes the item title, a blank line and
                    // the song; e.g. "Station" and "Song" give "Station", an empty line, then
                    // "Song".
                    trackInfoTitle = info.getSongTitle().length() > 0?
                        track.title + separator + separator + info.getSongTitle() : track.title;
                    // A non-zero status reads as online; the lines that follow report current and
                    // unique listeners, the peak, the maximum and the bitrate.
                    String shoutcastInfo =
                        getString(info.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                        getString(R.string.metadata_bitrate, info.bitrate);
                    trackInfoShoutcast = shoutcastInfo;
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = track.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isHtmlChanged(track.uri);
            }
          });
        }
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues the flow. Any other
     * button, or cancelling, drops the pending request.
     */
    private void requestWriteSettingsPermission(int action, int value)
    {
        pendingPermissionAction = action;
        pendingPermissionValue = value;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionAction = -1;
                        pendingPermissionValue = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionAction = -1;
                pendingPermissionValue = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * When storage write is already granted, runs the ringtone action at once and clears the
     * pending request. Otherwise it requests the permission with the action as request code, first
     * through a rationale dialog when the system asks for one; onRequestPermissionsResult maps the
     * code back. Example: action 2 for track 5, once granted, leads to setAsRingtone(5,
     * TYPE_NOTIFICATION).
     */
    private void requestStoragePermissionAndSet(int action, int value)
    {
        pendingPermissionAction = action;
        pendingPermissionValue = value;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio264228.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionAction);
                                break;

                            default:
                                pendingPermissionAction = -1;
                                pendingPermissionValue = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionAction = -1;
                        pendingPermissionValue = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        }
        else
        {
            switch (action)
            {
                case 1:
                    setAsRingtone(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(value, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionAction = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * From API 23 the app needs the WRITE_SETTINGS grant checked by Settings.System.canWrite;
     * earlier versions report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as having telephony; only a phone type of NONE returns
     * false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager to LOAD the saved playlist file, passing the maximum age along. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on PlaylistManagerReceiver, and the latter
     * starts an expansion.
     */
    private void refreshPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264228.PlaylistManager.action.LOAD", null, this, Radio264228_PlaylistManager.class);
        final String FILENAME = "Radio264228_playlist.json";
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets progressActive
     * so onCreateOptionsMenu calls this again once the item is created.
     */
    private void showRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        else
        {
            // Remember to start the progress once the menu item exists
            progressActive = true;
        }
    }

    /**
     * Clears progressActive before collapsing, so a menu rebuilt later does not reopen the
     * progress.
     */
    private void hideRefreshMenu()
    {
        progressActive = false;
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    /**
     * Publishes a playlist built with this activity's id, shuffle mode and repeat mode through
     * setCurrentPlaylist, then starts the manager's EXPAND action with the resource array ids and
     * the save flag. Refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264228.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264228_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        final String FILENAME = "Radio264228_playlist.json";
        final String PLAYLIST_ID = "Radio264228/radio_playlist_1041433_437239_264228";
        expander.id = PLAYLIST_ID;
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264228_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264228_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264228_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264228_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264228_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Gives the playlist to the adapter, restores the saved scroll position, then carries out any
     * pending auto play when the service is already bound, using the same rules as
     * onServiceConnected. If the service is not bound yet, onServiceConnected performs the auto
     * play instead.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        // The adapter is set only once. Afterwards the playlist is simply shared with Adapter
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264228));
        }
        else
        {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) audioListAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Plays only when the service is stopped, or is paused on a different playlist, so
                // a user's pause on this playlist is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264228_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the grant is now present and a
     * request is pending, the flow continues with the storage permission step; without the grant
     * the pending request is dropped. The superclass sees every result afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingPermissionAction != -1 && pendingPermissionValue != -1)
                    {
                        requestStoragePermissionAndSet(pendingPermissionAction, pendingPermissionValue);
                    }
                }
                else
                {
                    pendingPermissionAction = -1;
                    pendingPermissionValue = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist; pause and stop send the matching service actions. Previous and next use the
     * service when it is on this playlist, and otherwise only move this playlist's selection and
     * redraw the list without playing. Shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            if (view.getId() == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = playlist != null? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", track);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264228");
                }
            }
            else if (view.getId() == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (view.getId() == R.id.stop)
            {
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (view.getId() == R.id.prev)
            {
                // A true result also guarantees audioService is not null for the call below.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (view.getId() == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (view.getId() == R.id.indicator_shuffle)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (view.getId() == R.id.indicator_repeat)
            {
                // A missing playlist or repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK, then ALL_TRACKS, then OFF again.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int track)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (track < 0) return;

        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264228");
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track position; onContextItemSelected decodes both. The ringtone
     * entry also requires telephony, and only valid positions get a menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int track)
    {
        if (playlist != null && playlist.isValidIndex(track))
        {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, track, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                contextMenu.add(1, track, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed)
            {
                contextMenu.add(2, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed)
            {
                contextMenu.add(3, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                contextMenu.add(4, track, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track position and the group id picks the action. Besides the groups
     * added in onCreateItemContextMenu, groups 11 to 19 cover cached download and play, queued
     * download, cancelling, play, pause, stop, progress reset and delete. Handled groups return
     * true; unknown groups and NO_POSITION go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int track = item.getItemId();

        if (track != RecyclerView.NO_POSITION)
        {
            boolean done = false;
            Intent intent;
            switch (item.getGroupId())
            {
                case 1:
                    // The permission flag is checked again here, and write-settings access is
                    // secured before storage permission is requested.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(1, track);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, track);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(2, track);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, track);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(3, track);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, track);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null)
                            {
                                String text = formatNowPlaying(audioItem);
                                // Falls back to the station name when formatting produced no text.
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, StationNames.getName(this, fallbackStationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // The lookup itself starts in onPrepareDialog, which reads pendingTrack when
                // dialog 3 is prepared.
                case 6:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a remote, non-live item and plays it afterwards. The play intent for
                // AudioService is wrapped in a PendingIntent with a fresh request code from
                // RequestCodes.next(), because PendingIntents with equal intents and request codes
                // would replace each other. A second PendingIntent carries the playlist load
                // intent so the player can reload the list.
                case 11:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            int uniqueId = RequestCodes.next();
                            Playlist clonedPlaylist = playlist;
                            String selectedTitle = audioItem.title;
                            Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", track);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                            if (clonedPlaylist != null)
                            {
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", clonedPlaylist.id);
                            }
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264228_PlaylistManager.getActionPrefix());
                            if (selectedTitle != null && !selectedTitle.isEmpty())
                            {
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", selectedTitle);
                            }
                            Intent loadIntent = Radio264228_PlaylistManager.createLoadIntent(this, "Radio264228_playlist.json");
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
                            if (pendingIntent != null)
                            {
                                // Uses the bound cache service directly when available, otherwise
                                // starts it with a DOWNLOAD intent carrying the autoplay
                                // PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio264228");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;

                // Queues a download for a remote, non-live item without auto play.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

                // Cancelling works only while the cache service is bound; there is no intent
                // fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(track);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264228");
                    break;

                // Pauses only when this row is the current track of the playlist the service is
                // playing; otherwise the selection is ignored. Group 17 applies the same rule to
                // stop.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track being played, stops playback and resets its cached
                // progress to 0; for another track, only resets progress, and only while the cache
                // service is bound. The list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.updateProgress(playlist.getUri(track), 0);
                            }
                            done = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(track), 0);
                            done = true;
                        }

                        if (done)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or by starting it with a
                // DELETE intent.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores saved dialog and menu state, decides on auto play,
     * then picks the playlist source: if the manager is already loading or expanding, it waits for
     * its broadcast; an expandable playlist is loaded through the manager; any other playlist is
     * built from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264228_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View playerView = stub.inflate();
            if (playerView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler; the next line dereferences it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isOrientationChange = false;
        if (savedState != null)
        {
            // Treated as a restore of track info when the dialog was showing or an info request
            // was pending; this forces a reload age of 0 below.
            isOrientationChange = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isOrientationChange;
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                isOrientationChange = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressActive = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The extra is read only on a fresh creation, so recreating the activity does not
            // start the track again.
            autoPlayTrackIndex = savedState == null? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // No auto play after recreation or when opened from a notification.
        autoPlayOnStart = savedState == null && !autoPlay;

        // A manager already busy, for example after rotation, delivers its result to the receiver
        // registered in onStart, so no second request is made.
        if (Radio264228_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedState == null)
            {
                // The flag is recomputed only on a fresh start; after recreation the value
                // restored from the bundle is kept.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264228_track_types, R.array.Radio264228_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio264228_PlaylistManager.isExpanding(this))
            {
                showRefreshMenu();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264228_track_types, R.array.Radio264228_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Reload the saved list unless it is older than 24 hours; force a reload when restoring track info
                long maxTime = isOrientationChange || showingTrackInfo?
                    0L : 86400000L;
                refreshPlaylist(maxTime);
            }
            else
            {
                // A non-expandable playlist needs no manager round trip: it is built from the
                // resource arrays and shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                final String PLAYLIST_ID = "Radio264228/radio_playlist_1041433_437239_264228";
                expander.id = PLAYLIST_ID;
                expander = expander.fromResources(this,
                R.array.Radio264228_track_files, R.array.Radio264228_track_titles,
                R.array.Radio264228_track_descriptions, R.array.Radio264228_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) this.displayRotation = display.getRotation();

        // -1 asks applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and both of its dismiss paths clear showingTrackInfo. Dialog 3 is
     * the indeterminate progress shown while a lookup runs; cancelling it cancels the task and
     * removes the dialog, so the next showDialog(3) creates and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog loadProgress = new ProgressDialog(this);
                loadProgress.setMessage(getString(R.string.getting_track_info));
                loadProgress.setIndeterminate(true);
                loadProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = loadProgress;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share becomes a visible action when allowed, otherwise it is removed. The refresh item is
     * kept only when needRefreshAction is set and, if progress was requested earlier, its progress
     * is shown now; when removed, refreshMenuItem is nulled so showRefreshMenu and hideRefreshMenu
     * skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean handled = false;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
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
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
            {
                showRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        handled = super.onCreateOptionsMenu(menuInflater, menu, true);
        return handled;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops references; unbinding and receiver removal already
     * happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text, unless it is the no-track text, plus the uri
     * of a remote current item; without a loaded track it formats this playlist's current item,
     * and finally falls back to the station name. The shuffle items set handled to false, so the
     * superclass also receives them; the repeat items are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = true;
        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                        !track.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, track);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = formatNowPlaying(audioItem);
                    }
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, StationNames.getName(this, fallbackStationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;

            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // refreshList can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264228");
            break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
            break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
            break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
            break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
            break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
            break;

            case R.id.stop:
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;

            default:
                handled = false;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(menuItem))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and player state each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills each info section and shows its heading and separator only when its text is
     * non-empty; an empty title falls back to R.string.track_has_no_title. Dialog 3 starts the
     * lookup for pendingTrack: a stream query for live streams unless the uri matches lastBadHtml,
     * an asset query through a file descriptor, or a remote query. A missing track or an
     * unopenable asset posts a callback to the handler instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }

                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistTitle != null) artistTitle.setVisibility(View.VISIBLE);
                        if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistTitle != null) artistTitle.setVisibility(View.GONE);
                        if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    }

                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumTitle != null) albumTitle.setVisibility(View.VISIBLE);
                        if (albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumTitle != null) albumTitle.setVisibility(View.GONE);
                        if (albumSeparator != null) albumSeparator.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    }

                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearTitle != null) yearTitle.setVisibility(View.VISIBLE);
                        if (yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearTitle != null) yearTitle.setVisibility(View.GONE);
                        if (yearSeparator != null) yearSeparator.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    }

                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.VISIBLE);
                        if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.VISIBLE);
                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.GONE);
                        if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.GONE);
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                    }

                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionTitle != null) descriptionTitle.setVisibility(View.VISIBLE);
                        if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.VISIBLE);
                        if (description != null)
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the description has been laid
                                // out; scrolling earlier would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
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
                        if (descriptionTitle != null) descriptionTitle.setVisibility(View.GONE);
                        if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.GONE);
                        if (description != null) description.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
            {
                final AudioItem track = pendingTrack;
                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        // A uri equal to lastBadHtml skips the network query and shows the item
                        // with empty stream info.
                        if (isHtmlChanged(track.uri))
                        {
                            pendingTrack = track;
                            Radio264228TrackInfoStreamCallback callback = new Radio264228TrackInfoStreamCallback(this, track);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{track.uri});
                        }
                        else
                        {
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = track;
                        Radio264228TrackInfoAssetCallback callback = new Radio264228TrackInfoAssetCallback(this, track);
                        if (track.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try
                            {
                                AssetFileDescriptor fd = null;
                                String relativeFilePath = track.uri;
                                String audioFolder = playlist != null? playlist.folder : null;
                                // Assets are opened relative to the playlist folder when one is
                                // set; e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder))
                                {
                                    relativeFilePath = audioFolder + "/" + relativeFilePath;
                                }
                                fd = getAssets().openFd(relativeFilePath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e)
                            {
                                // On failure both pending fields are cleared before the error
                                // callback is posted, so nothing waits for a task that never
                                // started.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                {
                                    handler.post(new Radio264228AssetErrorCallback(this, track));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{track.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Radio264228NoTrackCallback(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the pending action, and only the first grant result is checked. The
     * pending request is cleared in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionAction = -1;
        pendingPermissionValue = -1;
    }

    /**
     * When an expandable playlist returns from the background, an EXPANDED status triggers a new
     * expansion and a SAVED status a load limited to 24 hours (86400000 ms); other statuses change
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio264228_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the system retains state across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate. The scroll offset is captured from
     * the dialog only while it is showing; otherwise the earlier value is stored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless bound or already binding, registers the
     * three local receivers once each, guarded by null, and syncs the controls. onStop undoes all
     * of this.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the connection callback then fills
            // audioService.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter getCloudTokenFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            getCloudTokenFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            getCloudTokenFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, getCloudTokenFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter saveFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            saveFilter.addAction("com.dalroren.radio.al.alam.Radio264228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            saveFilter.addAction("com.dalroren.radio.al.alam.Radio264228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saveFilter.addAction("com.dalroren.radio.al.alam.Radio264228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            saveFilter.addAction("com.dalroren.radio.al.alam.Radio264228.PlaylistManager.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, saveFilter);
            }
        }

        syncPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and stops the blinker and progress updates.
     * View fields are nulled so they are looked up again after restart, and refresh progress is
     * hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio264228_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        timeBlinker.stop();
        // The updater may have been posted on either view, so both queues are cleared.
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);

        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * A swatch of -1 leaves the player pane background unchanged; the toolbar colour is always
     * passed on to applyToolbarColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int toolbarColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout playerPane = (LinearLayout) findViewById(R.id.music_controls);
            if (playerPane != null)
            {
                playerPane.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        // Uses the audio_main layout, which must contain the music_controls stub and the recycler
        // used in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and the current
     * playback. Cached entries whose file cannot be used are unmarked; DOWNLOADED entries become
     * cached or return to NONE; QUEUED entries are queued again when downloads are allowed;
     * PLAYING or STREAMING entries that are not the current track become STOPPED. The current
     * track then gets STREAMING, PLAYING or PAUSED. The activity field must be set before execute,
     * since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio264228 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Local copies count as usable only on Wi-Fi, so off Wi-Fi every cached entry in
                // the playlist is unmarked.
                boolean cacheAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean isPlayingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is on another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem trackInfo = isPlayingThisList?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked before each item, so a cancel from onStop ends the
                    // loop at the next item.
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isSameStream = audioItem.isSameAs(trackInfo);

                            if (activity.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean localCopyAvailable = cacheAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName);
                                    if (!localCopyAvailable)
                                    {
                                        activity.audioCacheService.markCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean localCopyAvailable = cacheAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName);
                                    if (localCopyAvailable)
                                    {
                                        activity.audioCacheService.markCached(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                                {
                                    if (!isPlayingThisList || !isSameStream)
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isPlayingThisList)
                            {
                                if (isSameStream)
                                {
                                    if (activity.audioService.isPlaying())
                                    {
                                        activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming()?
                                            CacheState.STREAMING : CacheState.PLAYING);
                                        changed = true;
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run; queued downloads and
                    // play states are left alone.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean localCopyAvailable = cacheAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName);
                                    if (!localCopyAvailable)
                                    {
                                        activity.audioCacheService.markCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean localCopyAvailable = cacheAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName);
                                    if (localCopyAvailable)
                                    {
                                        activity.audioCacheService.markCached(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            // The result says whether any cache entry changed; onPostExecute redraws the list only
            // then.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task does not touch the list, even if entries changed before the cancel.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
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

    /**
     * Follows the audio service's broadcasts and updates the controls, but drops every broadcast
     * while the service is playing a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If not in our list, ignore all broadcasts until our playlist is on top
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws for a missing or unknown state name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null)
                        {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && timeCurrentView != null)
                        {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Stopping blanks the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null)
                        {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) timeBlinker.start();
                        break;
                }
                // Every state change redraws the list so the row status indicators follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra shows as 0:00.
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the no-track message.
                boolean empty = text == null || text.length() == 0;
                if (empty)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // Retain the Stopped status
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one, keeps its repeat and shuffle modes and is synced with the service and the list; a
     * failed load starts an expansion; only expansion results and expansion errors hide the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or is already on this one, so the new list may take its place.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Radio264228_PlaylistManager.getCurrentPlaylist();
                Playlist newPlaylist = loadedPlaylist;
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again at once; the expanded case skips this
                    // because expandPlaylist asked the manager with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();

                    // If paused, blink the time display
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == PlaybackState.Paused)
                    {
                        if (timeBlinker != null) timeBlinker.start();
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio264228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode playlistMode = getShuffleMode();

                Playlist loadedPlaylist = Radio264228_PlaylistManager.getCurrentPlaylist();
                Playlist newPlaylist = loadedPlaylist;
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when no playlist was published, so the spinner does not
                // stay.
                hideRefreshMenu();
            }
            else if ("com.dalroren.radio.al.alam.Radio264228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalroren.radio.al.alam.Radio264228.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // PlaylistStatus.valueOf throws for an unknown status name; only
                    // ERROR_EXPANDING hides the progress, since load and save errors never show
                    // it.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                    }
                }
            }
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
}
