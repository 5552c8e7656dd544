/*
 * Lists the stations of one radio playlist and drives their playback through a bound AudioService,
 * keeping the list rows, the title and time display and the play, pause and stop buttons in step
 * with the service. onCreate either builds the playlist straight from resource arrays or asks the
 * Radio264121_PlaylistManager service to load or expand it. That answer comes back as a local
 * broadcast to PlaylistManagerReceiver, which swaps in the new playlist and reconciles it with the
 * service through applyServicePlaylistState. onStart binds the audio service and registers three
 * local receivers, and onStop unbinds, unregisters them and cancels background work, so
 * service-driven updates arrive only between those two calls. Once both sides agree it is the same
 * playlist, the activity and the service share one Playlist object, and isServicePlaylist gates
 * the receivers' and refreshPlaybackUi's updates on that agreement.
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
 * An activity for playing Internet radio streams from a playlist and for
 * showing information about the items on the playlist.
 */
public class Radio264121 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Create a suggested name for a Radio264121-related analytics event.
     * @return a suggested name for a Radio264121-related analytics event.
     */
    private static String getAnalyticsEventName() {
        // Lowercasing the literal gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * <p>
     * A toast for displaying messages.
     * </p><p>
     * We keep a persistent reference to the toast object so that a new message
     * replaces the one currently shown instead of being queued after it.
     * </p>
     */
    private Toast toast = null;

    /**
     * Displays a short, ephemeral message in a toast.
     * @param message the message to display.
     */
    private void showToast(String message) {
        // A null or empty message returns at once, so no toast is created or shown for it.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text and then reused; later calls only
                // replace its text and show it again, which is what lets a new message take the
                // place of the visible one.
                toast = Toast.makeText(Radio264121.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks whether parent activities are reachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean flagEnabled = true;

    /**
     * @see AndromoActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the single static checker shared by every instance of this
        // activity, with "material" as the key it is given.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * @see AndromoActivity#getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent classes come from a string array resource, so changing which
        // parents exist means editing that resource rather than this method.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @see AndromoActivity#getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource that onCreate passes to setToolbarTitle,
        // so the two stay identical.
        return getString(R.string.Radio264121_activity_title);
    }

    /**
     * @see AndromoActivity#getActivityTypeForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * @see AndromoActivity#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @see AndromoActivity#isDetailActivity()
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @see AndromoActivity#getHandleCustomWindowColor()
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @see AndromoActivity#onToolbarSwatchReady(int, int)
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        // A title color of -1 means the swatch supplied none; the music-controls background is
        // then left as it is, but applyThemeColors still runs with whatever body color arrived.
        if (titleTextColor != -1) {
            this.toolbarColor = titleTextColor;
            // The controls container is looked up on each call rather than cached, and may be
            // absent when the controls stub was not inflated, which is why it is null-checked
            // before coloring.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // If bodyTextColor is -1, applyThemeColors reads the color from the toolbar theme instead
        // of using this value.
        applyThemeColors(bodyTextColor);
    }

    /**
     * The background color of the music controls.
     */
    private int toolbarColor;

    /**
     * The color we're using to tint parts of the user interface. It's
     * either taken from the toolbar theme or set from the given body
     * text color.
     */
    private int themeColor = -536870913;

    /**
     * A color similar to the theme color, adjusted with the toolbar theme.
     */
    private int themeColorAlt = -536870913;

    /**
     * Applies colors to user interface elements based on the theme color.
     * @param bodyTextColor the color to use, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int bodyTextColor) {
        // -1 is the "no color given" value: the text color of the toolbar theme is used instead.
        // When no toolbar theme is set (resource id 0), themeColor keeps its previous value, which
        // on the first call is the field's starting value.
        if (bodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = bodyTextColor;
            }
        } else {
            themeColor = bodyTextColor;
        }

        // themeColorAlt starts as a copy of themeColor and is replaced by the toolbar theme's
        // accent color when that theme exists, with themeColor handed to getAccentColor as the
        // value to fall back on.
        themeColorAlt = themeColor;
        // The theme id is fetched again here because the first lookup only happens inside the -1
        // branch above.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        // Each view is looked up by id and colored only if it exists; SRC_IN tinting draws the
        // icon in themeColor while keeping its own transparency, and the title and time texts get
        // the same color so the controls match.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeLabel = (TextView)findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(themeColor);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist shown in the list.
     */
    private Playlist playlist;

    /**
     * If true, once the playlist is loaded, it will start playing immediately.
     */
    private boolean autoPlayOnStart;

    /**
     * An index, if any, of a track to play immediately.
     * The value is -1 when there is no such track.
     */
    private int autoPlayTrack = -1;

    /**
     * The station index used to name the station in share text
     * when no track text is available.
     */
    int fallbackStationId = -1;

    /**
     * Holds the last stream URL whose info request failed with code -1 or -3; isNewHtml compares
     * against it so the track info dialog skips a repeat request for that stream. It survives
     * recreation through the saved state key "LastBad7Html", and is volatile so a write made on
     * another thread is seen by later reads.
     */
    volatile private String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager service rather than being built
     * directly in onCreate; it decides whether onRestart reloads or expands, whether onStop saves
     * the playlist file, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * A recycler view for listing the media files.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager for the recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * A reference to the service we're bound to.
     */
    private AudioService audioService;

    /**
     * Broadcast receiver for receiving notifications from AudioService.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Broadcast receiver for receiving notifications from SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Broadcast receiver for receiving notifications from the playlist manager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * An app-internal broadcast manager used to receive broadcasts from the
     * audio, ringtone and playlist services.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Returns true if a cache file exists for the given relative cache path.
     * @param cachePath the path of the cache file relative to the cache.
     * @return true if the cache file exists on the file system.
     */
    private boolean cacheFileExists(String cachePath) {
        // Returns false without touching the file system when the cache service is not bound yet
        // or the path is null or empty; otherwise the relative path is turned into a full path by
        // the cache service and checked on disk.
        return audioCacheService != null && cachePath != null && cachePath.length() > 0
                && new File(audioCacheService.getFilePath(cachePath)).exists();
    }

    /**
     * Task that synchronizes the audio cache states with the playlist items.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; it has to be assigned before
         * the task runs, since doInBackground and onPostExecute use it without a null check.
         */
        Radio264121 activity;

        /**
         * Synchronizes the cache info table by scanning the entire playlist.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // A scan needs both a playlist and a bound cache service; network state is sampled
            // once so the whole pass judges every item against the same Wi-Fi and download-allowed
            // answers.
            Playlist playlist = activity.playlist;
            boolean needList = false;
            if (playlist != null && activity.audioCacheService != null) {
                // networkIsWifi decides whether a cached file still counts as present, while
                // networkIsConnected decides whether queued downloads are handed back to the cache
                // service.
                boolean networkIsWifi = NetworkState.isWifi();
                boolean networkIsConnected = NetworkState.isDownloadAllowed();
                // With a bound audio service the pass also reconciles the playing, streaming and
                // paused states with the service's current item; the else branch below only
                // reconciles the cached and downloaded flags.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing some other playlist, the current item for
                    // matching is AudioItem.empty(), so no entry of this playlist is treated as
                    // the one being played.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    needList = false;
                    // isCancelled is checked on each iteration, so the cancel(true) issued by
                    // onStop ends the scan between items rather than after the whole playlist.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            // Only items the cache service reports as available are reconciled;
                            // other items are left untouched by this part of the loop.
                            if (activity.audioCacheService.isAvailable(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
                                if (cacheItem.cached) {
                                    // Clear the cached flag if the cache file is gone.
                                    if (!(networkIsWifi && activity.cacheFileExists(cacheItem.fileName))) {
                                        // The item loses its cached flag when the file is missing
                                        // or the device is not on Wi-Fi, and the list is marked
                                        // for a redraw.
                                        activity.audioCacheService.markCached(filePath, false);
                                        needList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkIsWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(filePath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    needList = true;
                                }
                                // QUEUED items are handed to the download queue again when
                                // downloads are allowed, but only if they are downloadable and not
                                // live streams.
                                CacheItem.CacheState oldState = cacheItem.state;
                                if (networkIsConnected && oldState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // The item is marked as playing but is no longer the current item.
                                    activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                    // An item still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED so its row stops
                                    // showing playback.
                                    needList = true;
                                }
                            }
                            // For the service's current item, the service's state is written last
                            // and so wins over what was set above: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped service leaves the item as
                            // the earlier steps set it.
                            if (samePlaylist && isCurrentItem) {
                                // Make the cache item reflect the state of the audio service.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PLAYING);
                                    }
                                    needList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PAUSED);
                                    needList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service: cached items whose file is still there on Wi-Fi
                    // are skipped, items that are neither cached nor DOWNLOADED are skipped, and
                    // every other available item gets its flag fixed and sets needList.
                    int itemCount = activity.playlist.size();
                    needList = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
                                if (cacheItem.cached) {
                                    if (networkIsWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markCached(filePath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkIsWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markCached(filePath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the updates above, since both
                                // no-change cases leave the iteration through continue.
                                needList = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The flag is boxed because the task uses the raw AsyncTask type; onPostExecute
            // unboxes it again.
            return new Boolean(needList);
        }

        /**
         * @see AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so it may touch the adapter; a cancelled task
            // or a false result leaves the list alone. notifyDataSetChanged redraws all rows
            // because the scan does not record which rows changed.
            Boolean updateList = (Boolean)result;
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * @see AsyncTask#onCancelled()
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * A reference to the task that synchronizes the cache table.
     */
    private CacheSyncTask cacheTask;

    /**
     * The audio cache service, which maintains the audio files cached on disk
     * and downloads new files.
     */
    private AudioCacheService audioCacheService;

    /**
     * Whether or not the activity is bound to the audio service.
     * @see android.content.ContextWrapper#bindService(Intent, ServiceConnection, int)
     */
    private boolean serviceBound = false;

    /**
     * True if we've invoked bindService() but have not yet received a callback.
     * @see android.content.ContextWrapper#bindService(Intent, ServiceConnection, int)
     */
    private boolean serviceBinding = false;

    /**
     * Whether or not the activity is bound to the audio cache service.
     * @see android.content.ContextWrapper#bindService(Intent, ServiceConnection, int)
     */
    private boolean cacheBound;

    /**
     * A connection to the audio cache service.
     * @see android.content.ContextWrapper#bindService(Intent, ServiceConnection, int)
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the cache service; selectFile is called with
            // "audio_cache.dat" first, and requestLoad then asks for this activity's own
            // "Radio264121_cache.dat".
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            String cacheFile = "Radio264121" + "_cache.dat";
            audioCacheService.requestLoad(cacheFile);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Marks the cache service as unbound and drops the track info session object.
            cacheBound = false;
            serviceSession = null;
        }
    };

    /**
     * Returns the name of the type of sound for the specified RingtoneManager type.
     * @param ringtoneType a RingtoneManager type.
     * @return the name of the type of sound for the specified RingtoneManager type.
     */
    private String getSoundTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to their display strings; for example TYPE_ALARM
        // gives R.string.alarm_sound. Any other value throws IllegalArgumentException, so callers
        // may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
        String soundType;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundType;
    }

    /**
     * Requests a command be executed that sets the specified track as a ringtone or sound.
     * @param trackIndex the index of the track.
     * @param ringtoneType the type of ringtone.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // The checks run in order: external storage mounted, playlist present, index valid, item
        // not a live stream, and telephony for ringtones. The first one that fails shows a long
        // toast naming the problem and no service is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An index outside the playlist yields a null item, which ends in the "could not
                // get selected item" toast below.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // RingtoneManager.TYPE_RINGTONE has the value 1, so a device without
                        // telephony is refused only for ringtones and can still set notification
                        // or alarm sounds.
                        if (hasTelephony() || ringtoneType != 1) {
                            // The item, its playlist folder and the sound type are passed to
                            // SetRingtoneService as extras; its outcome comes back as a local
                            // broadcast picked up by SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Live streams cannot become a sound; getSoundTypeName fills in which kind
                        // of sound was asked for.
                        String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A TextView to display the track title and media status.
     */
    private TextView trackTitleView;

    /**
     * The text of the currently-selected track or its status.
     */
    private String statusText;

    /**
     * A TextView to display the current track time position.
     */
    private TextView timeCurrentView;

    /**
     * Sets the text of the timeCurrentView TextView.
     * @param timeString a string containing the current track time.
     */
    private void setTimeText(String timeString) {
        // The view is found lazily on first use; if the current layout lacks it the call does
        // nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * A SeekBar to display track progress.
     */
    private SeekBar seekBar;

    /**
     * Whether or not the blinking text is on or off.
     */
    private boolean blinkVisible;

    /**
     * A timer that toggles the current time text on and off,
     * creating a blinking effect.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Runs on each BlinkTimer tick: it shows the time text when blinkVisible is true and hides
        // it when false, then flips the flag, so successive ticks alternate. Nothing happens until
        // timeCurrentView has been looked up.
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A button to start playing.
     */
    private ImageButton playButton;

    /**
     * A button to pause playing.
     */
    private ImageButton pauseButton;

    /**
     * A button to stop the player.
     */
    private ImageButton stopButton;

    /**
     * A handler for posting UI operations on the main app thread.
     */
    private final Handler handler = new Handler();

    /**
     * Whether or not to always show the share button.
     */
    private boolean showShareButton = true;

    /**
     * When true, the context menu offers setting the track as a ringtone, and
     * onContextItemSelected checks this flag again before acting; with false the option is neither
     * shown nor acted on.
     */
    private boolean canSetRingtone = false;

    /**
     * Same role as canSetRingtone for the notification sound option.
     */
    private boolean canSetNotificationSound = false;

    /**
     * Same role as canSetRingtone for the alarm sound option.
     */
    private boolean canSetAlarmSound = false;

    /**
     * Whether or not to show the share option on the context menu.
     */
    private boolean canShare = true;

    /**
     * The player type taken from the podcast preferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * A Dialog for displaying track information.
     */
    private static final int METADATA_INFO_DIALOG_ID = 2;

    /**
     * A Dialog for showing a spinner that the user can cancel
     * while we're getting track information.
     */
    private static final int METADATA_PROGRESS_DIALOG_ID = 3;

    /**
     * Whether or not the track info dialog is being shown.
     */
    boolean showingTrackInfo;

    /**
     * The title to show in the track info dialog.
     */
    String trackInfoTitle;

    /**
     * The album to show in the track info dialog.
     */
    String trackInfoAlbum;

    /**
     * The artist to show in the track info dialog.
     */
    String trackInfoArtist;

    /**
     * The release year to show in the track info dialog.
     */
    String trackInfoYear;

    /**
     * The shoutcast stream info to show in the track info dialog.
     */
    String trackInfoShoutcast;

    /**
     * The description to show in the track info dialog.
     */
    String trackInfoDescription;

    /**
     * The scroll position inside the track info dialog.
     */
    int trackInfoScrollY;

    /**
     * The content view of the track info dialog.
     */
    private View trackInfoView;

    /**
     * An audio item for which we are obtaining metadata info.
     */
    AudioItem pendingAudioItem;

    /**
     * A handle to the task we are using to obtain metadata info.
     */
    TrackInfoTask infoTask;

    /**
     * A session object that is cleared when the cache service disconnects.
     */
    private TrackInfoLoader serviceSession;

    /**
     * The MenuCodeInfo sound code waiting on a permission dialog, the write-settings screen or a
     * storage permission request; -1 means nothing is pending. Every cancel or deny path resets it
     * to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * The track index that goes with pendingRequestCode; -1 when nothing is pending, and both are
     * reset together.
     */
    private int pendingRequestArg = -1;

    /**
     * The default display's rotation as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * A reference to the refresh menu item we replace with a progress spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * True if the refresh action should show progress once it is available.
     */
    private boolean progressPending;

    /**
     * True if the refresh action should be shown.
     */
    private boolean refreshPending;

    /**
     * Loads the playlist from local storage.
     * @param maxAge the maximum age of the saved playlist in milliseconds.
     */
    private void startPlaylistLoad(long maxAge) {
        // Asks the playlist manager service to load "Radio264121_playlist.json", the same file
        // savePlaylistFile writes and expandPlaylist asks to save. The reply arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver falls back to expandPlaylist on
        // the latter. Callers pass 86,400,000 ms (one day) or 0 as maxAge.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264121.PlaylistManager.action.LOAD", null, Radio264121.this, Radio264121_PlaylistManager.class);
        String filename = "Radio264121" + "_playlist.json";
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows either the play or the pause button.
     */
    private void updateControlButtons(boolean useSeekBar) {
        // The pause button shows and the play button hides only when useSeekBar is true and the
        // service is playing this playlist; in every other case play shows and pause hides. For
        // example, a Paused broadcast passes false, so play becomes visible.
        boolean multiMode = useSeekBar && isServicePlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (multiMode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (multiMode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Displays detailed track information in a dialog.
     * @param audioItem an audio item for which to display status information.
     * @param streamInfo a populated StreamInfo object.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Clearing the task and pending item first marks the request as finished, so
        // onSaveInstanceState no longer stores "GettingTrackInfo". The dialog work is posted to
        // the main-thread handler, which lets this method be called from the info task's callback.
        infoTask = null;
        pendingAudioItem = null;
        Runnable taskDisplay = new Runnable() {
            public void run() {
                removeDialog(METADATA_PROGRESS_DIALOG_ID);
                String streamDetails;
                // A null result or the shared StreamInfo.empty() instance (compared by identity)
                // gives just the item title and no stream section. Otherwise the song title
                // follows two line breaks, and the stream section lists status, current and unique
                // listeners, peak, maximum and bitrate, one per line; a status of 0 reads as
                // offline, any other value as online.
                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    String title = audioItem.title;
                    if (streamInfo.getSongTitle().length() > 0) {
                        title += newline + newline + streamInfo.getSongTitle();
                    }
                    trackInfoTitle = title;
                    streamDetails = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                    streamDetails += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline;
                    streamDetails += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline;
                    streamDetails += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline;
                    streamDetails += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                } else {
                    trackInfoTitle = audioItem.title;
                    streamDetails = "";
                }
                trackInfoShoutcast = streamDetails;
                // Streams carry no artist, album or year, so these are set empty and
                // onPrepareDialog hides their sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog leads to onPrepareDialog, which reads these fields into the view, so
                // they all have to be set before this call.
                showDialog(METADATA_INFO_DIALOG_ID);
                isNewHtml(audioItem.uri);
            }
        };
        if (handler != null) {
            handler.post(taskDisplay);
        }
    }

    /**
     * An on-click callback handler for the refresh button.
     * @return true to consume the event, otherwise false.
     */
    private boolean refreshListOptionsMenuItem() {
        // Saves the scroll position and playback state, then has the playlist rebuilt from
        // resources by the manager service; the list updates when PLAYLIST_EXPANDED arrives, and
        // the spinner shows in the meantime.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio264121");
        return true;
    }

    /**
     * An on-click callback handler for share button.
     * @return true to consume the event, otherwise false.
     */
    private boolean shareListOptionsMenuItem() {
        // The share text is chosen in order: the service's now-playing text plus the URI for a
        // remote item; else the playlist's current item through buildListeningText; else the
        // station name for fallbackStationId. For example, now-playing "Song A" on a remote item
        // gives the listening_to text for "Song A", a space, then the item's URI.
        String trackTitle = "";
        if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            // The no_track text is not shared as a title, so a service with nothing playing falls
            // through to the URI or the station name.
            if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                trackTitle = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += audioItem.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            trackTitle = buildListeningText(playlist.getCurrentItem());
        }
        // When neither source gave any text, the station name is shared instead, so the share
        // sheet never opens with an empty message.
        if (trackTitle.length() == 0) {
            trackTitle = getString(R.string.listening_to, StationNames.getName(this, fallbackStationId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
        startActivity(intent);
        return true;
    }

    /**
     * An on-click callback handler for stop button.
     * @return true to consume the event, otherwise false.
     */
    private boolean stopListOptionsMenuItem() {
        // Stopping goes through the service's own stop action started as a service command;
        // without a bound service nothing happens, but the item still counts as handled.
        if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        return true;
    }

    /**
     * An on-click callback handler for shuffle mode menu items.
     * @param shuffle true to shuffle, false for sequential order.
     * @return always false, so the superclass also handles the item.
     */
    private boolean shuffleOrderOptionsMenuItem(boolean shuffle) {
        // Returns false so onOptionsItemSelected also passes the item on to the superclass after
        // the order is changed.
        if (shuffle) {
            setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
        } else {
            setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        return false;
    }

    /**
     * An on-click callback handler for repeat mode menu items.
     * @param newMode the repeat mode to set.
     * @return true to consume the event, otherwise false.
     */
    private boolean repeatModeListOptionsMenuItem(Playlist.RepeatMode newMode) {
        // Each mode needs a playlist; without one the item is reported unhandled so the superclass
        // gets it. setRepeatMode updates the service, the playlist and the stored preference, and
        // a null message means no toast.
        boolean handled = true;

        switch (newMode) {
            case OFF:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case ONE_TRACK:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case ALL_TRACKS:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Attempts to start playing the indicated track in the list.
     * @param index the index of the track to play.
     */
    private void playTrack(int index) {
        // The playlist's current index is set first, so the list highlight and the service both
        // see the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Nothing is played when the adapter has no item at that index or the service is not
        // bound; only the current index changes then.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            // The service is given this playlist and a play command carrying TRACK_INDEX, with
            // auto-play off so it plays just what was asked.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi set the now-playing text
            // again, since it only does so when trackTitleView is null.
            trackTitleView = null;
            // If no binding exists yet, the same intent is used to bind and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Updates the seek bar and the current time text once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service is playing and stops once isPlaying turns
        // false. A position of -1 shows "0:00" and is passed to the seek bar unchanged. Without a
        // seek bar the time text view does the scheduling instead.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns a string describing the specified track.
     * @param audioItem an audio item for which to compose a string.
     * @return a string describing the specified track.
     */
    private String buildListeningText(AudioItem audioItem) {
        // Builds "title (album, artist, year)" from the parts that are present: album "Best",
        // artist "Band" and year "1999" give "Song (Best, Band, 1999)", artist and year alone give
        // "Song (Band, 1999)", and no parts give just "Song". A remote item gets a space and its
        // URI appended; an item without a title is described by its URI alone. The result is
        // always wrapped in listening_to, even for a null item.
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Resets the seek bar and the current time text.
     */
    private void resetProgress() {
        // The seek bar is found lazily; both it and the time text are set back to the start.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Receives broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback started elsewhere does not change these controls.
            String intentName = intent.getAction();
            if (!isServicePlaylist()) {
                return;
            }
            String title;
            if ("com.dalroren.radio.al.alam.broadcast.STATE_CHANGED".equals(intentName)) {
                String stateName = intent.getStringExtra("com.dalroren.radio.al.alam.extra.STATE");
                intent.getIntExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown name, so the STATE extra has to
                // carry a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's title, shows the pause button, starts blinking
                    // the time and resets progress to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress, shows the play button and blinks the time; the
                    // title is cleared unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing lets refreshPlaybackUi update the title and time and schedule the
                    // progress updates, then shows the pause button.
                    case Playing:
                        refreshPlaybackUi();
                        updateControlButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and stops blinking, leaving the time text
                    // visible or hidden as the last tick left it.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED".equals(intentName)) {
                // A missing SEEK_POSITION extra reads as 0; the seek bar moves only when one
                // exists, and the time text updates either way.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.dalroren.radio.al.alam.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName)) {
                // A null or empty text shows no_track. When the service is stopped and the title
                // does not already read no_track, the title is blanked instead, matching what the
                // Stopped state sets.
                title = intent.getStringExtra("com.dalroren.radio.al.alam.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if (!"com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED".equals(intentName)
                    && "com.dalroren.radio.al.alam.broadcast.ERROR".equals(intentName)) {
                // TRACK_CHANGED gets no handling here; for ERROR, the error message replaces the
                // title when one is supplied.
                title = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * A broadcast receiver for the audio cache service; it takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies the current index and playback state from the service's playlist
     * to the given playlist and hands the playlist to the service.
     * @param newPlaylist the playlist to hand to the service.
     */
    private void applyServicePlaylistState(Playlist newPlaylist) {
        // Needs both a service and a playlist. If the service holds no playlist, newPlaylist is
        // handed over as it is. Callers have already set the playlist field to newPlaylist, so the
        // matches test compares the service's list with the new one; a different playlist returns
        // without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while it still points at the service's
                    // current item; otherwise the item is searched for in newPlaylist, first as an
                    // item and then by URI. For example, a current item at index 4 that moved to
                    // index 2 is found at 2. Only a valid index is applied.
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied onto the new playlist so its rows show
                // the right playing state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A playlist broadcast receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalroren.radio.al.alam.Radio264121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // list: true when bound and the service has no playlist or the same one.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat mode is carried over from the current playlist. The shuffle mode is
                // taken from getCurrentPlaybackOrder.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The current shuffle setting comes from the stored preference first, so a reload
                // keeps the user's choice.
                Playlist.ShuffleMode shuffleMode = getCurrentPlaybackOrder();
                Playlist newPlaylist = Radio264121_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded list replaces the field, with the carried-over repeat mode and
                    // the current shuffle mode applied before the service sees it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The list is reconciled with the service, shown, written back to the playlist
                    // file, and handed to the service again when it was already using this
                    // playlist.
                    applyServicePlaylistState(playlist);
                    updateList();
                    savePlaylistFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not stop blinking, so a paused service stops it here.
                    if (audioService != null && isServicePlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.dalroren.radio.al.alam.Radio264121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.dalroren.radio.al.alam.Radio264121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without saving, since the expand request
                // already asks the manager to save, and without the UI refresh; the spinner is
                // hidden even when no new playlist is available.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaybackOrder();
                Playlist newPlaylist = Radio264121_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylistState(playlist);
                    updateList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.dalroren.radio.al.alam.Radio264121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalroren.radio.al.alam.Radio264121.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; loading and saving errors change nothing
                // here. valueOf throws for an unknown status name.
                String playlistStatus = intent.getStringExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(playlistStatus);
                    switch (state) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions; onReceive reads the action but
     * takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalroren.radio.al.alam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // --------------------------------------------------
    // SERVICE-RELATED SECTION
    // --------------------------------------------------

    /**
     * A reference to our connection to the background audio player service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the audio service; once it is set, the UI is
            // refreshed before the playlists are reconciled.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused service should not leave the time blinking.
            if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // If the service holds a non-empty list that is the same playlist, the activity adopts
            // the service's object so both share one current index and state; an empty or missing
            // service list is replaced by this playlist; a different non-empty playlist is left
            // with the service.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter playlistAdapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over autoPlayOnStart. Playback
                // starts only when the service is stopped, or paused on some other playlist, so
                // this playlist is not restarted. Both flags are cleared either way, so auto-play
                // happens at most once; updateList repeats this logic because the playlist may
                // arrive after the binding.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        // Plain auto-play starts from the first track.
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; the audioService reference stays until onDestroy clears it.
            serviceBound = false;
        }
    };

    // --------------------------------------------------
    // LIFECYCLE METHODS
    // --------------------------------------------------

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager has to exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264121_activity_title);

        // The controls are inflated into the stub. View.NO_ID lets the inflated root keep the id
        // from its own layout rather than taking a new one.
        ViewStub musicViewStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated with the radio_controls layout; View.NO_ID keeps the inflated
        // root's own id, and the stub is hidden if nothing was inflated.
        if (musicViewStub != null) {
            musicViewStub.setLayoutResource(R.layout.radio_controls);
            musicViewStub.setInflatedId(View.NO_ID);
            View controls = musicViewStub.inflate();
            if (controls == null) {
                musicViewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already found and is wired to this activity's
        // onClick; a button missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the view is used here without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean calledFromNotification = false;
        boolean metadataTasksExist = false;
        // On recreation the dialog flags, the failed stream URL, the pending item and the dialog
        // texts are restored; metadataTasksExist becomes true when a dialog was showing or a task
        // was pending, and the saved status text is shown again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            metadataTasksExist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                metadataTasksExist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honored only on first creation, so a rotation does not
            // start the track again; it defaults to -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            calledFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play from the first track happens on first creation unless the activity was opened
        // from the notification.
        autoPlayOnStart = savedInstanceState == null && !calledFromNotification;
        // If the manager is not already loading, an expandable playlist is requested from it;
        // otherwise the playlist is built here straight from the resource arrays and shown.
        if (!Radio264121_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264121_track_types, R.array.Radio264121_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // 1000*60*60*24 is 86,400,000 ms, one day; 0 is passed instead while a track info
                // dialog or its task is being restored.
                long maxAge = !showingTrackInfo && !metadataTasksExist ? 1000*60*60*24 : 0;
                startPlaylistLoad(maxAge);
            } else {
                // The same folder path and class-name id that expandPlaylist uses, so both ways of
                // building the playlist describe it alike.
                String playlistFolder = "Radio264121" + "/" + "radio_playlist_1041433_437239_264121";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = playlistFolder;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio264121_track_files, R.array.Radio264121_track_titles, R.array.Radio264121_track_descriptions, R.array.Radio264121_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getCurrentPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                updateList();
            }
        } else {
            // While the manager is still working, nothing new is requested; on first creation the
            // expandable flags are recomputed, and the spinner is shown if an expansion is
            // underway.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264121_track_types, R.array.Radio264121_track_files);
            }
            if (Radio264121_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Hide the spinner that runs while we're loading the playlist.
     */
    private void hideRefreshProgress() {
        // Collapsing the action view ends the spinner; clearing progressPending stops
        // onCreateOptionsMenu from starting it again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Reloads or expands the playlist depending on its saved status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: an EXPANDED status expands it
        // again, a SAVED status reloads it with a one-day limit, and any other status leaves it
        // alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio264121_PlaylistManager.readStatus(Radio264121.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long MAX_AGE_MILLIS = 1000*60*60*24;
                startPlaylistLoad(MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is recreating the activity; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * @see Activity#onRestoreInstanceState(Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks the user to allow the app to modify system settings.
     * @param code the sound request code.
     * @param arg the track index.
     */
    private void requestWriteSettingsPermission(final int code, final int arg) {
        // The code and index are stored so onActivityResult can finish the request once the user
        // comes back from the system settings screen.
        pendingRequestCode = code;
        pendingRequestArg = arg;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The "package:" URI sends the user to this app's own entry in the
                        // modify-system-settings screen; request code 50 is matched again in
                        // onActivityResult.
                        Uri uri = Uri.parse("package:com.dalroren.radio.al.alam");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // Any button other than the positive one drops the pending request.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Continues a pending sound request once the settings permission is granted.
     * @see android.app.Activity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, a pending request continues only if writing settings
        // is now allowed, and setSoundWithPermission may still ask for storage permission;
        // otherwise the request is dropped. super is called in every case.
        if (requestCode == 50) {
            boolean hasPermission = canWriteSettings();
            if (hasPermission) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the first fully visible row as "listIndex" (0 when none is fully visible), plus the
     * playlist's player state name and current track, in this activity's private preferences;
     * updateList reads "listIndex" back to restore the scroll position. commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Saves the playlist if needed, cancels the cache task, unbinds from
     * the audio service and unregisters the receivers.
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist file is written only for an expandable playlist and only when the manager
        // is not already saving.
        if (playlistExpandable && !Radio264121_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBinding is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is unregistered and set to null, which is the condition onStart checks
        // before registering it again.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Removing the callbacks from both views ends the self-reposting progressUpdater chain.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Clearing the cached views makes the next refresh look them up again and set the title
        // afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    private void savePlaylistFile() {
        // The intent carries only the filename; the playlist itself is passed through the
        // manager's static current playlist, which is set before the service starts.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264121.PlaylistManager.action.SAVE", null, Radio264121.this, Radio264121_PlaylistManager.class);
        String filename = "Radio264121" + "_playlist.json";
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        Radio264121_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * An item click handler for list items selected by the user.
     * @param position the position of the item that was clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio264121");
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Counts as telephony when the TelephonyManager is unavailable or reports any phone type
        // other than PHONE_TYPE_NONE, so only a device reporting PHONE_TYPE_NONE returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the MenuCodeInfo sound code that setSoundWithPermission passed, and
        // pendingRequestArg supplies the track index; a denied or empty result sets nothing. The
        // pending request is cleared for every code, including those passed to super.
        switch (requestCode) {
            case MenuCodeInfo.SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MenuCodeInfo.SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MenuCodeInfo.SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     * @see android.content.ContextWrapper#bindService(Intent, ServiceConnection, int)
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on each start, so a change made elsewhere
        // applies when the activity returns.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binding starts only when neither bound nor already binding, so a second onStart cannot
        // open a second binding; BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.START", null, Radio264121.this, AudioService.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // An intent matches only if each of its categories is in the filter, so adding DEFAULT
        // lets broadcasts with that category through as well as those without categories.
        if (audioServiceReceiver == null) {
            final String intentCategory = "android.intent.category.DEFAULT";
            final String[] actions = new String[] {
                    "com.dalroren.radio.al.alam.broadcast.STATE_CHANGED",
                    "com.dalroren.radio.al.alam.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "com.dalroren.radio.al.alam.broadcast.POSITION_CHANGED",
                    "com.dalroren.radio.al.alam.broadcast.TRACK_CHANGED",
                    "com.dalroren.radio.al.alam.broadcast.ERROR"
            };
            IntentFilter intentFilter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; ++i) {
                intentFilter.addAction(actions[i]);
            }
            intentFilter.addCategory(intentCategory);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final String intentCategory = "android.intent.category.DEFAULT";
            final String[] actions = new String[] {
                    "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET",
                    "com.dalroren.radio.al.alam.SetRingtoneService.ERROR"
            };
            IntentFilter intentFilter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; ++i) {
                intentFilter.addAction(actions[i]);
            }
            intentFilter.addCategory(intentCategory);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final String intentCategory = "android.intent.category.DEFAULT";
            final String[] actions = new String[] {
                    "com.dalroren.radio.al.alam.Radio264121.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.dalroren.radio.al.alam.Radio264121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.dalroren.radio.al.alam.Radio264121.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.dalroren.radio.al.alam.Radio264121.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.dalroren.radio.al.alam.Radio264121.PlaylistManager.broadcast.ERROR"
            };
            IntentFilter intentFilter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; ++i) {
                intentFilter.addAction(actions[i]);
            }
            intentFilter.addCategory(intentCategory);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes at once in case the service is still bound from earlier; otherwise
        // onServiceConnected does it.
        refreshPlaybackUi();
    }

    /**
     * Creates the track info dialog and the progress dialog shown while getting track info.
     * @param dialogId the dialog to create.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // The progress dialog's cancel cancels the running info task, drops the pending item and
        // removes the dialog so the next request builds it fresh.
        Dialog dialog;
        switch (dialogId) {
            case METADATA_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(Radio264121.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;
                            removeDialog(METADATA_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case METADATA_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(Radio264121.this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Radio264121.this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    // OK or cancel clears showingTrackInfo, so the dialog is not restored after
                    // recreation.
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, onClickListener);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(onCancelListener);
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /*
     * @see Activity#onPrepareDialog(int, Dialog)
     * @see #onCreateDialog(int)
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Runs on each showDialog; for the info dialog, each section's heading, divider and text
        // are shown only when its field is non-empty and hidden otherwise, and an empty title
        // reads track_has_no_title.
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case METADATA_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleInfo = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleText.setText(titleInfo);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is saved by onSaveInstanceState and otherwise reset
                            // to 0 for each new dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case METADATA_PROGRESS_DIALOG_ID:
                // The spinner starts a task that matches the item type. Streams use
                // StreamInfoTask, assets use AssetInfoTask, and everything else uses
                // RemoteInfoTask. Streams report back through showTrackInfo.
                final AudioItem audioItem = pendingAudioItem;
                // Without a pending item there is nothing to fetch, so the else branch below just
                // removes the spinner.
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose URL failed last time skips the network request and shows
                        // its dialog at once with empty stream info.
                        if (isNewHtml(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            StreamInfoTask.TrackListener infoHandler = new StreamInfoTask.TrackListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(audioItem, streamInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -1 and -3 record the URL as failed; other error
                                    // codes leave lastBadHtml as it is.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(infoHandler);
                            infoTask = streamTask;
                            streamTask.execute(new String[] {audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        // For anything but a stream, the listener clears the task and posts the
                        // dialog; a null info gives empty artist, album and year.
                        pendingAudioItem = audioItem;
                        TrackInfoListener infoHandler = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                infoTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(METADATA_PROGRESS_DIALOG_ID);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(METADATA_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                            infoTask = assetTask;
                            try {
                                String assetPath = audioItem.uri;
                                // An asset path is taken relative to the playlist folder when one
                                // is set: folder "F" and URI "a.mp3" open "F/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the request is dropped and the
                                // spinner removed; no info dialog follows.
                                e.printStackTrace();
                                infoTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(METADATA_PROGRESS_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoHandler);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[] {audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // The removal is posted so it runs after the current onPrepareDialog call
                        // has returned.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(METADATA_PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Cancels the track info task and drops the service reference.
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // A running info task is cancelled and the pending item dropped before the activity goes
        // away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;
        // Only the reference is dropped here; the binding itself was released in onStop.
        audioService = null;
        // Released at destroy: onServiceConnected does not start blinking again after a restart.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout once the delayed load is signalled.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // --------------------------------------------------
    // USER INTERFACE METHODS
    // --------------------------------------------------

    /**
     * Returns true if the given stream URI differs from the last one
     * recorded as having bad stream HTML.
     * @param html the URI to compare.
     * @return true if the URI is not null and not equal to the last bad one, otherwise false.
     */
    private boolean isNewHtml(String html) {
        // A null URL is never new. With no failed URL recorded yet, any non-null URL counts as
        // new.
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as context, click listener and
        // context-menu listener; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio264121
            ));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position that savePlaybackState stored, defaulting to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Mirrors the auto-play step in onServiceConnected, since either the playlist or the
        // binding may arrive first; the flags are cleared whichever side runs it.
        if (playlist != null && audioService != null) {
            boolean isSamePlaylist;
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the activity-private one used by
        // savePlaybackState, holds the shuffle and repeat settings.
        return Radio264121.this.getSharedPreferences("com.dalroren.radio.al.alam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Updates this playlist and the service's playlist, which may be the same object, stores the
     * mode name under "PLAYLIST_MODE" and shows the message if one is given.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tells the service first, then updates the playlist and stores the name under "REPEAT_MODE";
     * a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins; without one the playlist's mode is used, then the service's, and
     * SEQUENTIAL when neither exists. valueOf throws if the stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getCurrentPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = null;
        SharedPreferences prefs = getPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            playbackOrder = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Returns true if the audio service is playing this activity's playlist.
     */
    private boolean isServicePlaylist() {
        // True only when both exist and the service's playlist is the same playlist as this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Settings.System.canWrite exists only from Android 6.0 (API 23); earlier versions are
        // treated as already allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        int okButtonResId = android.R.string.ok;
        int cancelButtonResId = android.R.string.cancel;
        // The same listener serves OK and Cancel; it tells them apart by the button id it
        // receives.
        new AlertDialog.Builder(Radio264121.this)
                .setMessage(message)
                .setPositiveButton(okButtonResId, listener)
                .setNegativeButton(cancelButtonResId, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setSoundWithPermission(final int code, final int arg) {
        // The request is stored first, so a permission result or a dialog choice can still find it
        // after this method returns.
        pendingRequestCode = code;
        pendingRequestArg = arg;
        // Without storage permission the method always returns early: with a rationale it asks
        // through a dialog first, otherwise it requests at once. Either way the request code is
        // the sound code, and onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio264121.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio264121.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions(Radio264121.this, permissions, code);
            return;
        }
        // With storage permission, the sound code chooses the RingtoneManager type and the request
        // is then cleared.
        switch (code) {
            case MenuCodeInfo.SET_RINGTONE:
                setTrackAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                break;
            case MenuCodeInfo.SET_NOTIFICATION:
                setTrackAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MenuCodeInfo.SET_ALARM:
                setTrackAsSound(arg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * @see AndromoActivity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service and starts at the playlist's
                        // current index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio264121");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this playlist it moves to the previous track
                    // itself; otherwise only the local current index moves and the list is
                    // redrawn.
                    if (isServicePlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio264121.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Same split as previous: the service advances when it owns this playlist,
                    // otherwise the playlist advances locally as a manual step.
                    if (isServicePlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio264121.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two modes; any mode other than SEQUENTIAL switches to
                    // SEQUENTIAL.
                    Playlist.ShuffleMode shuffleMode = getCurrentPlaybackOrder();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode; a missing playlist or mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the track title of the TextView at the top.
     * @param newTitle the new track title.
     */
    private void setTrackTitle(String newTitle) {
        // statusText is stored even when the view is missing, so it is saved with the instance
        // state and compared by the receivers.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Sets up the share and refresh actions of the options menu.
     * @see AndromoActivity#onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon when showShareButton is true,
        // and removed from the menu otherwise.
        if (showShareButton) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only when refreshPending is set; a spinner requested before
        // the menu existed is started now that the item is available.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * A click callback handler for menu items.
     * @see #onCreateOptionsMenu(android.view.Menu)
     * @see #onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here, or handled with false, go to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                handled = refreshListOptionsMenuItem();
                break;
            case R.id.share:
                handled = shareListOptionsMenuItem();
                break;
            case R.id.stop:
                handled = stopListOptionsMenuItem();
                break;
            case R.id.goto_current_track:
                Toast.makeText(Radio264121.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                handled = shuffleOrderOptionsMenuItem(true);
                break;
            case R.id.shuffle_mode_off:
                handled = shuffleOrderOptionsMenuItem(false);
                break;
            case R.id.repeat_mode_off:
                handled = repeatModeListOptionsMenuItem(Playlist.RepeatMode.OFF);
                break;
            case R.id.repeat_mode_single:
                handled = repeatModeListOptionsMenuItem(Playlist.RepeatMode.ONE_TRACK);
                break;
            case R.id.repeat_mode_all:
                handled = repeatModeListOptionsMenuItem(Playlist.RepeatMode.ALL_TRACKS);
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Called when the user long-touches one of the items in the list. Adds
     * the track info, ringtone, notification sound, alarm sound and share
     * options that are enabled.
     * @param menu the menu to add the options to.
     * @param trackIndex the index of the selected track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each option uses a MenuCodeInfo code as its group id and the track index as its item id,
        // which onContextItemSelected decodes; the track info option is added only for a non-null
        // item.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            int groupId;
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                groupId = MenuCodeInfo.TRACK_INFO;
                int menuHeaderId = R.string.audio_context_menu_track_info;
                menu.add(groupId, trackIndex, Menu.NONE, menuHeaderId);
            } else {
                int menuHeaderId = R.string.audio_context_menu_title;
                menu.setHeaderTitle(menuHeaderId);
            }
            // The ringtone option also requires telephony, matching the check in setTrackAsSound.
            if (canSetRingtone && hasTelephony()) {
                groupId = MenuCodeInfo.SET_RINGTONE;
                int menuHeaderId = R.string.audio_context_menu_ringtone;
                menu.add(groupId, trackIndex, Menu.NONE, menuHeaderId);
            }
            if (canSetNotificationSound) {
                groupId = MenuCodeInfo.SET_NOTIFICATION;
                int menuHeaderId = R.string.audio_context_menu_notification_sound;
                menu.add(groupId, trackIndex, Menu.NONE, menuHeaderId);
            }
            if (canSetAlarmSound) {
                groupId = MenuCodeInfo.SET_ALARM;
                int menuHeaderId = R.string.audio_context_menu_alarm_sound;
                menu.add(groupId, trackIndex, Menu.NONE, menuHeaderId);
            }
            if (canShare) {
                groupId = MenuCodeInfo.SHARE_PLAYLIST_ITEM;
                int menuHeaderId = R.string.audio_context_menu_share;
                menu.add(groupId, trackIndex, Menu.NONE, menuHeaderId);
            }
        }
    }

    /**
     * Codes that serve as context menu group ids, and for the three sound options also as
     * permission request codes.
     */
    private interface MenuCodeInfo {
        int TRACK_INFO = 6;
        int SET_RINGTONE = 1;
        int SET_NOTIFICATION = 2;
        int SET_ALARM = 3;
        int SHARE_PLAYLIST_ITEM = 4;
        int PLAY = 14;
        int UPDATE_LISTS = 15;
        int PAUSE = 16;
        int STOP = 17;
        int POSITION_CHANGED = 18;
        int DELETE_FROM_LIST = 19;
        int DOWNLOAD_ITEM = 11;
        int CANCEL_DOWNLOAD = 13;
        int QUEUE_ITEM = 12;
    }

    /**
     * Handles the context menu option the user selected. The group id
     * selects the action and the item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index; -1 is passed straight to the superclass.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean handled = true;
        switch (menuItem.getGroupId()) {
            case MenuCodeInfo.SET_RINGTONE:
                // Each sound option first makes sure the app may write system settings, then goes
                // on to the storage permission step in setSoundWithPermission.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MenuCodeInfo.SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(MenuCodeInfo.SET_RINGTONE, index);
                    }
                }
                break;
            case MenuCodeInfo.SET_NOTIFICATION:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MenuCodeInfo.SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(MenuCodeInfo.SET_NOTIFICATION, index);
                    }
                }
                break;
            case MenuCodeInfo.SET_ALARM:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MenuCodeInfo.SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(MenuCodeInfo.SET_ALARM, index);
                    }
                }
                break;
            case MenuCodeInfo.SHARE_PLAYLIST_ITEM:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        // Shares the selected item's listening text, falling back to the station
                        // name when that text is empty.
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String shareText = buildListeningText(selectedItem);
                            String title = shareText.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, fallbackStationId))
                                    : shareText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(Radio264121.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio264121.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MenuCodeInfo.TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The item is stored before the spinner opens, because onPrepareDialog
                        // reads it to start the matching info task.
                        pendingAudioItem = selectedItem;
                        showDialog(METADATA_PROGRESS_DIALOG_ID);
                    }
                }
                break;
            case MenuCodeInfo.UPDATE_LISTS:
            // Both codes play the track at the given index.
            case MenuCodeInfo.PLAY:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio264121");
                break;
            case MenuCodeInfo.PAUSE:
                // Pause acts only when the service is playing this playlist and the index is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MenuCodeInfo.STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MenuCodeInfo.POSITION_CHANGED:
                // Resets the item's saved progress to 0; if it is the service's current track,
                // playback stops first. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean indicatorPresent = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        indicatorPresent = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        indicatorPresent = true;
                    }
                    if (indicatorPresent) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MenuCodeInfo.DELETE_FROM_LIST:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes through the bound cache service, or else starts that service
                        // with a DELETE intent carrying the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MenuCodeInfo.DOWNLOAD_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items are downloaded. A play intent for this
                    // track is wrapped in a PendingIntent and passed along with the download for
                    // auto-play, together with a PendingIntent that reloads the playlist.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlistRef = playlist;
                        String audioTitle = audioItem.title;
                        Intent intent = new Intent("com.dalroren.radio.al.alam.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.TRACK_INDEX", index);
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYER_TYPE", 3);
                        if (playlistRef != null) {
                            intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_ID", playlistRef.id);
                        }
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_MANAGER_PREFIX", Radio264121_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            intent.putExtra("com.dalroren.radio.al.alam.extra.TITLE", audioTitle);
                        }
                        Intent reloadIntent = Radio264121_PlaylistManager.createLoadIntent(this, "Radio264121_playlist.json");
                        // Each PendingIntent gets its own code from RequestCodes.next(), since
                        // PendingIntents that differ only in extras and share a request code would
                        // be treated as the same one.
                        intent.putExtra("com.dalroren.radio.al.alam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
                        PendingIntent aboutToPlay = PendingIntent.getService(this, requestCode, intent, 0);
                        if (aboutToPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, aboutToPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", aboutToPlay);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio264121");
                        } else {
                            Toast.makeText(Radio264121.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MenuCodeInfo.QUEUE_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Queues the download through the bound service, or else starts the
                            // service with auto-play off.
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MenuCodeInfo.CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(menuItem);
                break;
        }
        return handled;
    }

    private void expandPlaylist() {
        // The expander built here has no resource arrays; the intent carries their ids instead,
        // together with the filename and a request to save after expanding. The result arrives as
        // PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner is shown in the meantime.
        Intent intent = new Intent("com.dalroren.radio.al.alam.Radio264121.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264121_PlaylistManager.class);
        String playlistFolder = "Radio264121" + "/" + "radio_playlist_1041433_437239_264121";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = playlistFolder;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264121_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264121_track_files);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264121_track_titles);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264121_track_descriptions);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264121_track_types);
        String filename = "Radio264121" + "_playlist.json";
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalroren.radio.al.alam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the progress spinner on the refresh action, or remembers
     * to show it once the action is available.
     */
    private void showRefreshProgress() {
        // When the refresh item exists the spinner starts now; otherwise progressPending makes
        // onCreateOptionsMenu start it once the item is created.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void refreshPlaybackUi() {
        // Works only when the service is playing this playlist. The title is set only when
        // trackTitleView is null, and an existing progress callback is removed before reposting,
        // so repeated calls keep a single chain on the time view.
        if (audioService != null && isServicePlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow whether the service is playing right now.
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the track info dialog state, the refresh state and the status text.
     * @see android.app.Activity#onSaveInstanceState(Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending track info request is saved so onCreate can know a request was under way.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live only while the info dialog is showing; otherwise
        // "TrackInfoScrollY" is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the list position and playback state when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are stored each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    /*
     * Intentionally does nothing.
     * @see AndromoActivity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /*
     * @see AndromoActivity#setContentView()
     */
    @Override
    protected void setContentView() {
        // The audio_main layout has to supply the ids onCreate looks up, such as R.id.recycler,
        // R.id.music_controls and R.id.contentAdLayout.
        setContentView(R.layout.audio_main);
    }
}
