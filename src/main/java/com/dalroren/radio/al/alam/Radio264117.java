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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so list rows route taps to onItemClick and menu building to
 * onCreateItemContextMenu.
 */
public class Radio264117 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared helper used to decide whether the parent Activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The integer id of the station being played by this Activity
     */
    int stationId = -1;
    /**
     * Used to hold a request code for a save as sound operation if we have to
     * wait for permissions to be granted.
     */
    private int pendingType = - 1;
    /**
     * Used to hold a track number for a save as sound operation if we have to
     * wait for permissions to be granted.
     */
    private int pendingTrack = - 1;
    /**
     * The expected type of player we're hoping to find
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist used by this activity and associated audio service
     */
    private Playlist playlist;
    /**
     * The Toast used to show messages (such as when shuffle/repeat state changes)
     */
    private Toast toast = null;
    /**
     * The background color applied to the music controls
     */
    private int toolbarColor;
    /**
     * The text color to apply to widgets in the toolbar's space
     */
    private int textColor = 0xdfffffff;
    /**
     * The accent color to apply to widgets in this app
     */
    private int accentColor = 0xdfffffff;
    /**
     * True if we're bound to the audio service
     */
    private boolean serviceBound = false;
    /**
     * True if we're waiting for the service to bind
     */
    private boolean serviceBinding = false;
    /**
     * The service that provides audio playback
     */
    private AudioService audioService;
    /**
     * A ServiceConnection implementation we use to connect to
     * the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs once binding completes, whether it was started from onStart or from playTrack. It
        // caches the service, refreshes the status line, restarts the blink when our list is
        // paused, then reconciles playlists: an empty service list receives ours, and a service
        // list equal to ours replaces our instance so both sides share one object and the adapter
        // is pointed at it. Any pending auto-play runs last, so playTrack sees the reconciled
        // list.
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder iBinder)
        {
            // serviceReference.get() may yield null, which is why each later use of audioService
            // in this callback is guarded.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Check the playback and update the UI if playback is paused
            updatePlaybackStatus();
            if (audioService != null)
            {
                // The paused check is limited to our own playlist, so a pause on another list does
                // not make this screen's timer blink.
                if (isPlayingOurPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                // If the service has no usable playlist, hand it ours; if it is
                // playing the same list, adopt the service's instance.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // playerType 3 is the value this activity uses in every PLAYER_TYPE extra and
                    // assignment, and setAutoPlay(false) goes with each playlist handover in this
                    // class.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // After adopting the service's instance, cursor moves and mode changes
                        // made here are seen by the service too, because both refer to one object.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                }
                // If we're to auto-play a selected track, do so now
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service stopped gives true; paused on our own list gives false, so a
                // paused track is not restarted; paused on another list gives true; playing
                // anything gives false.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0)
                {
                    // An explicit autoPlayTrack wins over autoPlay, and both are cleared so the
                    // request runs only once. As in updateList, a track starts only when the
                    // service is stopped or paused on a different list.
                    if (mayPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else if (autoPlay)
                {
                    if (mayPlay)
                    {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        // Only the flag is cleared here; audioService keeps its last reference until onDestroy
        // sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * True if we're bound to the audio cache service
     */
    private boolean cacheBound;
    /**
     * The service that provides audio caching support
     */
    private AudioCacheService cacheService;
    /**
     * A ServiceConnection implementation we use to connect to
     * the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Selects the shared cache data file and then asks the cache service to load this
        // activity's own cache file, passing both names as they stand.
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder iBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Radio264117_cache.dat");
        }

        // Only cacheBound and trackInfoLoader are reset; cacheService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };
    private TrackInfoLoader trackInfoLoader;
    /**
     * True if user wants to use ringtone menu item
     */
    private boolean ringtoneAllowed = false;
    /**
     * True if user wants to use notification menu item
     */
    private boolean notificationAllowed = false;
    /**
     * True if user wants to use alarm menu item
     */
    private boolean alarmAllowed = false;
    /**
     * True if user wants to use share menu item
     */
    private boolean shareAllowed = true;
    /**
     * True if user wants us to add a share action button
     */
    private boolean showShareAction = true;
    /**
     * Whether the time display is shown on the next blink
     */
    private boolean blinkOn = false;
    /**
     * A timer we use to blink the time display
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips blinkOn, so successive ticks alternate between hidden and shown; nothing
        // happens while timeView is unset.
        @Override
        public final void run()
        {
            if (timeView != null)
            {
                // Alternate between visible and invisible so the layout won't change.
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });
    /**
     * The label showing the name of what's playing now or the current state
     * if there's nothing playing.
     */
    private TextView titleView;
    /**
     * The label showing the time elapsed for the current track
     */
    private TextView timeView;
    /**
     * Button references are filled lazily by onCreate and updatePlayPauseButtons; onStop does not
     * clear them, unlike titleView and seekBar.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the thread that may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * A broadcast receiver we use to get notifications from the audio service.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * A broadcast receiver we use to get notifications from the set ringtone service
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A broadcast receiver we use to get notifications from the playlist manager service
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The local broadcast manager we use to listen for notifications
     * sent by the services.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * The last rotation we've processed
     */
    private int displayRotation = - 1;
    /**
     * A task that synchronizes the cache states of the playlist items.
     */
    private CacheSyncTask syncTask;
    /**
     * The view showing information about a track
     */
    private View trackInfoView;
    /**
     * The scroll position of the track info dialog
     */
    int trackInfoScrollY;
    /**
     * The saved title of what we're showing info for
     */
    String trackInfoTitle;
    /**
     * The saved album text
     */
    String trackInfoAlbum;
    /**
     * The saved artist text
     */
    String trackInfoArtist;
    /**
     * The saved year text
     */
    String trackInfoYear;
    /**
     * The saved shoutcast text
     */
    String trackInfoShoutcast;
    /**
     * The saved description
     */
    String trackInfoDescription;
    /**
     * The track we're getting track info for
     */
    AudioItem trackInfoItem;
    /**
     * The task getting track info, or null when none is running.
     */
    TrackInfoTask infoTask;
    /**
     * The last HTML that was invalid, if any
     */
    volatile String lastBadHtml;
    /**
     * True if the playlist is expandable
     */
    private boolean playlistExpandable;
    /**
     * The track index we're supposed to auto-play when beginning, or
     * -1 if not auto-playing
     */
    private int autoPlayTrack = - 1;
    /**
     * True if the first track should be played automatically
     */
    private boolean autoPlay;
    /**
     * The RecyclerView we're using to display the playlist
     */
    protected RecyclerView recyclerView;
    /**
     * Layout manager for recycler
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The text shown in the now-playing label
     */
    private String statusText;
    /**
     * True while the Activity instance is being retained for a configuration change
     */
    private boolean retainingInstance;
    /**
     * The refresh action menu item
     */
    private MenuItem refreshItem;
    /**
     * True if the refresh indicator should be started once the menu item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * True if the refresh action is shown in the menu.
     */
    private boolean needRefreshAction;
    /**
     * True if the track info dialog is showing
     */
    boolean showingTrackInfo;
    /**
     * The seek bar used to show progress through the current track
     */
    private SeekBar seekBar;
    /**
     * A Runnable we use to update the progress display once a second while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Reads the position from the service, shows it on the seek bar when one has been found
        // and in the time label, then reposts itself one second later only while the service still
        // plays, so the loop ends by itself on pause or stop. A position of -1 is shown as 0:00.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int serviceProgress = audioService.getPosition();
                    if (serviceProgress != - 1)
                    {
                        seekBar.setProgress(serviceProgress);
                        setTimeText(TimeFormatter.format(serviceProgress));
                    }
                    else
                    {
                        seekBar.setProgress(serviceProgress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // The repost goes to whichever view drove this run; onStop removes the
                        // callback from both seekBar and timeView, which ends the loop either way.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int serviceProgress = audioService.getPosition();
                    if (serviceProgress != - 1)
                    {
                        setTimeText(TimeFormatter.format(serviceProgress));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /***
     * Build the "listening to" text for an item
     *
     * @param item    The current or selected item, or null if there
     *                is none
     * @return        The localized text
     */
    private String formatListeningTo(final AudioItem item)
    {
        // Example: title "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)";
        // album alone gives "Song (Album)"; a remote item then gets a space and its uri appended.
        // Without a title the uri alone is used, and with neither the template is filled with an
        // empty string. A null item also gives the template with an empty string.
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist, album = item.album, year = item.year;
                boolean hasArtist = false, hasAlbum = false, hasYear = false;
                if (artist != null && artist.length() > 0) hasArtist = true;
                if (album != null && album.length() > 0) hasAlbum = true;
                if (year != null && year.length() > 0) hasYear = true;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Start a list of items we'll append to the title
                    String extraInfo = title + " (";
                    if (hasArtist)
                    {
                        extraInfo += artist;
                        if (hasAlbum) extraInfo += ", " + album;
                        if (hasYear) extraInfo += ", " + year;
                    } // If we didn't have artist, have album. Year?
                    else if (hasAlbum)
                    {
                        extraInfo += album;
                        if (hasYear) extraInfo += ", " + year;
                    } // If we didn't have artist or album, have year?
                    else if (hasYear) extraInfo += year;
                    // End list of items we'll append to the title
                    extraInfo += ")";
                    title = extraInfo;
                }
                // For remote items, add the address as well
                if (item.isRemote())
                {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else
            {
                title = item.uri;
                if (title != null && title.length() > 0) nowPlaying = item.uri;
            }
        }
        // Put it all together, in the user's language
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Save an item as a particular sound type, assuming we have permission
     *
     * @param type       1 = ringtone, 2 = notification, 3 = alarm
     * @param trackIndex index of the item to save
     */
    private void requestSetSound(int type, int trackIndex)
    {
        // Save for use if we have to hop through hoops for permissions
        pendingType = type;
        pendingTrack = trackIndex;
        // When permission is already granted setAsSound runs at once. Otherwise the request code
        // given to requestPermissions is the sound code itself (1, 2 or 3), which
        // onRequestPermissionsResult maps back to a RingtoneManager type, using pendingTrack for
        // the row.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission has not been granted. Explain why we need it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is taken from pendingType, which holds the same
                                // sound code the direct request path passes as type.
                                ActivityCompat.requestPermissions(Radio264117.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button drop the pending request, so a later
                                // permission result has no stored track to act on.
                                pendingType = - 1;
                                pendingTrack = - 1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Back or a tap outside cancels the dialog without a button press; this
                        // listener clears the pending request for that case.
                        pendingType = - 1;
                        pendingTrack = - 1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No explanation required, we can request the permission directly.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Storage permission is already granted
            switch (type)
            {
                // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
                // TYPE_ALARM's value is 4, which is why setAsSound and getSoundTypeName take
                // different numbers from this method. Any other code does nothing but still clears
                // the pending values below.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = - 1;
            pendingTrack = - 1;
        }
    }

    /***
     * Load the playlist file, expanding it if it is not found or too old.
     *
     * @param maxAgeMillis If the playlist file is older than this many
     *                     milliseconds, it is rebuilt rather than loaded.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Sends a LOAD request to the playlist manager service naming the JSON file and the age
        // limit. The outcomes this activity listens for are PLAYLIST_LOADED, which swaps the list
        // in, and PLAYLIST_NOT_LOADED, which falls back to expandPlaylist, both handled by
        // PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.action.LOAD", null,
                this, Radio264117_PlaylistManager.class);
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
                "Radio264117_playlist.json");
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Show the track info dialog for an item, with stream details if available.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // Clearing infoTask and trackInfoItem first marks the fetch as finished, so
        // onSaveInstanceState stops storing GettingTrackInfo. The dialog work is posted to the
        // handler so it runs on the handler's thread whichever thread calls this method.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dialog 3 is the progress dialog; removeDialog discards it entirely rather
                    // than only hiding it, so a later request builds a new one.
                    removeDialog(3);
                    String statusText, trackText, listenersText = "";
                    // StreamInfo.empty() is compared by reference, as the value passed when a
                    // stream's uri is not new; it and null both produce a dialog showing only the
                    // title and description.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        String info = item.title;
                        if (streamInfo.getSongTitle().length() > 0)
                        {
                            // Example: item title "Radio One" with song title "Track A" gives
                            // "Radio One", a blank line, then "Track A"; an empty song title
                            // leaves only the item title.
                            info += newLine + newLine + streamInfo.getSongTitle();
                        }
                        trackText = info;
                        statusText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // listenersText holds five lines: online status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each built
                        // from a format string; it is shown in the trackInfoShoutcast row.
                        listenersText = statusText + newLine +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + newLine +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + newLine +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + newLine +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackText = item.title;
                    }
                    trackInfoTitle = trackText;
                    trackInfoShoutcast = listenersText;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows; the
                    // stream details use the trackInfoShoutcast row instead.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Set the shuffle mode on our playlist and the service's, and remember it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String announcement)
    {
        // Both our list and the service's list are updated because they can be separate objects;
        // when onServiceConnected has adopted the service's instance they are the same one. The
        // mode is stored by enum name so getDefaultShuffleMode can read it back with valueOf.
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        // Save this new setting for use in later sessions
        SharedPreferences settings = getAppPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the method
                // returns.
                editor.commit();
            }
        }
        // Within this class only onClick passes announcement text; the options menu passes null,
        // so menu changes happen without a toast.
        if (announcement != null && announcement.length() > 0) showToast(announcement);
    }

    /**
     * Set the repeat mode on the service and our playlist, and remember it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String announcement)
    {
        // The service receives the mode through setRepeatMode while our list's field is set
        // directly. REPEAT_MODE is saved, but onClick reads the current repeat mode from
        // playlist.repeatMode rather than from preferences.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        // Save this new setting for use in later sessions
        SharedPreferences settings = getAppPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) showToast(announcement);
    }

    /***
     * Returns true if the URL is not null and differs from the last bad one.
     *
     * @param url   The URL to test against the stored URL
     */
    private boolean isNewUrl(String url)
    {
        // A null url counts as not new. Example: with lastBadHtml "x", url "x" gives false and url
        // "y" gives true; while lastBadHtml is null, any non-null url is new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Ask the user to allow this app to modify system settings.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        // OK opens the system write-settings screen for this package with request code 50;
        // onActivityResult then checks canWriteSettings again and retries requestSetSound with the
        // stored type and track.
        pendingType = type;
        pendingTrack = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The action string is the one behind
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS, and the package: data uri opens
                        // that screen for this app.
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = - 1;
                        pendingTrack = - 1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingType = - 1;
                pendingTrack = - 1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Show an OK/Cancel dialog; both buttons go to the same listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /***
     * Show a message, reusing a single Toast
     *
     * @param message    The message to show
     */
    private void showToast(String message)
    {
        // A single Toast is reused and only its text replaced, so a quick series of mode changes
        // updates the message on screen instead of queuing one toast per change. Null or empty
        // messages show nothing.
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /***
     * Apply the text color (or the theme's contrast color if -1) to the controls
     *
     * @param defaultColor
     */
    private void applyThemeColor(int defaultColor)
    {
        // -1 asks for the toolbar theme's text color; if the theme attribute resolves to 0,
        // textColor keeps its previous value. The accent color starts as the text color and is
        // replaced by the theme's accent whenever a toolbar theme is found.
        if (defaultColor == - 1)
        {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = defaultColor;
            }
        }
        else
        {
            textColor = defaultColor;
        }
        accentColor = textColor;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                    textColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            // SRC_IN keeps each image's shape and paints its pixels in textColor, so the icons
            // follow the toolbar text color.
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null)
        {
            view.setTextColor(textColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null)
        {
            view.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ask the ringtone service to set an item as a sound
     *
     * @param type 1 = ringtone, 2 = notification, 4 = alarm
     */
    private void setAsSound(int trackIndex, int type)
    {
        // Checks run in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and phone capability for ringtones only. Each failure shows a long toast
        // and starts nothing. type must be a RingtoneManager constant, because getSoundTypeName
        // throws for anything else on the failure paths.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An invalid index leaves item null and leads to the could-not-get-selected-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService receives the item, the playlist folder and the type;
                        // its RINGTONE_SET and ERROR broadcasts are the ones SetRingtoneReceiver
                        // is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /***
     * Display time text
     *
     * @param value    The time text to set
     */
    private void setTimeText(String value)
    {
        // The lookup is retried on each call until the view exists, so calls made before the
        // controls are inflated change nothing.
        if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setText(value);
    }

    /**
     * Make a track current and ask the audio service to play it.
     */
    private void playTrack(int index)
    {
        // The cursor moves first so the list handed to the service already points at the chosen
        // track. The item is read through the adapter, so an index the adapter cannot resolve, or
        // an unbound service, leaves nothing changed beyond that cursor move.
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent is built from the service's own action and class, with TRACK_INDEX
            // naming the row; starting the service also keeps it running apart from this
            // activity's binding.
            final Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            startService(svcIntent);
            // Nulling titleView makes the next updatePlaybackStatus look the label up again and
            // rewrite the now-playing text, which it skips while titleView is set.
            titleView = null;
            // When not yet bound, binding with the same intent leads to onServiceConnected, which
            // refreshes the status itself; when bound, the status is refreshed here.
            if (! serviceBound)
            {
                serviceBinding = true;
                bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackStatus();
            }
        }
    }

    /***
     * Display the given text in the label used to show what is playing
     *
     * @param text    The text to show
     */
    private void setNowPlayingText(String text)
    {
        // statusText is kept even when the label is missing, so onSaveInstanceState can store it
        // and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers can compare against it.
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /***
     * Get the name of a sound type in localized form
     *
     * @param type    1 = ringtone, 2 = notification, 4 = alarm
     * @return        The localized name
     */
    private String getSoundTypeName(int type)
    {
        // Takes RingtoneManager constants, not requestSetSound's codes 1 to 3; any other value
        // throws IllegalArgumentException.
        int stringId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Returns the event name used for analytics
     */
    private static String getEventName()
    {
        // Lower-casing "Radio" gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called when a list item is clicked
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        // Analytics.logEvent gets fixed category, action and label strings; the same call follows
        // each user-started play in this class.
        Analytics.logEvent("Radio", "Play", "Radio264117");
    }

    /**
     * Builds the context menu for a list item
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Group ids choose the action and item ids carry the row position, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. Track info is added only when the item exists; the sound and share entries depend
        // on their allowed flags, and ringtones also need a phone-capable device.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /***
     * Calculate this Activity's title for the sake of analytics
     *
     * @return    The title to use for analytics reporting
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264117_activity_title);
    }

    /***
     * Return the activity type used for analytics.
     *
     * @return    The activity identifier to use for the current Activity
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /***
     * Indicates whether this Activity is a detail Activity.
     *
     * @return    True if it is a detail Activity and False if not
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /***
     * Indicates whether this Activity should have a toolbar or not
     *
     * @return True if it should and False if it should not
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /***
     * Returns the class names of the parent Activities.
     *
     * @return    An array of Strings containing class names.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /***
     * Indicate whether it's possible for the user to navigate to the parent.
     *
     * @return True if it's possible and False if it's not
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. Retrying
        // through requestSetSound may go on to ask for storage permission, so the pending values
        // stay set until that path clears them.
        if (requestCode == 50)
        {
            // If possible, retry the operation, otherwise clean up any
            // pending-operation variables.
            if (canWriteSettings())
            {
                if (pendingType != - 1 && pendingTrack != - 1)
                {
                    requestSetSound(pendingType, pendingTrack);
                }
            }
            else
            {
                pendingType = - 1;
                pendingTrack = - 1;
            }
        }
        // super is called for every request code, including 50, so the base class sees each
        // result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /***
     * Called when one of the buttons is clicked
     *
     * @param button    The Button that was clicked
     */
    @Override
    public void onClick(View button)
    {
        if (button != null)
        {
            int buttonId = button.getId();
            // The service gets our playlist and a play request for its current index, or 0 without
            // a playlist. Unlike playTrack, this path does nothing while unbound and does not
            // bind.
            if (buttonId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svcIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(svcIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264117");
                }
            }
            else if (buttonId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService
                            .getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (buttonId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService
                            .getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (buttonId == R.id.prev)
            {
                // When the service plays our list it moves the track itself; otherwise only our
                // playlist cursor moves and the list redraws, so the next Play starts from the new
                // position.
                if (isPlayingOurPlaylist())
                {
                    startService(new Intent(audioService
                            .getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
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
            }
            else if (buttonId == R.id.next)
            {
                if (isPlayingOurPlaylist())
                {
                    startService(new Intent(audioService
                            .getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (buttonId == R.id.indicator_shuffle)
            {
                // The current mode comes from getDefaultShuffleMode, which prefers the saved
                // preference over the playlist field; any mode other than SEQUENTIAL switches back
                // to SEQUENTIAL.
                Playlist.ShuffleMode currentMode = getDefaultShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (buttonId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap then turns on single-track repeat.
                Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /***
     * Called when a context menu item is selected
     *
     * @param item    The context menu item that was selected
     * @return        True if handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position; the group is the action
        int position = item.getItemId();
        // A position of -1 means the item carries no row, so the base class handles it.
        if (position != - 1)
        {
            int groupId = item.getGroupId();
            // Group 6, track info, is handled after the switch; every other group goes through it.
            if (groupId != 6)
            {
                switch (groupId)
                {
                    // Each sound group first needs permission to change system settings. With it,
                    // requestSetSound goes on to the storage permission; without it,
                    // requestWriteSettings sends the user to the settings screen and
                    // onActivityResult resumes from there.
                    case 1:
                        if (ringtoneAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestSetSound(1, position);
                                return true;
                            }
                            else
                            {
                                requestWriteSettings(1, position);
                                return true;
                            }
                        }
                        break;
                    case 2:
                        if (notificationAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestSetSound(2, position);
                                return true;
                            }
                            else
                            {
                                requestWriteSettings(2, position);
                                return true;
                            }
                        }
                        break;
                    case 3:
                        if (alarmAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestSetSound(3, position);
                                return true;
                            }
                            else
                            {
                                requestWriteSettings(3, position);
                                return true;
                            }
                        }
                        break;
                    case 4:
                        if (shareAllowed)
                        {
                            // Build the sharable string for the selected item
                            Intent shareIntent = null;
                            if (this.playlist != null)
                            {
                                AudioItem audioItem = this.playlist.getItem(position);
                                if (audioItem != null)
                                {
                                    String nowPlaying = formatListeningTo(audioItem);
                                    if (nowPlaying.length() == 0)
                                    {
                                        nowPlaying = getString(R.string.listening_to,
                                                StationNames.getName(this, stationId));
                                    }
                                    // ACTION_SEND with type text/plain lets the user pick any app
                                    // that accepts plain text.
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }
                            if (shareIntent != null)
                            {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    // Download, then play: a PLAY intent for this row is wrapped in a
                    // PendingIntent and handed to the cache, which is given it for auto-play with
                    // the download. Only downloadable items that are not live streams qualify;
                    // others fall to break and the method still returns true.
                    case 11:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Create an intent that will play this track once it is downloaded
                                int newIntentId = RequestCodes.next();
                                Playlist list = playlist;
                                String title = audioItem.title;
                                final Intent svcIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                                svcIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                                svcIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                                if (list != null)
                                {
                                    // The playlist id, the manager's action prefix and a
                                    // PendingIntent for loading the playlist file travel inside
                                    // the intent, so it names and can reload its list without
                                    // referring to this activity's objects.
                                    svcIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", list.id);
                                }
                                svcIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio264117_PlaylistManager.getActionPrefix());
                                if (title != null && ! title.isEmpty())
                                {
                                    svcIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                                }
                                final Intent mgrIntent = Radio264117_PlaylistManager.createLoadIntent(this,
                                        "Radio264117_playlist.json");
                                svcIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), mgrIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, newIntentId, svcIntent, 0);
                                if (autoPlayIntent != null)
                                {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise the same request goes as a DOWNLOAD
                                    // intent with AUTOPLAY true and the PendingIntent attached.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.uri, false, true,
                                                autoPlayIntent);
                                    }
                                    else
                                    {
                                        final Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio264117");
                                    return true;
                                }
                                // A null PendingIntent still counts as handled, with an error
                                // toast.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Queues a download without auto-play; the unbound fallback sends the DOWNLOAD
                    // intent with AUTOPLAY false.
                    case 12:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.queueDownload(audioItem.uri);
                                }
                                else
                                {
                                    final Intent downloadIntent;
                                    downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it this case falls to
                    // break.
                    case 13:
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the row the same way a tap does.
                    case 14:
                    case 15:
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264117");
                        return true;
                    // Pause and stop act only when the row is the service's current track in our
                    // list; otherwise the case breaks out and true is still returned.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    // Resets the row's stored progress to 0; if the row is the service's current
                    // track, playback is stopped first. The changed flag limits the list refresh
                    // to cases where something was updated.
                    case 18:
                        if (audioService != null && playlist != null)
                        {
                            boolean changed = false;
                            // If this is the service's current track, release it first
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (cacheService != null)
                                {
                                    cacheService.updateProgress(playlist.getUri(position), 0);
                                }
                                changed = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.updateProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                            if (changed)
                            {
                                RecyclerView.Adapter adapter = recyclerView
                                        .getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            // Delete the cached file for this item
                            if (audioItem != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.deleteItem(audioItem.uri);
                                    return true;
                                }
                                else
                                {
                                    final Intent deleteIntent;
                                    deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                    return true;
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                // Show the track info dialog, which loads the information itself
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // trackInfoItem must be set before showDialog(3), because onPrepareDialog
                    // reads it to choose how to fetch the info and removes the dialog when it is
                    // null.
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            // Any selection with a real row that reaches this point is reported as handled, even
            // when nothing was done.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /***
     * Invoked when the activity is first created and is about to start.
     *
     * @param savedInstanceState A Bundle containing activity state or null
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Receivers are registered through this local manager in onStart, so their broadcasts stay
        // within the app's process.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // Set the toolbar's title
        setToolbarTitle(R.string.Radio264117_activity_title);
        // Inflate the view stub for music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout replaces the stub; if inflation returns null the stub is set to GONE
        // so it takes no space.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated root keep the id given in its layout.
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Bind our click events to the control buttons if they're present
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        // Get the recycler view and prepare its layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size,
        // letting it skip full relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Restore saved state, if any
        boolean gettingTrackInfo = false;
        // On recreation the track info and status state is restored. A saved GettingTrackInfo item
        // means a fetch was running; gettingTrackInfo then forces the playlist load below to use
        // age 0 instead of the one-day limit.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setNowPlayingText also writes the text into the label, which
            // exists once the controls have been inflated above.
            if (statusText != null) setNowPlayingText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // If there's a track to be auto-played, grab its index
        boolean saveFromNotification = false;
        final Intent activityIntent = getIntent();
        if (activityIntent != null)
        {
            // -1 means no specific track was asked for.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", - 1);
            saveFromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        // autoPlay holds only for a fresh start that did not come from a notification, so
        // returning from the notification or recreating after rotation does not start the first
        // track.
        autoPlay = (savedInstanceState == null && !saveFromNotification);
        // Get the playlist, expanding or loading it if needed
        if (!Radio264117_PlaylistManager.isLoading(this))
        {
            // Expandable playlists come from the manager later through a broadcast; all others are
            // built here from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio264117_track_types, R.array.Radio264117_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed while a track info
                // dialog is showing or being fetched.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // Built with the asset path, AUTOMATIC source, the saved shuffle mode, repeat off
                // and the class name as id, the same settings expandPlaylist gives its list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264117/radio_playlist_1041433_437239_264117";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio264117_track_files,
                        R.array.Radio264117_track_titles, R.array.Radio264117_track_descriptions,
                        R.array.Radio264117_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getDefaultShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                updateList();
            }
        }
        else
        {
            // Only a fresh start recomputes the expandable and refresh flags here; on recreation
            // the restored values stand.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio264117_track_types, R.array.Radio264117_track_files);
            }
            // While the manager is expanding, the refresh animation starts now or is deferred
            // until the menu exists.
            if (Radio264117_PlaylistManager.isExpanding(this))
            {
                startRefreshAction();
            }
        }
        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 asks applyThemeColor for the toolbar theme's text color.
        applyThemeColor(- 1);
    }

    /**
     * Creates a dialog
     *
     * @param id    2 = track info, 3 = getting track info
     * @return      A Dialog instance
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is built with an inflated view kept in trackInfoView and filled in each time by
        // onPrepareDialog; dialog 3 is an indeterminate progress dialog whose cancel stops the
        // running task.
        Dialog result = null;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                                               int which)
                                    {
                                        // Clearing showingTrackInfo on OK or cancel marks the
                                        // dialog closed for saved state and for onPrepareDialog,
                                        // which fills the view only while the flag is set.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                result = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled; removeDialog then discards the dialog
                        // so a later request builds a new one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /***
     * @param menu    The Menu instance to be built
     * @return        True if the menu was built
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // refreshItem is kept only while the refresh action is needed, and a start requested
        // earlier through startRefreshAction is applied now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            // Remove this option entirely
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAction();
            }
        }
        else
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

    /***
     * Invoked when the activity is being destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // Cancels any running info task and drops trackInfoItem and audioService; unbinding has
        // already happened in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /***
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        // result records whether the item was handled, and unhandled ids go to the base class. The
        // shuffle cases leave result false, so those items also reach the base class after the
        // mode changes.
        switch (item.getItemId())
        {
            default:
                break;
            case R.id.refresh:
                // The list position is saved before the refresh so updateList can scroll back to
                // it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264117");
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // This stop works whichever list the service plays, unlike the context-menu stop,
            // which requires our list's current track.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            // Repeat items need a playlist; without one result stays false and the base class
            // receives the item.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                String statusText = "";
                // If the audio service has a track, describe what's playing now
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        statusText = getString(R.string.listening_to,
                                nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (statusText.length() > 0) statusText += " ";
                        statusText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != - 1)
                {
                    statusText = formatListeningTo(playlist.getCurrentItem());
                }
                if (statusText.length() == 0) statusText = getString(R.string.listening_to,
                        StationNames.getName(this, stationId));
                // Build and send the share intent
                result = true;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(shareIntent);
                break;
        }
        if (!result)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /***
     * Invoked each time before menu items are displayed
     *
     * @param menu    The menu object to operate upon
     * @return        True to continue showing menu, false to forget about it
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the activity is about to lose focus
     */
    @Override
    protected void onPause()
    {
        // The scroll position and player state go to this activity's preferences on every pause,
        // so updateList can scroll back on the next load. retainingInstance is cleared here and
        // set again by onRetainCustomNonConfigurationInstance.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /***
     * Called when a dialog is about to be shown
     *
     * @param id    2 = track info, 3 = getting track info
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // Each optional field follows one pattern: with text, its heading, divider line and
            // value are shown; with none, all three are GONE so empty rows take no space. The
            // title always shows, using a placeholder when empty.
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Set the title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title = trackInfoTitle;
                        }
                        else
                        {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    } // If there's an artist, show it; if not, hide it
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (value != null)
                        {
                            value.setText(trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (value != null) value.setVisibility(View.GONE);
                    } // If there's an album, show it; if not, hide it
                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    value = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (value != null)
                        {
                            value.setText(trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (value != null) value.setVisibility(View.GONE);
                    } // If there's a year, show it; if not, hide it
                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    value = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (value != null)
                        {
                            value.setText(trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (value != null) value.setVisibility(View.GONE);
                    } // If there's shoutcast info, show it; if not, hide it
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (value != null)
                        {
                            value.setText(trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (value != null) value.setVisibility(View.GONE);
                    } // If there's a description, show it; if not, hide it
                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    value = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (value != null)
                        {
                            value.setText(trackInfoDescription);
                            value.setVisibility(View.VISIBLE);
                            // Restore the last scroll position once the layout is complete
                            final ScrollView scroller = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            // Posting the scroll waits until the view has been laid out with the
                            // new text, so the saved offset is applied to the measured content.
                            if (scroller != null)
                            {
                                scroller.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (value != null) value.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // trackInfoItem decides the work: null removes the progress dialog; a live stream
                // asks for stream details unless its uri is not new; other items read tags from an
                // asset file or from their remote uri.
                final AudioItem retrying = trackInfoItem;
                if (retrying != null)
                {
                    if (retrying.type.isLiveStream())
                    {
                        // isNewUrl is false when the uri is null or equals lastBadHtml, and then
                        // the dialog opens without querying the stream.
                        if (! isNewUrl(retrying.uri))
                        {
                            showTrackInfo(retrying, StreamInfo.empty());
                        }
                        else
                        {
                            // Make note of what we're getting track info for
                            trackInfoItem = retrying;
                            final StreamInfoTask headerTask = new StreamInfoTask(new StreamInfoTask.TrackListener()
                            {
                                @Override
                                public final void onStreamInfo(final StreamInfo streamInfo)
                                {
                                    showTrackInfo(retrying, streamInfo);
                                }

                                @Override
                                public final void onError(final String url, final int code)
                                {
                                }
                            });
                            // infoTask is set before execute so a cancel from the progress dialog
                            // or from onDestroy can reach the task.
                            infoTask = headerTask;
                            headerTask.execute(new String[] {retrying.uri});
                        }
                    }
                    else
                    {
                        // Make note of what we're getting track info for
                        trackInfoItem = retrying;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public final void onTrackInfo(final TrackInfo info)
                            {
                                // A null info falls back to the item's title and leaves artist,
                                // album and year null, which onPrepareDialog hides.
                                final String title = info != null ? info.title : null;
                                final String artist = info != null ? info.artist : null;
                                final String album = info != null ? info.album : null;
                                final String year = info != null ? info.year : null;
                                // Clearing these marks the fetch as done, as showTrackInfo does.
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            // Example: a tag title "" with item title "News" shows
                                            // "News"; a tag title "Song" is used over the item
                                            // title.
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : retrying.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = retrying.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are read locally; everything else is fetched remotely
                        if (retrying.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                String itemPath = retrying.uri;
                                // Assets sit under the playlist folder when one is set. Example:
                                // folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or
                                // empty folder opens the uri as it is.
                                String pathPart = playlist != null ? playlist.folder : null;
                                if (pathPart != null && !"".equals(pathPart))
                                {
                                    itemPath = pathPart + "/" + itemPath;
                                }
                                // openFd throws IOException for a missing asset, and also for one
                                // stored compressed, since only uncompressed assets have file
                                // descriptors.
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(itemPath)});
                            }
                            catch (IOException ioex)
                            {
                                // On failure the dialog falls back to showTrackInfo with no stream
                                // info, which shows only the title and description.
                                ioex.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            showTrackInfo(retrying, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[] {retrying.uri});
                        }
                    }
                }
                else
                {
                    // There's no item to get track info for, so dismiss the dialog
                    if (handler != null)
                    {
                        // Posting lets removeDialog run after onPrepareDialog has returned, rather
                        // than while the dialog is still being prepared.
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
                break;
        }
    }

    /***
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the sound code requestSetSound used (1, 2 or 3); a grant runs
        // setAsSound for pendingTrack with the matching RingtoneManager type. Denials, and other
        // codes passed to super, still clear the pending values below.
        switch (requestCode)
        {
            case 1:
                // An empty grantResults array, as when the request was interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = - 1;
        pendingTrack = - 1;
    }

    /***
     * Invoked when user brings this Activity back into focus
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return. EXPANDED status runs the expansion
        // again, SAVED reloads the file under the one-day age limit, and any other status leaves
        // the current list.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio264117_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Restore an Activity's state after it has been reclaimed
     *
     * @param savedInstanceState The Bundle supplied to onSaveInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity is becoming visible to the user
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the instance is handed over for a configuration change; the next onPause clears
        // it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save aspects of an Activity that can be reconstructed
     *
     * @param outState The Bundle in which to store the state
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // GettingTrackInfo is stored only while a fetch is running, since showTrackInfo and the
        // track listener null trackInfoItem when they finish; onCreate reads its presence as a
        // fetch in progress.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /***
     * Invoked at the start of the Activity's life cycle
     */
    @Override
    protected void onStart()
    {
        // Binding uses a START action with player type 3. serviceBinding stops a second bind from
        // being requested while one is pending, and onStop resets both flags.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, and onStop unregisters and
        // nulls all three, so each start registers them once.
        if (audioReceiver == null)
        {
            // The audio filter covers state, now-playing text, position, track and error
            // broadcasts; AudioServiceReceiver ignores all of them unless the service plays our
            // list.
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls at once when the service is already bound; otherwise
        // onServiceConnected does it.
        updatePlaybackStatus();
    }

    /***
     * Called when the Activity is no longer visible to the user.
     */
    @Override
    protected void onStop()
    {
        // Saving is skipped while the manager is already saving, so a second SAVE request is not
        // sent alongside the first.
        super.onStop();
        // Save the playlist unless the manager is already saving it
        if (playlistExpandable && !Radio264117_PlaylistManager.isSaving(this))
        {
            savePlaylistState();
        }
        // If we've got a cache syncing task running, stop it now
        if (syncTask != null)
        {
            // cancel(true) also stops the background walk, which checks isCancelled before each
            // item.
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbind from the audio service
        if (serviceBound)
        {
            // unbindService is called only while bound; serviceBinding is reset too so the next
            // onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinker.stop();
        if (seekBar != null)
        {
            // Removing progressUpdater from both views ends the one-second loop whichever view
            // posted it.
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeView != null)
        {
            timeView.removeCallbacks(progressUpdater);
        }
        // Stop using views
        titleView = null;
        // Dropping titleView makes the next updatePlaybackStatus look the label up again and
        // rewrite the now-playing text.
        seekBar = null;
        // Stop any ongoing refresh-action animation
        stopRefreshAction();
    }

    /***
     * Applies the toolbar colors to the music controls
     *
     * @param refreshedColor  background color, or -1 for none
     * @param playingColor    text color
     */
    @Override
    protected void onToolbarSwatchReady(int refreshedColor, int playingColor)
    {
        // A background of -1 leaves the controls bar color as it is; the second color always goes
        // to applyThemeColor, where -1 again means the theme's text color.
        if (refreshedColor != - 1)
        {
            this.toolbarColor = refreshedColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null)
            {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(playingColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /***
     * Set the content view for this Activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /***
     * Expand the playlist
     */
    private void expandPlaylist()
    {
        // The manager gets a list shell through the static setCurrentPlaylist, carrying path,
        // source, modes and id, while the intent carries the resource ids for files, titles,
        // descriptions and track types; SAVE_AFTER_EXPANDING asks for the result to be written to
        // the JSON file. PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING, stops the
        // refresh animation started here.
        Intent expandIntent = new Intent("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264117_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264117/radio_playlist_1041433_437239_264117";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264117_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264117_track_files);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264117_track_titles);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264117_track_descriptions);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264117_track_types);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264117_playlist.json");
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAction();
    }

    /**
     * Updates the list of tracks
     */
    private void updateList()
    {
        // The adapter is created once with this activity as all three of its listeners; later
        // calls only swap its playlist, keeping the same adapter instance.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264117);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // getPreferences is this Activity's private preference file. listIndex is written by
        // saveListState and defaults to 0.
        SharedPreferences stateStore = getPreferences(MODE_PRIVATE);
        if (stateStore != null)
        {
            int position = stateStore.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(position);
        }
        // Handle auto-play
        if (playlist != null && audioService != null)
        {
            // A requested track, or the first one, starts only when the service is stopped or
            // paused on a different list, so ongoing playback is not replaced. autoPlayTrack is
            // cleared even when nothing starts. If the service is not bound yet, both flags
            // survive for onServiceConnected, which makes the same check.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = - 1;
            }
            else if (autoPlay)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            autoPlay = false;
        }
    }

    /***
     * Get the shared preferences for the audio activities
     *
     * @return  A SharedPreferences instance or null
     */
    private SharedPreferences getAppPreferences()
    {
        // A preference file under one fixed name, opened with MODE_PRIVATE. The shuffle and
        // repeat settings are kept here.
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * @return The shuffle mode to use
     */
    private Playlist.ShuffleMode getDefaultShuffleMode()
    {
        // Order of preference: the saved PLAYLIST_MODE, then our playlist's mode, then the
        // service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name
        // is not a ShuffleMode constant.
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null)
        {
            String savedMode = settings.getString("PLAYLIST_MODE", null);
            if (savedMode != null) result = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Save the list position and player state so we can return to this position.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // Example: with row 3 partly and row 4 fully visible at the top, listIndex becomes 4;
            // with no fully visible row, NO_POSITION gives 0. The player state name and current
            // index are saved too, but only when a playlist exists.
            int firstListItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstListItemPos == RecyclerView.NO_POSITION) firstListItemPos = 0;
            SharedPreferences stateStore = getPreferences(MODE_PRIVATE);
            if (stateStore != null)
            {
                SharedPreferences.Editor editor = stateStore.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstListItemPos);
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
     * @return    True if the audio service is using this Activity's playlist
     */
    private boolean isPlayingOurPlaylist()
    {
        // Decides throughout whether service events and transport controls apply to this screen;
        // false whenever the service is unbound or no playlist is loaded.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * @return True if this app may modify system settings
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23 (M); earlier versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /***
     * Test whether the device has phone functionality.
     *
     * @return    True if the device is 'phone-capable'
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE gives false,
        // which blocks setting a ringtone.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /***
     * Animate the refresh icon, or remember to start it once it exists.
     */
    private void startRefreshAction()
    {
        // expandActionView shows the refresh item's action view as the progress indicator. Without
        // the item, startProgressWhenReady defers the start to onCreateOptionsMenu and is saved
        // across recreation.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /***
     * Stop animating the refresh icon.
     */
    private void stopRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The deferred start is cancelled as well, so a menu built later does not start the
        // animation.
        startProgressWhenReady = false;
    }

    /**
     * Update the status text, time and buttons from the audio service
     */
    private void updatePlaybackStatus()
    {
        // Does nothing unless the service plays our list. With a track it writes the now-playing
        // text only when titleView is unset, shows the position, and restarts the one-second
        // updater while playing; without a track the time reads 0:00.
        if (audioService != null && isPlayingOurPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null) setNowPlayingText(audioService.getNowPlayingText());
                int currentProgress = audioService.getPosition();
                setTimeText(currentProgress != - 1 ? TimeFormatter.format(currentProgress) : "0:00");
                if (audioService.isPlaying() && timeView != null)
                {
                    // Removing before posting keeps a single pending updater, so repeated calls do
                    // not add extra ticks.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // Update the play/pause UI
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Ask the playlist manager to save the current playlist
     */
    private void savePlaylistState()
    {
        // The list reaches the manager through the static setCurrentPlaylist rather than the
        // intent, so it must be set before startService.
        Intent saveIntent = new Intent("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.action.SAVE", null,
                this, Radio264117_PlaylistManager.class);
        saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264117_playlist.json");
        Radio264117_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Take over the service's current track and state into a newly loaded playlist,
     * then hand that playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // A service list that still matches our previous playlist is simply replaced
                // below. One that does not match is kept, with an early return, unless it is the
                // same list as newList; in that case the service's current track is located in
                // newList so the position carries over to the reloaded list.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newList))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if its item is the service's current
                    // item; otherwise the current item is searched for in newList by indexOf, then
                    // by uri. Example: if the current item moved from index 2 to 5 in the new
                    // list, index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newList.indexOf(current);
                            if (index == -1)
                            {
                                index = newList.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newList's cursor where it was.
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a list; the handover below
                // also happens when it has none.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns true if the named cached file exists on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        // The path comes from the cache service; a missing service or a null or empty name counts
        // as not existing.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * @param visible True to show the pause button instead of the play button
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        // Example: the service plays another list and visible is true, so it becomes false and
        // Play shows while Pause hides. When both buttons exist, exactly one is visible after each
        // call.
        visible = visible && isPlayingOurPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (visible) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (visible) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /***
     * Checks whether cached playlist items are still available and
     * updates their cache states.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio264117 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /***
         * Do the work
         *
         * @param params    Ignored
         * @return          A Boolean, True if any cache state was changed
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Walks each playlist item and reconciles the cache service's record with the disk:
            // cached entries whose file is gone, or any when storageAvailable is false, are
            // unmarked, and DOWNLOADED entries become cached or reset to NONE. With the audio
            // service present it also queues QUEUED downloads when auto-download is allowed,
            // resets PLAYING or STREAMING entries that are not the current track, and writes the
            // current track's state. The result reports whether anything changed.
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean storageAvailable = NetworkState.isWifi();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // Only the service's current track on our playlist counts as playing
                    boolean pbListIsKing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for no current track when the service plays another
                    // list, so isSameAs is tested against it.
                    AudioItem pbTrack = pbListIsKing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int iCount = activity.playlist.size();
                    for (int i = 0; i < iCount; i++ )
                    {
                        // The check runs once per item so a cancel from onStop ends the walk
                        // early.
                        if (isCancelled()) break;
                        AudioItem aii = activity.playlist.getItem(i);
                        if (aii != null)
                        {
                            String resource = aii.uri;
                            boolean isPlaying = aii.isSameAs(pbTrack);
                            if (activity.cacheService.isAvailable(resource))
                            {
                                CacheItem item = activity.cacheService.getItem(resource);
                                if (item.cached)
                                {
                                    // Example: cached with storageAvailable true and the file
                                    // present stays as it is; with the file gone it is unmarked
                                    // and result becomes true.
                                    if (!(storageAvailable && activity.cachedFileExists(item.fileName)))
                                    {
                                        activity.cacheService.markCached(resource, false);
                                        result = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cachedFileExists(item.fileName))
                                    {
                                        activity.cacheService.markCached(resource, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(resource, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState itemState = item.state;
                                // itemState comes from the CacheItem read before the updates
                                // above.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (aii.isDownloadable() && !aii.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(aii.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!pbListIsKing || !isPlaying))
                                {
                                    // Playback is over, so reset the item
                                    activity.cacheService.setItemStatus(resource, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // Set the state of the service's current track
                            if (pbListIsKing && isPlaying)
                            {
                                CacheItem.CacheState itemState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        itemState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        itemState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps its
                                    // recorded state.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    itemState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(resource, itemState);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the disk reconciliation runs; continue skips
                    // items that need no change, so result turns true only after a real update.
                    final int iCount = activity.playlist.size();
                    for (int i = 0; i < iCount; i++ )
                    {
                        if (isCancelled()) break;
                        AudioItem aii = activity.playlist.getItem(i);
                        if (aii != null)
                        {
                            String resource = aii.uri;
                            if (activity.cacheService.isAvailable(resource))
                            {
                                CacheItem item = activity.cacheService.getItem(resource);
                                if (item.cached)
                                {
                                    if (storageAvailable && activity.cachedFileExists(item.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.markCached(resource, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(item.fileName))
                                    {
                                        activity.cacheService.markCached(resource, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(resource, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(result);
        }

        /***
         * Refresh the list if any cache state changed
         *
         * @param result    A Boolean result returned by doInBackground
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // changed is unboxed from the task's result; the list redraws only when the task was
            // not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /***
     * A BroadcastReceiver for notifications from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /***
     * A BroadcastReceiver we use to get notifications from the
     * AudioService so we can update our UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /***
         * @param context    The Context in which the receiver is running
         * @param intent     The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each action maps to one UI update: state changes drive buttons, blink and labels;
            // position updates the seek bar and time; text updates the title; errors put the
            // message in the title.
            String action = intent.getAction();
            // Ignore the service while it isn't playing our playlist
            if (!isPlayingOurPlaylist()) return;
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
            {
                String newStateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // A missing extra makes valueOf throw NullPointerException, and an unknown name
                // IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newStateName);
                switch (state)
                {
                    case Playing:
                        updatePlaybackStatus();
                        updatePlayPauseButtons(true);
                        // Playing stops the blink and sets the time visible, since the blink may
                        // have left it hidden.
                        if (blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up lazily here; onStop drops it with the other
                        // view references.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        // Update the transport UI
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The label is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setNowPlayingText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null)
                        {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Update the transport UI
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Paused only starts the blink; the progress updater has already stopped
                    // itself, since it reposts only while the service plays.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seek bar if there is one
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track. While the player is stopped, any other text
                // becomes an empty label unless the label shows no_track, in which case the new
                // text is shown.
                String text = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // Keep the label cleared while the player is stopped
                    String myText = statusText;
                    if (myText != null && !myText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setNowPlayingText(text);
            }
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
            {
                // Show the service's error message if it provides one
                String errorText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the label unchanged.
                if (errorText != null) setNowPlayingText(errorText);
            }
        }
    }

    /***
     * A BroadcastReceiver we use to get notifications from the
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /***
         * @param context    The Context in which the receiver is running
         * @param intent     The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Neither the success nor the error broadcast is acted upon.
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A BroadcastReceiver we use to get notifications from the
     * Radio264117_PlaylistManager so we can update our UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /***
         * @param context    The Context in which the receiver is running
         * @param intent     The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // replaceServiceList is decided while playlist still holds the previous list.
            // Computing it after the reassignment would compare the service's list with the loaded
            // one instead. Repeat is carried over from the previous list and shuffle is reset on
            // every load, whatever the loaded list carried.
            if ("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Replace the service's playlist if it has none or the same one
                boolean replaceServiceList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist loadedList = Radio264117_PlaylistManager.getCurrentPlaylist();
                // A null list from the manager leaves the current playlist and service untouched.
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before updateList so the cursor it sets is what the list
                    // shows; when the sync returns early, replaceServiceList still decides the
                    // handover below.
                    syncWithServicePlaylist(playlist);
                    updateList();
                    // The loaded list is saved again so the stored file carries the repeat and
                    // shuffle modes set above.
                    savePlaylistState();
                    if (replaceServiceList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackStatus();
                    if (audioService != null)
                    {
                        if (isPlayingOurPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as PLAYLIST_LOADED, without the save, since the expand request already
                // asked for SAVE_AFTER_EXPANDING, and without the status refresh.
                boolean replaceServiceList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist expandedList = Radio264117_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null)
                {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateList();
                    if (replaceServiceList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when the manager returned no list.
                stopRefreshAction();
            }
            else if ("com.dalroren.radio.al.alam.Radio264117.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only expansion errors change the UI, by stopping
                    // the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
