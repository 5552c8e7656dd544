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
 * Implements the adapter's click and context-menu listener interfaces so the list rows call back
 * into onItemClick and onCreateItemContextMenu, and View.OnClickListener so the play, pause and
 * stop buttons, wired in onCreate, route to onClick.
 */
public class Radio264105 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last background color from onToolbarSwatchReady; a swatch background of -1 leaves
     * it unchanged.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it under "StatusText"; the Stopped and now-playing handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; most uses check it
     * for null because it stays null until the first connection arrives after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    /**
     * When this is null, the download, queue and delete menu actions fall back to sending intents
     * straight to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; the task stops its item loops once cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the
     * sections and by onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; reset to 0 whenever new info is shown and
     * reapplied by onPrepareDialog, so a rotation keeps the reader's place in a long description.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below feed dialog 2; a null or empty value hides that section's
     * heading, divider and text, and all of them are saved and restored under matching "TrackInfo"
     * keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while dialog 3 is up; it is saved as the
     * "GettingTrackInfo" parcelable, and onCreate treats its presence as a track info dialog in
     * progress.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelling dialog 3 or destroying the activity cancels it, and a
     * finished fetch clears it before showing dialog 2.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml compares a stream URI with this value; it is saved and restored under
     * "LastBad7Html", and volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays call for expansion through the playlist manager; then the list
     * is loaded from the JSON file instead of built in onCreate, saved in onStop and reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification; consumed at most once, by
     * onServiceConnected or updatePlaylistAdapter, whichever has both a list and a service first.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu is not created yet or the refresh action was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel both clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's own list; the service may hold a different one, and isPlayingPlaylist compares
     * the two to decide whether the controls reflect this list.
     */
    private Playlist playlist;
    private TrackInfoLoader audioCacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to StationNames.getName for the fallback share text when no track text can be built.
     */
    int stationId = -1;
    /**
     * Together with pendingTrackIndex this carries one sound-setting request across the permission
     * dialogs and the system settings screen; codes 1, 2 and 3 mean ringtone, notification and
     * alarm, and -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused for every message.
     */
    private Toast toast = null;
    /**
     * Both colors keep this starting value until applyToolbarColor runs at the end of onCreate.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is set by the connection callback; serviceBinding marks a bind already
     * requested, so onStart does not call bindService a second time before the connection arrives,
     * and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These switches decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; as set, only sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * The visibility the blink runnable applies on its next run; it flips after each run.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted here run on the thread that created it; task
     * callbacks use it to change dialogs from the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh start; -1 means
     * none.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; the bind requests come from onStart and from playTrack when no
     * connection exists yet.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service object itself, so the activity calls
            // the service directly while bound.
            Radio264105.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio264105.this.serviceBound = true;
            // Brings the title, time and buttons up to date before the paused check, so the blink
            // is stopped only after the display shows the current position.
            Radio264105.this.refreshPlaybackUi();
            if (Radio264105.this.audioService != null && Radio264105.this.isPlayingPlaylist()
                    && Radio264105.this.audioService.getState() == AudioService.PlaybackState.Paused)
            {
                Radio264105.this.pauseTimeDisplay();
            }

            // If the service already holds this same list, the activity adopts the service's
            // instance so both share one current index and state; if the service holds no list or
            // an empty one, this list is handed to it; a different non-empty list in the service
            // is left alone.
            if (Radio264105.this.playlist != null && Radio264105.this.audioService != null)
            {
                Playlist servicePlaylist = Radio264105.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (Radio264105.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        Radio264105.this.playlist = servicePlaylist;
                        // 3 is the player type this screen sets every time it hands a list to the
                        // service or sends a play intent.
                        Radio264105.this.audioService.playerType = 3;
                        Radio264105.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio264105.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    Radio264105.this.audioService.setPlaylist(Radio264105.this.playlist);
                    Radio264105.this.audioService.playerType = 3;
                    Radio264105.this.audioService.setAutoPlay(false);
                }

                // As in updatePlaylistAdapter, autoplay happens only while the player is stopped, or
                // paused on a different playlist.
                boolean samePlaylist = Radio264105.this.playlist.isSamePlaylist(Radio264105.this.audioService.getPlaylist());
                // Precedence makes this "stopped, or paused on another list"; a service playing
                // anything, or paused on this list, is not interrupted.
                boolean mayPlay = Radio264105.this.audioService.isStopped()
                        || Radio264105.this.audioService.isPaused() && !samePlaylist;
                // A requested track wins over plain autoplay and both flags are cleared even when
                // playback is not allowed. Example: launched with AutoPlayTrack 2 while the
                // service is stopped, track 2 plays; launched the same way while the service plays
                // another list, nothing starts and no later connection retries it.
                if (Radio264105.this.autoPlayTrack >= 0)
                {
                    if (mayPlay)
                    {
                        Radio264105.this.playTrack(Radio264105.this.autoPlayTrack);
                    }

                    Radio264105.this.autoPlayTrack = -1;
                    Radio264105.this.autoPlayOnStart = false;
                    return;
                }

                if (Radio264105.this.autoPlayOnStart)
                {
                    if (mayPlay)
                    {
                        // Plain autoplay always starts from the first track of the list.
                        Radio264105.this.playTrack(0);
                    }

                    Radio264105.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            Radio264105.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it points the service at its cache file and asks
     * it to load this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            Radio264105.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio264105.this.audioCacheBound = true;
            Radio264105.this.audioCacheService.selectFile("audio_cache.dat");
            Radio264105.this.audioCacheService.requestLoad("Radio264105_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Radio264105.this.audioCacheBound = false;
            // Dropping the listener with the connection keeps nothing from holding it once the
            // cache service is gone.
            Radio264105.this.audioCacheListener = null;
        }
    };
    // Toggles the current time text so it blinks while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The time view is found lazily by setCurrentTimeText, so the runnable does nothing
            // until it has been looked up.
            if (Radio264105.this.currentTimeView != null)
            {
                TextView view;
                int visibility;
                if (Radio264105.this.titleBlinkVisible)
                {
                    view = Radio264105.this.currentTimeView;
                    visibility = View.VISIBLE;
                }
                else
                {
                    view = Radio264105.this.currentTimeView;
                    // View.INVISIBLE keeps the view's space so the controls do not shift while
                    // blinking.
                    visibility = View.INVISIBLE;
                }

                view.setVisibility(visibility);
                Radio264105.this.titleBlinkVisible = !Radio264105.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time text once, then reposts itself one second later while the
     * service reports playing; once playback stops it simply does not repost, and onStop removes
     * pending runs from both views.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Radio264105.this.audioService != null)
            {
                if (Radio264105.this.seekBar != null)
                {
                    int position = Radio264105.this.audioService.getPosition();
                    // A position of -1 shows as "0:00", and the seek bar is still given -1.
                    if (position != -1)
                    {
                        Radio264105.this.seekBar.setProgress(position);
                        Radio264105.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        Radio264105.this.seekBar.setProgress(position);
                        Radio264105.this.setCurrentTimeText("0:00");
                    }

                    if (Radio264105.this.audioService.isPlaying())
                    {
                        // The repost goes on the seek bar when it exists, otherwise on the time
                        // view, which is why onStop removes the ticker from both.
                        Radio264105.this.seekBar.postDelayed(Radio264105.this.progressTicker, 1000L);
                    }

                    return;
                }

                int position = Radio264105.this.audioService.getPosition();
                if (position != -1)
                {
                    Radio264105.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    Radio264105.this.setCurrentTimeText("0:00");
                }

                if (Radio264105.this.audioService.isPlaying())
                {
                    Radio264105.this.currentTimeView.postDelayed(Radio264105.this.progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; with album "B" and no artist it gives "Song (B, 1999)"; with only a
     * year it gives "Song (1999)". A remote item gets a space and its URI appended; with no title
     * the URI alone is used; with neither, empty text goes into the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // The title is non-empty on this path, so the URI is always separated from it by
                // one space.
                if (item.isRemote())
                {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then either continues straight to setRingtone when storage write access
     * is granted or asks for it; the request code doubles as the permission request code so
     * onRequestPermissionsResult can map 1, 2 and 3 back to the sound type.
     */
    private void requestRingtoneSet(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the explanation dialog comes
            // first and only its OK button makes the actual permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // Any other button also drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio264105.this.pendingRequestCode = -1;
                                Radio264105.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the code stored in the field above, which equals the
                                // requestCode this call received.
                                ActivityCompat.requestPermissions(Radio264105.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio264105.this.pendingRequestCode);
                                return;
                            default:
                                Radio264105.this.pendingRequestCode = -1;
                                Radio264105.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Radio264105.this.pendingRequestCode = -1;
                        Radio264105.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // No rationale needed: ask at once; the answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request has been carried out, so the pending pair is cleared; any code other
            // than 1, 2 or 3 is dropped here without action.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, accepting a file up to
     * maxAgeMillis old (86400000 ms is 24 hours); the result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264105.PlaylistManager.action.LOAD", null, this, Radio264105_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264105_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called from stream info callbacks; the pending pair is cleared at once, and the dialog work
     * is posted to the handler so the dialogs are changed on the activity's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed so the next
                    // showDialog(3) builds a fresh one; the fields are filled before showDialog(2)
                    // because onPrepareDialog reads them.
                    Radio264105.this.removeDialog(3);
                    Radio264105.this.fillStreamTrackInfo(item, info);
                    Radio264105.this.trackInfoScrollY = 0;
                    Radio264105.this.showingTrackInfo = true;
                    Radio264105.this.showDialog(2);
                    Radio264105.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. With real stream info the title becomes the item
     * title, two line breaks and the current song, and the status lines give online or offline,
     * listeners, peak, maximum and bitrate; without it only the item title and description are
     * set.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else
            {
                this.trackInfoTitle = item.title;
            }

            // A nonzero status counts as online. Each figure becomes one line, joined with the
            // platform line separator.
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so a stream never shows stale values from a
        // previously viewed file.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Applies the shuffle mode to this list and to the service's list, which may be the same
     * object, then stores its name under "PLAYLIST_MODE" with a synchronous commit so
     * getPlaylistMode reads it back; a toast is shown only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and to this list and stores its name under
     * "REPEAT_MODE"; the onClick cycle reads the mode back from this list, so with no list it
     * always starts from OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getPrefs();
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
        {
            this.showToast(message);
        }
    }

    /**
     * One click listener serves both buttons; it tells them apart by the which argument, and the
     * cancel listener covers back presses and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while playing this activity's own list. Play and pause are always
     * opposite.
     */
    private void updatePlayControls(boolean playing)
    {
        boolean showPause;
        if (playing && this.isPlayingPlaylist())
        {
            showPause = true;
        }
        else
        {
            showPause = false;
        }

        // The buttons are looked up on demand because the fields may be null before the controls
        // are inflated; a missing button is simply skipped.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (showPause)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (showPause)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a cache file name to its path through the cache service and checks that the file
     * exists; false with no service or a null or empty name.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URI unless it equals lastBad7Html; a null URI is never new.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(this.lastBad7Html);
    }

    /**
     * Stores the request and explains why write-settings access is needed; OK opens the system
     * screen for this package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio264105.this.pendingRequestCode = -1;
                        Radio264105.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI targets this app's own entry on the system
                        // write-settings screen.
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        Radio264105.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio264105.this.pendingRequestCode = -1;
                        Radio264105.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Radio264105.this.pendingRequestCode = -1;
                Radio264105.this.pendingTrackIndex = -1;
            }
        });
    }

    // Makes the service use the freshly loaded playlist, keeping the current track and player state.
    private void syncWithServicePlaylist(Playlist loadedPlaylist)
    {
        // With no service or no loaded list nothing happens. With a service but no service list,
        // the loaded list is handed over directly.
        if (this.audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Callers assign the loaded list to this.playlist first, so this test compares the
                // service's list with the loaded list itself.
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist))
                {
                    // A service list that is a different list altogether is left alone, and the
                    // loaded list is not handed to the service.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    // The service's own index is kept when it still points at the item the service
                    // is playing; otherwise the current item is looked up in the loaded list by
                    // identity and then by URI. Example: the service plays item 4 and its index is
                    // 4, so the loaded list's current index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or outside the loaded list leaves the loaded list's current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the live player state so the list and its saved JSON reflect playing or
                // paused correctly.
                loadedPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the visible one instead of queuing
     * behind it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive the icon color from the text color of the toolbar theme; if that
     * theme attribute is missing, the previous themeColor stays. The tint is the theme's accent,
     * falling back to themeColor, while the play, pause and stop icons and the title and time
     * texts all use themeColor.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.themeColor = color;
            }
        }
        else
        {
            this.themeColor = color;
        }

        this.tintColor = this.themeColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.themeColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null)
        {
            // SRC_IN keeps the icon's shape and replaces its pixels with the given color.
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.themeColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(this.themeColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a stream, and
     * a phone radio for type 1. Each failure shows a long toast and stops.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // "mounted" is the value Environment reports when external storage is readable and
        // writable.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex))
                {
                    item = this.playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    // A live stream has no file to copy, so it cannot become a sound.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The actual copying happens in SetRingtoneService, which gets the item, the
                    // playlist folder the item's path is relative to, and the RingtoneManager
                    // type; its outcome comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is found on first use; without it the text is dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Marks the track current in this list, then hands the whole list to the service and sends the
     * play action with the index. The item is read through the adapter, which shows this same
     * list, so an index the adapter cannot resolve plays nothing; nothing happens without a
     * service either.
     */
    private void playTrack(int trackIndex)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }
        else
        {
            item = null;
        }

        if (item != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi look the view up again and
            // rewrite the title with the new track's text.
            this.trackTitleView = null;
            // Without a connection the intent is also used to bind; the connection callback then
            // refreshes the controls, so the refresh is skipped here.
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlaybackUi();
        }
    }

    /**
     * Stores the text even when the title view is missing, so it survives in saved state and
     * reappears after recreation.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for error messages; any other value
     * throws IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int labelRes;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(labelRes);
    }

    /**
     * Returns "radio_event", built from the lowercase word and a fixed suffix.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. An empty list
     * carrying the path, modes and id is parked as the manager's loaded list, and the EXPAND
     * intent names the arrays to fill it from and the JSON file to save it to; the answer arrives
     * as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264105.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264105_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264105/radio_playlist_1041433_437239_264105";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the id here and in onCreate, so lists built by either path carry the
        // same id.
        expander.id = this.getClass().getName();
        Radio264105_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264105_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264105_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264105_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264105_track_types);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264105_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows refresh progress now, or as soon as the menu exists; hideRefreshProgress ends it
        // when the expansion result arrives.
        this.updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the
     * position savePlaylistState stored. Pending autoplay runs here when a service is already
     * bound; otherwise the flags stay set for onServiceConnected.
     */
    private void updatePlaylistAdapter()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio264105));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences is this activity's private file, separate from the shared file of
        // getPrefs.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Same rule as in onServiceConnected: play only when the service is stopped, or
                // paused on another list.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
                {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else
            {
                if (!this.autoPlayOnStart)
                {
                    // With nothing pending, autoPlayOnStart is already false, so returning early
                    // skips only the clearing.
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
                {
                    this.playTrack(0);
                }
            }

            this.autoPlayOnStart = false;
        }
    }

    /**
     * A shared-preferences file named after the audio activity, so shuffle and repeat modes stored
     * here are seen by any code in the app that opens the same name.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode wins; without one, this list's mode, then the service's mode, then SEQUENTIAL
     * is used. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences preferences = this.getPrefs();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null)
            {
                return this.audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible (-1), plus, when
     * a list exists, its player state name and current index; this activity's private preferences
     * are written with a synchronous commit.
     */
    private void savePlaylistState()
    {
        if (this.layoutManager != null)
        {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this same list, whether it is playing, paused or stopped; most
     * UI updates and service broadcasts are ignored when it is false.
     */
    private boolean isPlayingPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Starts the blinker and makes the time visible again; it acts only once the time view has
     * been looked up.
     */
    private void resumeTimeDisplay()
    {
        if (this.blinker != null && this.currentTimeView != null)
        {
            this.blinker.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings()
    {
        // Apps on versions before Android 6.0 get system settings write access at install, so only
        // newer versions need the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as phone-capable. PHONE_TYPE_NONE means there is no
        // radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists the request
     * is remembered in progressWhenReady and onCreateOptionsMenu calls this again.
     */
    private void updateRefreshMenu()
    {
        boolean pending;
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }

        this.progressWhenReady = pending;
    }

    /**
     * Looks the seek bar up on demand, sets it to the start and shows "0:00".
     */
    private void resetSeekBar()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action view and forgets any pending request to show progress.
     */
    private void hideRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service, but only when the service holds this list. The
     * title is rewritten only when the title view field is null, which is the case after playTrack
     * and onStop.
     */
    private void refreshPlaybackUi()
    {
        if (this.audioService != null && this.isPlayingPlaylist())
        {
            if (this.audioService.hasTrack())
            {
                if (this.trackTitleView == null)
                {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Removing pending runs before posting keeps a repeated call from queuing the
                // ticker twice on this view.
                if (this.audioService.isPlaying() && this.currentTimeView != null)
                {
                    this.currentTimeView.removeCallbacks(this.progressTicker);
                    this.currentTimeView.postDelayed(this.progressTicker, 1000L);
                }
            }
            else
            {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayControls(this.audioService.isPlaying());
        }
    }

    /**
     * Parks this list in the playlist manager and asks it to write the JSON file; PLAYLIST_SAVED
     * or an ERROR broadcast reports the outcome.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264105.PlaylistManager.action.SAVE", null, this, Radio264105_PlaylistManager.class);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264105_playlist.json");
        Radio264105_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Only stops the blinker; whatever visibility the time view had at that moment stays.
     */
    private void pauseTimeDisplay()
    {
        if (this.blinker != null)
        {
            this.blinker.stop();
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored; a valid tap plays
     * the track and logs a Play event.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264105");
    }

    /**
     * Group ids encode the action and the item id carries the row position, so
     * onContextItemSelected can recover both: 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share. The ringtone entry needs a phone radio as well as its switch.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A row whose item cannot be read gets a generic header and no track info entry,
                // but the other enabled entries still appear.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Radio264105_activity_title);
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
     * The names of the activities that may act as this screen's parent come from an array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability is decided by the shared static checker with the "material" key.
     */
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used when opening the write-settings screen. If access is now granted and
        // a request is pending, the flow continues to the storage permission step; otherwise the
        // request is dropped. The superclass sees every result.
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                {
                    this.requestRingtoneSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this list to the service and plays its current track,
     * or track 0 without a list; pause and stop just send the service action.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264105");
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this list, previous and next go through the service;
                // otherwise only this list's current index moves and the rows are redrawn, without
                // starting playback.
                if (this.isPlayingPlaylist())
                {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (this.isPlayingPlaylist())
                {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as shuffle on, so a tap switches it back
                // to SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or
                // mode counts as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * An item id of -1 goes straight to the superclass. Group 6 opens track info; the others run
     * the matching action, with the row position as item id. Leaving the labelled switch returns
     * true, while the plain breaks in the inner switch first log a Play event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                Intent shareIntent = null;
                boolean changed = false;
                outer:
                switch (groupId)
                {
                    // The sound-setting groups first need system settings write access; when it is
                    // missing, requestWriteSettingsPermission starts that step and
                    // onActivityResult resumes the request.
                    case 1:
                        if (this.ringtoneEnabled)
                        {
                            if (this.canWriteSettings())
                            {
                                this.requestRingtoneSet(1, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled)
                        {
                            if (this.canWriteSettings())
                            {
                                this.requestRingtoneSet(2, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled)
                        {
                            if (this.canWriteSettings())
                            {
                                this.requestRingtoneSet(3, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled)
                        {
                            if (this.playlist != null)
                            {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null)
                                {
                                    // The built text goes through the listening_to format, and the
                                    // station name takes its place only when that text is empty.
                                    String nowPlaying = this.buildNowPlayingText(audioItem);
                                    String text = nowPlaying.length() == 0
                                            ? this.getString(R.string.listening_to, StationNames.getName(this, this.stationId))
                                            : nowPlaying;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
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

                            if (shareIntent != null)
                            {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        // Groups 11 to 19 are cache and playback actions; any other group goes to
                        // the superclass.
                        switch (groupId)
                        {
                            case 11:
                                if (this.playlist != null)
                                {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        // Two separate request codes keep the play and reload
                                        // pending intents distinct, since PendingIntent equality
                                        // ignores extras and equal intents with one code would
                                        // share a single pending intent.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        // This play intent is run by the cache service when the
                                        // download finishes; it carries the track, player type,
                                        // list id, manager prefix, title and a pending intent that
                                        // reloads the saved list.
                                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null)
                                        {
                                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264105_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty())
                                        {
                                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Radio264105_PlaylistManager.createLoadIntent(this, "Radio264105_playlist.json");
                                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        // The bound cache service starts the download directly;
                                        // otherwise the same request is sent to AudioCacheService
                                        // as a DOWNLOAD intent with autoplay on.
                                        if (autoplayIntent != null)
                                        {
                                            if (this.audioCacheService != null)
                                            {
                                                this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                                break;
                                            }

                                            Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            case 12:
                                if (this.playlist != null)
                                {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        // Queues the download without autoplay, through the bound
                                        // service when present and otherwise by intent.
                                        if (this.audioCacheService != null)
                                        {
                                            this.audioCacheService.queueDownload(audioItem.uri);
                                            return true;
                                        }

                                        Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            case 13:
                                // Cancelling needs the bound cache service; without it the action
                                // only reports handled.
                                if (this.playlist != null && this.audioCacheService != null)
                                {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null)
                                    {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            // Pause and stop apply only when the service holds this list and the
                            // chosen row is its current track.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                                {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                                {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            // Resets the saved playback position to 0; if the row is the current
                            // track of this list in the service, playback is stopped first. The
                            // rows are redrawn only when something was reset.
                            case 18:
                                if (this.audioService != null && this.playlist != null)
                                {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                                    {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.stopPlayback();
                                        if (this.audioCacheService != null)
                                        {
                                            this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                        }

                                        changed = true;
                                    }
                                    else if (this.audioCacheService != null)
                                    {
                                        this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }

                                    if (changed)
                                    {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null)
                                        {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            case 19:
                                // Deletes the cached file, through the bound service when present
                                // and otherwise by a DELETE intent.
                                if (this.playlist != null)
                                {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null)
                                    {
                                        if (this.audioCacheService != null)
                                        {
                                            this.audioCacheService.deleteItem(audioItem.uri);
                                            return true;
                                        }

                                        Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            default:
                                return super.onContextItemSelected(item);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264105");
                        return true;
                }
            }
            else if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // The item is remembered before showDialog(3), because onPrepareDialog starts
                    // the fetch from pendingItem.
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio264105_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // The stub is replaced by the radio controls layout; if inflation yields no view the
            // stub is hidden.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null)
        {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null)
        {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of the whole view when the adapter's content
        // changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a track info fetch was in progress, which counts the same
            // as a visible info dialog for the load below.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // The launch extra is read only on a fresh start, so a recreated activity does not
            // replay the requested track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }

        // Autoplay is armed only for a fresh launch that did not come from the playback
        // notification.
        if (savedInstanceState == null && !fromNotification)
        {
            this.autoPlayOnStart = true;
        }
        else
        {
            this.autoPlayOnStart = false;
        }

        // While the manager is still loading, no second request is sent; the pending result will
        // arrive as a broadcast.
        if (!Radio264105_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264105_track_types, R.array.Radio264105_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // A list up to 24 hours old is accepted normally; when track info is being
                // restored, maxAgeMillis is 0.
                if (!this.showingTrackInfo && !restoringTrackInfo)
                {
                    maxAgeMillis = 86400000L;
                }
                else
                {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A list without expansion is built here from the four resource arrays and shown
                // at once, with the stored shuffle mode and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264105/radio_playlist_1041433_437239_264105";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio264105_track_files,
                        R.array.Radio264105_track_titles, R.array.Radio264105_track_descriptions, R.array.Radio264105_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.updatePlaylistAdapter();
            }
        }
        else
        {
            // Flags are recomputed only on a fresh start; a recreated activity already restored
            // them from saved state.
            if (savedInstanceState == null)
            {
                boolean hasLocalFiles = Playlist.isExpandable(this, R.array.Radio264105_track_types, R.array.Radio264105_track_files);
                this.playlistExpandable = hasLocalFiles;
                this.needRefreshAction = hasLocalFiles;
            }

            // An expansion already under way shows refresh progress as soon as the menu exists.
            if (Radio264105_PlaylistManager.isExpanding(this))
            {
                this.updateRefreshMenu();
            }
        }

        // The volume keys change media volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The window service gives the default display whose rotation is recorded.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its color from the toolbar theme until a swatch supplies
        // one.
        this.applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                Radio264105.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Radio264105.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and discards the
                // dialog; with no task running nothing else happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (Radio264105.this.pendingTask != null)
                        {
                            Radio264105.this.pendingTask.cancel(true);
                            Radio264105.this.pendingTask = null;
                            Radio264105.this.pendingItem = null;
                            Radio264105.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible)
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

        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady)
            {
                this.updateRefreshMenu();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Loads the content ad into the same layout onCreate used once the base class reports a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A task still running must not call back into this activity, so it is cancelled and the
        // pending item and service reference are dropped.
        if (this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        // Released at destroy: onServiceConnected does not start blinking again after a restart.
        this.blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // This screen always reports that there is no current track to go to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll state is saved before the list is rebuilt so updatePlaylistAdapter
                // can return to the same row.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264105");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's now-playing text, unless it is the no_track text,
            // and appends the URI of a remote current item. Example: text "Song" with a remote
            // item gives the listening_to form of "Song", a space and the item URI. Without a
            // service track the current item of this list is used, and an empty result falls back
            // to the station name.
            case R.id.share:
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                    {
                        nowPlaying = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String text = nowPlaying.length() == 0
                        ? this.getString(R.string.listening_to, StationNames.getName(this, this.stationId))
                        : nowPlaying;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items change the mode silently and still count as unhandled, so the
            // superclass also receives them.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saving on pause keeps the scroll row and player state even if the process is killed
     * afterwards.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each section shows its heading, divider and text only when its field is non-empty.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text instead of an empty line.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted rather than done at once so it runs after the
                        // current pass over the dialog; only a visible description restores the
                        // scroll position.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Radio264105.this.trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch for pendingItem; with no item the dialog is removed,
            // posted so it happens after the current show completes.
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Live streams are fetched by StreamInfoTask unless isNewHtml rejects the URI,
                    // in which case the dialog opens straight away with empty stream info.
                    if (this.isNewHtml(item.uri))
                    {
                        this.pendingItem = item;
                        StreamInfoTask.TrackListener streamListener = new StreamInfoTask.TrackListener()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo info)
                            {
                                Radio264105.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        return;
                    }

                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoListener infoListener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        // A null result, or a tag the file lacks, falls back to the list item. The
                        // description always comes from the list item.
                        Radio264105.this.pendingTask = null;
                        Radio264105.this.pendingItem = null;
                        Radio264105.this.removeDialog(3);
                        Radio264105.this.trackInfoTitle = info != null && info.title != null ? info.title : item.title;
                        Radio264105.this.trackInfoArtist = info != null ? info.artist : item.artist;
                        Radio264105.this.trackInfoAlbum = info != null ? info.album : item.album;
                        Radio264105.this.trackInfoYear = info != null ? info.year : item.year;
                        Radio264105.this.trackInfoShoutcast = "";
                        Radio264105.this.trackInfoDescription = item.description;
                        Radio264105.this.trackInfoScrollY = 0;
                        Radio264105.this.showingTrackInfo = true;
                        Radio264105.this.showDialog(2);
                    }
                };
                // Asset tracks are read through a file descriptor from the app's assets, with the
                // list folder prefixed when set, e.g. folder "f" and URI "a.mp3" give "f/a.mp3";
                // other tracks are read remotely from their URI.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.pendingTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened the fetch is abandoned and the progress
                        // dialog removed, so the screen does not stay stuck on it.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null)
                        {
                            this.handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    Radio264105.this.removeDialog(3);
                                }
                            });
                        }

                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[] {item.uri});
                return;
            }

            if (this.handler != null)
            {
                this.handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Radio264105.this.removeDialog(3);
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
        // An empty grantResults array counts as a refusal. The pending request is cleared for
        // every code.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio264105_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(86400000L);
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
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            // The START action with player type 3 is the intent used for binding; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264105.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264105.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264105.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (this.playlistExpandable && !Radio264105_PlaylistManager.isSaving(this))
        {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound)
        {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.seekBar != null)
        {
            // The ticker may be queued on either view, so it is removed from both.
            this.seekBar.removeCallbacks(this.progressTicker);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.removeCallbacks(this.progressTicker);
        }

        // Dropping cached views makes the next start look them up again and rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Every view looked up in this class comes from the audio_main layout set here, plus the
        // controls inflated into its stub.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list is installed and synced
     * with the service, a missing file falls back to expansion, and errors can end the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean useLoadedPlaylist = false;
            if ("com.dalroren.radio.al.alam.Radio264105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before this.playlist is replaced, so it compares the service's list with
                // the list shown until now; the loaded list goes to the service only if the
                // service had no list or that same list.
                if (Radio264105.this.audioService != null && (Radio264105.this.audioService.getPlaylist() == null
                        || Radio264105.this.audioService.getPlaylist().isSamePlaylist(Radio264105.this.playlist)))
                {
                    useLoadedPlaylist = true;
                }

                // A loaded list gets the repeat mode of the previous list and the current shuffle
                // mode, whatever was saved with it.
                Playlist.RepeatMode repeatMode = Radio264105.this.playlist != null && Radio264105.this.playlist.repeatMode != null
                        ? Radio264105.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The loaded list takes the previous list's repeat mode and the current shuffle
                // mode, whatever was saved with it.
                Playlist.ShuffleMode shuffleMode = Radio264105.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio264105_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    Radio264105.this.playlist = loadedPlaylist;
                    Radio264105.this.playlist.repeatMode = repeatMode;
                    Radio264105.this.playlist.shuffleMode = shuffleMode;
                    // Order matters: syncing first copies the service's index and state into the
                    // new list, the adapter then shows it, and saving writes those values back to
                    // the JSON file.
                    Radio264105.this.syncWithServicePlaylist(Radio264105.this.playlist);
                    Radio264105.this.updatePlaylistAdapter();
                    Radio264105.this.savePlaylist();
                    if (useLoadedPlaylist)
                    {
                        Radio264105.this.audioService.setPlaylist(Radio264105.this.playlist);
                        Radio264105.this.audioService.playerType = 3;
                    }

                    Radio264105.this.refreshPlaybackUi();
                    if (Radio264105.this.audioService != null && Radio264105.this.isPlayingPlaylist()
                            && Radio264105.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        Radio264105.this.pauseTimeDisplay();
                    }
                }

                return;
            }

            if ("com.dalroren.radio.al.alam.Radio264105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is built again from the resource arrays.
                Radio264105.this.expandPlaylist();
                return;
            }

            if ("com.dalroren.radio.al.alam.Radio264105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (Radio264105.this.audioService != null && (Radio264105.this.audioService.getPlaylist() == null
                        || Radio264105.this.audioService.getPlaylist().isSamePlaylist(Radio264105.this.playlist)))
                {
                    useLoadedPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Radio264105.this.playlist != null && Radio264105.this.playlist.repeatMode != null
                        ? Radio264105.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio264105.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio264105_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    Radio264105.this.playlist = loadedPlaylist;
                    Radio264105.this.playlist.repeatMode = repeatMode;
                    Radio264105.this.playlist.shuffleMode = shuffleMode;
                    // Unlike the load path there is no save here, since the expand request already
                    // asked the manager to save; the refresh progress is ended even when no list
                    // came back.
                    Radio264105.this.syncWithServicePlaylist(Radio264105.this.playlist);
                    Radio264105.this.updatePlaylistAdapter();
                    if (useLoadedPlaylist)
                    {
                        Radio264105.this.audioService.setPlaylist(Radio264105.this.playlist);
                        Radio264105.this.audioService.playerType = 3;
                    }
                }

                Radio264105.this.hideRefreshProgress();
                return;
            }

            // PLAYLIST_SAVED needs no action. For ERROR, only a failed expansion changes the
            // screen, by ending the refresh progress; a STATUS value that is not a PlaylistStatus
            // constant makes valueOf throw.
            if (!"com.dalroren.radio.al.alam.Radio264105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalroren.radio.al.alam.Radio264105.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio264105.this.hideRefreshProgress();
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
     * Turns the service's state, position, now-playing and error broadcasts into control updates;
     * all of them are ignored while the service does not hold this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!Radio264105.this.isPlayingPlaylist())
            {
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title, switches to the pause button, restarts the
                    // time display and resets progress to the start.
                    case Preparing:
                        if (Radio264105.this.audioService != null)
                        {
                            Radio264105.this.setTrackTitle(Radio264105.this.audioService.getNowPlayingText());
                        }

                        Radio264105.this.updatePlayControls(true);
                        Radio264105.this.resumeTimeDisplay();
                        if (Radio264105.this.seekBar != null)
                        {
                            Radio264105.this.seekBar.setProgress(0);
                        }

                        Radio264105.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and shows the play button; the title is blanked
                    // unless it already shows the no_track text.
                    case Stopped:
                        Radio264105.this.resetSeekBar();
                        Radio264105.this.updatePlayControls(false);
                        Radio264105.this.resumeTimeDisplay();
                        if (Radio264105.this.statusText != null
                                && !Radio264105.this.statusText.equals(Radio264105.this.getString(R.string.no_track)))
                        {
                            Radio264105.this.setTrackTitle("");
                        }
                        break;
                    // Playing goes through refreshPlaybackUi, which also restarts the one-second
                    // ticker.
                    case Playing:
                        Radio264105.this.refreshPlaybackUi();
                        Radio264105.this.updatePlayControls(true);
                        Radio264105.this.resumeTimeDisplay();
                        break;
                    case Paused:
                        Radio264105.this.updatePlayControls(false);
                        Radio264105.this.pauseTimeDisplay();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so each row can show the new playing state.
                RecyclerView.Adapter adapter = Radio264105.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Radio264105.this.seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    Radio264105.this.seekBar.setProgress(position);
                    Radio264105.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                Radio264105.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a non-empty text while the service is
                // stopped becomes blank, unless the title already shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (Radio264105.this.audioService != null
                            && Radio264105.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio264105.this.statusText != null
                            && !Radio264105.this.statusText.equals(Radio264105.this.getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = Radio264105.this.getString(R.string.no_track);
                }

                Radio264105.this.setTrackTitle(nowPlayingText);
                return;
            }

            // TRACK_CHANGED needs nothing here; an ERROR broadcast puts its message, when present,
            // in the title.
            if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    Radio264105.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose list, services and recycler view the task reads.
         */
        Radio264105 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean isWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as the current
                    // one, so no row of this list is treated as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag is kept only on Wi-Fi with the file present; a
                                // DOWNLOADED entry becomes cached under the same test and
                                // otherwise goes back to NONE.
                                if (cacheItem.cached)
                                {
                                    if (!(isWifi && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.markCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are re-queued when downloading is allowed,
                                // unless the item cannot be downloaded or is a live stream; a
                                // PLAYING or STREAMING entry that is not the current track becomes
                                // STOPPED.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track mirrors the player: STREAMING or PLAYING while it
                            // plays, PAUSED when paused; in any other state the entry is left as
                            // it is.
                            if (samePlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Without a service only files are reconciled: a cached entry
                                // stays when its file is usable on Wi-Fi, and anything other than
                                // a cached or DOWNLOADED entry is skipped without counting as a
                                // change.
                                if (cacheItem.cached)
                                {
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.markCached(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.markCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boxed flag becomes the result handed to onPostExecute.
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
}
