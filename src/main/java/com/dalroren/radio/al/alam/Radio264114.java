/*
 * Runs a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService, which it drives with start intents. The playlist either comes from
 * Radio264114_PlaylistManager, a service that loads, expands and saves it and answers with local
 * broadcasts to PlaylistManagerReceiver, or is built directly from resource arrays in onCreate.
 * The playlist field, audioService and the autoplay flags are shared by onCreate,
 * onServiceConnected, updatePlaylistView and the receivers, so whichever of the service connection
 * or the playlist arrives second starts any requested autoplay. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, so the screen
 * follows playback only while it is started. Context menus, the options menu and two managed
 * dialogs add track info lookups, sharing, cache actions and setting a track as a ringtone,
 * notification or alarm sound behind write-settings and storage permission steps.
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
 * Audio activity for Radio.
 */
public class Radio264114 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour received in onToolbarSwatchReady and painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved under "StatusText" and restored in onCreate; the Stopped handling compares it against
     * the no_track string.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after the connection drops; nearly every caller checks it for null first.
     */
    private AudioService audioService;
    /**
     * Non-null only between onStart and onStop; the null check in onStart keeps the receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    /**
     * Bound cache service; when it is null, the context-menu cache actions fall back to starting
     * AudioCacheService with an intent, and CacheSyncTask does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it so it stops looking at a playlist the
     * screen no longer shows.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog (id 2), inflated once in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved on rotation and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; all of them go into the saved bundle so the dialog
     * reappears with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows; saved as
     * "GettingTrackInfo" so a recreated activity restarts the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status lookup reported an error; isNewHtml compares
     * against it and it survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the track arrays must be expanded by the playlist
     * manager; then the playlist is loaded, saved on stop and reloaded on restart instead of being
     * built from resources.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch not coming from a notification; cleared once autoplay has
     * been considered with both playlist and service present.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until the menu is created or when the menu has no
     * refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; true only for an expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should show its content; the dialog's OK and cancel clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; onServiceConnected may swap it for the service's own instance so
     * both share one object and one current index.
     */
    private Playlist playlist;
    /**
     * Only cleared here, when the cache service disconnects.
     */
    private TrackInfoLoader cacheSession;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 here and is passed to StationNames.getName to build the fallback share text.
     */
    int selectedPosition = -1;
    /**
     * Ringtone request held across the permission dialogs: type 1, 2 or 3 for ringtone,
     * notification or alarm, and the list position; -1 in both means nothing pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused by showToast.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts until applyToolbarColor replaces it.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Derived from primaryColor in applyToolbarColor.
     */
    private int accentColor = 0xdfffffff;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean audioBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds; with audioBound it keeps
     * onStart from binding twice.
     */
    private boolean bindRequested = false;
    /**
     * Switches for the item context menu entries; they decide both which entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the options menu keeps its share action.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the paused-time blink; flipped on each BlinkTimer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main looper; used
     * to change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track position named by the launching intent's "AutoPlayTrack" extra; -1 means none or
     * already handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the bound AudioService, reconciles its playlist with the activity's and then starts
     * any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service object; get() returns the service
            // itself rather than a proxy.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            // Updates title, time and buttons before the playlist is reconciled, so a service
            // already playing this playlist shows at once.
            refreshPlayerUi();
            // A service paused on this playlist makes the time display blink as it would after a
            // Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is never replaced here; the activity adopts it only
                // when it is the same playlist, so playback on another playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Sharing the service's instance makes the list rows follow the service's
                        // current index and playback state.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    // An empty or missing service playlist is filled with the activity's, so play
                    // actions have something to play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track named by the launching intent wins over autoplay of the first track.
                // Both flags are cleared, so a later reconnect (onStop unbinds, onStart binds
                // again) does not restart playback. As in updatePlaylistView, either starts only when
                // the service is stopped, or is paused on another playlist.
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback may start when the service is stopped, or
                // when it is paused on a different playlist; paused on this same playlist, the
                // user's pause is kept.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !same;
                if (autoPlayTrack >= 0)
                {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    // Returning skips the first-track autoplay below, because an explicit track
                    // already decided what plays.
                    return;
                }
                if (autoPlayOnStart)
                {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its old reference until onServiceConnected
        // or onDestroy replaces it.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    /**
     * Cache service connection; on connect it points the service at its cache file and asks it to
     * load this activity's cache data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264114_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Drops the cache session together with the binding.
            cacheSession = null;
        }
    };

    // Toggles the time display on and off while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The view is looked up lazily, so ticks before it exists do nothing.
            if (timeCurrentView != null)
            {
                TextView timeView;
                int visibility;
                // INVISIBLE keeps the text's space, so the controls do not shift while it blinks.
                // Each tick flips blinkVisible for the next one.
                if (blinkVisible)
                {
                    timeView = timeCurrentView;
                    visibility = View.VISIBLE;
                } else
                {
                    timeView = timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                timeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, writing the position into the seek bar and
     * the time text; each run posts the next only while isPlaying() is true, so the chain ends on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the text falls back to 0:00.
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else
                    {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Posted on the seek bar; onStop removes callbacks from both the seek bar and
                    // the time view, so either way the chain ends there.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                // No seek bar in this layout: only the time text is updated and the next run is
                // posted on the time view.
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for an item as "title (artist, album, year)" with only the present
     * parts, plus the uri for remote items, wrapped in the listening_to string. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". An item without title uses
     * its uri alone; a null item formats an empty description.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // With none of the three extras present the title stays bare, with no empty
                // parentheses.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String label = title + " (";
                    // Artist first, then album and year each after ", ": artist "A" and album "B"
                    // with no year give "Song (A, B)".
                    if (hasArtist)
                    {
                        String withArtist = label + artist;
                        label = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear)
                            label = label + ", " + year;
                    } else
                    if (!hasAlbum)
                    {
                        if (hasYear)
                            label = label + year;
                    } else
                    {
                        // No artist but an album: "Song (B, 1999)" with a year, "Song (B)"
                        // without.
                        label = label + album;
                        if (hasYear)
                            label = label + ", " + year;
                    }
                    title = label + ")";
                }
                // The title is non-empty here, so a remote item yields "title uri", separated by
                // one space.
                description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Second permission step for setting a sound: records the request, then checks storage write
     * access. Without it, either a rationale dialog or the system prompt follows and
     * onRequestPermissionsResult finishes the job, with the type as request code. With it, types 1
     * to 3 map to ringtone, notification and alarm and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int type, int position)
    {
        pendingPermissionType = type;
        pendingPermissionItem = position;
        // Any result other than PERMISSION_GRANTED means storage write access is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has already refused once, so an explanation is shown before
            // asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Any answer other than OK clears the pending request, so a later result
                        // cannot act on a stale item.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending type is the request code, so onRequestPermissionsResult
                            // can tell which kind of sound to set.
                            ActivityCompat.requestPermissions(Radio264114.this,
                                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                            return;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Any other type sets nothing but still clears the pending request.
        switch (type)
        {
        case 1:
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setRingtone(position, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load this activity's saved playlist file; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. onCreate and
     * onRestart pass 86400000 ms, 24 hours, as the maximum age; onCreate passes 0 when a track
     * info dialog was active.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264114.PlaylistManager.action.LOAD", null, this,
                Radio264114_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264114_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a live-stream lookup: clears the fetch state, then on the main looper closes the
     * progress dialog, fills the info fields and shows the track info dialog from the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Clearing these first means a save during the post no longer records a fetch as pending.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removing rather than dismissing makes the next progress dialog be created
                    // anew through onCreateDialog.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which can
     * be different objects, then stores it under "PLAYLIST_MODE", where getPlaylistMode looks
     * first. The options menu passes a null message, so no toast follows its choices.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before any later
                // getPlaylistMode read.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service is told through setRepeatMode, the
     * local playlist field is set directly, and the value is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Fills the track info fields for a live stream. With real stream info the title becomes the
     * item title, a blank line and the current song, and a block of status lines is built: online
     * or offline, current and unique listeners, peak, maximum and bitrate. Artist, album and year
     * are always emptied, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcast;
        // The empty instance from StreamInfo.empty() counts like null: only the item's title shows
        // and the statistics section stays hidden.
        if (info != null && info != StreamInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            // Example: item title "Station" and song "Tune" give "Station", an empty line, then
            // "Tune"; an empty song title leaves just "Station".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives; cancelling by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause or play in the shared slot; views are looked up on first need, so calls made
     * before inflation do nothing.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause;
        // Pause shows only while this activity's playlist is playing; otherwise play shows.
        // Exactly one of the two takes the slot.
        if (playing && isPlayingCurrentPlaylist())
            showPause = true;
        else
            showPause = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the cache-relative file name through the cache service and checks the file exists
     * on disk; false without a bound cache service or for a null or empty name.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // True unless the stream's status page already failed to load.
    private boolean isNewHtml(String uri)
    {
        // A null uri counts as not new; while lastBadHtml is null, every non-null uri counts as
        // new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First permission step: explains why, then opens the system write-settings screen for this
     * package with request code 50. onActivityResult checks the outcome and continues with
     * setRingtoneWithPermission; declining or cancelling clears the pending request.
     */
    private void requestWriteSettings(int type, int position)
    {
        pendingPermissionType = type;
        pendingPermissionItem = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package: uri makes the settings screen open on this app's own entry.
                    intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track.
    private void showLoadedPlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // When the service's playlist differs from the activity's, the new playlist is
                // handed over only if it is the same playlist as the service's, and it takes over
                // the track the service is on.
                if (!current.matches(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;
                    // The service playlist's own index is trusted only if its item matches what
                    // the service plays; otherwise the playing item is searched in the new list,
                    // first as an item and then by uri. Example: the playing item sits at index 4
                    // in the old list and at 6 in the new one, so the new current index becomes 6.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // No match leaves -1 here, and then the new playlist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the service's playback state lets savePosition store it with the new
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service had no playlist, had this activity's playlist, or had
            // the same playlist as the new one; the early return above is the only case that
            // leaves the service alone.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused so new messages reuse it rather than stacking new toasts.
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
     * Tints the play, pause and stop icons and the title and time texts with one colour. -1 means
     * take the toolbar theme's text colour; if no theme is set either, the previous primaryColor
     * stays. The accent colour starts equal to the primary one and is derived from the theme when
     * it exists.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else
        {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(primaryColor);
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, not a live stream, and
     * telephony when a ringtone is wanted; the first failing check shows a long toast and stops.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the ringtone type and
     * does the work.
     */
    private void setRingtone(int position, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                else
                    item = null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream has no file to copy, so any sound type is refused with a
                        // message naming that type.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed on devices without telephony.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up once and caches it; a missing view makes the call a no-op.
     */
    private void setTimeText(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Plays one position: moves the playlist's current index, then, if the adapter has an item
     * there and the service exists, hands the playlist over and sends a play intent carrying
     * TRACK_INDEX. Nulling trackTitleView makes refreshPlayerUi set the title again. If not bound
     * yet, it binds with the same intent and onServiceConnected refreshes the screen.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // recyclerView is set in onCreate, before any caller can reach this.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The index is checked against the adapter, not the playlist, so a position the list does
        // not show plays nothing.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!audioBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Stores the text first so it is saved and restored even when the title view is not there.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its user-facing name for error toasts; only the ringtone,
     * notification and alarm types are accepted, any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventPrefix()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays of files, titles,
     * descriptions and track types, and to save it when done. A playlist descriptor with this
     * activity's path, modes and id is handed over first through the manager's static setter. The
     * refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264114.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264114_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio264114/radio_playlist_1041433_437239_264114";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Same id and path as the playlist onCreate builds from resources.
        builder.id = getClass().getName();
        Radio264114_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264114_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264114_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264114_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264114_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264114_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the playlist into the list, creating the adapter once and swapping its playlist later,
     * restores the scroll position saved under "listIndex", and then starts autoplay with the same
     * rule as onServiceConnected. Without a service or playlist the autoplay flags are left for
     * onServiceConnected.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264114));
        } else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Default 0 scrolls to the top when no position has been saved yet.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Returning here leaves autoPlayOnStart as it is, which it already is false.
                if (!autoPlayOnStart)
                    return;
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A fixed file name, separate from the activity-private preferences used for the list
     * position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode from the stored preference, then the activity's playlist, then the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (saved != null)
            mode = Playlist.ShuffleMode.valueOf(saved);
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current index, in activity-private preferences; updatePlaylistView
     * scrolls back to that row.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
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
     * True only when the bound service's playlist is the same playlist as this screen's; the
     * button, title and blink logic all depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The blink may stop on an invisible phase, so the time text is forced visible afterwards.
     */
    private void stopBlinking()
    {
        if (blinkController != null && timeCurrentView != null)
        {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M an app that declares the permission can change system settings without
     * asking, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as
        // absent.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present the spinner starts now; otherwise progressWhenReady makes
     * onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else
        {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Puts the seek bar back to 0 and the time text to 0:00.
     */
    private void resetProgress()
    {
        if (progressBar == null)
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Also drops a pending request, so a menu created later does not start a spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Syncs title, time and play/pause with the service, but only when it plays this screen's
     * playlist. The title is taken from the service only when trackTitleView is null, which is the
     * state after onStop or playTrack. While playing, the one-second updater is removed before
     * being posted, so only one chain runs.
     */
    private void refreshPlayerUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager through its static setter and asks it to write the
     * playlist file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264114.PlaylistManager.action.SAVE", null, this,
                Radio264114_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264114_playlist.json");
        Radio264114_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        // BlinkTimer runs the runnable given where blinkController is declared.
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Tapping a row plays it and logs a "Play" event.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row without a position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264114");
    }

    /**
     * The group id carries the action and the item id carries the list position, which
     * onContextItemSelected decodes: 6 is track info, 1 to 3 the three sound types and 4 share.
     * The ringtone entry also needs telephony, and nothing is added for a position outside the
     * playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
            {
                // A null item still gets the sound and share entries, but no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264114_activity_title);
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
     * Reads the parent class names from a resource array.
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings.
     * With the right granted and a request still pending, the flow continues to the storage
     * permission step; otherwise the pending request is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play hands the activity's playlist to the service and plays
     * its current index; pause and stop send the matching action. Previous and next go through the
     * service only when it plays this playlist; otherwise they just move the local current index
     * and redraw the list without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264114");
            }
        } else
        if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, so it always flips what getPlaylistMode reports.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each; a
            // missing playlist or mode counts as OFF, so the first tap turns on single-track
            // repeat.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null)
                repeatMode = playlist.repeatMode;
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return;

            default:
                return;
            }
        }
    }

    /**
     * Decodes the context menu choice from the group id (action) and item id (list position). An
     * item id of -1 goes to the base class. Choices that do nothing fall through to the final
     * return true, except unknown groups, which go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        if (groupId != 6)
        {
            Intent intent = null;
            boolean changed = false;
            menuGroups:
            switch (groupId)
            {
            // Groups 1 to 3 check the system write-settings right first and the storage permission
            // second; a disabled entry just breaks out and is reported handled.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettings(1, itemId);
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettings(2, itemId);
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettings(3, itemId);
                    return true;
                }
                break;

            case 4:
                // Sharing an item uses describeItem; with a null item or no playlist a toast
                // appears and no share sheet starts.
                if (shareMenuEnabled)
                {
                    int messageId;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            String description = describeItem(item);
                            // An empty description falls back to the station name from
                            // StationNames.
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, selectedPosition)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else
                        {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            default:
                switch (groupId)
                {
                // Download and then play: builds a PendingIntent that plays this position of this
                // playlist in AudioService, with the playlist id, the manager's action prefix, the
                // title and a second PendingIntent that reloads the playlist file. The cache
                // service fires it when the download finishes. Breaking out of the inner switch
                // leads to the analytics event and return true.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from RequestCodes, so
                            // two such requests do not resolve to the same PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio264114_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                            Intent loadIntent = Radio264114_PlaylistManager.createLoadIntent(this, "Radio264114_playlist.json");
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item.uri, false, true, service);
                                    break;
                                }
                                // Without a bound cache service the download is requested by
                                // intent, with autoplay on and the play PendingIntent attached.
                                Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break menuGroups;

                // Queue a download without playing; live streams and items that cannot be
                // downloaded are skipped.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(item.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break menuGroups;

                // Cancelling needs the bound cache service; without it the choice does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break menuGroups;

                // Both groups play the chosen position and log a "Play" event.
                case 14:
                case 15:
                    playTrack(itemId);
                    break;

                // Pause only applies when the service plays this playlist and the chosen row is
                // its current track; other rows do nothing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break menuGroups;

                // Stop follows the same rule as pause.
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break menuGroups;

                // Resets the saved listening progress of a row to 0 through the cache service; for
                // the row that is playing, playback stops first. The list is redrawn only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break menuGroups;

                // Deletes the cached copy of a row, through the bound cache service or by a DELETE
                // intent.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(item.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break menuGroups;

                default:
                    return super.onContextItemSelected(menuItem);
                }
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264114");
                return true;
            }
        } else
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(itemId);
            if (item != null)
            {
                item.type.isLiveStream();
                trackInfoItem = item;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Builds the screen: inflates the controls stub, wires the buttons, sets up the list, restores
     * saved state, reads the launch intent's autoplay extras and then gets a playlist. A running
     * manager load is left to finish, an expandable playlist is loaded through the manager, and
     * any other playlist is built from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264114_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated layout keep the id of its own root view.
            controlsStub.setInflatedId(View.NO_ID);
            // A failed inflation hides the stub so no empty control bar takes space.
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoActive;
        if (bundle != null)
        {
            // trackInfoActive records that a track info dialog or lookup was running before
            // recreation; it makes the playlist load ignore the 24-hour age limit.
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoActive = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // Restoring the title text here keeps it shown before the service connects.
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // The intent's track is honoured only on a fresh start, so a rotation does not restart
            // it.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            fromNotification = false;
        }
        // Example: a fresh launch from the launcher autoplays the first track, while one from a
        // notification or a recreation does not.
        autoPlayOnStart = bundle == null && !fromNotification;
        // When the manager is already loading, for instance after a rotation, no second request is
        // sent and its broadcast delivers the playlist.
        if (!Radio264114_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264114_track_types, R.array.Radio264114_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 86400000 ms is 24 hours.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio264114/radio_playlist_1041433_437239_264114";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio264114_track_files,
                        R.array.Radio264114_track_titles, R.array.Radio264114_track_descriptions,
                        R.array.Radio264114_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // The built playlist uses the stored shuffle mode, repeat OFF and the class name
                // as id, like the descriptor in expandPlaylist.
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else
        {
            if (bundle == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264114_track_types,
                        R.array.Radio264114_track_files);
            // A running expansion shows the refresh spinner until PLAYLIST_EXPANDED arrives.
            if (Radio264114_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys change media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 picks the toolbar theme's text colour until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: each id is created once here and refilled in onPrepareDialog before every
     * show. Id 2 shows the track info, id 3 an indeterminate spinner while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag, so a later recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling the spinner also cancels the lookup, and removing the dialog
                    // makes the next request build a fresh one.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share action always visible when enabled. The refresh entry is kept only while
     * refreshNeeded is true, and a spinner requested before the menu existed starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOptionEnabled)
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
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info lookup and drops the service reference so later callbacks find
     * nothing to act on.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items this method does not mark handled are offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Saves the scroll position before the list is rebuilt by the expansion.
        case R.id.refresh:
            savePosition();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio264114");
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // Shares what plays: the service's now-playing text unless it is the no_track placeholder,
        // plus the uri for a remote item. Without a service track, the current playlist item's
        // description is used, and with nothing at all the station name.
        case R.id.share:
            String description = "";
            if (audioService != null && audioService.hasTrack())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    description = getString(R.string.listening_to, nowPlayingText);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (description.length() > 0)
                        description = description + " ";
                    description = description + currentItem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                description = describeItem(playlist.getCurrentItem());
            }
            String text = description.length() == 0
                    ? getString(R.string.listening_to, StationNames.getName(this, selectedPosition)) : description;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;

        // Shuffle choices are applied here and still passed on to the base class.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Stores the scroll position every time the screen is paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs before they show. For id 2 each section is shown or collapsed; for
     * id 3 the lookup for trackInfoItem starts: live streams query their status unless known bad,
     * assets are read through a file descriptor, anything else by uri. Each path ends by showing
     * dialog 2 or removing dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each section's heading, divider line and text show only when its value is non-empty.
            // GONE collapses an empty section.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting the scroll lets it run after the dialog's layout, when the text
                        // height is known.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else
        if (id == 3)
        {
            // Kept in a final local so the listeners below refer to this exact item even if the
            // field changes.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        StreamInfoTask.TrackListener streamListener = new StreamInfoTask.TrackListener()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // A failed lookup marks this uri as bad, so later requests skip
                                // the fetch. Empty info follows in onStreamInfo, so showTrackInfo
                                // still shows title and description.
                                lastBadHtml = item.uri;
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        // The lookup runs asynchronously and reports through showTrackInfo, which
                        // posts its dialog work to the main looper.
                        streamTask.execute(new String[] {item.uri});
                        return;
                    }
                    // A stream already known to fail skips the network and shows title and
                    // description at once.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener infoListener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        // A file whose tags can't be read gives no tags.
                        String title = info != null ? info.title : null;
                        String artist = info != null ? info.artist : null;
                        String album = info != null ? info.album : null;
                        String year = info != null ? info.year : null;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        // A non-empty tag title wins over the playlist title; tag artist, album
                        // and year may be null, which hides their sections.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened, which the
                        // catch below handles.
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {item.uri});
                return;
            }
            // No item to look up, for instance after a recreation without a pending lookup, so the
            // spinner is removed.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Whatever the request code or the result, the pending request is cleared at the end.
        switch (requestCode)
        {
        case 1:
            // grantResults can be empty when the request is interrupted.
            // Codes 1 to 3 are the types set in setRingtoneWithPermission and map to ringtone
            // types 1, 2 and 4.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            break;

        default:
            // Request codes other than the three sound types go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * On coming back from stopped, an expandable playlist is refreshed according to the manager's
     * stored status: expanded means expand again, saved means load it if it is under 24 hours old;
     * other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio264114_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that this instance is being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the ones onCreate reads. The dialog scroll is read from the live view
     * only while the info dialog shows; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless bound or binding, registers the three receivers with
     * LocalBroadcastManager, so only broadcasts sent inside this process reach them, and syncs the
     * controls with the service.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first is still connecting; onStop clears it
        // together with audioBound.
        if (!audioBound && !bindRequested)
        {
            bindRequested = true;
            // The bind intent carries the START action and the player type the other handoffs use.
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio264114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalroren.radio.al.alam.Radio264114.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is saving already, cancels
     * cache work, unbinds, unregisters every receiver and stops blink and updater. View references
     * are dropped so they are looked up again, and the title is refreshed on the next onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipping while a save runs keeps two saves from writing the same file at once.
        if (playlistExpandable && !Radio264114_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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
        stopBlinking();
        if (progressBar != null)
            progressBar.removeCallbacks(progressUpdater);
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch background of -1 leaves the controls bar as it is; the text colour goes through
     * applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone set and ringtone error broadcasts of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Follows the playlist manager. A loaded or expanded playlist replaces the activity's, keeps
     * the previous repeat mode, takes the stored shuffle mode, goes to the service and the list. A
     * missing saved playlist triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean attachToService = false;
            if ("com.dalroren.radio.al.alam.Radio264114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service is checked against the old playlist before it is replaced: it
                // follows the new one only if it had none or had this same playlist.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    attachToService = true;
                // Every loaded playlist keeps the repeat mode of the previous one, gets the shuffle
                // mode from getPlaylistMode, and is saved straight away.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio264114_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    showLoadedPlaylist(playlist);
                    updatePlaylistView();
                    // A loaded playlist is written back at once, so the file carries the current
                    // modes.
                    savePlaylist();
                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After loading, the controls are synced and a paused service on this playlist
                    // starts the blink, as in onServiceConnected.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            if ("com.dalroren.radio.al.alam.Radio264114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved, or too old, so the playlist is rebuilt from resources.
                expandPlaylist();
                return;
            }
            if ("com.dalroren.radio.al.alam.Radio264114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    attachToService = true;
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio264114_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    showLoadedPlaylist(playlist);
                    updatePlaylistView();
                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
                return;
            }
            if (!"com.dalroren.radio.al.alam.Radio264114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalroren.radio.al.alam.Radio264114.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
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
     * Follows the audio service's broadcasts, but only while it plays this screen's playlist;
     * others are ignored so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing already shows pause and a zeroed time, so a tap on play gives feedback
                // before audio starts.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayButtons(true);
                    stopBlinking();
                    if (progressBar != null)
                        progressBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                    // The title is blanked after a stop unless it already shows the no_track
                    // placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    refreshPlayerUi();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;

                // Paused keeps the position on screen and makes it blink.
                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Every state change redraws the list so rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // The seek position from the broadcast goes to the seek bar when there is one, and
            // always to the time text.
            if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a real text that arrives while
                // stopped is blanked, matching the Stopped handling.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a missing message changes nothing.
                String message = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object parameters[])
        {
            Playlist current = playlist;
            boolean changed = false;
            if (current != null && audioCacheService != null)
            {
                // Cached files count as usable only when NetworkState.isWifi() is true; otherwise
                // cached items are unmarked.
                boolean cacheUsable = NetworkState.isWifi();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // An empty item stands for nothing playing, so no row matches.
                    AudioItem playingItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A cached row whose file is missing, or whose cache is unusable,
                                // loses its cached mark.
                                if (cacheItem.cached)
                                {
                                    if (!(cacheUsable && isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        audioCacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheUsable && isCachedFileAvailable(cacheItem.fileName))
                                        audioCacheService.markCached(uri, true);
                                    else
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are queued again when downloads are allowed,
                                // skipping live streams and items that cannot be downloaded.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        audioCacheService.queueDownload(item.uri);
                                } else
                                if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isPlayingItem))
                                {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service plays gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves it as it is.
                            if (playingThis && isPlayingItem)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        service = audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    // Neither playing nor paused: continue skips the status write
                                    // and does not count a change.
                                    if (!audioService.isPaused())
                                        continue;
                                    service = audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without the audio service only the cached marks are reconciled; playback
                    // states are left as they are.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    // Cached with a usable file: nothing to change for this row.
                                    if (cacheUsable && isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    audioCacheService.markCached(uri, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheUsable && isCachedFileAvailable(cacheItem.fileName))
                                        audioCacheService.markCached(uri, true);
                                    else
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the scan changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object value)
        {
            Boolean result = (Boolean) value;
            if (!isCancelled() && result && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
