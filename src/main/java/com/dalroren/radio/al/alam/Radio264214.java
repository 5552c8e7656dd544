/*
 * Runs a radio screen that lists a playlist of audio items, drives playback through a bound
 * AudioService, and mirrors its state in the play, pause, stop, seek and time views. The playlist
 * is either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio264214_PlaylistManager. That service's local broadcasts replace the playlist field and hand
 * it to the audio service. onStart binds the service and registers three receivers, and onStop
 * saves the list, unbinds and unregisters them. Context menu groups route to a track info dialog,
 * ringtone setting behind permission checks, sharing, and cache downloads.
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
import java.lang.ref.WeakReference;

public class Radio264214
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    // Constants
    private static final String SCREEN_NAME = "Radio";

    private static boolean enabled = true;

    // Shared preferences name
    private static final String PREFS_NAME = "com.dalroren.radio.al.alam.AudioActivity";

    // Shared preferences values
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * The player state and current track are written by savePosition into the activity's own
     * getPreferences file, not into the PREFS_NAME file that holds the shuffle and repeat modes.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Holds the first fully visible row, saved by savePosition and read back by
     * refreshPlaylistView to scroll the list to where the user left it.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Passed to StationNames.getName to build the fallback "listening to" share text when neither
     * the service nor the playlist yields a description.
     */
    int stationId = -1;

    // Checks whether a parent activity is reachable
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady from a matched swatch and used as the background of the music
     * controls layout.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle. It is saved and restored under "StatusText",
     * and the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;

    // References to services and their connection/binding status
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. audioCacheService is null until that connection completes,
     * and then downloads and deletes fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    // BroadcastReceivers to listen for broadcasts
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart uses it to register the three receivers and onStop uses
     * it to unregister them.
     */
    private LocalBroadcastManager localBroadcaster;

    // Tasks
    private CacheSyncTask cacheSyncTask;

    // Track info view
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState while the dialog is
     * shown and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo or AssetTrackCallback and read by
     * onPrepareDialog for dialog 2. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog 3 is up. It is saved as a
     * Parcelable so a recreated activity knows a fetch was pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose info query failed with code -1 or -3. isNotLastBad compares
     * against it so dialog 3 skips a fresh query for that stream.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need expanding by the playlist manager. It gates the load and
     * expand work in onCreate and onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It is cleared once
     * refreshPlaylistView or onServiceConnected has had its chance to start track 0.
     */
    private boolean autoPlayFirst;
    /**
     * Set true when the system retains non-configuration state and reset to false in onPause.
     */
    private boolean retaining;

    // Views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, null when the menu has not been built or needRefreshAction removed
     * it. updateRefreshMenu then defers the progress through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was requested before refreshItem existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is true for expandable playlists and survives
     * recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog 2 is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    // Information for the current playlist
    private Playlist playlist;
    /**
     * The pending type and index hold a ringtone request across the trip to system settings or the
     * permission prompt. A value of -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    // Loader for track information
    private TrackInfoLoader trackInfoLoader;

    // References to the views in the radio controls layout
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. The blink runnable toggles its visibility, and
     * progressRunnable may be posted on it when there is no seek bar.
     */
    private TextView timeCurrentView;
    /**
     * playTrack and onStop null this so the next setTrackTitle looks it up again. updateNowPlaying
     * treats null as a sign that the title still needs setting.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showMessage, so quick repeated mode changes replace the shown text
     * instead of queuing toasts.
     */
    private Toast toast = null;

    /**
     * applyToolbarColor replaces this with the swatch match or the toolbar theme's text colour. If
     * neither is available, the initial value is used to tint the buttons and text.
     */
    private int primaryColor = -536870913;
    /**
     * Derived from primaryColor in applyToolbarColor through the toolbar theme's accent colour.
     */
    private int secondaryColor = -536870913;

    // Flags to track the service state
    private boolean serviceBound = false;
    /**
     * Set while a bindService call is outstanding so onStart does not bind a second time. onStop
     * resets it along with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * The three sound options start disabled, so onCreateItemContextMenu adds no ringtone,
     * notification or alarm entries and onContextItemSelected ignores those groups. Sharing starts
     * enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon. Otherwise
     * the item is removed.
     */
    private boolean shareAsAction = true;

    // Whether the time view is shown on the next blink
    private boolean blinkState = false;

    // Handler to manage UI updates
    private final Handler handler = new Handler();

    // Current display rotation
    private int displayRotation = -1;
    /**
     * Index from the "AutoPlayTrack" intent extra, read only on fresh creation. It is -1 when
     * absent and reset to -1 once a play attempt has been made.
     */
    private int autoPlayTrack = -1;

    // ServiceConnection for interaction with AudioService
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Called when the connection is made.
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder)
        {
            // The binder carries a reference to the service that get() may return as null, which
            // is why each use below checks audioService for null.
            audioService = (AudioService)(((ServiceBinder)ibinder).serviceReference.get());
            serviceBound = true;

            // Now that a service is known, refresh the title, time and buttons. This does nothing
            // unless the service is playing this playlist.
            updateNowPlaying();

            // If we are paused, start blinking the time view.
            if (audioService != null && isPlayingThisPlaylist())
            {
                // A paused service sends no STATE_CHANGED broadcast on connect, so the blinking
                // must start here as well as in the Paused broadcast case.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            // Share the playlist with the service, or take over the service's playlist if it is the same one.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes ours. Autoplay is switched off so the
                // service does not start a track on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Adopting the service's own instance means the activity and the service share
                    // one object, so index and mode changes made by either show up in the list.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Update the adapter, but only if we have the same playlist
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Play the requested or the first track on the playlist, if appropriate: only if the
                // service is stopped, or paused on another playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track beats autoPlayFirst. Both flags are cleared even when mayPlay
                // is false, so a later reconnection does not start playback. For example, a
                // service paused on another playlist allows play, but one paused on this playlist
                // does not.
                if (autoPlayTrack >= 0)
                {
                    if (mayPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    if (mayPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

        }

        // Called when the connection is lost.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy,
            // which lets playTrack see a service that is no longer bound and rebind.
            serviceBound = false;
        }
    };

    // The connection to the cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Called when the connection is made.
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder)
        {
            // Unwraps the cache service the same way as the audio service. It selects the shared
            // cache data file and asks for this screen's own cache file to be loaded.
            audioCacheService = (AudioCacheService)(((ServiceBinder)ibinder).serviceReference.get());
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio264214_cache.dat");
        }

        // Called when the connection is lost.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Losing the cache service also drops the track info loader.
            trackInfoLoader = null;
        }

    };

    // Runnable to get the current playback position and update the seek bar
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run()
        {
            // Reads the service position, shows it, and re-posts itself every 1000 ms only while
            // the service is playing, so the loop ends by itself on pause or stop. A position of
            // -1 shows "0:00".
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar when there is one and on the time view otherwise.
                        // That is why onStop removes the callback from both views.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Runnable to toggle the time view's visibility
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // Each tick flips blinkState, so alternate ticks show and hide the time view. Callers
            // that stop the timer set the view back to VISIBLE, since the last tick may have left
            // it hidden.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });


    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is gone, are
        // ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        // Log this event
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(SCREEN_NAME, "Play", "Radio264214");
    }

    /**
     * Each entry uses the track position as its item id and an action code as its group id.
     * onContextItemSelected reads both back: 6 is track info, 1 to 3 are the sound types and 4 is
     * share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Build up the context menu for this item.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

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
        // A ringtone entry also needs a device with a phone type, because setRingtone refuses
        // TYPE_RINGTONE on devices without one.
        if (ringtoneAllowed && hasPhoneService())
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

    /**
     * Builds the "listening to" text as title, then the non-empty album, artist and year in
     * parentheses, then the URI for remote items. For example, title "Song", no album, artist "A",
     * year "1999" and remote URI "u" give "Song (A, 1999) u". An untitled item falls back to its
     * URI alone, or to empty text.
     */
    private String describeTrack(AudioItem item)
    {
        String info = "";

        if (item != null)
        {
            info = item.title;
            if (info != null && info.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                // The year is what goes in the third slot, after album and artist.
                String shoutcast = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveVendor = shoutcast != null && shoutcast.length() > 0;

                if (haveAlbum || haveArtist || haveVendor)
                {
                    info += " (";
                    if (haveAlbum)
                    {
                        info += album;
                        if (haveArtist)
                        {
                            info += ", " + artist;
                        }
                        if (haveVendor)
                        {
                            info += ", " + shoutcast;
                        }
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            info += artist;
                            if (haveVendor)
                            {
                                info += ", " + shoutcast;
                            }
                        }
                        else if (haveVendor)
                        {
                            info += shoutcast;
                        }
                    }
                    info += ")";
                }

                if (item.isRemote())
                {
                    if (info.length() > 0)
                    {
                        info += " ";
                    }
                    info += item.uri;
                }
            }
            else
            {
                info = "";
                if (item.uri != null && item.uri.length() > 0)
                {
                    info = item.uri;
                }
            }
        }

        // Fill in the "Listening to ..." template
        return getString(R.string.listening_to, info);
    }

    /**
     * Derives the lower-case event name "radio_event" from the screen name.
     */
    private static String eventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The screen title reported to analytics is the same string resource used for the toolbar
        // title.
        return getString(R.string.Radio264214_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return SCREEN_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent activities are listed in a string array resource.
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
        // Reachability is checked through the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Writing system settings needs a user grant only from API 23 on. Below that, canWrite does
     * not exist and the answer is always true.
     */
    private boolean canWriteSettings()
    {
        // Before API 23/Marshmallow, we are always allowed to write to device settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Both buttons share one click listener, which tells them apart by buttonId. Back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                ;
        builder.create().show();
    }

    /**
     * Saves the request, then asks the user whether to open the system page that grants
     * write-settings access. That page is opened with request code 50, and onActivityResult
     * resumes the request on return.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        // Save the parameters for when we return.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Ask the user to let us write to device settings.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int buttonId)
            {
                switch (buttonId)
                {
                    // Declined, clear the saved pending data.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                    // Open the system settings where writing settings can be allowed.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        // Request code 50 must match the case in onActivityResult, which re-checks
                        // the grant and continues with the pending values.
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancelled, clear the saved pending data and do nothing.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirm(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Reports whether the device has a phone radio. A missing TelephonyManager counts as having
     * phone service; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService(){
        boolean deviceHasPhoneSvc = true;

        // Devices that report no phone type cannot use a ringtone.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
            deviceHasPhoneSvc = false;
        }else{
            deviceHasPhoneSvc =  true;
        }

        return deviceHasPhoneSvc;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and that a phone exists when the type is
     * TYPE_RINGTONE. Each failure shows a long toast. Otherwise it starts SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            // ringtoneTypeName is called only with a RingtoneManager constant here, so its
            // exception cannot fire from this path.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected item.
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else
        {
            // If this is a phoneless device and we're trying to change the ringtone, block that.
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
            {
                // Show message explaining why it didn't work.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
                // Create an Intent to start the SetRingtoneService
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager constants and throws IllegalArgumentException for
     * anything else, including the local codes 1 to 3 when they do not match a constant (3 is not
     * TYPE_ALARM, which is 4).
     */
    private String ringtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Handler for the control buttons
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            if (v.getId() == R.id.play)
            {
                // Hands the playlist to the service and starts the play action at the playlist's
                // current index. Index 0 is sent when there is no playlist.
                if (audioService != null)
                {
                    // Set the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Send the intent with the index of the track to play.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Log this event
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(SCREEN_NAME, "Play", "Radio264214");
                }
            }
            else if (v.getId() == R.id.pause)
            {
                if (audioService != null)
                {
                    // Send the intent to change the state to paused.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (v.getId() == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (v.getId() == R.id.prev)
            {
                // When the service plays this playlist, the previous action goes to the service.
                // Otherwise only the local current index moves back and the rows are redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (v.getId() == R.id.next)
            {
                // Same split as previous: the service skips when it plays this playlist, and
                // otherwise only the local index advances with a MANUAL reason.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (v.getId() == R.id.indicator_shuffle)
            {
                // Toggles based on the stored mode from currentShuffleMode, so the preference
                // rather than the list decides which way it flips.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (v.getId() == R.id.indicator_repeat)
            {
                // Cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF. A missing playlist
                // or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position set when the menu was built, and the group id
        // selects the action.
        int index = item.getItemId();

        // Items without a position are handled by the parent class
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group)
        {
            // Track info
            case 6:
                // Stores the item and shows progress dialog 3. onPrepareDialog for that id then
                // starts the actual info fetch.
                if (playlist != null)
                {
                    // Get the item, if there is one
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();

                        gettingTrackInfo = trackItem;

                        showDialog(3);
                    }
                }
                break;

            // Ringtone
            case 1:
                // When settings can already be written, the request goes straight to the storage
                // permission step. Otherwise it first goes through the system write-settings page.
                // Either way the event is consumed.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtone(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                    return true;
                }
                break;

            // Notification sound
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtone(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                    return true;
                }
                break;

            // Alarm sound
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtone(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                    return true;
                }
                break;

            // Share
            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null)
                        {
                            // Describe this track
                            String shareText = describeTrack(shareItem);
                            // The fallback to the station name only applies if the listening_to
                            // template itself produced empty text.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            // Create an intent and fill in the text
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                    // Send the message
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download and play
            case 11:
                // Builds a PendingIntent that plays this index from the saved playlist file and
                // passes it to the cache download as the autoplay intent. It includes the playlist
                // id, the manager prefix, the title and a nested load intent so the service can
                // reload the list.
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes, so the play and
                        // load PendingIntents are not merged with each other or with earlier ones.
                        int playRequestCode = RequestCodes.next();

                        // Create an intent with the index of the track to play.
                        Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264214_PlaylistManager.getActionPrefix());

                        // Add the title as an extra.
                        String title = downloadItem.title;
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }

                        // Create an intent to load the playlist.
                        Intent loadIntent = Radio264214_PlaylistManager.loadIntent(this, "Radio264214_playlist.json");

                        // Add the PendingIntent as an extra.
                        playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Create a PendingIntent.
                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        // If we got it, pass the PendingIntent to the caching service.
                        if (pendingIntent != null)
                        {
                            // With a bound cache service the download is requested directly.
                            // Otherwise the same request is sent as a DOWNLOAD intent that starts
                            // AudioCacheService.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(downloadItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // Create a new download Intent to pending autoplay.
                                Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            // Log this event
                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(SCREEN_NAME, "Play", "Radio264214");
                        }
                        else{
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;

            // Queue download
            case 12:
                // Queues the download without autoplay. Only downloadable, non-live items qualify,
                // and it falls back to a DOWNLOAD intent with AUTOPLAY false when the cache
                // service is not bound.
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(downloadItem.uri);
                        }
                        else
                        {
                            // Create an Intent to start the AudioCacheService
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for this
                // action.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null)
                    {
                        // Cancel the cache download
                        audioCacheService.cancelDownload(downloadItem.uri);
                        return true;
                    }
                }
                break;

            // Play
            case 14:
            case 15:
                // Both play groups behave the same and are logged as a play event.
                playTrack(index);

                // Log this event
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(SCREEN_NAME, "Play", "Radio264214");

                return true;

            // Pause
            case 16:
                // Is the selected track the current track of the playlist being played?
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    // Pausing applies only when the chosen row is the current track of the
                    // playlist the service is playing. Any other row falls through to the final
                    // return true without doing anything.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Stop
            case 17:
                // Is the selected track the current track of the playlist being played?
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    // Stop has the same guard as pause: the row must be the service's current
                    // track on this playlist.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Reset progress
            case 18:
                // For the current track, playback is stopped before its cached progress is zeroed.
                // For any other row only the progress is zeroed, and only if the cache service is
                // bound. The rows are then redrawn so the progress shows as reset.
                boolean updateNeeded = false;

                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        // Set the progress to zero.
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        updateNeeded = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Set the progress to zero.
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        updateNeeded = true;
                    }

                    if (updateNeeded)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete download
            case 19:
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(downloadItem.uri);
                            return true;
                        }
                        else
                        {
                            // Create an Intent to start the AudioCacheService
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", downloadItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            // Unknown groups go to the parent, while every recognised group ends with true even if
            // its guard let nothing happen.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout has to exist before findViewById is used below.
        super.onCreate(savedInstanceState);

        // Get Local Broadcast Manager
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        // Set the view's title.
        setToolbarTitle(R.string.Radio264214_activity_title);

        // Swaps the stub for the radio controls layout. NO_ID keeps the inflated layout's own id
        // instead of the stub's.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Get the image buttons
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Each control button is looked up once and wired to onClick. The null checks let a layout
        // without one of them still work.
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Create the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Set to fixed size since we know the view dimensions won't change
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // A linear manager is needed for findFirstCompletelyVisibleItemPosition in savePosition
        // and scrollToPosition in refreshPlaylistView.
        recyclerView.setLayoutManager(layoutManager);

        // Whether track info was being shown or fetched
        boolean gettingTrackInfoState = false;
        // Restores the fields written by onSaveInstanceState, using the same key strings. A
        // missing key yields false, null or 0.
        if (savedInstanceState != null)
        {
            // Get the flag that tells us if we were showing the track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Records whether a track info dialog was shown or a fetch was pending, which affects
            // the playlist max age requested below.
            gettingTrackInfoState = showingTrackInfo;

            // Get the item whose track info we were getting
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                gettingTrackInfoState = true;
            }

            // Get the track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the status text
            statusText = savedInstanceState.getString("StatusText");

            // Set it if we got it
            if (statusText != null)
            {
                // Puts back the title text that was on screen before recreation.
                setTrackTitle(statusText);
            }

            // Get the flags for the refresh action
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Get the expandable flag
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the index of the track to autoplay, if we've got one.
        boolean fromNotification = false;

        // Get intent parameters
        Intent intent = getIntent();
        if (intent != null)
        {
            // The track to autoplay is read only on fresh creation, so a rotation does not play
            // the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // AutoPlay only if the activity is being newly-created and not from a notification.
        autoPlayFirst = (savedInstanceState == null) && !fromNotification;

        // Load the playlist
        if (!Radio264214_PlaylistManager.isLoading(this))
        {
            // When the manager is idle, an expandable list is loaded from its saved file.
            // Otherwise the playlist is built at once from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264214_track_types, R.array.Radio264214_track_files);
            if (playlistExpandable)
            {
                // The load uses a max age of 0 ms when a track info dialog was shown or pending,
                // and 86400000 ms (one day) otherwise.
                needRefreshAction = true;
                // Load the playlist.
                loadPlaylist(showingTrackInfo || gettingTrackInfoState ? 0L : 86400000L);
            }
            else
            {
                // The list is populated using static track information.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The path, AUTOMATIC source and class-name id match those used by expandPlaylist,
                // so a static and an expanded list for this screen describe the same playlist.
                expander.path = "Radio264214/radio_playlist_1041433_437239_264214";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio264214_track_files, R.array.Radio264214_track_titles, R.array.Radio264214_track_descriptions, R.array.Radio264214_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                // Refresh the playlist view to show the playlist
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading. Its PLAYLIST_LOADED broadcast will deliver the list,
            // so only the refresh flags are restored and no new request is sent.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264214_track_types, R.array.Radio264214_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show the refresh progress if the playlist manager is busy.
            if (Radio264214_PlaylistManager.isExpanding(this))
            {
                // While the manager is expanding, the refresh progress is shown, or deferred until
                // the menu exists.
                updateRefreshMenu();
            }
        }

        // Set the volume control stream to STREAM_MUSIC.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The rotation is stored at creation time.
            displayRotation = display.getRotation();
        }
        // Set the initial style of the toolbar
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Uses the managed dialog API: showDialog creates a dialog once through this method,
        // onPrepareDialog runs on each show, and removeDialog discards it so the next show creates
        // it again. Id 2 is track info and id 3 is the fetch progress.
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                // Get the track info view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so the saved state no longer marks
                // the dialog as shown and onPrepareDialog stops filling it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                // An indeterminate spinner shown while the info task runs.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelled?
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Was the task created?
                        if (trackInfoTask != null)
                        {
                            // Cancelling stops the task and removes dialog 3, so the next
                            // showDialog(3) builds a new one and onPrepareDialog starts a fresh
                            // fetch.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When pinned, share is always shown as an action with its icon. Otherwise it is removed
        // from the menu.
        if (shareAsAction)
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

        // The refresh item is kept only when needRefreshAction is set. Progress requested before
        // this point is started now through startProgressWhenReady.
        if (needRefreshAction)
        {
            // Get a reference to the item in the Options menu
            refreshItem = menu.findItem(R.id.refresh);

            // Needs to be started?
            if (startProgressWhenReady)
            {
                updateRefreshMenu();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the parent's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same layout used in onCreate.
        super.onDelayedAdLoad();

        // Reload the ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Make sure the track info task is gone
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        // Drop the reference to the service.
        audioService = null;

        super.onDestroy();
    }

    // Handle Share, Repeat, and Shuffle items
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        switch (item.getItemId())
        {
            // Only shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // Saves the scroll position before asking the manager to expand the list again, so the
            // rebuilt list can scroll back.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                // Log this event
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(SCREEN_NAME, "Refresh", "Radio264214");
                consumed = true;
                break;

            // Sends stop to the service when one is known, and consumes the item even without a
            // service.
            case R.id.stop:
                if (audioService != null)
                {
                    // Send the intent to change the state to stopped.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case R.id.share:
                // Build the "what am I listening to" text
                String shareText = "";

                // Is audioService available?
                if (audioService != null && audioService.hasTrack())
                {
                    // Use the reported now-playing text
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    // If the current track has a web address, add it to the text.
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                }
                // Otherwise describe the playlist's current track, if there is one.
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // Default text if nothing else was found
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                // Create an intent and fill in the text
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                // Send the intent
                startActivity(intent);

                consumed = true;
                break;

            // The shuffle items leave consumed false, so these items are also passed on to the
            // parent handler.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // The repeat items act and are consumed only when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            default:
                break;
        }

        // Returns true for handled items and otherwise defers to the parent.
        return consumed ? consumed : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current position so we can restore it
        savePosition();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Track info?
        if (id == 2)
        {
            // Dialog 2 is filled only when showingTrackInfo is set and its view was inflated. Each
            // section's heading, divider line and text are shown together or hidden together,
            // depending on whether the value is empty.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title = trackInfoTitle;
                    // A missing title shows the "no title" string rather than an empty heading.
                    if (title == null || title.length() == 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist section is hidden as a whole when there is no artist text.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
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
                else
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
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                // The album section follows the same show-or-hide rule as artist.
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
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
                else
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
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                // The year section follows the same rule.
                if (trackInfoYear == null || trackInfoYear.length() == 0)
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
                else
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
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The trackInfoShoutcast text holds the multi-line stream status built by
                // showTrackInfo, and is empty for non-stream items.
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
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
                else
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
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                // The description section also restores the saved scroll offset.
                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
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
                else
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
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scroll to where we should be.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting delays the scroll until the dialog has been laid out;
                            // scrolling before layout would have no effect.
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
            }
        }
        // Getting track info?
        else if (id == 3)
        {
            // Dialog 3 starts the fetch that matches the item. Live streams use StreamInfoTask
            // unless their URI failed last time. Asset files use AssetInfoTask on an asset file
            // descriptor. Other files use RemoteInfoTask. Each result reaches showTrackInfo or
            // AssetTrackCallback, which closes this dialog.
            AudioItem getInfoItem = gettingTrackInfo;
            if (getInfoItem != null)
            {
                if (getInfoItem.type.isLiveStream())
                {
                    // A URI equal to lastBadHtml skips the network query and shows the plain item
                    // info with empty stream info.
                    if (isNotLastBad(getInfoItem.uri))
                    {
                        // Save the track whose information we're getting
                        gettingTrackInfo = getInfoItem;

                        // Set up the callback.
                        StreamTrackCallback callback = new StreamTrackCallback(this, getInfoItem);

                        // Get a streaming handler and execute it
                        StreamInfoTask newTrackInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = newTrackInfoTask;
                        newTrackInfoTask.execute(getInfoItem.uri);
                    }
                    else
                    {
                        // It was bad last time, don't try again.
                        showTrackInfo(getInfoItem, StreamInfo.empty());
                    }
                }
                else
                {
                    // Save the track whose information we're getting
                    gettingTrackInfo = getInfoItem;

                    // Set up the callback.
                    AssetTrackCallback callback = new AssetTrackCallback(this, getInfoItem);

                    // Read asset files directly, other files through a remote info task.
                    if (getInfoItem.isAsset())
                    {
                        AssetInfoTask newTrackInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = newTrackInfoTask;
                        try
                        {
                            String filename = getInfoItem.uri;

                            // If the folder is null or empty, use just the file name, otherwise
                            // append the path and filename together.
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and file name. For example,
                            // folder "radio" and file "a.mp3" give "radio/a.mp3", while a null or
                            // empty folder gives "a.mp3".
                            String fileUri = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

                            // Get the AssetFileDescriptor for the file
                            AssetFileDescriptor afd = getAssets().openFd(fileUri);
                            newTrackInfoTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // Something went wrong getting the file descriptor
                            e.printStackTrace();
                            // On a missing asset, the pending state is cleared and a posted
                            // runnable shows the item's own info instead of leaving the spinner
                            // up.
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null)
                            {
                                handler.post(new AssetFailureRunnable(this, getInfoItem));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask newTrackInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = newTrackInfoTask;
                        newTrackInfoTask.execute(getInfoItem.uri);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // Without an item there is nothing to fetch, so the spinner is removed on the
                    // next loop of the main thread.
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        // Request codes 1 to 3 are the local ringtone codes that requestRingtone used for the
        // permission prompt. They map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. An empty
        // result array, which comes from an interrupted prompt, or a denial does nothing. The
        // pending values are cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists need refreshing when the activity comes back.
        if (!playlistExpandable)
        {
            return;
        }

        AdManager.refresh();

        // Get the recorded status from the playlist manager.
        PlaylistStatus status = Radio264214_PlaylistManager.readStatus(this);
        // The manager's recorded status decides the action: EXPANDED expands again, SAVED reloads
        // the file with a one-day max age, and any other status does nothing.
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            // Load the playlist, but don't allow it to be more than a day old.
            loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // Called when the system is retaining this extra state
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with retained state.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here must match those read in onCreate.
        super.onSaveInstanceState(outState);

        // Save the item whose track info we were getting
        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the fact that we were showing the track info and save the track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is up. Otherwise the last stored
        // value, or 0, is saved.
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

        // Save the refresh action flags
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current title text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Reads the player type preference each time the screen starts.
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Create and bind to the music service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive changes about player state
        if (audioServiceReceiver == null)
        {
            // Create the filter
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive responses from SetRingtoneService
        if (setRingtoneReceiver == null)
        {
            // Create the filter
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register to receive responses from the PlaylistManager
        if (playlistManagerReceiver == null)
        {
            // Create the filter
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264214.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264214.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the views up to date if the service is already connected from an earlier start.
        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // If we're in playlist manager mode, make sure the list gets saved.
        if (playlistExpandable && !Radio264214_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        // Cancel the sync task if activity's stopped
        if (cacheSyncTask != null)
        {
            // A running cache sync is cancelled, so its loop and onPostExecute stop touching the
            // stopped activity.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the music service
        if (serviceBound)
        {
            // Unbinding is done only when bound. Both flags are reset so the next onStart binds
            // again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the receivers
        if (audioServiceReceiver != null)
        {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        blinkTimer.stop();

        if (seekBar != null)
        {
            // progressRunnable may be posted on either view, so it is removed from both to stop
            // the one-second loop.
            seekBar.removeCallbacks(progressRunnable);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Remove references to views
        trackTitleView = null;
        // The seek bar reference is dropped here and looked up again by the Stopped handler.
        // hideRefreshProgress clears any pending progress request.
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int match, int matchText)
    {
        // A match of -1 means no swatch colour, so only the text colour step runs, and it falls
        // back to the theme colour.
        if (match != -1)
        {
            toolbarColor = match;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null)
            {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(matchText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The activity uses the audio_main layout, which holds the music controls stub, the
        // recycler and the ad layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion, and ERROR hides the refresh progress for expansion
     * failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // keepPlaying is computed against the old playlist before it is replaced. It is true
            // when the service has no playlist or plays the same one, so a service on another
            // playlist is left alone.
            if ("com.dalroren.radio.al.alam.Radio264214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service should take over the loaded playlist.
                boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The modes come from the outgoing playlist and the preferences before the field
                // is overwritten.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Set the playlist and restore the track.
                Playlist intentPlaylist = Radio264214_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null)
                {
                    playlist = intentPlaylist;
                    // A loaded list gets the current repeat and shuffle modes, whatever the file
                    // held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the playlist with the player.
                    syncPlaylist(playlist);

                    // Refresh the playlist view to show the playlist
                    refreshPlaylistView();

                    // Save the playlist
                    savePlaylistFile();

                    if (keepPlaying)
                    {
                        // Use the new playlist and player type.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // If we're paused, start blinking the time view.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio264214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Couldn't load the file
                expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio264214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Whether the service should take over the expanded playlist.
                boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Set the playlist and restore the track.
                Playlist intentPlaylist = Radio264214_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null)
                {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the playlist with the player.
                    syncPlaylist(playlist);

                    // Refresh the playlist view to show the playlist
                    refreshPlaylistView();

                    if (keepPlaying)
                    {
                        // Use the new playlist and player type.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide the refresh progress
                hideRefreshProgress();
            }
            else if ("com.dalroren.radio.al.alam.Radio264214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.dalroren.radio.al.alam.Radio264214.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Hide the refresh progress if expanding failed.
                String statusString = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                // The status extra holds an enum name. Only ERROR_EXPANDING hides the refresh
                // progress, while save and load errors leave the screen as it is.
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    if (status == PlaylistStatus.ERROR_SAVING || status == PlaylistStatus.ERROR_LOADING)
                    {
                        // Couldn't save or load.
                    }
                    else if (status == PlaylistStatus.ERROR_EXPANDING)
                    {
                        hideRefreshProgress();
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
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

    /**
     * Background pass that brings each playlist item's cache state in line with the files on disk
     * and with what the audio service is playing. It returns whether anything changed so
     * onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264214 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Bring the cache state of every playlist item in line with the files on disk and
            // with what the audio service is playing.
            boolean shouldUpdate = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Cached files count as usable only on wifi. The download flag gates restarting
                // queued downloads.
                boolean canCache = NetworkState.isWifi();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // Are we playing this playlist?
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in as
                    // current, so no row matches it.
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numberOfFiles = activity.playlist.size();
                    // The loop checks isCancelled on every item so onStop can end it early.
                    for (int index = 0; index < numberOfFiles && !isCancelled(); ++index)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            String filename = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            // Only items the cache service already knows are reconciled.
                            if (activity.audioCacheService.isAvailable(filename))
                            {
                                CacheItem item = activity.audioCacheService.getItem(filename);
                                // An item marked cached whose file is gone, or that cannot be used
                                // off wifi, is unmarked. A DOWNLOADED item with its file present
                                // becomes cached, and one without its file is reset to NONE.
                                if (item.cached)
                                {
                                    // Unmark items whose cached file is gone.
                                    if (!(canCache && activity.cacheFileExists(item.fileName)))
                                    {
                                        activity.audioCacheService.markCached(filename, false);
                                        shouldUpdate = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canCache && activity.cacheFileExists(item.fileName))
                                    {
                                        activity.audioCacheService.markCached(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    shouldUpdate = true;
                                }

                                // QUEUED items are handed back to the download queue when
                                // downloads are allowed. A PLAYING or STREAMING mark on a row the
                                // service is no longer playing becomes STOPPED.
                                CacheItem.CacheState itemStatus = item.state;
                                if (canDownload && itemStatus == CacheItem.CacheState.QUEUED)
                                {
                                    // Start queued downloads of remote files.
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                }
                                else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) && (!isSame || !isCurrentItem))
                                {
                                    // Items that are no longer being played are stopped.
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    shouldUpdate = true;
                                }
                            }

                            // Mark the item being played with the player's state.
                            if (isSame && isCurrentItem)
                            {
                                // The current item takes the player's state: STREAMING or PLAYING
                                // while playing, PAUSED while paused. A stopped player skips the
                                // item with continue and leaves its status as it is.
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(filename, newStatus);
                                shouldUpdate = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service nothing is playing; only check the cached files.
                    int numberOfFiles = activity.playlist.size();
                    // Without a service, only the cached and downloaded marks are checked against
                    // the files. Items that need no change are skipped with continue, so they do
                    // not set shouldUpdate.
                    for (int index = 0; index < numberOfFiles && !isCancelled(); ++index)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            String filename = playlistItem.uri;
                            if (activity.audioCacheService.isAvailable(filename))
                            {
                                CacheItem item = activity.audioCacheService.getItem(filename);
                                if (item.cached)
                                {
                                    if (canCache && activity.cacheFileExists(item.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.markCached(filename, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (canCache && activity.cacheFileExists(item.fileName))
                                    {
                                        activity.audioCacheService.markCached(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                shouldUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // Tell the recycler view to repaint if a cache item changed.
            return Boolean.valueOf(shouldUpdate);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Re-bind all the visible items if anything changed.
            if (!isCancelled())
            {
                // Rows are redrawn only when the pass changed something and was not cancelled.
                if ((Boolean)result && activity.recyclerView != null)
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the audio service's broadcasts. Each one is ignored unless the service is playing
     * this screen's playlist, so another screen's playback does not change these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react when this playlist is being played
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            // State change
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
            {
                // What's the state?
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the new title and the pause button, stops the blinking with
                    // the time view left visible, and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            // Set the title to the track being prepared
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the pause button and stop the blinking
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset progress bar to zero
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;

                    case Stopped:
                        // Reset the seek bar and time display to the beginning
                        if (seekBar == null)
                        {
                            // onStop nulls the seek bar, so it is looked up again before being
                            // reset.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        // Show the play button and stop the blinking
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track title unless it is the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Playing refreshes the title and time and restarts the one-second
                        // position loop through updateNowPlaying.
                        updateNowPlaying();

                        // Show the pause button and stop the blinking
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and makes the time view blink.
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Refresh all the rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every row is redrawn so each one can show its own playback state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            // Is this a position update?
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seeker and the current time indicator
                if (seekBar != null)
                {
                    // A missing position extra counts as 0, which shows "0:00".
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
            // Is this a "now playing" change?
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");

                // Without text show "no track"; while stopped, clear any other title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            // Is an error being reported?
            else if ("com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
            {
                // Get the message
                String messageText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");

                // If we got anything, show it
                if (messageText != null)
                {
                    // An error message replaces the title. A broadcast without a message changes
                    // nothing.
                    setTrackTitle(messageText);
                }
            }
        }
    }

    /**
     * A match of -1 uses the toolbar theme's text colour when the theme resolves. Any other value
     * is used as the colour directly. The secondary colour is the theme's accent derived from it.
     * The play, pause and stop icons are tinted with SRC_IN and the title and time text
     * recoloured.
     */
    private void applyToolbarColor(int match)
    {
        if (match == -1)
        {
            // Use the toolbar theme's accent color
            int contentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (contentTheme != 0)
            {
                int accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, contentTheme));
                primaryColor = accent;
            }
        }
        else
        {
            primaryColor = match;
        }

        secondaryColor = primaryColor;
        int contentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (contentTheme != 0)
        {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, contentTheme), primaryColor);
        }

        // Recolor the button icons
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Recolor the title and time view
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Publishes an unexpanded playlist description to the manager through its static setter. It
     * then sends EXPAND with the four resource array ids and the file to save to, and shows the
     * refresh progress. PLAYLIST_EXPANDED or an ERROR broadcast later hides that progress.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.dalroren.radio.al.alam.Radio264214.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264214_PlaylistManager.class);

        // Create the playlist to expand
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264214/radio_playlist_1041433_437239_264214";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Pass the playlist to the PlaylistManager
        Radio264214_PlaylistManager.setCurrentPlaylist(expander.build());

        // Include the resource arrays
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264214_track_files);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264214_track_titles);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264214_track_descriptions);
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264214_track_types);

        // Pass on the filename to use for saving the expanded list
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264214_playlist.json");
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(expandIntent);

        // Show the progress
        updateRefreshMenu();
    }

    /**
     * Asks the manager to load the saved list, passing the max age in milliseconds. A LOADED
     * broadcast installs the list, and NOT_LOADED makes the receiver expand from resources
     * instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.dalroren.radio.al.alam.Radio264214.PlaylistManager.action.LOAD", null, this, Radio264214_PlaylistManager.class);
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264214_playlist.json");
        loadIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The saved preference wins. Without one, the playlist's mode is used, then the service's, and
     * finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        String savedShuffleMode = preferences().getString(SHUFFLE_MODE_KEY, null);
        if (savedShuffleMode != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both the service and a playlist exist and the service's playlist is the
        // same one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Whether the given cache file exists on disk
    private boolean cacheFileExists(String cacheFile)
    {
        // Null or empty names and an unbound cache service all count as a missing file. Otherwise
        // the cache service's path for the name is checked on disk.
        return audioCacheService != null && cacheFile != null && cacheFile.length() > 0
                && new File(audioCacheService.getFilePath(cacheFile)).exists();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context menu listener, or
     * gives the existing adapter the new playlist. It then scrolls to the saved row and tries the
     * pending autoplay. Because onServiceConnected runs the same autoplay check, playback starts
     * when whichever of the playlist and the service arrives second.
     */
    private void refreshPlaylistView()
    {
        // Bail out if there's no recycler view.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // Create the list.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264214));
        }
        else
        {
            // Update the existing playlist
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by savePosition, or row 0 if none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // An explicit track is played only if the service is stopped or paused on another
            // playlist. It is cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean playlistsAreEquivalent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Play if the service is stopped, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEquivalent))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirst)
                {
                    // Without autoPlayFirst there is nothing to start, and the method returns
                    // early.
                    return;
                }

                boolean playlistsAreEquivalent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Play if the service is stopped, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEquivalent))
                {
                    playTrack(0);
                }
            }
            // Cleared after the first attempt, so a later refresh does not start track 0 again.
            autoPlayFirst = false;
        }
    }

    private void savePlaylistFile()
    {
        Intent saveIntent = new Intent("com.dalroren.radio.al.alam.Radio264214.PlaylistManager.action.SAVE", null, this, Radio264214_PlaylistManager.class);
        saveIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264214_playlist.json");
        // The playlist is published before the SAVE intent is sent, so the manager finds it when
        // it handles the request.
        Radio264214_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, NO_POSITION is stored as 0 so the later scroll stays
            // in range.
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Save the index
                    editor.putInt(LIST_INDEX_KEY, index);

                    // Save the player state and track
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    // Commit
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences preferences()
    {
        // The named preferences file holds the shuffle and repeat modes. It is separate from the
        // getPreferences file used by savePosition.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Saves the request, then makes sure the storage permission is granted. The local code (1
     * ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
     * onRequestPermissionsResult can tell the types apart. If the permission is already granted,
     * the sound is set at once.
     */
    private void requestRingtone(int ringtoneType, int trackIndex)
    {
        // Save the parameters for when we return.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Writing the sound file needs external storage permission.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId)
                    {
                        switch (buttonId)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending ringtone code, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio264214.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancelled, clear the saved pending data and do nothing.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelled, clear the saved pending data and do nothing.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirm(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }

            // The result is handled in onRequestPermissionsResult.
        }
        else
        {
            // Permission is already granted.
            switch (ringtoneType)
            {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the pending data.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Code 50 comes from requestWriteSettings. The grant is re-checked with
            // canWriteSettings rather than taken from resultCode, and the pending request
            // continues only if both pending values are set.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                        // Go set the ringtone with the saved information
                        requestRingtone(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    // No permission granted, clear the saved pending data
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, which may be a
     * different object, then persists it. The menu paths pass a null message, so no toast is shown
     * for them.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Set the shuffle modes
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Remember the shuffle mode.
        SharedPreferences prefs = preferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showMessage(message);
        }
    }

    /**
     * Sets the mode through the service and on the screen's playlist, persists it under
     * REPEAT_MODE_KEY, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Set the repeat mode.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Remember the repeat mode.
        SharedPreferences prefs = preferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showMessage(message);
        }
    }

    private void hideRefreshProgress()
    {
        // Restore the menu item after showing progress.
        if (refreshItem != null)
        {
            // Collapsing the action view ends the progress shown by updateRefreshMenu. The flag is
            // cleared so a later menu build does not restart it.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void showMessage(String message)
    {
        // Empty or null messages show nothing.
        if (message == null || message.length() <= 0)
        {
            return;
        }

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

    /**
     * Clears the pending fetch at once, then on the main thread removes the progress dialog and
     * fills the track info fields. Stream info, when present and not empty, adds the song title
     * and a status block to the fields. The dialog is then shown as id 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // Clear the pending request
        gettingTrackInfo = null;
        trackInfoTask = null;

        // Enter the main thread
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Dismiss the dialog
                    removeDialog(3);

                    // Set up the track info
                    String eol = System.getProperty("line.separator");

                    // If we got stream information, add it to the track info.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        // A song title is placed under the item title with a blank line between
                        // them. For example, "Station" and "Song" give "Station", an empty line,
                        // then "Song".
                        if (streamInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + eol + eol + streamInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // The status block lists online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Clear the other fields
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Stream and failure paths have no artist, album or year, so those sections
                    // are hidden. The description comes from the item.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the track information
                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBad(item.uri);
                }
            });
        }
    }

    private void setTrackTitle(String newTitle)
    {
        // The text is stored before the view lookup, so it survives even when the title view is
        // not present yet.
        statusText = newTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Sets the current index, then asks the service to play the track only if the adapter has an
     * item there and a service reference exists. When that reference outlived the binding, the
     * service is bound again with the play intent, and onServiceConnected refreshes the views.
     */
    private void playTrack(int index)
    {
        // Set the current playlist index
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioItem selectedItem = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            selectedItem = adapter.getItem(index);
        }

        if (selectedItem != null && audioService != null)
        {
            // Hand the playlist and player type to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Create an intent with the index of the track to play.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);

            // Start playing
            startService(intent);

            // Look up the track title view again
            trackTitleView = null;

            // Bind to the service
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Since the player's already bound, all we have to do here is set the track information.
            updateNowPlaying();
        }
    }

    private void setTimeText(String text)
    {
        // The time view is looked up once and reused until onStop.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Carries the service's current track into an incoming playlist and hands the playlist to the
     * service. If the service plays a different playlist, it returns early and leaves the service
     * alone. Otherwise the service's current index is kept when it still points at the service's
     * current item; if not, the item is looked up in the new list by value and then by URI.
     */
    private void syncPlaylist(Playlist info)
    {
        // Bounce if there's no audio service or if there's no incoming playlist
        if (audioService == null || info == null)
        {
            return;
        }
        // Get the service's playlist
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();

            // Carry over the service's current track unless it already plays our playlist.
            if (!servicePlaylist.matches(this.playlist))
            {
                if (!servicePlaylist.isSamePlaylist(info))
                {
                    return;
                }

                // Use the service playlist's index if it's valid, otherwise find the service's current item.
                int index = servicePlaylist.getCurrentIndex();
                // For example, a service at index 2 whose item moved to index 5 in the new list
                // fails the check. indexOf then finds 5, and that becomes the new list's current
                // index.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = info.indexOf(currentItem);
                        // Try finding an item by its address.
                        if (index == -1)
                        {
                            index = info.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                // If we found it, set it.
                if (info.isValidIndex(index))
                {
                    info.setCurrentIndex(index);
                }
            }

            // Take over the service's playback state.
            info.playerState = audioService.getState();
        }
        audioService.setPlaylist(info);
        audioService.playerType = 3;
    }

    private boolean isNotLastBad(String url)
    {
        // A null URI counts as bad, so no stream query is made for it.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Posted when an asset cannot be opened. It shows the item's own info through showTrackInfo
     * with no stream data. The weak reference keeps a queued runnable from holding a finished
     * activity.
     */
    private class AssetFailureRunnable
            implements Runnable {
        // Constructor
        AssetFailureRunnable(Radio264214 owner, AudioItem item)
        {
            activity = new WeakReference<>(owner);
            trackInfoItem = item;
        }

        @Override
        public void run()
        {
            Radio264214 theActivity = activity.get();
            if (theActivity != null && trackInfoItem != null)
            {
                theActivity.showTrackInfo(trackInfoItem, null);
            }
        }

        private WeakReference<Radio264214> activity;
        private AudioItem trackInfoItem;
    }

    /**
     * Posted when dialog 3 opens without an item. It removes the spinner if the activity still
     * exists.
     */
    private class NoTrackRunnable
            implements Runnable {
        // Constructor
        NoTrackRunnable(Radio264214 owner)
        {
            activity = new WeakReference<>(owner);
        }

        @Override
        public void run()
        {
            Radio264214 theActivity = activity.get();
            if (theActivity != null)
            {
                theActivity.removeDialog(3);
            }
        }

        private WeakReference<Radio264214> activity;
    }

    /**
     * On error and on success alike, the item's own info is shown, with the file's artist, album
     * and year when they could be read.
     */
    private class AssetTrackCallback implements TrackInfoListener {
        // Constructor
        AssetTrackCallback(Radio264214 owner, AudioItem item)
        {
            activity = new WeakReference<>(owner);
            trackInfoItem = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info)
        {
            // Show what we know about the item
            if (trackInfoItem != null)
            {
                // The pending fetch is cleared at once. The dialog swap runs on the main thread
                // through the handler, because the view calls must happen there.
                gettingTrackInfo = null;
                trackInfoTask = null;
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            trackInfoTitle = trackInfoItem.title;
                            trackInfoShoutcast = "";
                            // Missing file info leaves artist, album and year empty, which hides
                            // those sections.
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoDescription = trackInfoItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            }
        }

        private WeakReference<Radio264214> activity;
        AudioItem trackInfoItem;
    }

    /**
     * Receives the stream info result. Only codes -1 and -3 are recorded as bad; any other failure
     * leaves lastBadHtml unchanged, so the next open of the dialog queries again.
     */
    private class StreamTrackCallback implements StreamInfoTask.TrackListener {
        // Constructor
        StreamTrackCallback(Radio264214 owner, AudioItem item)
        {
            activity = new WeakReference<>(owner);
            trackInfoItem = item;
        }

        /**
         * A failure whose server has no info records this URL in lastBadHtml, so reopening dialog 3
         * for it shows the plain item info without a new query. A later failure of another URL
         * replaces it. onStreamInfo follows with the empty info.
         */
        @Override
        public void onError(String url, int code)
        {
            // Remember the failing stream so it isn't queried again.
            Radio264214 theActivity = activity.get();
            if (theActivity != null && trackInfoItem != null && (code == -1 || code == -3))
            {
                theActivity.lastBadHtml = trackInfoItem.uri;
            }
        }

        @Override
        public void onStreamInfo(StreamInfo streamInfo)
        {
            // Show the stream info if we were also given an item
            if (trackInfoItem != null)
            {
                // Both the normal and the failure path go through showTrackInfo, which closes the
                // spinner.
                showTrackInfo(trackInfoItem, streamInfo);
            }
        }

        private WeakReference<Radio264214> activity;
        AudioItem trackInfoItem;
    }

    /**
     * If the refresh item exists, the progress is shown now. Otherwise onCreateOptionsMenu shows
     * it when the menu is built.
     */
    private void updateRefreshMenu()
    {
        // Show the progress now if we have the menu item, otherwise once the menu is created.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Acts only while the service plays this playlist. The title is set only while no title view
     * has been looked up yet, so text set by broadcasts is not overwritten. The time shows the
     * current position, and the one-second loop is restarted when playing.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // Set the track title if there is no title view yet.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Initialize the time display to the right time
                int position = audioService.getPosition();
                String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);

                // Start the update runnable if we're playing
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing before posting keeps at most one pending position update on this
                    // view.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                // Initialize the time display to zero
                setTimeText("0:00");
            }

            // Update the button states
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing)
    {
        // The pause button is shown only while this playlist is playing. For example, a service
        // playing another screen's list still shows play here.
        boolean isPlayingVisible = playing && isPlayingThisPlaylist();

        // Show the "Play" button unless we're playing.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingVisible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the "Pause" button only while playing.
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingVisible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

}
