/*
 * Shows one radio playlist in a RecyclerView and controls AudioService through started intents
 * plus a binding made in onStart and dropped in onStop. Once connected, the activity hands its own
 * Playlist to the service, or adopts the service's copy when it is the same list, and then follows
 * local broadcasts to update the title, elapsed time, pause blinking and play/pause buttons.
 * Loading, expanding and saving the playlist are sent to Radio264545_PlaylistManager, whose
 * broadcasts replace the local playlist and refresh the adapter. Context menus open track-info
 * dialogs filled by background tasks, set ringtones behind two permission steps, share text, and
 * send download actions to AudioCacheService.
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

import java.io.File;
import java.io.IOException;

/**
 * One instance is the click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so every user action arrives here and is routed either to the bound
 * service or to the local playlist.
 */
public class Radio264545 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    private int toolbarColor;
    private String statusText;
    private TextView trackTitleView;
    /**
     * The activity's own playlist, shown by the adapter. onServiceConnected may swap in the
     * service's object, and the playlist manager's LOADED and EXPANDED broadcasts replace it.
     * Until one of those paths or onCreate sets it, it is null, which is why nearly every method
     * checks it.
     */
    private Playlist playlist;
    /**
     * Set only in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so any
     * code that runs before the connection sees null and must fall back to local-only behaviour.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop. Its loops check isCancelled between items, so a cancel
     * stops it at the next item.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so all instances share one checker. Only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * True while the track-info dialog should be on screen. It is saved across recreation, and
     * onCreate reads it to load the saved playlist with a zero max age rather than the one-day
     * limit.
     */
    boolean showingTrackInfo;
    /**
     * The dialog's scroll offset. onSaveInstanceState captures it and onPrepareDialog restores it
     * by posting a scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The track-info texts are held in fields so onPrepareDialog can rebuild the dialog after the
     * activity is recreated. An empty or null text hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as the "GettingTrackInfo" parcelable, so a
     * rotation during a fetch reopens the fetch in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running info task, whichever of the three kinds. Cancelling the progress dialog and
     * onDestroy both call cancel(true) on it.
     */
    TrackInfoTask pendingTask;
    private TrackInfoLoader pendingCacheWork;
    /**
     * The URI of the last stream whose server reported no info, written by the StreamInfoTask
     * error listener. volatile makes that write visible on the UI thread whichever thread runs the
     * listener.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    private MenuItem refreshItem;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists. onCreateOptionsMenu
     * checks it and starts the animation once the item has been found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    int appNameResId = -1;
    /**
     * -1 means no ringtone request is pending. Otherwise it holds the request kind (1 ringtone, 2
     * notification, 3 alarm) and the track index, kept across the permission dialogs and results.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again in onStart each time the activity becomes visible.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of the one already showing instead
     * of queueing another.
     */
    private Toast toast = null;
    private int themeColor = 0xDFFFFFFF;
    private int themeColorDark = 0xDFFFFFFF;
    /**
     * Together with bindRequested, this stops onStart from issuing a second bindService while a
     * first bind is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareVisible = true;
    /**
     * The next visibility the blinker applies. Starting at false, the first tick hides the time
     * text.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread. Callbacks from the info tasks post through it,
     * so dialog calls run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * The track index from the launch intent's "AutoPlayTrack" extra. -1 means none; it is reset
     * to -1 after the first auto-play attempt.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {

        // Runs once the bind from onStart or playTrack completes. It syncs the UI and the playlist
        // with the service, then performs the one-time auto play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service instance is read through the binder's reference. The null checks below
            // guard against a missing instance even though serviceBound is set regardless.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The audio receiver reports only changes after registration, so the current title,
            // time and buttons are read directly from the service here.
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // if there is no current service playlist, give it the activity's
                // playlist; otherwise adopt the service's playlist if it is the same one
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Sharing the service's object means the current index and player state the
                    // service updates are the ones the adapter shows.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        // Player type 3 is the same value sent as the PLAYER_TYPE extra in onStart
                        // and by the play button. Turning auto play off leaves starting playback
                        // to this activity.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Service had no playlist or an empty one, so it takes the activity's list as
                    // is.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launch intent takes priority over starting at the
                // first track. Both flags are cleared so auto play happens only once per creation.
                // As in refreshAdapter, it runs only when the player is stopped, or paused on
                // another playlist.
                boolean isPlayerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on this same list, so mayAutoPlay is false and
                // the user's paused session is not restarted. If it is paused on another list, or
                // stopped, playback starts here.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayerPlaylist);
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    // Returning skips the start-at-first-track branch, whose flag has just been
                    // cleared anyway.
                    return;
                }
                if (autoPlayOnStart)
                {
                    if (mayAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Once bound, the cache service is told which data file to use and asked to load this
            // screen's cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Radio264545_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Work waiting on the cache service is dropped because the service is gone.
            pendingCacheWork = null;
        }
    };

    // toggles the visibility of the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time text: with titleBlinkVisible false it becomes INVISIBLE and the
        // flag turns true, so the next tick shows it again.
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Periodically updates the progress bar if there is one and the current time
    // field if there is one.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Without a service the runnable does not repost itself, so the loop ends.
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    // The service reports -1 when it has no position. The bar is then set to -1
                    // and the time shows "0:00".
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // keep updating until player stops
                    if (audioService.isPlaying())
                    {
                        // The runnable reposts itself on the bar's queue every 1000 ms only while
                        // the service is playing. onStop removes it from both views' queues.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    // keep updating until player stops
                    if (audioService.isPlaying())
                    {
                        // With no seek bar, the time view's queue carries the loop.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Builds the "listening to" text for a track: title with album, genre and artist, plus the URL if shareable.
    private String describeTrack(AudioItem item)
    {
        // Worked example: title "Song", album "A", no genre, artist "B" gives "Song (A, B)". If
        // the item is remote, a space and its URI follow. With no title but a URI, the URI alone
        // is used. The result is always wrapped in the listening_to string.
        String title = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String albumName = item.album;
                String genre = item.genre;
                String artist = item.artist;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;

                title = item.title;
                // The parenthesis is added only when at least one of album, genre or artist is
                // non-empty. The first present part has no leading comma.
                if (hasAlbum || hasGenre || hasArtist)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += albumName;
                        if (hasGenre)
                        {
                            title += ", " + genre;
                        }
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                    }
                    else if (hasGenre)
                    {
                        title += genre;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                    }
                    title += ")";
                }
                // Remote items append their URI so a shared text carries a playable link.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // if no title but URL is present, use URL
                title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Kinds 1, 2 and 3 stand for ringtone, notification and alarm. The kind and index are stored
     * first so the dialog callbacks, onRequestPermissionsResult or onActivityResult can resume or
     * clear the request.
     */
    private void setRingtoneWithPermission(final int ringtoneType, int index)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        // Copying the track needs external storage write permission. Without it, the code asks and
        // returns; the request finishes in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(Radio264545.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If the permission was denied before, explain why it is needed first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio264545.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending kind (1 to 3), which is how
                                // onRequestPermissionsResult knows which ringtone type to set.
                                ActivityCompat.requestPermissions(Radio264545.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request so a
                                // later permission result does not act on it.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No rationale is needed, so the system dialog is requested directly with the kind
                // as request code.
                ActivityCompat.requestPermissions(Radio264545.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
            return;
        }

        // permission already granted; map the request kind to the ringtone type
        switch (ringtoneType)
        {
            // Maps internal kinds to RingtoneManager types. Kind 3 becomes TYPE_ALARM, whose value
            // is 4, so kinds and ringtone types must not be mixed up.
            case 1:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is finished, so the pending pair is reset to -1.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMS limits how old the file
     * may be; callers pass 0 or one day (86400000 ms). The outcome arrives as a LOADED or
     * NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMS)
    {
        Intent loadIntent = new Intent("com.dalroren.radio.al.alam.Radio264545.PlaylistManager.action.LOAD", null, Radio264545.this, Radio264545_PlaylistManager.class);
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264545_playlist.json");
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(loadIntent);
    }

    /**
     * Called from the stream-info path with the fetched info, or with StreamInfo.empty() when the
     * stream is known to give none. The pending fields are cleared at once; the dialog work is
     * posted to the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(FETCH_ID_DIALOG) builds it again.
                    removeDialog(FETCH_ID_DIALOG);
                    String shoutcast;
                    if (info == null || info == StreamInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else
                    {
                        String line = System.getProperty("line.separator");
                        // Example: title "Radio X" and song "Tune" become "Radio X", two line
                        // separators, then "Tune". An empty song title leaves just the item title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + line + line + info.getSongTitle() : item.title;
                        // A non-zero status selects the online text. Listener counts, peak,
                        // maximum and bitrate follow, each on its own line.
                        shoutcast = Radio264545.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line;
                        shoutcast += Radio264545.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line;
                        shoutcast += Radio264545.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + line;
                        shoutcast += Radio264545.this.getString(R.string.metadata_max_listeners, info.maxListeners) + line;
                        shoutcast += Radio264545.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Streams have no artist, album or year, so those sections are emptied and
                    // hidden. The scroll offset starts at the top.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both the local and the service playlist, since these can be different
     * objects, and stores its name under "PLAYLIST_MODE" for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences sp;
        SharedPreferences.Editor ed;
        sp = getPlayerPreferences();
        if (sp != null)
        {
            ed = sp.edit();
            if (ed != null)
            {
                // commit writes synchronously. The stored name is parsed back with valueOf, so it
                // must stay a constant name of ShuffleMode.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the local list directly, and is
     * stored under "REPEAT_MODE". A null or empty toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences sp;
        SharedPreferences.Editor ed;
        sp = getPlayerPreferences();
        if (sp != null)
        {
            ed = sp.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The base class receives the parent class names from this string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // The base class uses this to get the activity title for analytics
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264545_activity_title);
    }

    // The base class uses this to get the activity type for analytics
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

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is decided by the shared static checker with the
        // "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The same click listener serves OK and Cancel; it tells them apart by the button id.
     * Cancelling with back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist.
     * Example: the service is playing another list, so the play button shows here. Buttons are
     * looked up lazily because onCreate may run before they exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)Radio264545.this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingThisPlaylist)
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
            pauseButton = (ImageButton)Radio264545.this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingThisPlaylist)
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
     * True when the URI is non-null and differs from the last URI whose server reported no info. A
     * null URI gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then only
     * has its text replaced.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Radio264545.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used on Android 6.0 and later when the app may not change system settings. The dialog leads
     * to the system page for this package. The result comes back through onActivityResult with
     * WRITE_SETTINGS_REQUEST_CODE, where the stored kind and index resume the request.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        Radio264545.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the given playlist to the player, carrying over the player's state and current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list. If the service has no playlist, the new
        // one is handed over unchanged.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list no longer matches the activity's current list, the
                // handover goes ahead only if the new list is the same playlist as the service's.
                // Otherwise the service keeps its own.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 2 but item 2 is not the playing item, say
                    // after the list changed. The playing item is found in the new list, first by
                    // object and then by URI, say at 5, and the new list's index becomes 5.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes over the service's playback state, so the UI and
                // savePlaybackState reflect what the player is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Player type 3 is set on every handover, as in onServiceConnected.
            audioService.playerType = 3;
        }
    }

    private void setCurrentTimeText(String timeString)
    {
        // The view is looked up on first use and again after onStop clears the cached reference.
        // If the layout lacks it, nothing is shown.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)Radio264545.this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeString);
        }
    }

    // When the color swatch loads (or fails) this applies the color.
    private void applyToolbarColors(int color)
    {
        // -1 means no swatch colour. The toolbar theme's text colour is used when a theme is set;
        // otherwise themeColor keeps its previous value.
        int textColor = color;
        if (textColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.getThemeResId(Radio264545.this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio264545.this, toolbarThemeResId)); // if no swatch color, use theme
                themeColor = textColor;
            }
        }
        else
        {
            themeColor = textColor;
        }

        // The dark variant starts equal to themeColor and becomes the theme's accent colour when a
        // toolbar theme exists.
        themeColorDark = themeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(Radio264545.this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio264545.this, toolbarThemeResId), themeColor);
        }

        ImageView iView = (ImageView)findViewById(R.id.play);
        if (iView != null)
        {
            // SRC_IN replaces the icon's visible pixels with themeColor and keeps its shape.
            iView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iView = (ImageView)findViewById(R.id.pause);
        if (iView != null)
        {
            iView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tView = (TextView)findViewById(R.id.track_title);
        if (tView != null)
        {
            tView.setTextColor(themeColor);
        }
        tView = (TextView)findViewById(R.id.time_current);
        if (tView != null)
        {
            tView.setTextColor(themeColor);
        }

        iView = (ImageView)findViewById(R.id.stop);
        if (iView != null)
        {
            iView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtoneFromTrack(int position, int ringtoneType)
    {
        // The copy needs mounted external storage. Each failing check, whether no storage, no
        // playlist, bad index, a live stream, or a ringtone on a device without telephony, shows a
        // long toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream)
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Radio264545.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // ringtoneType 1 is RingtoneManager.TYPE_RINGTONE. A phone ringtone is refused
                    // when the device reports no phone type.
                    if (!hasTelephony() && ringtoneType == 1)
                    {
                        Toast.makeText(Radio264545.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The copy and registration run in SetRingtoneService. The item, the playlist
                    // folder and the RingtoneManager type go as extras; results are broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(Radio264545.this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(Radio264545.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio264545.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Radio264545.this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText keeps the shown text so it can be saved in onSaveInstanceState and compared
        // with the no_track text when playback stops.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)Radio264545.this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int position)
    {
        // The local index moves even when no service is bound, so the list highlights the chosen
        // track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // there must be a list adapter and it must contain the item at "position"
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        // Nothing is started unless the adapter has the item and a service exists. After a fresh
        // connection, onServiceConnected handles the auto-play cases itself.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play intent carries the position as TRACK_INDEX. startService keeps the service
            // running, and bindService covers the case where the connection was lost.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio264545.this, audioService.getClass());
            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached view makes updateNowPlayingUi set the title from the service on
            // its next run.
            trackTitleView = null; // will be set when tracks change
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Takes RingtoneManager types, not the internal kinds 1 to 3. Any other value throws
     * IllegalArgumentException, so callers must map kinds first.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeResId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }

    /**
     * Returns "radio_event", the lower-cased type followed by "_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, which an adapter can report for a row that is going away, are ignored.
     * Other positions start playback of that track and log a Play event.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264545");
    }

    /**
     * Each entry's group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and its item id carries the track position, which onContextItemSelected decodes.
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
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device that reports telephony, the same test
            // setRingtoneFromTrack applies.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds set in setRingtoneWithPermission. An empty
     * grantResults, as when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the write-settings page returns, the request resumes only if the app may now write
     * settings and a kind and index are still pending; otherwise it is dropped. The base class
     * always sees the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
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
     * Play hands the local list to the service and starts it at the list's current index, or 0
     * without a list. Pause and stop only send intents. Prev and next go to the service when it is
     * on this list and otherwise just move the local index.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int i = view.getId();
        if (i == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio264545.this, audioService.getClass());
                startIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264545");
            }
        }
        else if (i == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio264545.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (i == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio264545.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (i == R.id.prev)
        {
            // With a bound service on this list, the service changes track. Otherwise only the
            // local index moves and the whole list is redrawn.
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio264545.this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio264545.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (i == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio264545.this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio264545.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (i == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, using the stored preference as the
            // current mode.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (i == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step confirmed by
            // a toast.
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

                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track position set by onCreateItemContextMenu; -1 means the item did not
     * come from that menu and goes to the base class. The group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 6: // track info
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        // Storing the item and opening the progress dialog is all that happens
                        // here; onPrepareDialog starts the matching fetch task.
                        pendingItem = selectedItem;
                        showDialog(FETCH_ID_DIALOG);
                    }
                }
                return true;

            case 1: // ringtone
                if (ringtoneMenuEnabled)
                {
                    // Write-settings permission is checked first. Only when it is held does
                    // setRingtoneWithPermission go on to the storage permission.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case 2: // notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3: // alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            case 4: // share
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            String nowListening = describeTrack(track);
                            if (nowListening.length() == 0)
                            {
                                // Falls back to a listening_to text with the station name when the
                                // track text is empty.
                                nowListening = getString(R.string.listening_to, StationNames.getName(Radio264545.this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowListening);
                        }
                        else
                        {
                            Toast.makeText(Radio264545.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Radio264545.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;

            case 11: // download and play
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // Separate request codes keep the play and load PendingIntents from being
                        // matched as one, since PendingIntents differing only in extras with the
                        // same code are treated as equal.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264545_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio264545_PlaylistManager.newLoadIntent(this, "Radio264545_playlist.json");
                        // The play intent carries a PendingIntent that reloads the saved playlist,
                        // together with the playlist id and manager prefix, so the service can
                        // rebuild the list when the download finishes.
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the download call directly. Otherwise an
                        // intent starts the service with the URI and the auto-play PendingIntent.
                        if (cacheService != null)
                        {
                            cacheService.download(selectedItem.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264545");
                    }
                }
                return true;

            case 12: // download
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // Without autoplay the download is only queued, or sent with AUTOPLAY
                        // false when the cache service is not bound.
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(selectedItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case 13: // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;

            case 14:
            case 15: // play
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264545");
                return true;

            case 16: // pause
                // Pause and stop apply only when the service plays this list and the chosen row is
                // its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio264545.this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio264545.this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            case 18: // reset position
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    // For the playing track, playback stops before its saved position is set to 0.
                    // Other tracks just have their position reset through the cache service. The
                    // list redraws only if something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19: // delete
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        // Deletion goes to the bound cache service, or to a DELETE intent when it
                        // is not bound.
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the controls, restores dialog and refresh state, decides on auto play, and either
     * asks the manager to load an expandable playlist or builds a fixed one from resources and
     * fills the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264545_activity_title);

        // The controls are inflated into the ViewStub. NO_ID keeps the inflated layout's own ids,
        // and a failed inflate hides the stub.
        ViewStub stub = (ViewStub)Radio264545.this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)Radio264545.this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(Radio264545.this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)Radio264545.this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(Radio264545.this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)Radio264545.this.findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(Radio264545.this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringState = false;
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            restoringState = true;
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was under way, so the playlist load below treats
            // this like an open info dialog.
            savedShowingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        // auto play options are only needed when the activity is first created
        Intent intent = getIntent();
        if (intent != null)
        {
            // Example: on a rotation restoringState is true, so autoPlayTrack stays -1 and the
            // track that was playing is not started again.
            autoPlayTrack = restoringState ? -1 : intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from a notification starts playing at the first
        // track once the list and the service are both ready.
        autoPlayOnStart = !restoringState && !fromNotification;

        // While the manager is busy, no adapter is built here. The LOADED or EXPANDED broadcast
        // builds it later.
        boolean busy = Radio264545_PlaylistManager.isLoading(Radio264545.this);
        if (!busy) // if not waiting for playlist load or expand, create the adapter
        {
            // Expandable lists are loaded from the saved file. needRefresh keeps the refresh menu
            // item for them.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264545_track_types, R.array.Radio264545_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // after a rotation the saved playlist is used whatever its age,
                // otherwise only if it is less than a day old
                loadPlaylist(showingTrackInfo || savedShowingTrackInfo ? 0L : 86400000L);
            }
            else
            {
                // A non-expandable list is built directly from the four resource arrays, with
                // repeat off and the stored shuffle mode. Its id is this class's name.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio264545/radio_playlist_1041433_437239_264545";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(
                        this,
                        R.array.Radio264545_track_files,
                        R.array.Radio264545_track_titles,
                        R.array.Radio264545_track_descriptions,
                        R.array.Radio264545_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            if (!restoringState)
            {
                // When restored, the saved flags are kept; otherwise they are worked out from the
                // resources again.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264545_track_types, R.array.Radio264545_track_files);
            }
            if (Radio264545_PlaylistManager.isExpanding(Radio264545.this))
            {
                startRefreshAnimation();
            }
        }

        // make the volume controls adjust this application's music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(Radio264545.this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // -1 applies the theme's toolbar text colour until onToolbarSwatchReady supplies a swatch
        // colour.
        applyToolbarColors(-1);
    }

    /**
     * Dialogs are built once and then reused. Only the track-info view is kept, so onPrepareDialog
     * and onSaveInstanceState can reach its texts and scroll view.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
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

            case FETCH_ID_DIALOG:
                ProgressDialog progDialog = new ProgressDialog(Radio264545.this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so it is
                // rebuilt next time. Without a task, the cancel only dismisses it.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(FETCH_ID_DIALOG);
                        }
                    }
                });
                dialog = progDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Before Android 6.0, changing settings needs no runtime grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Share is shown as a toolbar icon or removed. The refresh item is kept only when needRefresh
     * is set, and a refresh animation requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible)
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

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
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
        AdManager.loadContentAd(Radio264545.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running info fetch and drops the service reference. Bindings and receivers were
     * already released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The playlist's scroll position and state are saved before a refresh, so refreshAdapter can
     * scroll back afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(Radio264545.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264545");
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            // The share text comes from the service's now-playing text, unless it equals the
            // no_track text, followed by the URI for a remote item. Without a track, the local
            // current item is described; the last fallback is the station name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String stationName = audioService.getNowPlayingText();
                    if (stationName != null && stationName.length() > 0
                            && !stationName.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, stationName);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, StationNames.getName(Radio264545.this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;

            // handled stays false, so after the mode is stored the base class also receives these
            // items.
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
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio264545.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The scroll position and playback state are saved every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * For the info dialog, every section is filled from the saved fields and hidden when its text
     * is empty. For the progress dialog, the fetch task for pendingItem starts here, so a
     * recreated dialog restarts it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tView != null)
                    {
                        // An empty title falls back to the track_has_no_title text.
                        tView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    {
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        tView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                            if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                            if (tView != null)
                            {
                                tView.setText(trackInfoArtist);
                                tView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                            if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                            if (tView != null) tView.setVisibility(View.GONE);
                        }
                    }
                    {
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        tView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                            if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                            if (tView != null)
                            {
                                tView.setText(trackInfoAlbum);
                                tView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                            if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                            if (tView != null) tView.setVisibility(View.GONE);
                        }
                    }
                    {
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        tView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                            if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                            if (tView != null)
                            {
                                tView.setText(trackInfoYear);
                                tView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                            if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                            if (tView != null) tView.setVisibility(View.GONE);
                        }
                    }
                    {
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        tView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                            if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                            if (tView != null)
                            {
                                tView.setText(trackInfoShoutcast);
                                tView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                            if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                            if (tView != null) tView.setVisibility(View.GONE);
                        }
                    }
                    {
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        tView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                            if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                            if (tView != null)
                            {
                                tView.setText(trackInfoDescription);
                                tView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text. A direct scrollTo would act on the old height.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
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
                            if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                            if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                            if (tView != null) tView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case FETCH_ID_DIALOG:
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    boolean isStream = item.type.isLiveStream();
                    if (isStream)
                    {
                        // A stream whose URI is the last bad one skips the network and shows empty
                        // info at once.
                        if (!isNewBadHtml(item.uri))
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        else
                        {
                            pendingItem = item;
                            StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener()
                            {
                                @Override
                                public void onStreamInfo(StreamInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // A stream whose server has no info is not asked again.
                                    if (code == -3 || code == -1)
                                    {
                                        // The URL is stored so the next request for the same
                                        // stream skips the fetch.
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // A null result ends the fetch without a dialog.
                                if (info == null)
                                {
                                    trackInfoFailed();
                                    return;
                                }
                                trackInfoReady(info.title, info.artist, info.album, info.year, item.description);
                            }

                            // Called on the task's callback thread. The pending fields are cleared
                            // at once; dialog changes are posted to the UI thread.
                            public void trackInfoReady(final String title, final String artist, final String album, final String year, final String description)
                            {
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Radio264545.this.removeDialog(FETCH_ID_DIALOG);
                                            // Missing values become empty strings, which hide
                                            // their sections. The title falls back to the playlist
                                            // item's title.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoArtist = artist != null ? artist : "";
                                            trackInfoAlbum = album != null ? album : "";
                                            trackInfoYear = year != null ? year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description != null ? description : "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            Radio264545.this.showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }

                            // On failure only the progress dialog is removed, so the user sees no
                            // info dialog.
                            public void trackInfoFailed()
                            {
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Radio264545.this.removeDialog(FETCH_ID_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are read through an asset file descriptor. Other items
                        // are fetched by URI with RemoteInfoTask.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try
                            {
                                String adjustedPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and URI "a.mp3" give the asset path
                                // "music/a.mp3". A null or empty folder leaves the URI as is.
                                if (folder != null && !"".equals(folder))
                                {
                                    adjustedPath = folder + "/" + item.uri;
                                }
                                task.execute(getAssets().openFd(adjustedPath));
                            }
                            catch (IOException ex)
                            {
                                // openFd failed, for example because there is no such asset, so
                                // the fetch is abandoned and the progress dialog removed.
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Radio264545.this.removeDialog(FETCH_ID_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without a pending item, such as a recreated dialog after the fetch ended,
                    // the progress dialog just removes itself.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // no pending item to fetch info for
                                Radio264545.this.removeDialog(FETCH_ID_DIALOG);
                            }
                        });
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
     * For expandable lists, the manager's stored status decides the reload: EXPANDED requests a
     * fresh expansion, SAVED loads the file if it is less than a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio264545_PlaylistManager.readStatus(Radio264545.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The flag is set while a configuration change retains state and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the last bad stream URL, every track-info text, the dialog
     * scroll offset when the dialog is open, the refresh flags and the status text. onCreate reads
     * them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the player with a START intent unless a bind exists or is pending, and registers
     * three local receivers. The null checks stop a second registration when onStart runs again
     * before onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // get a fresh player preference because global player type may have changed
        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent serviceIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, Radio264545.this, AudioService.class);
            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            audioFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(BROADCAST_POSITION_CHANGED);
            audioFilter.addAction(BROADCAST_TRACK_CHANGED);
            audioFilter.addAction(BROADCAST_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264545.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows the current state at once if the service is already known.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable list unless a save is already running, then cancels the cache task,
     * unbinds, unregisters receivers, stops blinking and the time loop, and stops the refresh
     * animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio264545_PlaylistManager.isSaving(Radio264545.this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Only a completed bind is undone. bindRequested is reset too, so the next onStart binds
        // again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        stopBlinking();
        if (progressBar != null)
        {
            progressBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // drop view references so they are looked up again when the activity restarts
        trackTitleView = null;
        // The seek bar is dropped too; resetProgress looks it up again.
        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means the swatch gave no toolbar colour, so the controls keep their background; the text
     * colour is still passed on.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            // set the music controls to the color that the color swatch returned
            LinearLayout ll;
            ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(toolbarTextColor);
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

    // request refresh even if the playlist is refreshed/expanded automatically
    private void refreshPlaylist()
    {
        // The manager receives an empty list built with this screen's path, id and modes, plus the
        // resource ids of the track arrays. SAVE_AFTER_EXPANDING asks it to save the result, and
        // the answer arrives as an EXPANDED or ERROR broadcast.
        Intent expanderIntent = new Intent("com.dalroren.radio.al.alam.Radio264545.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264545_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio264545/radio_playlist_1041433_437239_264545";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio264545_PlaylistManager.setCurrentPlaylist(builder.build());

        expanderIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264545_track_files);
        expanderIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264545_track_titles);
        expanderIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264545_track_descriptions);
        expanderIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264545_track_types);
        expanderIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264545_playlist.json");
        expanderIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter or points the existing one at the current list, scrolls to the saved
     * "listIndex", then performs the one-time auto play if the service is already bound. Otherwise
     * onServiceConnected does it; whichever runs first clears the flags.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(Radio264545.this, Radio264545.this, Radio264545.this, playlist, R.layout.audio_list_row_radio264545));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
        if (savedState != null)
        {
            int index = savedState.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // As in onServiceConnected, play starts only if the player is stopped or paused on
                // another list.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayerPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                boolean isPlayerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayerPlaylist))
                {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Player settings are kept in a separate preferences file so this activity and others can
     * share the same modes.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * OFF is the default when there is no list or the list has no repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * The stored preference wins. Without one, the mode comes from the local list, then from the
     * service, and finally defaults to SEQUENTIAL. valueOf throws if the stored name is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences sp = getPlayerPreferences();
        String savedMode = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), together
     * with the list's player state name and current index, in this activity's private preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null)
            {
                SharedPreferences.Editor state = savedState.edit();
                if (state != null)
                {
                    state.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        state.putString("playerState", playlist.playerState.name());
                        state.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    state.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its playlist is the same as the local one, whether or not
     * it is actually playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The time text is made visible again because blinking may have stopped while it was hidden.
     * Nothing is stopped when the time view has not been looked up.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * The seek bar is looked up lazily and set to 0, and the time shows "0:00".
     */
    private void resetProgress()
    {
        if (progressBar == null)
        {
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the action view shows the refresh progress. Without the menu item, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
        {
            // start it once the menu item exists
            progressWhenReady = true;
        }
    }

    /**
     * The remembered request is always cleared, even when there is no item to collapse.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Runs only when the service is on this list. The title is taken from the service only while
     * no title view is cached, the time is read now, and the once-a-second loop restarts if
     * playing.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                // if player is playing, kick the updating loop awake
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing the runnable first leaves a single update loop. setCurrentTimeText
                    // just above has already looked up the time view.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager saves whatever list is handed to setCurrentPlaylist, so the current list is set
     * just before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent saverIntent = new Intent("com.dalroren.radio.al.alam.Radio264545.PlaylistManager.action.SAVE", null, Radio264545.this, Radio264545_PlaylistManager.class);
        saverIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264545_playlist.json");
        Radio264545_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saverIntent);
    }

    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Dialog ids passed to showDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int FETCH_ID_DIALOG = 3;
    /**
     * Kept apart from the permission request codes 1 to 3, which arrive through
     * onRequestPermissionsResult instead.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Actions the audio receiver listens for, registered in onStart.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.dalroren.radio.al.alam.broadcast.STATE_CHANGED";
    private static final String BROADCAST_ERROR = "com.dalroren.radio.al.alam.broadcast.ERROR";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED";

    /**
     * Receives cache service broadcasts but does nothing with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the local one and
     * keeps the current modes. A failed load triggers an expansion. An expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the local list is replaced: true when the service has no list
                // or is on the old local list.
                boolean isPlayerPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from the old list and the preferences so the new list keeps
                // them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio264545_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // might as well save now that we have it
                    savePlaylist();

                    // When the service was on the old list or had none, it receives the new object
                    // here whatever syncServicePlaylist decided.
                    if (isPlayerPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // since the local playlist object changes after loading,
                    // need update the texts again
                    updateNowPlayingUi();
                    // A paused player on the new list restarts the blinking time text.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so a fresh expansion is requested and its EXPANDED
                // broadcast rebuilds the adapter.
                refreshPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio264545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayerPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio264545_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // The manager was asked to save after expanding, so no savePlaylist call is
                    // needed here.
                    if (isPlayerPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation(); // new playlist has already been loaded
            }
            else if ("com.dalroren.radio.al.alam.Radio264545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do once the playlist has been saved
            }
            else if ("com.dalroren.radio.al.alam.Radio264545.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf requires the STATUS extra to hold a PlaylistStatus name. Save and
                    // load errors change nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // turn off "refreshing playlist"
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    // Brings the cache states of the playlist's items in line with the player and the files on disk.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, services and list view the task reads. It must be set
         * before execute.
         */
        Radio264545 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updateRequested = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // When isWifi() is false the file check below is skipped, so a cached item
                // counts as missing and is marked uncached.
                boolean allowDownload = NetworkState.isWifi();
                // Queued downloads are handed on only when this check allows downloads.
                boolean allowQueue = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean isPlayerPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item matches no track, so no
                    // row is treated as the player's.
                    AudioItem playerItem = isPlayerPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean audioItemIsPlayerItem = item.isSameAs(playerItem);
                            // Only items known to the cache service are checked against their
                            // files.
                            if (activity.cacheService.isAvailable(uri))
                            {
                                CacheItem citem = activity.cacheService.getItem(uri);
                                if (citem.cached)
                                {
                                    boolean fileExists = false;
                                    if (allowDownload && activity.cacheService != null && citem.fileName != null && citem.fileName.length() > 0)
                                    {
                                        fileExists = new File(activity.cacheService.getFilePath(citem.fileName)).exists();
                                    }
                                    if (!fileExists)
                                    {
                                        activity.cacheService.markCached(uri, false);
                                        updateRequested = true;
                                    }
                                }
                                else
                                {
                                    // An item marked DOWNLOADED but not cached is checked on disk.
                                    // It becomes cached if the file exists, or is reset to NONE if
                                    // it does not.
                                    if (citem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // make sure the file exists, mark as uncached if not
                                        boolean fileExists = false;
                                        if (allowDownload && activity.cacheService != null && citem.fileName != null && citem.fileName.length() > 0)
                                        {
                                            fileExists = new File(activity.cacheService.getFilePath(citem.fileName)).exists();
                                        }

                                        if (fileExists)
                                        {
                                            activity.cacheService.markCached(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updateRequested = true;
                                    }
                                }

                                // check for queued item and download if allowed
                                CacheItem.CacheState state = citem.state;
                                // Queued items are handed to the downloader only when
                                // NetworkState.isDownloadAllowed() allows it, and never for streams.
                                if (allowQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                // turn off playing state indicator if the player is not playing
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlayerPlaylist || !audioItemIsPlayerItem)
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateRequested = true;
                                    }
                                }
                            }
                            // The player's current item gets a state from the service: STREAMING
                            // or PLAYING while playing, PAUSED when paused.
                            if (isPlayerPlaylist && audioItemIsPlayerItem)
                            {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying())
                                {
                                    state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        state = CacheItem.CacheState.PAUSED;
                                    }
                                    else
                                    {
                                        // A stopped player leaves the item's status unchanged.
                                        continue;
                                    }
                                }
                                activity.cacheService.setItemStatus(uri, state);
                                updateRequested = true;
                            }

                        }
                    }
                }
                else
                {
                    // Without a bound player only the file checks run. Playing states and queued
                    // downloads are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.isAvailable(uri))
                            {
                                CacheItem citem = activity.cacheService.getItem(uri);
                                if (citem.cached)
                                {
                                    boolean fileExists = false;
                                    if (allowDownload && activity.cacheService != null && citem.fileName != null && citem.fileName.length() > 0)
                                    {
                                        fileExists = new File(activity.cacheService.getFilePath(citem.fileName)).exists();
                                    }
                                    if (!fileExists)
                                    {
                                        activity.cacheService.markCached(uri, false);
                                        updateRequested = true;
                                    }
                                }
                                else
                                {
                                    if (citem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // make sure the file exists, mark as uncached if not
                                        boolean fileExists = false;
                                        if (allowDownload && activity.cacheService != null && citem.fileName != null && citem.fileName.length() > 0)
                                        {
                                            fileExists = new File(activity.cacheService.getFilePath(citem.fileName)).exists();
                                        }

                                        if (fileExists)
                                        {
                                            activity.cacheService.markCached(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updateRequested = true;
                                    }
                                }

                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cs = activity.cacheService;
            }
            // The flag is boxed because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(updateRequested);
        }

        // called on the UI thread when doInBackground has completed
        @Override
        protected final void onPostExecute(Object _result)
        {
            // A cancelled task changes nothing on screen even if states were updated.
            Boolean result = (Boolean)_result;
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // called on the UI thread if task was cancelled
        @Override
        protected final void onCancelled()
        {
        }

    }

    /* Broadcast receiver for the audio service: player state, position, now playing text and errors. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * Every broadcast is ignored unless the service is on this list, so another screen's
         * playback does not change this one.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // if not playing this playlist, don't care about any of these
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action))
            {
                String stateText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to hold a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    case Preparing:
                    {
                        // set track title here if available
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button and resets progress to zero before
                        // sound starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts blinking the time text.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action))
            {
                // progress bar is optional here
                if (progressBar != null)
                {
                    // The time text follows the SEEK_POSITION extra, 0 when missing. The seek bar
                    // is updated only if it has been looked up.
                    int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String title = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track string.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, a new text blanks the title unless it currently shows
                    // no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if (BROADCAST_TRACK_CHANGED.equals(action))
            {
                // nothing to do when the track changes
            }
            else if (BROADCAST_ERROR.equals(action))
            {
                String errorText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                // Errors replace the title text. A missing message leaves it unchanged.
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }

        }

    }


    /* Broadcast receiver for the SetRingtoneService; both of its results are currently ignored. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both result actions are matched but change nothing in the activity.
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
