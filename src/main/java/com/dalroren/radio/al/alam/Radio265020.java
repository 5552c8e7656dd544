/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause, stop, previous, next, shuffle and repeat controls. The playlist is either built at
 * once from string-array resources or requested from the Radio265020_PlaylistManager service,
 * which answers through local broadcasts handled by PlaylistManagerReceiver. Playback changes come
 * back through AudioServiceReceiver, which updates the buttons, the title and the time display.
 * Context menu commands fetch track info into managed dialogs, set ringtones through
 * SetRingtoneService after a two-step permission flow, share text, and send cache requests.
 * onStart binds the service and registers the receivers; onStop saves the playlist, unbinds and
 * unregisters them, so most UI updates happen only between those two calls.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for AudioListAdapter, which is why updateList passes this three times when
 * it creates the adapter.
 */
public class Radio265020 extends AndromoActivity implements
	View.OnClickListener,                  // For playback control buttons
    AudioListAdapter.ItemClickListener,    // For list view click handling
    AudioListAdapter.ContextMenuListener   // For list view context menu handling
{
    //////////////////////////////////////////////////////////////////
    // Member variables

    // Toolbar settings
    private String statusText;
    /**
     * Set in onToolbarSwatchReady only when the swatch gives a background other than -1, and then
     * used as the background of the music controls layout.
     */
    private int toolbarColor;

    // Service that plays our audio files
    private AudioService audioService;
	/**
	 * Created and registered in onStart and unregistered and nulled in onStop, so a null value
	 * means no registration; the null check in onStart prevents registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

    // Service that downloads and caches items from our playlist
	private AudioCacheService audioCacheService;
    /**
     * True between onServiceConnected and onServiceDisconnected of cacheConnection.
     */
    private boolean cacheBound;

    // Receiver for ringtone setting operations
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
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * unregistered and nulled in onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	// Receiver for PlaylistManager responses
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Dispatches on the actions registered in onStart: LOADED adopts the manager's playlist
		 * and saves it, NOT_LOADED falls back to expandPlaylist, EXPANDED adopts the expanded
		 * playlist and stops the refresh spinner, and ERROR stops the spinner only for an
		 * expanding failure; SAVED changes nothing here.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio265020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field playlist is replaced below, because afterwards the
                // comparison would be against the new list. It is true when the service is bound
                // and either holds no playlist or holds the same playlist, by isSamePlaylist, as
                // the one shown so far.
                boolean startPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get repeat and shuffle settings to use with the new playlist
                Playlist.RepeatMode newRepeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // getShuffleMode prefers the mode stored in preferences, so a shuffle choice the
                // user made survives the reload; only the repeat mode is taken from the outgoing
                // playlist, falling back to OFF.
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                // Get a reference to the new playlist so we don't load it again
                Playlist newPlaylist = Radio265020_PlaylistManager.getCurrentPlaylist();

                // A null result means the manager holds no playlist; the old list, the adapter and
                // the service are then left as they were.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The loaded list's own modes are overwritten so the user's repeat and shuffle
                    // settings carry over from the list being replaced.
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // Runs before updateList so the service already has the new list, with the
                    // current track moved across, when updateList checks for automatic playback.
                    transferPlaybackState(playlist);

                    // updateList points the adapter at the new list, scrolls to the saved position
                    // and may start a pending automatic play; savePlaylist then writes the list
                    // back through the manager, which only this LOADED branch does.
                    updateList();
                    savePlaylist();

                    // Start playing automatically if the old playlist was just auto-generated
                    if (startPlaying)
                    {
                        // Hands the same list to the service again; the PLAYER_TYPE value 3 set
                        // here is the same one passed in every play intent this class builds.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update UI
                    refreshPlaybackState();

                    // Make sure blink controller is correct
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // Restarts the blinking time display when the service is paused on this
                        // playlist, matching what the Paused state broadcast does.
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.dalroren.radio.al.alam.Radio265020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so a new one is built from the resources and
                // expanded by the manager, which also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.dalroren.radio.al.alam.Radio265020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same check as for PLAYLIST_LOADED, made before the field playlist is replaced.
                boolean startPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get repeat and shuffle settings to use with the new playlist
                Playlist.RepeatMode newRepeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                // No savePlaylist call follows in this branch, because expandPlaylist sends
                // SAVE_AFTER_EXPANDING true and the manager saves after expanding.
                Playlist newPlaylist = Radio265020_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    transferPlaybackState(playlist);

                    updateList();

                    // Start playing automatically if the old playlist was just auto-generated
                    if (startPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                // Sits outside the null check so the spinner started by expandPlaylist stops even
                // when the manager returns no playlist.
                stopRefreshSpinner();
            }
            else if (!"com.dalroren.radio.al.alam.Radio265020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalroren.radio.al.alam.Radio265020.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum name and is parsed with PlaylistStatus.valueOf,
                // which throws IllegalArgumentException for a name that is not a constant; a
                // missing extra skips the switch.
                String status = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expanding failure stops the spinner, since the spinner is
                            // started only around expanding, in expandPlaylist and in onCreate
                            // when the manager is already expanding.
                            stopRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                            break;
                    }
                }
            }
		}
	}
	/**
	 * Registered for the five PlaylistManager actions in onStart and unregistered and nulled in
	 * onStop.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

    // Background sync task to make sure cache is up to date
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The owning activity; it must be set before execute, because doInBackground reads its
         * playlist, services and cachedFileExists without checking it for null.
         */
        Radio265020 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread with the Boolean from doInBackground and redraws every row only
         * when some cache entry changed and the task was not cancelled, which onStop does.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateUI = (Boolean) result;
            if (!isCancelled() && updateUI && activity.recyclerView != null)
            {
                // Update list view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every item of the activity's playlist and reconciles each AudioCacheService entry
         * with the files on disk and, when the audio service is bound, with what it is playing. An
         * item is marked cached only if NetworkState.isWifi() is true and its cached file exists;
         * DOWNLOADED entries are promoted or reset to NONE; stale PLAYING or STREAMING entries
         * become STOPPED. The returned Boolean is true when any entry changed. Nothing is done
         * when there is no playlist or no cache service.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updateUI = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Get network state once and do all the checks
                boolean canAccessNetwork = NetworkState.isWifi();
                // Both network values are read once before the loop so every item is judged
                // against the same snapshot.
                boolean isMetered = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When the service plays a different list, playingItem is AudioItem.empty()
                    // rather than the service's item, and every stillPlayingItem check below then
                    // compares against that empty item.
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int songCount = activity.playlist.size();

                    // The loop checks isCancelled on each pass, so cancelling the task in onStop
                    // ends the walk between items.
                    for (int i = 0; i < songCount && !isCancelled(); ++i)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String uriString = item.uri;
                        // Computed once per item and used both for resetting stale states and for
                        // writing the live playback state below.
                        final boolean stillPlayingItem = item.isSameAs(playingItem);

                        // See if we have any information in the cache about this item
                        if (activity.audioCacheService.containsItem(uriString))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                            // A cached entry is unmarked unless both NetworkState.isWifi() is true
                            // and cachedFileExists finds the file; cachedFileExists is also false
                            // for a null or empty file name.
                            if (cacheItem.cached)
                            {
                                // Drop external cache items whose file is not available
                                if (!(canAccessNetwork && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.markCached(uriString, false);
                                    updateUI = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry that is not yet marked cached is promoted to
                                // cached when its file exists under the same condition, and reset
                                // to NONE otherwise; either way the UI is told to refresh.
                                if (canAccessNetwork && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    // External file is available
                                    activity.audioCacheService.markCached(uriString, true);
                                }
                                else
                                {
                                    // No external file available, reset status to NONE
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                }
                                updateUI = true;
                            }

                            // Validate queued items
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries are queued again only when
                            // NetworkState.isDownloadAllowed() is true and the item is a remote,
                            // non-live item, the same test GROUP_QUEUE uses before queueing.
                            if (isMetered && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isRemote() && !item.type.isLiveStream())
                                    activity.audioCacheService.queueDownload(item.uri);
                            }

                            // Reset stale states to STOPPED
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !stillPlayingItem))
                            {
                                // A row still marked PLAYING or STREAMING is reset to STOPPED when
                                // another list is playing or when the service has moved to a
                                // different item, so only one row keeps a live state.
                                activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                updateUI = true;
                            }
                        }

                        // Update state on playing item
                        if (isPlayingThisPlaylist && stillPlayingItem)
                        {
                            // The item the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other service state its entry is
                            // left untouched.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                                updateUI = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                                updateUI = true;
                            }
                        }
                    }
                }
                else
                {
                    // No audio service, only validate the cached files
                    int songCount = activity.playlist.size();

                    // Same validation of cached files as in the branch above, without the
                    // playback-state updates, because there is no service to ask.
                    for (int i = 0; i < songCount && !isCancelled(); ++i)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String uriString = item.uri;

                        // See if we have any information in the cache about this item
                        if (activity.audioCacheService.containsItem(uriString))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                            if (cacheItem.cached)
                            {
                                if (!(canAccessNetwork && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.markCached(uriString, false);
                                    updateUI = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (canAccessNetwork && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.markCached(uriString, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                }
                                updateUI = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(updateUI);
        }
    }

	//////////////////////////////////////////////////////////////////
	// Member variables
    int trackInfoScrollY;   // Scroll position of the track info dialog, kept across orientation changes
    /**
     * The track-info fields are written by fillStreamTrackInfo or by the onTrackInfo callback,
     * kept across rotation through the instance state bundle and read by onPrepareDialog; a null
     * or empty value hides the matching section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * The item whose info is being fetched; set before DLG_GETTING_TRACK_INFO is shown, cleared
	 * when a result arrives or the fetch is cancelled, and saved as GettingTrackInfo. When
	 * non-null in onCreate it forces a playlist reload with a maximum age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * Inflated once in onCreateDialog for DLG_TRACK_INFO and used by onPrepareDialog and
	 * onSaveInstanceState to find the dialog's inner views.
	 */
	private View trackInfoView;
	/**
	 * The running info fetch task; cancelled from the progress dialog's cancel listener and in
	 * onDestroy, and nulled whenever a result arrives.
	 */
	TrackInfoTask infoTask;
    /**
     * The uri of the last stream whose info request failed with code -1 or -3; it is written from
     * the StreamInfoTask error callback and read on the UI thread by isNewHtml, and is kept across
     * rotation.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need the manager; it
     * decides between loading through the manager and building locally, and gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    // Responsive elements
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Created in onCreate and read without null checks in several handlers, so those handlers rely
     * on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item found in onCreateOptionsMenu; null before the menu exists or when the
     * refresh action was removed, in which case the spinner methods only record the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it finds the refresh item, and the flag is kept across rotation.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and kept
     * across rotation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; onPrepareDialog fills the dialog
     * only when it is set, and it forces a fresh playlist load on recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter; it can be replaced by the manager's instance in
     * PlaylistManagerReceiver or by the service's instance in onServiceConnected, so code that
     * holds it across those events may hold a stale list.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingLoader;
    /**
     * Looked up lazily only when a Stopped state arrives and nulled in onStop; while null,
     * position updates go to the time text alone.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime and kept; the progress updater and the blink timer both post
     * to it.
     */
    private TextView timeView;
    /**
     * Cached title view; nulling it is also a signal, since refreshPlaybackState writes the
     * now-playing title only while this is null.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Passed to StationNames.getName when a share text falls back to the station name.
     */
    int defaultIcon = -1;

    // For managing pending permission requests
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode, this remembers which track and which ringtone type a
     * permission request is for while the settings screen or the system dialog is open; -1 in both
     * means nothing pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    //////////////////////////////////////////////////////////////////
    // Private helper methods

    // Get a short string describing the current audio item (artist/track)
    private String describeItem(AudioItem item)
    {
        // Builds the share line for an item: the title followed by whichever of artist, album and
        // year are non-empty in parentheses, then the uri for remote items, or the bare uri when
        // there is no title, wrapped in R.string.listening_to. For a remote item titled Song with
        // artist A, no album and year 1999 at uri u, the argument becomes "Song (A, 1999) u".
        String itemDetails = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String title = item.title;

                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);

                // Parentheses are added only when at least one of the three parts exists, and the
                // parts are joined with ", " in the order artist, album, year.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist) {
                        title += item.artist;
                        if (hasAlbum)
                            title += ", " + item.album;
                        if (hasYear)
                            title += ", " + item.year;
                    } else if (hasAlbum) {
                        title += item.album;
                        if (hasYear)
                            title += ", " + item.year;
                    } else if (hasYear) {
                        title += item.year;
                    }
                    title += ")";
                }
                itemDetails = title;

                if (item.isRemote())
                {
                    if (itemDetails.length() > 0)
                        itemDetails = itemDetails + " ";
                    itemDetails = itemDetails + item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                itemDetails = item.uri;
            }
        }
        return getString(R.string.listening_to, itemDetails);
    }

    /**
     * Records the pending request and shows the permission dialog. OK opens the system
     * write-settings screen for this package with REQUEST_ID_WRITE_MEDIA_PERMISSION, and
     * onActivityResult continues with handleSaveWithPermission from the stored values; Cancel, any
     * other button or dismissing the dialog clears them to -1.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // On Marshmallow and later the user has to grant the write settings permission
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The package: data uri points the settings screen at this app's
                                // own entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + Radio265020.this.getPackageName()));
                                startActivityForResult(intent, REQUEST_ID_WRITE_MEDIA_PERMISSION);
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step of setting a sound: records the request, then checks WRITE_EXTERNAL_STORAGE.
     * Without it the user gets a rationale dialog or a direct system request, and
     * onRequestPermissionsResult finishes the job using the same request code; with it
     * setAsRingtone runs at once with the type mapped from the code and the pending values are
     * cleared.
     */
    private void handleSaveWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Radio265020.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio265020.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Display UI and wait for user interaction
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Uses the pendingRequestCode field, set from requestCode
                                        // on entry, as the system request code so
                                        // onRequestPermissionsResult can map it back to a ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(
                                                Radio265020.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        return;
                                    }

                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // The request code doubles as the ringtone type selector when the result comes
                // back to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        }
        else
        {
            // Permission already granted
            switch (requestCode)
            {
                // Request codes map to types as RINGTONE_PERMISSION 1 to TYPE_RINGTONE,
                // NOTIFICATION_PERMISSION 2 to TYPE_NOTIFICATION and ALARM_PERMISSION 3 to
                // TYPE_ALARM; any other code sets nothing but still clears the pending values.
                case REQUEST_ID_RINGTONE_PERMISSION:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_ID_NOTIFICATION_PERMISSION:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_ID_ALARM_PERMISSION:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than
     * maxDeltaMillisecs; the answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. onCreate and onRestart pass 0 to force a reload or
     * 1000*60*60*24 = 86,400,000 ms for one day.
     */
    private void loadPlaylist(long maxDeltaMillisecs)
    {
        Intent intent = new Intent(
                "com.dalroren.radio.al.alam.Radio265020.PlaylistManager.action.LOAD",
                null, this, Radio265020_PlaylistManager.class
        );
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio265020_playlist.json");
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDeltaMillisecs);
        startService(intent);
    }

    // Called to show the track info dialog on the UI thread after a task completes
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // The task and item are cleared on the calling thread at once, while the dialog work is
        // posted to the handler so removeDialog and showDialog run on the main thread.
        infoTask = null;
        trackInfoItem = null;
        if (Radio265020.this.handler != null)
        {
            Radio265020.this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown, and
                    // removeDialog drops it entirely so the next request creates it again.
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    // Show dialog
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Store the data shown by the track info dialog for a stream
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info)
    {
        // Artist, album and year are cleared below so values left from an earlier non-stream track
        // do not appear in a stream's dialog.
        String metadataText;
        // StreamInfo.empty() is compared by reference as the "no data" marker. Either case gets
        // only the title and an empty metadata block.
        if (info != null && info != StreamInfo.empty())
        {
            // With a song title the dialog title becomes the item title, two line separators and
            // the song title; for item Radio and song Tune on a system using a newline separator
            // that is "Radio\n\nTune". The metadata block shows online when status is non-zero,
            // then listeners, peak, maximum and bitrate, one per line.
            final String showLineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + showLineSep + showLineSep + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            metadataText =
                    getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + showLineSep +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + showLineSep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + showLineSep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + showLineSep +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            metadataText = "";
        }

        trackInfoShoutcast = metadataText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Save shuffle mode to preferences, playlist, and player
    private void setShuffleMode(Playlist.ShuffleMode newMode, String modeString)
    {
        // Writes the mode to the shown playlist, to the service's playlist, which may be a
        // different object, and to preferences under PLAYLIST_MODE, then shows a toast when a
        // message is given; the options menu passes null and so shows none.
        Playlist newPlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
        }

        newPlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (newPlaylist != null)
        {
            newPlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                // Stored as the enum name; getShuffleMode reads it back with valueOf, so renaming
                // a ShuffleMode constant would make old stored values throw.
                prefsEdit.putString(PREF_PLAYLIST_SHUFFLE_MODE, newMode.name());
                // commit writes synchronously on the calling thread.
                prefsEdit.commit();
            }
        }

        // Show toast
        if (modeString != null && modeString.length() > 0)
            showToast(modeString);
    }

    // Set repeat mode on playlist and player
    private void setRepeatMode(Playlist.RepeatMode newMode, String modeString)
    {
        // Unlike setShuffleMode, the service is updated through its own setRepeatMode rather than
        // by changing the service's playlist directly; the mode is then stored under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString(PREF_PLAYLIST_REPEAT_MODE, newMode.name());
                prefsEdit.commit();
            }
        }

        // Show toast
        if (modeString != null && modeString.length() > 0)
            showToast(modeString);

    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE; the back key or a touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener dialogClickListener,
        DialogInterface.OnCancelListener cancelListener
    )
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show()
        ;
    }

    // Hand the new playlist to the audio service, keeping the current track if it is the same list
    private void transferPlaybackState(Playlist newPlaylist)
    {
        // Gives the service the new list while keeping its place. If the service's old list does
        // not match the shown one but isSamePlaylist says it is the same playlist, the old current
        // index is reused when it still holds the service's item; otherwise the item is searched
        // in the new list, first by item and then by uri. For example, with the service on item X
        // at old index 4, index 4 is reused; if the old index were -1 and X sits at 7 in the new
        // list, the new index becomes 7. A different playlist returns without handing anything
        // over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepare();
                // In PlaylistManagerReceiver the field playlist already holds newPlaylist when
                // this runs, so this compares the service's old list with the incoming one.
                if (!oldPlaylist.matches((Object) playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Transfer the current track from the old list to the new one
                    int oldListIndex = oldPlaylist.getCurrentIndex();
                    if (oldListIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldListIndex), audioService.getCurrentItem()))
                    {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null)
                        {
                            oldListIndex = newPlaylist.indexOf(oldItem);
                            if (oldListIndex == -1)
                                oldListIndex = newPlaylist.indexOfUri(oldItem.uri);
                        }
                        else
                            oldListIndex = -1;
                    }
                    // An index that is -1 or out of range in the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(oldListIndex))
                        newPlaylist.setCurrentIndex(oldListIndex);
                }
                // The service's state is copied into the new list whenever an old list existed,
                // and is the only thing transferred when the lists match.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cachedFileExists(String path)
    {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // name is resolved with getFilePath and checked with File.exists.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    //////////////////////////////////////////////////////////////////
    // UI methods

    private void updatePlaybackControls(boolean playing)
    {
        // Pause is shown only while playing and while the service plays this playlist; play and
        // pause always get opposite visibilities and the stop button is not touched.
        boolean canPause = playing;
        if (playing)
            canPause = isPlayingThisPlaylist();

        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
        {
            if (canPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
            if (canPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }

    }

    // Set color filters on ImageButton icons (and view elements, if appropriate) based on current theme
    private void applyToolbarTheme(int baseColor)
    {
        // A base color of -1 means take the text color of the toolbar theme; if the theme
        // attribute is missing the previous foreground color is kept. The accent comes from the
        // theme's accent with the foreground as fallback. The play, pause and stop icons are
        // tinted with SRC_IN and the title and time text are recolored.
        if (baseColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                this.foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            this.foregroundColor = baseColor;

        this.accentColor = this.foregroundColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.foregroundColor);

        ImageView buttonImg = (ImageView) findViewById(R.id.play);
        if (buttonImg != null)
            buttonImg.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);

        buttonImg = (ImageView) findViewById(R.id.pause);
        if (buttonImg != null)
            buttonImg.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.foregroundColor);

        TextView currentPosition = (TextView) findViewById(R.id.time_current);
        if (currentPosition != null)
            currentPosition.setTextColor(this.foregroundColor);

        buttonImg = (ImageView) findViewById(R.id.stop);
        if (buttonImg != null)
            buttonImg.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
    }

    // Toast that is reused, so a new message replaces the previous one
    private Toast toast = null;
    /**
     * One Toast is created and reused, so setText replaces the message of a toast still on screen
     * instead of queueing another; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream and that a ringtone is only set on a
     * device with a phone; each failure shows a long toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only TYPE_RINGTONE needs a phone; notification and alarm sounds are allowed
                    // on devices without one.
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types used by this class to their display names and throws
     * IllegalArgumentException for any other type; every caller here passes one of those three
     * constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }


    //////////////////////////////////////////////////////////////////
    // EVENT HANDLERS

    @Override
    public void onClick(View v)
    {
        // Play hands the shown playlist to the service and starts it with the current index, or 0
        // with no playlist, plus PLAYER_TYPE 3; pause and stop send the service's own actions.
        // Previous and next go through the service when it plays this list and otherwise only move
        // the list's current index and redraw the rows. Shuffle toggles, and repeat cycles OFF to
        // ONE_TRACK to ALL_TRACKS and back to OFF. Play, pause and stop do nothing while the
        // service is unbound.
        if (v != null)
        {
            int viewId = v.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // The intent targets the service's own class with the action string the
                    // service supplies, so startService delivers the command to the running
                    // service.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio265020");
                    return;
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (viewId == R.id.prev)
            {
                // isPlayingThisPlaylist is false while the service is unbound, so an unbound
                // service always takes the local branch.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The current state comes from getShuffleMode, so the stored preference decides
                // the toggle; any mode other than SEQUENTIAL switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // A missing playlist or repeat mode counts as OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
                return;
            }
        }
    }

    /**
     * A negative index comes from a blank row and is ignored; otherwise the track is played and a
     * Play event is logged.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
            return;   // No need to provide feedback if clicked on a blank row

        playTrack(trackIndex);

        // Record analytics
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio265020");
    }

    /**
     * Each entry uses a ContextMenuCommands group id as its command and the track index as its
     * item id, which onContextItemSelected reads back. Track info is offered only for a real item,
     * and the ringtone, notification, alarm and share entries depend on their enabled flags, with
     * the ringtone entry also needing a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(ContextMenuCommands.GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && Radio265020.this.hasCellularPhone())
            {
                menu.add(ContextMenuCommands.GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(ContextMenuCommands.GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(ContextMenuCommands.GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(ContextMenuCommands.GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track index set in onCreateItemContextMenu, so -1 marks an item that
     * does not belong to this menu and goes to the base class. Each group then runs its command;
     * PLAY, PLAY_FROM_LOCAL and PLAY_FAST_FORWARD_BUFFER fall through to the analytics at the end,
     * the others return early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        if (groupId == ContextMenuCommands.GROUP_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    item.type.isLiveStream();
                    trackInfoItem = item;
                    // trackInfoItem must be set before showDialog, because onPrepareDialog for
                    // DLG_GETTING_TRACK_INFO reads it to start the fetch task.
                    showDialog(DLG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case ContextMenuCommands.GROUP_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    // On Android M and later without write-settings access the settings screen
                    // comes first, and onActivityResult then calls handleSaveWithPermission with
                    // the stored request; otherwise the storage permission step runs at once.
                    if (canWriteSettings())
                        handleSaveWithPermission(REQUEST_ID_RINGTONE_PERMISSION, trackIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_ID_RINGTONE_PERMISSION, trackIndex);
                    return true;
                }
                return true;
            }

            case ContextMenuCommands.GROUP_NOTIFICATION:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        handleSaveWithPermission(REQUEST_ID_NOTIFICATION_PERMISSION, trackIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_ID_NOTIFICATION_PERMISSION, trackIndex);
                    return true;
                }
                return true;
            }

            case ContextMenuCommands.GROUP_ALARM:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        handleSaveWithPermission(REQUEST_ID_ALARM_PERMISSION, trackIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_ID_ALARM_PERMISSION, trackIndex);
                    return true;
                }
                return true;
            }

            case ContextMenuCommands.GROUP_SHARE:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String labelText = describeItem(item);
                            if (labelText.length() == 0)
                                labelText = getString(R.string.listening_to, StationNames.getName(this, defaultIcon));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, labelText);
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
                        return true;
                    }
                }
                return true;
            }

            // Builds a play intent for the chosen remote, non-live track, wraps it in a
            // PendingIntent and asks the cache to download the file and then fire that intent;
            // nothing happens for a local or live item.
            case ContextMenuCommands.GROUP_PLAY:
            {
                if (playlist == null)
                    return true;
                AudioItem item = playlist.getItem(trackIndex);
                if (item == null || !item.isRemote() || item.type.isLiveStream())
                    return true;

                // Fresh request codes from RequestCodes.next() give each PendingIntent its own
                // identity, since getService with flags 0 would otherwise return an existing
                // matching PendingIntent with its old extras, such as an earlier track index.
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = item.title;
                Intent playIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null)
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", currentPlaylist.id);
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio265020_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                // The load intent is nested as a PendingIntent so whoever fires the play intent
                // can also have the manager reload this activity's playlist file.
                Intent loadIntent = Radio265020_PlaylistManager.createLoadIntent(this, "Radio265020_playlist.json");
                playIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (audioCacheService != null)
                {
                    // When no cache service is bound, the same request goes out below as a
                    // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent.
                    audioCacheService.download(item.uri, false, true, service);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", service);
                    startService(downloadIntent);
                }
                // break, unlike return, lets this command reach the Play analytics after the
                // switch.
                break;
            }

            case ContextMenuCommands.GROUP_QUEUE:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Only remote, non-live items can be queued, the same test CacheSyncTask uses
                    // when re-queueing.
                    if (item != null && item.isRemote() && !item.type.isLiveStream())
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
                return true;
            }

            case ContextMenuCommands.GROUP_DELETE_FROM_CACHE:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            }

            // Both commands play the track directly through playTrack and then reach the analytics
            // after the switch.
            case ContextMenuCommands.GROUP_PLAY_FROM_LOCAL:
            case ContextMenuCommands.GROUP_PLAY_FAST_FORWARD_BUFFER:
            {
                playTrack(trackIndex);
                break;
            }

            case ContextMenuCommands.GROUP_PLAYER_PAUSE:
            {
                // Pause and stop act only when the row is the service's current item in this
                // playlist; autoplay is switched off first so the service does not move on by
                // itself.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }

            case ContextMenuCommands.GROUP_PLAYER_STOP:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }

            case ContextMenuCommands.GROUP_CANCEL_DOWNLOAD:
            {
                // For the service's current track playback is stopped as well; in both cases the
                // cache progress for the track's uri goes back to 0 and the rows are redrawn.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            case ContextMenuCommands.GROUP_DELETE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // A bound cache service deletes the item directly; otherwise a DELETE
                        // intent is sent to the cache service with the item's uri.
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
                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Record analytics for the tracks started from the menu
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio265020");
        return true;
    }

    // Elements for displaying the track progress
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
        {
            // Each tick shows or hides the time text according to timeBlinkVisible and then flips
            // it; since the flag starts false, the first tick hides the text. The timer is started
            // for the Paused state and stopped for Preparing, Stopped, Playing and in onStop, and
            // each of those except onStop also makes the text visible again.
            @Override
            public void run()
            {
                if (timeView != null)
                {
                    timeView.setVisibility(
                        (timeBlinkVisible)? View.VISIBLE : View.INVISIBLE
                    );
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        }
    );
    /**
     * The visibility applied on the next blink tick.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Reads the service position, moves the seek bar and the time text, and shows 0:00 when the
     * position is -1. While the service plays it reposts itself 1000 ms later on the seek bar or,
     * without one, on the time view, so the chain stops by itself once playback stops;
     * refreshPlaybackState removes a pending run before posting so two chains do not run together.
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
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                        setCurrentTime(TimeFormatter.format(progress));
                    else
                        setCurrentTime("0:00");
                    if (audioService.isPlaying())
                        Radio265020.this.timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop after unbinding, so an onStart arriving
     * while a bind is still pending does not bind a second time.
     */
    private boolean bindRequested = false;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Keeps the bound service, refreshes the controls and reconciles playlists: a service with
        // no list or an empty one gets the shown list, while a service holding the same playlist
        // keeps its own instance, which the activity and adapter then adopt with its current index
        // and state. Finally any pending automatic play is started and both autoplay markers are
        // cleared.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update visuals to current playback state
            refreshPlaybackState();

            // Make sure blink controller is correct
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                if (blinkController != null)
                    blinkController.start();
            if (Radio265020.this.playlist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0)
                {
                    audioService.setPlaylist(Radio265020.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(autoPrefetch);
                }
                else if (Radio265020.this.playlist.isSamePlaylist(newPlaylist))
                {
                    // Take over the service's playlist
                    Radio265020.this.playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(autoPrefetch);

                    // Update UI
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                boolean isPlayingThisPlaylist = Radio265020.this.playlist.isSamePlaylist(audioService.getPlaylist());
                // Automatic play starts only when the service is stopped or is paused on another
                // playlist; a service paused on this playlist is left for the user to resume.
                boolean startPlaying =
                    audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist);
                // autoPlayTrack comes from the AUTO_PLAY_TRACK extra on a fresh launch; without it
                // a fresh launch that did not come from the notification plays track 0.
                if (autoPlayTrack >= 0)
                {
                    if (startPlaying)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (startPlaying)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
		public final void onServiceDisconnected(ComponentName className)
		{
            // Only serviceBound is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
		}
	};

    /**
     * On connect the cache service is kept, then selectFile with audio_cache.dat is called before
     * requestLoad with Radio265020_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Initialize the audio cache
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio265020_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // pendingLoader is dropped together with the cache service connection.
            pendingLoader = null;
        }
    };

	//////////////////////////////////////////////////////////////////
	// Overrides of AndromoActivity methods

    @Override
    protected boolean isParentReachable()
    {
        // themeChecker is static, so all instances of this activity share one checker.
        return themeChecker.isReachable(this, "material");
    }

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
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio265020_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_AUDIO_CATEGORY_ID;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * After the base class handles the delayed ad load, the content ad is loaded into the layout
     * inside this activity's own view.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Returning from the write-settings screen: the outcome is judged by canWriteSettings() and
     * resultCode is not read. With access granted and both pending values set, the flow continues
     * with the storage permission step; without access the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_ID_WRITE_MEDIA_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    handleSaveWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first grant result is checked, so an empty array, as for an interrupted request,
     * sets nothing. Codes 1 to 3 map to ringtone, notification and alarm; other codes go to the
     * base class. The pending values are cleared in every case, so a denied request leaves nothing
     * pending.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_ID_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_ID_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ID_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * handled starts true and is set false when an item is left to the base class; both shuffle
     * items apply their mode and still report false, so the base class sees them too. The result
     * is true when either side handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        boolean baseHandled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.refresh:
            {
                // Save current scroll position so we can retrieve relative to current playback state
                savePlaybackState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio265020");
                break;
            }

            case R.id.share:
            {
                // The share text is the service's now-playing text wrapped in listening_to unless
                // it is empty or equals no_track, with a remote item's uri appended; without a
                // track it describes the playlist's current item, and the station name is the last
                // fallback.
                String labelText = "";
                // Get now playing text if streaming
                boolean canGetNowPlayingText = (audioService != null && audioService.hasTrack());
                if (canGetNowPlayingText)
                {
                    // Use now playing text
                    labelText = audioService.getNowPlayingText();
                    if (labelText != null && labelText.length() > 0 && !labelText.equals(getString(R.string.no_track)))
                        labelText = getString(R.string.listening_to, labelText);
                    else
                        labelText = "";

                    // Get current track info URL if any
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (labelText.length() > 0)
                            labelText += " ";
                        labelText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    labelText = describeItem(playlist.getCurrentItem());

                // If we didn't get a label, use the name of the station
                if (labelText.length() == 0)
                {
                    final String stationName = StationNames.getName(this, defaultIcon);
                    labelText = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, labelText);
                startActivity(intent);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            baseHandled = super.onOptionsItemSelected(item);
        }

        return (handled || baseHandled);
    }

	/**
	 * The share item is forced into the toolbar with its icon or removed when shareVisible is
	 * false; the refresh item is kept only when needRefreshAction is set, and a spinner requested
	 * before the menu existed is started now that the item can be found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Make this immediately accessible
        if (shareVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * DLG_TRACK_INFO inflates trackInfoView without a parent and keeps it so onPrepareDialog can
     * fill it; OK and cancel both clear showingTrackInfo. DLG_GETTING_TRACK_INFO is an
     * indeterminate progress dialog whose cancel aborts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
  			case DLG_TRACK_INFO:
			{
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null /* parent */);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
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
					}).create();
			}

  			case DLG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Only a running fetch is cancelled; the dialog is then removed so the
						// next request builds a new one.
						if (infoTask != null)
						{
                            // Cancel any in-progress task
							infoTask.cancel(true);
							infoTask = null;

							// Lose the reference to the track item
							trackInfoItem = null;

                            removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}

            default:
                return super.onCreateDialog(dialogId);
        }
    }

	/**
	 * Runs on every showDialog. For DLG_TRACK_INFO it writes the title, falling back to
	 * track_has_no_title, and shows or hides the artist, album, year, trackInfoShoutcast and
	 * description sections by whether their text is non-empty. For DLG_GETTING_TRACK_INFO it
	 * starts the fetch that fits the item: StreamInfoTask for live streams, AssetInfoTask for
	 * assets, RemoteInfoTask otherwise.
	 */
	@Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
			case DLG_TRACK_INFO:
			{
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        String titleText;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText = trackInfoTitle;
                        else
                            titleText = getString(R.string.track_has_no_title);
                        titleView.setText(titleText);
                    }

                    // Show/hide the various detail lines based on whether we have data
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        // Show artist section
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide artist section
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        // Show album section
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide album section
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        // Show year section
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide year section
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        // Show shoutcast section
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide shoutcast section
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        // Show description section
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after the new description has been
                            // laid out; trackInfoScrollY is 0 for fresh info and the saved offset
                            // after rotation.
                            if (scroll != null)
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Hide description section
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
				break;
			}

			case DLG_GETTING_TRACK_INFO:
			{
				if (trackInfoItem != null)
				{
                    final AudioItem item = trackInfoItem;
                    // A live stream whose uri equals lastBadHtml gets StreamInfo.empty() directly,
                    // while any other uri starts a StreamInfoTask.
                    if (item.type.isLiveStream())
                    {
                        // A stream whose uri matches lastBadHtml is shown straight away with
                        // StreamInfo.empty() and no network request.
                        if (!isNewHtml(item.uri))
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        else
                        {
                            trackInfoItem = item;
                            final StreamInfoTask.TrackListener handler = new StreamInfoTask.TrackListener()
                            {
                                @Override
                                public void onStreamInfo(StreamInfo info)
                                {
                                    // showTrackInfo posts the dialog work to the handler.
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // Only codes -1 and -3 mean the server has no info for this
                                    // stream, so it is not asked again.
                                    if (code == -1 || code == -3)
                                        lastBadHtml = url;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(handler);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        final TrackInfoListener handler = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(DLG_GETTING_TRACK_INFO);

                                // Store data for dialog
                                trackInfoTitle = (info != null) ? info.title : item.title;
                                trackInfoArtist = (info != null) ? info.artist : item.artist;
                                trackInfoAlbum = (info != null) ? info.album : item.album;
                                trackInfoYear = (info != null) ? info.year : item.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                // Show dialog
                                showingTrackInfo = true;
                                showDialog(DLG_TRACK_INFO);
                            }
                        };

                        // The asset path is the playlist folder, a slash and the item uri when the
                        // folder is non-empty; for folder a and uri b.mp3 the descriptor is opened
                        // for a/b.mp3.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(handler);
                            infoTask = task;

                            try {
                                // Append path to track name
                                String filename = item.uri;
                                String path = (playlist != null) ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    path += "/";
                                    filename = path + filename;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[] { descriptor });
                            } catch (IOException e) {
                                // When the asset cannot be opened the fetch is abandoned: task and
                                // item are cleared and the progress dialog is removed without an
                                // info dialog.
                                e.printStackTrace();
                                infoTask = null;
                                // Lose the reference to the track item
                                trackInfoItem = null;
                                if (Radio265020.this.handler != null) {
                                    Radio265020.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DLG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(handler);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // No item to fetch; the removal is posted to the handler so it runs after this
                    // prepare call returns.
                    Handler handler = Radio265020.this.handler;
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DLG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

	/**
	 * The order matters: the broadcast manager must exist before onStart registers receivers, the
	 * control layout must be inflated before its buttons are looked up, and instance state must be
	 * restored before deciding how to get the playlist, since the restored flags feed that
	 * decision.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize variables
		broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title for display in the toolbar
        setToolbarTitle(R.string.Radio265020_activity_title);

        // Apply the RadioControls layout configuration to the MusicControls
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // With setInflatedId(View.NO_ID) the inflated root keeps whatever id the
            // radio_controls layout gives it.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
            {
                // The controls are optional, so just hide the stub
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons live in radio_controls, so they can only be found after the stub has been
        // inflated.
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        if (this.stopButton == null)
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);

        // Get the recycler view
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        // Create and set the layout manager here
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

		// Restore any previous instance state
		if (savedInstanceState != null)
		{
			// These keys must match the ones written in onSaveInstanceState.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown again through setTrackTitle, which also writes it
            // back into statusText.
            if (this.statusText != null)
                setTrackTitle(statusText);

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        // Check if we were started by another activity telling us to automatically start playing a track
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // Automatic playback is set up only on a fresh creation, so a rotation does not
            // restart a track; a launch from the notification never autoplays track 0.
            this.autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = startIntent.getBooleanExtra(LAUNCHED_FROM_NOTIFICATION, false);
        }
        this.autoPlayPending = (savedInstanceState == null && !fromNotification);

		// If there is no playlist manager data, load static list arrays
		if (!Radio265020_PlaylistManager.isLoadingOrExpanding(this))
		{
            // An expandable list is requested from the manager and arrives later through
            // PlaylistManagerReceiver; otherwise the list is built from the resource arrays now
            // and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio265020_track_types, R.array.Radio265020_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Force a reload while track info is being shown, otherwise allow a day old playlist
                long maxDeltaMillisecs = (this.showingTrackInfo || this.trackInfoItem != null)? 0 : (1000 * 60 * 60 * 24);  // 1 day
                // Example: with no track info pending the saved list is accepted when it is under
                // 86,400,000 ms, one day, old.
                loadPlaylist(maxDeltaMillisecs);
            }
            else
            {
                // Expand locally
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The path, source, modes and id match the values expandPlaylist sets, so a
                // locally built list and a manager-built list are set up alike.
                expander.path = "Radio265020/radio_playlist_1041433_437239_265020";
                Playlist.PlaylistExpander loadedExpander = expander
                    .fromResources(this, R.array.Radio265020_track_files, R.array.Radio265020_track_titles, R.array.Radio265020_track_descriptions, R.array.Radio265020_track_types)
                ;
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = getClass().getName();
                this.playlist = loadedExpander.build();
                updateList();
            }
		}
		else
        {
            // The manager is already loading or expanding; its broadcast will supply the playlist.
            // On a fresh launch the expandable flags are computed from the resources, otherwise
            // the restored values are kept.
            if (savedInstanceState == null)
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this, R.array.Radio265020_track_types, R.array.Radio265020_track_files);
            if (Radio265020_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
		}

        // Set the media volume, not ring volume, as the system default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize common ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded once here; onDelayedAdLoad loads it again.
        AdManager.loadContentAd(this, contentAdLayout);

        // The display rotation is recorded at creation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.rotation = display.getRotation();

        // -1 makes applyToolbarTheme take colors from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarTheme(-1);
    }

	@Override
	protected void setContentView()
	{
		// Hook called by the base class to pick the layout, which holds the recycler, the controls
		// stub and the ad layout used in onCreate.
		setContentView(R.layout.audio_main);
	}

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 leaves the controls' background alone, while the foreground is still
        // passed on, where -1 again means use the theme.
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list position, the player state and the current track each time the activity
        // leaves the foreground.
        savePlaybackState();

        this.retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled so its callback cannot show a dialog for a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status runs expandPlaylist again, a
        // SAVED status reloads the file when it is at least 86,400,000 ms old, and other statuses
        // change nothing.
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio265020_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist if it is older than a day
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a changed player preference is picked up.
        this.playbackType = PodcastPreferences.getPlayerType(this);

		// Binding with the START action and PLAYER_TYPE 3; the connection callback fills
		// audioService later, so UI updates that need the service happen from onServiceConnected.
		if (!this.serviceBound && !this.bindRequested)
		{
			this.bindRequested = true; // Avoid repeatedly binding if start is called again without bound

			Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, which onStop
		// restores, so repeated onStart calls register each receiver once.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
				broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
		}
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dalroren.radio.al.alam.Radio265020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265020.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalroren.radio.al.alam.Radio265020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalroren.radio.al.alam.Radio265020.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
		}

        // Shows the current state with whatever service reference is held; a first start has none
        // yet and this does nothing.
        refreshPlaybackState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, which would
        // save on its own.
        if (this.playlistExpandable && !Radio265020_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (this.cacheTask != null)
        {
            // Cancelling stops the cache walk between items and keeps onPostExecute from redrawing
            // the list.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound)
        {
            // bindRequested is reset with the unbind so the next onStart binds again.
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
		if (this.audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        this.blinkController.stop();
        // Pending progress updates are removed from both views because the updater may have been
        // posted on either one.
        if (this.seekBar != null)
            this.seekBar.removeCallbacks(this.progressUpdater);
        if (this.timeView != null)
            this.timeView.removeCallbacks(this.progressUpdater);

        // Dropping the cached views makes the next start look them up again and lets
        // refreshPlaybackState write the title afresh.
        this.titleView = null;
        this.seekBar = null;

        // A spinner that was showing is collapsed; a later expand starts it again.
        stopRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored offset is not written.
		if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;

        // retainingInstance is set here and cleared again in onPause.
        return super.onRetainCustomNonConfigurationInstance();
    }

    //////////////////////////////////////////////////////////////////
    // Helper methods

    private SharedPreferences getPlayerPreferences()
    {
        // All playback preferences of this activity live in one private file named by
        // AUDIO_ACTIVITY_PREFERENCES, separate from the per-activity file used for the list
        // position.
        return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * The stored preference wins; without one the shown playlist's mode, then the service's mode,
     * then SEQUENTIAL is used. A stored name that is no longer a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = (prefs != null) ? prefs.getString(PREF_PLAYLIST_SHUFFLE_MODE, null) : null;
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private boolean isPlayingThisPlaylist()
    {
        // False while the service is unbound or no list is shown; the AudioServiceReceiver ignores
        // every broadcast while this is false.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before Android M write-settings access is granted at install, so only M and later ask
        // Settings.System.canWrite.
        boolean settingsWritable = true;

        // Make sure we can write settings, if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            settingsWritable = Settings.System.canWrite(this);
        }

        return settingsWritable;
    }

    private boolean hasCellularPhone()
    {
        // Counts as a phone when no TelephonyManager is available; otherwise any phone type other
        // than PHONE_TYPE_NONE.
        boolean hasCellularPhone = true;

        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phone != null)
            hasCellularPhone = (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasCellularPhone;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise progressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        }
        else
            this.progressWhenReady = true;
    }
    private void stopRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        // progressWhenReady is cleared even without a menu item, so a pending request is dropped
        // too.
        this.progressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist. With a track it writes the now-playing title
     * while titleView is null, shows the position or 0:00 and restarts the one-second progress
     * chain while playing; without a track the time reads 0:00. The buttons then follow the
     * service's playing state.
     */
    private void refreshPlaybackState()
    {
        if (this.audioService != null && isPlayingThisPlaylist())
        {
            boolean showPlaying = audioService.hasTrack();
            if (showPlaying)
            {
                if (this.titleView == null)
                    setTrackTitle(this.audioService.getNowPlayingText());
                int progress = this.audioService.getPosition();
                if (progress != -1)
                    setCurrentTime(TimeFormatter.format(progress));
                else
                    setCurrentTime("0:00");

                // Update current time as long as we're visible
                if (audioService.isPlaying() && this.timeView != null)
                {
                    // Removing first keeps a single updater chain running even when this is called
                    // many times while playing.
                    Radio265020.this.timeView.removeCallbacks(this.progressUpdater);
                    Radio265020.this.timeView.postDelayed(this.progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }

            this.updatePlaybackControls(audioService.isPlaying());
        }
    }

    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            // getPreferences uses a file private to this activity, not the shared player
            // preferences, and updateList reads the list index back from it.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null)
                {
                    prefsEdit.putInt(PREF_LISTINDEX, listIndex);
                    if (playlist != null)
                    {
                        prefsEdit.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        prefsEdit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    // Show the playlist in the list view and start any pending automatic playback
    private void updateList()
    {
        // Creates the adapter on the first call, with this activity as all three listeners, and
        // otherwise swaps in the current playlist; then scrolls to the saved position and runs any
        // pending automatic play with the same start rule as onServiceConnected.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
                new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265020)
            );
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(PREF_LISTINDEX, 0);

            // Keep the last position in the list
            if (this.layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startPlaying =
                    audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist);
                if (startPlaying)
                    playTrack(autoPlayTrack);
                // The explicit track is consumed even when playback was not started, so it is
                // tried only once.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startPlaying =
                    audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist);
                if (startPlaying)
                    playTrack(0);
            }

            // Autoplay markers are cleared only when a playlist and a service are both present, so
            // an update before the service binds leaves them for onServiceConnected.
            autoPlayPending = false;
        }
    }

    private void setCurrentTime(String timeString)
    {
        // Looked up on first use because the time view sits in the controls layout inflated in
        // onCreate.
        if (this.timeView == null)
            this.timeView = (TextView) findViewById(R.id.time_current);
        if (this.timeView != null)
        {
            this.timeView.setText(timeString);
        }
    }

    private void setTrackTitle(String titleString)
    {
        // The text is stored before the view lookup so it is saved and restored even when the
        // title view is missing.
        this.statusText = titleString;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(titleString);
    }

    /**
     * False for a null uri or one equal to lastBadHtml; while lastBadHtml is null every non-null
     * uri counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(this.lastBadHtml));

    }

    /**
     * Moves the playlist's current index, takes the item from the adapter and returns when the
     * index has no item. With a service it hands over the list with autoplay off and sends a play
     * command for the index; if the service is not bound it binds with the same play intent and
     * leaves the UI update to onServiceConnected, otherwise it refreshes now. Nothing is sent
     * without a service.
     */
    private void playTrack(int trackIndex)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem newTrack = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (newTrack == null)
            return;

        // Start playing the selected track
        if (audioService != null)
        {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Force title to null; audio receiver will update after track starts playing
            this.titleView = null;

            // Make sure the audio service is bound, so we'll receive updates
            if (!this.serviceBound)
            {
                this.bindRequested = true; // Avoid repeatedly binding if start is called again without bound
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                // Updating UI handled when audio service binds
            }
            else
                refreshPlaybackState();
        }
    }

    //////////////////////////////////////////////////////////////////
    // Auto-play support

    // For notification activity interaction
    private static final String LAUNCHED_FROM_NOTIFICATION = "fromNotification";
    /**
     * Intent extra keys read in onCreate: the track to start automatically and whether the launch
     * came from the notification.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * -1 means no track requested; set from the start intent and reset once used.
     */
    private int autoPlayTrack = -1;

    //////////////////////////////////////////////////////////////////
    // Playlist manager

    private void savePlaylist()
    {
        // The playlist is handed over through the manager's static setCurrentPlaylist before the
        // SAVE intent is started, so the service finds it when it handles the intent.
        Intent intent = new Intent(
            "com.dalroren.radio.al.alam.Radio265020.PlaylistManager.action.SAVE",
            null, this, Radio265020_PlaylistManager.class
        );
        intent.putExtra(
            "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
            "Radio265020_playlist.json"
        );
        Radio265020_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Build an intent to expand the playlist
        Intent expandIntent = new Intent(
            "com.dalroren.radio.al.alam.Radio265020.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio265020_PlaylistManager.class
        );

        // Initialize a playlist expander with our parameters
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio265020.this);
        // These values match the locally built list in onCreate; the built list is handed to the
        // manager before the EXPAND intent is sent.
        expander.path = "Radio265020/radio_playlist_1041433_437239_265020";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // Hand the playlist to the Playlist Manager
        Radio265020_PlaylistManager.setCurrentPlaylist(expander.build());
        // The resource array ids are passed rather than their contents, so the manager reads the
        // files, titles, descriptions and types itself.
        expandIntent.putExtra(
            "com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio265020_track_files
        );
        expandIntent.putExtra(
            "com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio265020_track_titles
        );
        expandIntent.putExtra(
            "com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio265020_track_descriptions
        );
        expandIntent.putExtra(
            "com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio265020_track_types
        );
        expandIntent.putExtra(
            "com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME",
            "Radio265020_playlist.json"
        );
        // The manager saves after expanding, so the EXPANDED branch of the receiver does not save
        // again.
        expandIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
        startRefreshSpinner();
    }

    //////////////////////////////////////////////////////////////////
    // Context menu groups

	final static class ContextMenuCommands
	{
        /**
         * Group ids double as command codes in onContextItemSelected, so each value must stay
         * distinct.
         */
        public static final int GROUP_RINGTONE = 1;
        public static final int GROUP_NOTIFICATION = 2;
        public static final int GROUP_ALARM = 3;
        public static final int GROUP_SHARE = 4;
        public static final int GROUP_TRACK_INFO = 6;
        public static final int GROUP_PLAY = 11;
        public static final int GROUP_QUEUE = 12;
        public static final int GROUP_DELETE_FROM_CACHE = 13;
        public static final int GROUP_PLAY_FROM_LOCAL = 14;
        public static final int GROUP_PLAY_FAST_FORWARD_BUFFER = 15;

        public static final int GROUP_PLAYER_PAUSE = 16;
        public static final int GROUP_PLAYER_STOP = 17;
        public static final int GROUP_CANCEL_DOWNLOAD = 18;
        public static final int GROUP_DELETE_DOWNLOAD = 19;
	}

    //////////////////////////////////////////////////////////////////
    // Constants

    private static final String AUDIO_ACTIVITY_PREFERENCES = "com.dalroren.radio.al.alam.AudioActivity";

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    //////////////////////////////////////////////////////////////////
    // Preferences-related definitions

    private static final String PREF_LISTINDEX = "listIndex";
    /**
     * Keys in the per-activity preferences file written by savePlaybackState; the shuffle and
     * repeat keys below live in the shared player preferences.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

    // Per-playlist visuals
    private int foregroundColor = -536870913;
    /**
     * Both colors are replaced by applyToolbarTheme, which onCreate calls once and
     * onToolbarSwatchReady calls again.
     */
    private int accentColor = -536870913;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareVisible separately controls the toolbar share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    private static boolean enabled = true;

    /**
     * Passed to the service's setAutoPlay when onServiceConnected hands over or adopts a playlist.
     */
    private static final boolean autoPrefetch = false;
    private static final String ANALYTICS_AUDIO_CATEGORY_ID = "Radio";
    /**
     * Gives "radio_event", the lower-cased category "Radio" followed by "_event".
     */
    private static String analyticsEventName()
    {
        return ANALYTICS_AUDIO_CATEGORY_ID.toLowerCase() + "_event";
    }

    /**
     * 50 identifies the write-settings screen result; 1 to 3 are both the system permission
     * request codes and the keys that pick the ringtone type, so they must differ from 50 and from
     * each other.
     */
    private static final int REQUEST_ID_WRITE_MEDIA_PERMISSION = 50;
    private static final int REQUEST_ID_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_ID_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ID_ALARM_PERMISSION = 3;

    /**
     * Managed dialog ids handled in onCreateDialog and onPrepareDialog; any other id goes to the
     * base class.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    //////////////////////////////////////////////////////////////////
    // Audio service broadcast receiver

    public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates
		 * the title, buttons, blink timer and progress for Preparing, Stopped, Paused and Playing
		 * and then redraws the rows; POSITION_CHANGED moves the seek bar and time;
		 * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
		 * TRACK_CHANGED is registered but changes nothing here.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!Radio265020.this.isPlayingThisPlaylist())
                return;

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // A missing STATE extra or an unknown name makes valueOf throw.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
                switch (playerState)
                {
                    case Preparing:
                    {
                        // Update title based on current player status
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlaybackControls(true);

                        if (blinkController != null && timeView != null)
                        {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // Reset progress bar
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // Reset progress elements
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlaybackControls(false);

                        if (blinkController != null && timeView != null)
                        {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // When stopped the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    case Paused:
                    {
                        updatePlaybackControls(false);

                        if (blinkController != null)
                            blinkController.start();
                        break;
                    }

                    case Playing:
                    {
                        // Called when the state changes to playing
                        refreshPlaybackState();

                        updatePlaybackControls(true);

                        if (blinkController != null && timeView != null)
                        {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }

                // Update visuals based on music state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Row state depends on the playback state, so every row is redrawn after any state
                // change.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    final int seekPosition = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Otherwise, while the service is stopped and the
                // title does not already read no_track, the new text is replaced with an empty
                // title; for example a stopped service showing a track name and sending new text
                // gets a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
	}

	//////////////////////////////////////////////////////////////////
	// Private member variables
    private int rotation = -1;

	/**
	 * Set in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and nulled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there;
	 * showTrackInfo and onPrepareDialog use it for dialog work.
	 */
	private final Handler handler = new Handler();
}
