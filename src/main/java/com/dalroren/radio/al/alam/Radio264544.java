/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView and controls a bound
 * AudioService by sending it start-service intents. Local broadcasts from that service and from
 * Radio264544_PlaylistManager come back into receivers that update the title, time, buttons and
 * rows. The list is either built from resource arrays or loaded and expanded by the manager, which
 * hands it over through a static shared slot, and is then synced into the service. onStart binds
 * and registers receivers, and onStop saves, unbinds and unregisters. Row context menus add track
 * info lookups, ringtone setting behind permission steps, sharing and cache actions.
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
 * Activity for the radio screen. It is itself the row click and row context-menu listener for
 * AudioListAdapter, so the adapter is built with this as its listeners, and it is the click
 * listener for the transport buttons wired in onCreate.
 */
public class Radio264544 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean useDefaults = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Index handed to StationNames.getName when a share has no track text; it starts at -1 and
     * nothing in this class changes it.
     */
    int stationIndex = -1;
    /**
     * Service instance taken from the binder in onServiceConnected and dropped in onDestroy. It is
     * not cleared on disconnect or in onStop, so callers check it for null or use
     * isPlayingPlaylist rather than serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from onServiceConnected until onStop's unbind or a disconnect; onStart and playTrack
     * read it to avoid binding twice.
     */
    private boolean serviceBound;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set just before bindService so a second onStart while connecting does not bind again; only
     * onStop resets it, and only when the bind had completed.
     */
    private boolean serviceStarting;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and playlist row carried across the
     * write-settings screen and the storage-permission prompt; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private Playlist playlist;
    /**
     * Decide which entries the row context menu offers and which selections onContextItemSelected
     * acts on; only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * True when the resource track list needs expansion by the playlist manager. It enables the
     * refresh action, the save in onStop and the reload in onRestart, and it survives a restart
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Refresh action item while the options menu exists, else null; when null,
     * startRefreshAnimation sets startProgressWhenReady instead, and onCreateOptionsMenu replays
     * it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Phase of the paused-time blink; the ticker applies it and then flips it.
     */
    private boolean blinkVisible = false;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * URL of the last live stream whose info lookup failed, so onPrepareDialog skips asking it
     * again. It is volatile so a write from the lookup's error callback is seen by later reads on
     * any thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it.
     * onSaveInstanceState stores it with the dialog's scroll offset in trackInfoScrollY so the
     * next onCreate can restore both.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Row texts for dialog 2, filled by showTrackInfo or the TrackInfoListener built in
     * onPrepareDialog and read when dialog 2 is prepared; a null or empty value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running lookup started by onPrepareDialog for dialog 3, and the item it is for. Both are
     * cleared when a result arrives, when the progress dialog is cancelled or in onDestroy. A
     * non-null trackInfoItem is saved so a restart can tell that a lookup was under way.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    private TrackInfoLoader cacheUpdater;
    /**
     * Cancelled and dropped in onStop so a running pass stops touching the cache service.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    /**
     * Single Toast created lazily by showToast and reused for every message.
     */
    private Toast toast = null;
    /**
     * Text color for the player controls; it keeps this starting value until applyToolbarColor
     * runs from onCreate and again from onToolbarSwatchReady.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Last background color given to the control bar by onToolbarSwatchReady.
     */
    private int toolbarSwatch;
    /**
     * Views looked up by id on first use. titleView and seekBar are nulled in onStop, and
     * titleView also in playTrack, so the next use looks them up again; refreshPlayerUi rewrites
     * the title only while titleView is null.
     */
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last text put in the title view; it is saved across restarts and compared with the no-track
     * string to decide whether a stop clears the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuVisible = true;
    /**
     * Requests to start playback once both the playlist and the service are ready. autoPlayTrack
     * (a row, -1 for none) wins over autoPlayOnStart (row 0), and whichever of onServiceConnected
     * or refreshPlaylistView first sees both ready consumes them.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Handler bound to the thread that constructs the activity, the main thread; the lookup
     * callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Registers the three local receivers in onStart and unregisters them in onStop.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Connection for AudioService, bound from onStart and from playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service in its serviceReference; the cast assumes every bind
            // through this connection targets AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed at once, and the pause blink restarts because onStop stopped
            // it while unbound.
            refreshPlayerUi();
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // A service with no list gets this one. A service already on the same playlist (by
            // isSamePlaylist) keeps its own instance, which this activity and the adapter then
            // adopt. A service on a different list is left alone until the user plays something
            // here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's playlist instance so its current track and states are kept
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // Auto-play only when it would not cut something off: the service is stopped, or
                // paused on another list. For example, after adopting the service's paused copy of
                // this list, isSamePlaylist is true, so canAutoPlay is false and the paused track
                // stays.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The flags are cleared even when canAutoPlay is false, so a request is tried once
                // and not replayed on a later connection.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect, the cache service is pointed at its shared data file and asked to load
            // this screen's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Radio264544_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheUpdater is dropped together with the binding.
            cacheUpdater = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time according to blinkVisible and then flips it.
            // Starting from false, the first tick hides the time and the second shows it. Ticks
            // before the time view has been looked up do nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing, treating -1 as no position and
     * showing 0:00. It re-posts itself on the seek bar when one exists, else on the time view, and
     * stops re-posting once isPlaying is false, so a pause or stop ends the loop; onStop removes
     * it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then any of album, artist and year in parentheses
     * joined by commas, then the URI for remote items. For example, title "Song" with no album,
     * artist "Ann" and year "1999" gives "Song (Ann, 1999)". With no title the URI alone is used,
     * and a null item gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String newNowPlayingText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // The item's year, held here under the local name shoutcast.
                String shoutcast = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                if (hasAlbum || hasArtist || hasShoutcast) {
                    newNowPlayingText = trackTitle + " (";
                    if (hasAlbum) {
                        newNowPlayingText += album;
                        if (hasArtist) {
                            newNowPlayingText += ", " + artist;
                        }
                        if (hasShoutcast) {
                            newNowPlayingText += ", " + shoutcast;
                        }
                    } else {
                        if (hasArtist) {
                            newNowPlayingText += artist;
                            if (hasShoutcast) {
                                newNowPlayingText += ", " + shoutcast;
                            }
                        } else if (hasShoutcast) {
                            newNowPlayingText += shoutcast;
                        }
                    }
                    newNowPlayingText += ")";
                } else {
                    newNowPlayingText = trackTitle;
                }
                // Remote items get their URI appended after a space so the shared text points at
                // the stream.
                if (audioItem.isRemote()) {
                    if (newNowPlayingText.length() > 0) {
                        newNowPlayingText += " ";
                    }
                    newNowPlayingText += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    newNowPlayingText = audioItem.uri;
                }
            }
        }
        // Even an empty inner text goes through the listening_to format, so the result is that
        // resource's text and not the raw string.
        return getString(R.string.listening_to, newNowPlayingText);
    }

    /**
     * Continues a ringtone request once system settings can be written: it checks the storage
     * permission and either asks for it or sets the sound right away. The type code (1 ringtone, 2
     * notification, 3 alarm) doubles as the permission request code, so onRequestPermissionsResult
     * can tell which sound to set when the answer comes.
     */
    private void setRingtoneAfterPermission(int ringtoneType, int itemIndex) {
        // We save this state in case the permissions don't all get checked at once
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        int permissionCheck =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Explain why the permission is needed if the system asks for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // showConfirmDialog gives both buttons this listener, so which tells them
                        // apart. Only the positive button goes on to the system prompt, reusing
                        // pendingRequestCode as its request code, and every other outcome drops
                        // the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User chose OK
                                ActivityCompat.requestPermissions(Radio264544.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // User chose Cancel
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // User canceled the dialog
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt appears directly; the pending fields stay
                // set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already granted so set the ringtone
            switch (ringtoneType) {
                // Maps the menu's type code to RingtoneManager's type; any other code sets
                // nothing.
                case 1:
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared here because no later callback needs them on this path.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved list file, passing maxAge as
     * the MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent plIntent = new Intent("com.dalroren.radio.al.alam.Radio264544.PlaylistManager.action.LOAD", null, this,
                Radio264544_PlaylistManager.class);
        plIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264544_playlist.json");
        plIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(plIntent);
    }

    /**
     * Success path of a live-stream lookup. It clears the lookup state at once, then posts the
     * swap from progress dialog 3 to track info dialog 2 through handler, so the dialog calls run
     * on the main thread whatever thread the listener runs on.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcastSource = "";
                    // A lookup skipped for a known-bad stream passes StreamInfo.empty(); that
                    // reference, like null, leaves only the item title.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            // A song title, when present, goes two line breaks under the item
                            // title: "Station" and "Song" give "Station", an empty line, then
                            // "Song".
                            trackInfoTitle = audioItem.title + separator + separator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The first line says online when status is non-zero and offline
                        // otherwise; lines for current and unique listeners, peak, maximum and
                        // bitrate follow, each separated by the platform line separator.
                        shoutcastSource = getString(streamInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastSource;

                    // Stream results carry no artist, album or year, so those rows are emptied and
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Two-button confirm dialog: the same click listener serves OK and Cancel, while
     * cancelListener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause is shown only when playing is true and the service is on this screen's list; in every
     * other case play is shown. For example, another screen's list playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playlistIsPlaying = playing && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playlistIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playlistIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL other than the last failing stream; null counts as not worth asking.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Needs the bound cache service to resolve the path; a null or empty name counts as missing.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Points the service at newPlaylist while carrying over its current track and player state. If
     * the service's list neither matches the activity's playlist nor is the same playlist as
     * newPlaylist, it returns without touching the service. Otherwise the index comes from the
     * service when it still agrees with the service's current item, or is found in newPlaylist by
     * item and then by URI; an index not valid in newPlaylist leaves the list's own index.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // -1, or an item at that index that differs from the service's current item,
                    // means the service's index cannot be carried over as is.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service already had a list, so the row
                // indicators keep showing it.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no list simply receives newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The ticker runs until stopBlinking; the service connection and the receivers start it when
     * playback on this list is paused.
     */
    private void startBlinking() {
        if (blinkTicker != null) {
            blinkTicker.start();
        }
    }

    /**
     * Stops the ticker and forces the time visible, so a stop between ticks does not leave it
     * hidden; without a time view nothing is stopped.
     */
    private void stopBlinking() {
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, if one is present, and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Applies the shuffle mode to this list and to the service's list, which can be separate
     * instances, and stores it as PLAYLIST_MODE so getPlaylistMode returns it later; commit writes
     * synchronously. The toast appears only for a non-empty text, and the options menu passes
     * null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist listToUse = (audioService != null) ? audioService.getPlaylist() : null;
        if (listToUse != null) listToUse.shuffleMode = mode;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Same pattern for repeat: the service is updated through setRepeatMode, this list directly,
     * and the mode is stored as REPEAT_MODE in the settings file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null){
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Used before the storage step when system settings cannot yet be written. On OK it opens the
     * system write-settings screen for this package with request code 50; onActivityResult then
     * rechecks the grant and continues with the pending fields. Any other outcome clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        // We save this state in case the permissions don't all get checked at once
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User chose OK
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalroren.radio.al.alam"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // User chose Cancel
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                // User canceled the dialog
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the current one
     * instead of queueing another; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Looks the time view up on first use; if the layout has none, the text is dropped.
     */
    private void setCurrentTimeText(String newTime) {
        if (currentTimeView == null) currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(newTime);
    }

    /**
     * newColor -1 means take the text color from the toolbar theme, and any other value is used as
     * given; if the theme lookup yields 0, textColor keeps its previous value. The play, pause and
     * stop icons get an SRC_IN filter, which paints their shapes solid in textColor, and the title
     * and time text take the same color.
     */
    private void applyToolbarColor(int newColor) {
        if (newColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            textColor = newColor;
        }
        accentColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView img = (ImageView) this.findViewById(R.id.play);
        if (img != null) img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) this.findViewById(R.id.pause);
        if (img != null) img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView view = (TextView) this.findViewById(R.id.track_title);
        if (view != null) view.setTextColor(textColor);
        view = (TextView) this.findViewById(R.id.time_current);
        if (view != null) view.setTextColor(textColor);
        img = (ImageView) this.findViewById(R.id.stop);
        if (img != null) img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and a ringtone is not being set on a device without phone
     * service. Only then does SetRingtoneService receive the item, the playlist folder and the
     * RingtoneManager type; each failed check shows its own long toast instead.
     */
    private void setItemAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                        Toast.LENGTH_LONG)
                                .show();
                    } else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Don't allow ringtones on non-cellular phones
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts. Every action is ignored unless the service is
     * on this screen's list, so playback of another list does not drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) return;

            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown name, so the service must send one of
                // PlaybackState's names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing: the title comes from the service, pause is shown, the blink stops
                    // and the time resets.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: the controls reset, and the title is cleared unless it already
                    // shows the no-track message.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused: play comes back and the time blinks until the next state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so its rows can reflect the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, 0 when absent, and feeds the
                // seek bar when present and the time text.
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    int time = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no-track message. A non-empty text that arrives
                // after a stop is blanked unless no-track is still showing.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Once stopped, clear the text unless the status is still the initial "no track" message
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            } else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED passes through with no update; only ERROR reaches here, and it
                // shows the message in the title when one is sent.
                String errorMessage = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The freshly loaded list gets the current repeat and shuffle modes. It is then
            // synced with the service, shown, and saved back through the playlist manager.
            if ("com.dalroren.radio.al.alam.Radio264544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. The service gets the new list when it has none or was playing the old
                // copy of this list.
                boolean mustUpdatePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat carries over from the old list, or OFF when there is none; shuffle comes
                // from the saved setting.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                // The manager hands its result over through a static slot; null leaves the current
                // list in place.
                Playlist newPlaylist = Radio264544_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (mustUpdatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    // The blink restarts because the controls were just rebuilt for a paused
                    // track.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from resources by
                // expansion, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load but without the save, since expandPlaylist already
                // asked the manager to save after expanding; the spinner stops whether or not a
                // list came back.
                boolean mustUpdatePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio264544_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (mustUpdatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dalroren.radio.al.alam.Radio264544.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for an unknown status name. Only an expansion error stops the
                    // spinner; load and save errors change nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Negative positions are ignored; a tap plays the row and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio264544");
        }
    }

    /**
     * Group ids name the action and item ids carry the row, which onContextItemSelected reads
     * back; for example, sharing row 5 adds an entry with group 4 and id 5. Track info is offered
     * only when the row has an item, and ringtone also needs a device with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The text is also kept in statusText so onSaveInstanceState can restore it and the receiver
     * can compare it with the no-track message.
     */
    private void setTrackTitle(String title) {
        // Keep the current status text so it can be restored later
        statusText = title;
        if (titleView == null) titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Reconciles the cache service's record for each row with the files on disk, the network and
     * the player state, off the main thread. The activity field must be set before execute, since
     * doInBackground reads it without a check. It returns whether any record changed, and
     * onPostExecute redraws only then. The loops stop early once the task is cancelled, as onStop
     * does.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264544 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean didChangeProps = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // connectedToWifi decides whether a cached file still counts; connectedToCellular,
                // taken from isDownloadAllowed, decides whether queued downloads start.
                boolean connectedToWifi = NetworkState.isWifi();
                boolean connectedToCellular = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When another list is playing, currentItem is the empty item, so no row
                    // counts as current.
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsPlaying
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A row marked cached loses the mark when Wi-Fi is off or its file
                                // is gone; for example, a cached row with Wi-Fi off gets
                                // markCached(uri, false).
                                if (cacheItem.cached) {
                                    if (!(connectedToWifi && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.markCached(uri, false);
                                        didChangeProps = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached when on Wi-Fi with its
                                    // file present; otherwise its state drops to NONE.
                                    if (connectedToWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.markCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    didChangeProps = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING state left on a row that is not the current one is
                                // reset to STOPPED.
                                if (connectedToCellular && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    didChangeProps = true;
                                }
                            }
                            // The current row takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other player state
                            // leaves the row untouched.
                            if (playlistIsPlaying && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                service = activity.cacheService;
                                service.setItemStatus(uri, state);
                                didChangeProps = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached and downloaded checks run, and rows in
                    // other states are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (connectedToWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.markCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connectedToWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.markCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                didChangeProps = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so onPostExecute can read it back from the Object result.
            return new Boolean(didChangeProps);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // No redraw after cancellation or when nothing changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Selects the row on this list. Only when the adapter has an item there and the service is
     * connected does it give the service this list and start its play action with the row index;
     * the index is set even when nothing plays. titleView is nulled so refreshPlayerUi writes the
     * new title. Without a bound service it binds, and the connection then refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        AudioItem audioItem = (adapter != null) ?
                adapter.getItem(trackIndex) :
                null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            titleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Names a RingtoneManager type for messages; any other value throws, so callers pass only the
     * three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264544_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Starts a refresh. A playlist with the fixed path, the current shuffle mode, repeat off and
     * this class name as id is placed in the manager's shared slot. The EXPAND request points the
     * manager at the four resource arrays and asks it to save afterwards. The outcome comes back
     * as PLAYLIST_EXPANDED or ERROR; the spinner starts now and those broadcasts stop it.
     */
    private void expandPlaylist() {
        Intent plIntent = new Intent("com.dalroren.radio.al.alam.Radio264544.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264544_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264544/radio_playlist_1041433_437239_264544";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264544_PlaylistManager.setSharedPlaylist(expander.build());
        plIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264544_track_files);
        plIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264544_track_titles);
        plIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264544_track_descriptions);
        plIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264544_track_types);
        plIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264544_playlist.json");
        plIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plIntent);
        startRefreshAnimation();
    }

    /**
     * Attaches the list to the view, creating the adapter on first use and swapping its list
     * afterwards, then scrolls to the row saved by savePlaybackState. If the service is already
     * connected, it also runs any pending auto-play with the same rule as onServiceConnected;
     * otherwise the flags wait for the connection.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264544));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(savedIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // autoPlayOnStart is cleared only once both the list and the service exist.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; scroll position and player
     * state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved setting, this list's mode, the service's mode, then
     * SEQUENTIAL. valueOf throws if the saved name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null && playlist != null) {
            mode = playlist.shuffleMode;
        }
        if (mode == null && audioService != null) {
            mode = audioService.getShuffleMode();
        }
        if (mode == null) mode = Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    /**
     * Saves the first fully visible row (0 when none is), and the list's player state and current
     * index, to the activity's private preferences. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION) firstItemIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a list exists and the service's list is the same
     * playlist; most control paths gate on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view as the spinner. Before the menu exists, it records
     * the request for onCreateOptionsMenu instead.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressWhenReady = true;
            return;
        }
        startProgressWhenReady = false;
    }

    /**
     * Collapses the action view and drops any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Brings the title, time and buttons in line with the service, but only while it is on this
     * list. While playing, it restarts the one-second progress loop on the time view, removing any
     * pending run first so repeated calls do not stack updates.
     */
    private void refreshPlayerUi() {
        if (audioService == null) return;
        if (isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager through its shared slot and asks it to save it to this
     * screen's file.
     */
    private void savePlaylist() {
        Intent plIntent = new Intent("com.dalroren.radio.al.alam.Radio264544.PlaylistManager.action.SAVE", null, this,
                Radio264544_PlaylistManager.class);
        plIntent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", "Radio264544_playlist.json");
        Radio264544_PlaylistManager.setSharedPlaylist(playlist);
        startService(plIntent);
    }

    //---------------------------------------------------------//
    //                        Overrides                        //
    //---------------------------------------------------------//

    @Override
    protected void setContentView() {
        // Shared audio layout; the radio controls are inflated into its stub in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent candidates come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share is pinned to the action bar with its icon, or removed. The refresh item is kept only
     * when needRefreshAction is set, replaying a spinner requested before the menu existed;
     * otherwise it is removed and refreshMenuItem nulled so later spinner requests defer.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and saved
     * state is restored before the playlist decision that reads it. A list built from resources
     * exists before onStart binds the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        boolean showingCurrentTrackInfo = false;
        boolean alreadyGotStreamInfo = false;

        setToolbarTitle(R.string.Radio264544_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id the inflated layout already has.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            // If inflation returns nothing, the stub is hidden.
            if (inflatedView == null) musicControls.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that item changes do not change its own size.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Restores the dialog text, any pending lookup, the title, the spinner and refresh flags
        // and whether the list is expandable, using the keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingCurrentTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingCurrentTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup counts as already having stream info, which changes the max
            // age passed to loadPlaylist.
            if (trackInfoItem != null) alreadyGotStreamInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a rotation does not start playback
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only auto-play on a fresh start that wasn't triggered from the notification
        autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

        // While the manager is not loading, an expandable list is loaded through it, which falls
        // back to expansion when loading fails. Otherwise the list is built directly from the
        // resource arrays.
        if (!Radio264544_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264544_track_types, R.array.Radio264544_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 when track info was showing or being fetched, otherwise 86400000 ms
                // (24 hours).
                loadPlaylist(showingCurrentTrackInfo || alreadyGotStreamInfo ? 0L : 86400000L);
            } else {
                // A non-expandable list is built right away from the four resource arrays, with
                // the current shuffle mode, repeat off and this class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264544/radio_playlist_1041433_437239_264544";
                expander = expander.fromResources(this, R.array.Radio264544_track_files, R.array.Radio264544_track_titles, R.array.Radio264544_track_descriptions, R.array.Radio264544_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new request is made. A fresh start only
            // recomputes the expandable and refresh flags, and an expansion in progress shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264544_track_types, R.array.Radio264544_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio264544_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 takes the text color from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info: its view is inflated here and kept in trackInfoView for
     * onPrepareDialog to fill. Dialog 3 is an indeterminate progress dialog shown while a lookup
     * runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog clears showingTrackInfo so a later restart
                                // does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next lookup builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not read; instead the grant is rechecked.
     * When it is granted and a request is pending, the storage-permission step continues;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneAfterPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels a running lookup and drops the service reference; the unbind itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * success marks items handled here, and the rest go to the base class. The shuffle items leave
     * success false, so they are passed on after the mode changes; the repeat items count as
     * handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean success = false;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            case R.id.refresh:
                success = true;
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio264544");
                break;

            // Share text in order of preference: the service's now-playing text (unless it is the
            // no-track message) plus the URI of a remote item, then the current row through
            // buildNowPlayingText, then the station name.
            case R.id.share: {
                success = true;
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            StationNames.getName(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }

            // Sends the service's stop action; the controls change when the STATE_CHANGED
            // broadcast arrives.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            default:
                break;
        }

        if (!success) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Scroll position and player state are saved on every pause.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a dialog. For dialog 2 it fills every row and hides the heading,
     * separator and text of each empty one; for dialog 3 it starts a lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    // A missing or empty title shows the no-title message.
                    trackInfoTitleView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View tableFirstViewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparatorView = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (tableFirstViewArtistHeading != null) tableFirstViewArtistHeading.setVisibility(View.VISIBLE);
                    if (artistSeparatorView != null) artistSeparatorView.setVisibility(View.VISIBLE);
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setText(trackInfoArtist);
                        trackInfoArtistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableFirstViewArtistHeading != null) tableFirstViewArtistHeading.setVisibility(View.GONE);
                    if (artistSeparatorView != null) artistSeparatorView.setVisibility(View.GONE);
                    if (trackInfoArtistView != null) trackInfoArtistView.setVisibility(View.GONE);
                }
                View tableViewAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparatorView = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (tableViewAlbumHeading != null) tableViewAlbumHeading.setVisibility(View.VISIBLE);
                    if (albumSeparatorView != null) albumSeparatorView.setVisibility(View.VISIBLE);
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setText(trackInfoAlbum);
                        trackInfoAlbumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableViewAlbumHeading != null) tableViewAlbumHeading.setVisibility(View.GONE);
                    if (albumSeparatorView != null) albumSeparatorView.setVisibility(View.GONE);
                    if (trackInfoAlbumView != null) trackInfoAlbumView.setVisibility(View.GONE);
                }
                View tableViewYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparatorView = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (tableViewYearHeading != null) tableViewYearHeading.setVisibility(View.VISIBLE);
                    if (yearSeparatorView != null) yearSeparatorView.setVisibility(View.VISIBLE);
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setText(trackInfoYear);
                        trackInfoYearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableViewYearHeading != null) tableViewYearHeading.setVisibility(View.GONE);
                    if (yearSeparatorView != null) yearSeparatorView.setVisibility(View.GONE);
                    if (trackInfoYearView != null) trackInfoYearView.setVisibility(View.GONE);
                }
                View tableViewShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (tableViewShoutcastHeading != null) tableViewShoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastSeparatorView != null) shoutcastSeparatorView.setVisibility(View.VISIBLE);
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setText(trackInfoShoutcast);
                        trackInfoShoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableViewShoutcastHeading != null) tableViewShoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastSeparatorView != null) shoutcastSeparatorView.setVisibility(View.GONE);
                    if (trackInfoShoutcastView != null) trackInfoShoutcastView.setVisibility(View.GONE);
                }
                View tableViewDescriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparatorView = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (tableViewDescriptionHeading != null) {
                        tableViewDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparatorView != null) {
                        descriptionSeparatorView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setText(trackInfoDescription);
                        trackInfoDescriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it applies after the dialog lays out the
                        // description.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (tableViewDescriptionHeading != null) tableViewDescriptionHeading.setVisibility(View.GONE);
                    if (descriptionSeparatorView != null) {
                        descriptionSeparatorView.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionView != null) trackInfoDescriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for trackInfoItem: stream info for streams, asset
            // metadata for bundled files, and remote metadata otherwise. Each listener ends by
            // swapping dialog 3 for dialog 2.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // A live stream is asked only when its URI is not the last failing one; a
                // known-bad stream goes straight to dialog 2 with the title alone.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                            @Override
                            public final void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // A stream whose server has no info is not asked again.
                                if (code == -3 || code == -1) {
                                    // Only one URL is remembered, so each new failure with these
                                    // codes replaces the previous one.
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            // Clears the lookup state first, then posts the swap from dialog 3 to
                            // dialog 2; a null info gives empty artist, album and year.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Handler h = handler;
                            if (h != null) {
                                h.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled tracks are read from the app assets, under the playlist folder when
                    // one is set: folder "songs" and URI "a.mp3" open "songs/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String trackFileName = audioItem.uri;
                            String baseFolder = playlist != null ? playlist.folder : null;
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                trackFileName = baseFolder + "/" + trackFileName;
                            }
                            assetTask.execute(getAssets().openFd(trackFileName));
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the lookup and removes the
                            // progress dialog without showing info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Handler h = handler;
                            if (h != null) {
                                h.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Every other item is looked up by its URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no item to look up, such as after a restart without a pending lookup, the
                // progress dialog is just removed.
                Handler h = handler;
                if (h != null) {
                    h.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * For expandable lists, returning from the background refreshes ads and reloads according to
     * the manager's stored status: an expanded list is expanded again and a saved one is loaded
     * with a 24-hour max age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio264544_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the instance is being kept across a configuration change; the next onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate restores. The pending item is written only while a lookup runs, so
     * its presence tells onCreate that one was under way; the scroll offset is read live from the
     * dialog's scroll view while it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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

    /**
     * Binds to the audio service and registers the three local receivers, which onStop
     * unregisters. A non-null receiver field means it is already registered, so repeated starts do
     * not register twice. The closing refreshPlayerUi does nothing until the service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            // The bind carries the START action and player type 3, the same player type used for
            // every request this screen sends.
            serviceStarting = true;
            Intent startIntent = new Intent("com.dalroren.radio.al.alam.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalroren.radio.al.alam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalroren.radio.al.alam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalroren.radio.al.alam.Radio264544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalroren.radio.al.alam.Radio264544.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Reverses onStart: it saves an expandable list unless the manager is already saving, cancels
     * the cache sync, unbinds, unregisters the receivers, and stops the blink, the progress loop
     * and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio264544_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            // serviceStarting is reset only here, so the next onStart binds again.
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking resumes from onServiceConnected when the service is bound again while paused.
        stopBlinking();
        // The progress loop may be posted on either view, so it is removed from both.
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);

        // The views are nulled so the next start looks them up again and refreshPlayerUi rewrites
        // the title.
        titleView = null;
        seekBar = null;

        // Make sure we stop a refresh indicator when leaving the activity
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged. The text color is passed on,
     * where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int newSwatch, int newTextColor) {
        if (newSwatch != -1) {
            toolbarSwatch = newSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarSwatch);
        }
        applyToolbarColor(newTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches on the group id set by onCreateItemContextMenu and reads the item id as the row.
     * An item id of -1 means no row and goes to the base class, as do unknown groups. Every known
     * group returns true even when its checks lead to no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Storing the item before showDialog(3) lets onPrepareDialog start the lookup for it.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem itemForInfo = playlist.getItem(itemId);
                    if (itemForInfo != null) {
                        itemForInfo.type.isLiveStream();
                        trackInfoItem = itemForInfo;
                        this.showDialog(3);
                    }
                }
                return true;

            // Ringtone, notification and alarm follow the same two steps: the write-settings grant
            // on Android M and up, then the storage permission, with the type code carried along.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        setRingtoneAfterPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        setRingtoneAfterPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        setRingtoneAfterPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;

            // The row's text is built as in buildNowPlayingText, with the station name as
            // fallback, and sent to a plain-text share chooser.
            case 4:
                // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Download, then play. A PLAY intent for the audio service is wrapped in a
            // PendingIntent for the cache service to fire when the download is done. It carries
            // the row, the player type, the playlist id, the manager prefix, the title and a
            // pending reload of the list file. Each PendingIntent gets its own RequestCodes.next()
            // value so the system does not treat the two as the same one.
            case 11:
                // Download and play when the download is done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;
                        Intent startDownloadIntent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY",
                                null, this, AudioService.class);
                        startDownloadIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", itemId);
                        startDownloadIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (localPlaylist != null) {
                            startDownloadIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        startDownloadIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264544_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startDownloadIntent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", title);
                        }
                        Intent plIntent = Radio264544_PlaylistManager.createLoadIntent(this, "Radio264544_playlist.json");
                        PendingIntent plPIntent = PendingIntent.getService(this, RequestCodes.next(), plIntent, 0);
                        startDownloadIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", plPIntent);
                        PendingIntent cachePIntent = PendingIntent.getService(this, requestCode, startDownloadIntent, 0);
                        if (cachePIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent starts the cache service with autoplay on.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, cachePIntent);
                        } else {
                            Intent catchIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            catchIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            catchIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                            catchIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", cachePIntent);
                            startService(catchIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264544");
                    }
                }
                return true;

            // Queue only: the same route as the previous case, with autoplay off and no play
            // intent.
            case 12:
                // Queue a download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;

            // Cancelling needs the bound cache service; nothing is sent otherwise.
            case 13:
                // Cancel a download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Both groups play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264544");
                return true;

            // Pause, and stop below, act only on the row that is current on the list the service
            // is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            // Resets saved progress to 0. The current playing row is stopped first, and its
            // progress is reset when the cache service is bound; any other row is reset only
            // through a bound cache service. The list redraws after either.
            case 18:
                // Clear the cached state of the item
                if (audioService != null && playlist != null) {
                    boolean actionPerformed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        actionPerformed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemId), 0);
                        actionPerformed = true;
                    }
                    if (actionPerformed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletion goes to the bound cache service, or else through a DELETE intent that
            // starts it.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent clearCacheIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        clearCacheIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                        startService(clearCacheIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Handles the transport and mode buttons. Play restarts the service on this list at the
     * current index, or 0 without a list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio264544");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service while it is on this list; otherwise they
                // only move the highlighted row locally and redraw.
                if (isPlayingPlaylist()) {
                    Intent goPrevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(goPrevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent goNextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(goNextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistMode,
                // with a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its toast; with no list the cycle starts from OFF.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 come from setRingtoneAfterPermission and map to ringtone,
     * notification and alarm. An empty result array counts as denied. The pending fields are
     * cleared after any result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

}
