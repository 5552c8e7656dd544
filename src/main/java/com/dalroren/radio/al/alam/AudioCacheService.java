package com.dalroren.radio.al.alam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the active audio cache map, loads and saves cache maps through
 * AudioCacheLoader/AudioCacheSaver and manages the downloads of cached audio files.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {

	/**
	 * Keys whose download this service started or saw start. Emptied back to null, and isPending
	 * treats null as empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads holding the foreground notification. Each locally handled end
	 * (downloaded, cancelled, error) decrements it, clamped at 0. At 0 the map is saved if changed
	 * and the foreground state is dropped.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Filename of the save in flight, "" when none. startSaver ignores requests for that same name
	 * until SAVED, CANCELLED or ERROR clears it.
	 */
	private String savingFile;
	private AudioCacheSaverReceiver saverReceiver;
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * hasChanged compares this with lastSaveTime. For example, a change at 1000 ms and a save at
	 * 900 ms means the map is dirty.
	 */
	private long lastChangeTime;
	/**
	 * Filename of the plain (non-merge) load in flight, "" when none. It blocks a second loadCache
	 * of the same name.
	 */
	private String loadingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private String currentFile = "";
	/**
	 * Static, so registered maps outlive a single service instance. It is created lazily, and only
	 * non-empty keys are stored.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A file to load once the running save ends. It is cleared when that load starts.
	 */
	private String queuedFile = "";


	/**
	 * We use a map specific interface to communicate delete callbacks
	 */
	private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {

		@Override
		public final void onDeleteResult(String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			}
			else {
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}

		}

	};

	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	private TrackInfoLoader.StatusListener externalListener;

	/**
	 * We provide a status listener as part of our provided AudioCacheMap
	 */
	private TrackInfoLoader.StatusListener statusListener = new TrackInfoLoader.StatusListener() {

		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status) {
			// Stamping the change time marks the map dirty, so the next saveIfChanged writes it.
			lastChangeTime = System.currentTimeMillis();
			// Broadcast the status change
			final Intent intent    = new Intent();
			intent.setAction("com.dalroren.radio.al.alam.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dalroren.radio.al.alam.extra.STATUS", status.name());
			intent.putExtra("com.dalroren.radio.al.alam.extra.FILE", key);
			localBroadcaster.sendBroadcast(intent);
			if (externalListener != null) externalListener.onStatusChanged(key, status);
		}

	};

	LocalBroadcastManager localBroadcaster;

	/**
	 * Registers a map in relation to a certain file. This is used for easy access
	 * to that particular map when retrieving information (for instance from other modules)
	 * @param key String filename
	 * @param cacheMap AudioCacheMap The associated AudioCacheMap
	 */
	public static void registerMap(String key, AudioCacheMap cacheMap) {
		// Empty keys are ignored. A null map removes the registration instead of storing null.
		if (key == null || key.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null) {
			return;
		}
		if (cacheMap != null) cacheMaps.put(key, cacheMap);
		else cacheMaps.remove(key);
	}

	/**
	 * This method re-references the active cache map
	 * @param key String The key to the map that should be looked up
	 * @return AudioCacheMap The found map. If not found, null is returned.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if (key == null || key.length() <= 0) return null;
		if (cacheMaps == null) return null;
		return cacheMaps.get(key);
	}

	/**
	 * Called by handlers to save the current cache map, if any changes have occurred since
	 * the last save.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			System.currentTimeMillis();
			startSaver(currentFile, cacheMap);
		}
	}

	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		final SharedPreferences sp = context.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
		if (sp == null) return;
		final SharedPreferences.Editor editor = sp.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	/**
	 * This method sends a request to the AudioCacheSaver to save the given map to a designated
	 * location.
	 * @param filename String The identifying filename for the map. This will also be the storage filename
	 * @param map AudioCacheMap The map to save
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) return;
		if (map == null) return;
		// At most one save per filename runs at a time. A repeated request during that save is
		// dropped, not queued.
		if (filename.equals(savingFile)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The saver intent carries only the filename, so the map must be registered under that
		// name before the saver starts.
		registerMap(filename, map);
		intent.putExtra("com.dalroren.radio.al.alam.extra.FILENAME", filename);
		savingFile = filename;
		saveStartTime = System.currentTimeMillis();
		// On API 26+ a service started this way must call startForeground soon after it starts.
		ContextCompat.startForegroundService(this, intent);
	}

    /**
     * Service-local method for switching to a different cache map
     * @param filename String The cache map filename
     * @param copyFromCurrent boolean Set to <code>true</code> to populate the map content with
     *                                the contents of the current map (if any)
     */
    private void switchCache(String filename, boolean copyFromCurrent) {
        AudioCacheMap newMap = getCacheMap(filename);
        // No registered map yet: an empty map becomes current at once and a load is started. When
        // LOADED arrives for this file, the loader receiver calls switchCache again and picks up
        // the registered map.
        if (newMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            loadCache(filename);
        }
        else {
            // Re-assign listeners
            newMap.deleteCallback = mapListener;
            newMap.statusListener = statusListener;
            // Copy from current (running) cache?
            if (copyFromCurrent && cacheMap != null && newMap != cacheMap) newMap.merge(cacheMap);
            cacheMap = newMap;
        }
        // Set last. The loader receiver applies a plain LOADED result only when its filename
        // equals currentFile.
        currentFile = filename;
    }

	/**
	 * This method states if there have been any changes to the map since the last save
	 * @return boolean <code>true</code> if the map has changed, <code>false</code>
	 * otherwise
	 */
	private boolean hasChanged() {
		// Strictly greater, so a change stamped in the same millisecond as the save counts as
		// saved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * <p>Getting/creating the notification builder</p>
	 * The notification builder can be used for repeatedly building the same
	 * notification, where simple updates (like progress) are requested. This ensures
	 * that the user experience is kept consistent.
	 * @return NotificationBuilder the initialized notification builder
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		// Built once and reused, so progress updates replace the same notification. The
		// "audio_cache" channel id must match the channel created in onCreate.
		if (notificationBuilder == null) {
			// Prepare some notification properties
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		}

		return (notificationBuilder);

	}

	/**
	 * Returns the part of a path after the last '/' (or, if there is none, the last '\')
	 */
	private static String getFileName(String path) {
		// Examples: "/a/b/x.mp3" gives "x.mp3", "C:\d\y.mp3" gives "y.mp3", a name with no
		// separator is returned as is, and null gives "".
		if (path == null) return "";
		int pos = path.lastIndexOf('/');
		if (pos < 0) pos = path.lastIndexOf('\\');
		if (pos >= 0) path = path.substring(pos + 1);
		return path;
	}

	/**
	 * Saves the cache map
	 */
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	private void addPending(String key) {
		// ArraySet ignores duplicate keys, so a key is pending at most once.
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	void broadcastError() {
		final Intent intent    = new Intent();
		intent.setAction("com.dalroren.radio.al.alam.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalroren.radio.al.alam.extra.FILE", "");
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * This method starts an asynchronous load of cache map
	 * contents from a designated location.
	 * @param filename String The filename under which the cache map is saved
	 */
	void loadCache(String filename) {
		if (filename == null || filename.length() <= 0) return;
		// Requests for the file already loading are dropped until a loader result clears
		// loadingFile.
		if (filename.equals(loadingFile)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.dalroren.radio.al.alam.extra.FILENAME", filename);
		loadingFile = filename;
		startService(intent);
		// Starting the queued file now means it must not be loaded again after the next save.
		if (filename.equals(queuedFile)) queuedFile = "";
	}

	public final void updateProgress(String key, int progress) {
		if (cacheMap != null) cacheMap.setProgress(key, progress);
	}

	public final void setItemStatus(String key, CacheItem.CacheState status) {
		if (cacheMap != null) cacheMap.setState(key, status);
	}

	void broadcastDownloaded(String key, String path) {
		final Intent intent    = new Intent();
		intent.setAction("com.dalroren.radio.al.alam.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", key);
		intent.putExtra("com.dalroren.radio.al.alam.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(intent);
	}

	public final void markCached(String key, boolean is_cached) {
		if (cacheMap != null) cacheMap.setCached(key, is_cached);
	}

	/**
	 * This method starts an asynchronous download of an item designated by
	 * cache entry, or sets an existing item for download (if it isn't yet)
	 * @param key String the URI of the file to be downloaded
	 * @param overwrite boolean <code>true</code> to download even if the item is
	 *                          already cached. The default behaviour is to use any found
	 *                          local file, and broadcast that through the ALREADY_IN_CACHE signal
	 * @param autoplay boolean Passed on to the downloader as the autoplay flag
	 * @param autoplayIntent PendingIntent Sent when an autoplay download has completed
	 * @return boolean Indicates whether a download has been queued or the item is already available
	 */
	public final boolean download(String key, boolean overwrite,
							 boolean autoplay, PendingIntent autoplayIntent) {

		// An already pending key returns true without touching the counter or the notification.
		if (isPending(key)) return (true);

        if (cacheMap != null && key != null && key.length() > 0) {

            // A quick test: If anything's registered in the local cache, broadcast it.
			if (! overwrite && cacheMap.contains(key)) {
				String path = cacheMap.getPath(key);
				// A mapped path whose file is gone falls through to a fresh download.
				if (new File(path).exists()) {
					cacheMap.setState(key, CacheItem.CacheState.READY);
					final Intent intent    = new Intent();
					intent.setAction("com.dalroren.radio.al.alam.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", key);
					intent.putExtra("com.dalroren.radio.al.alam.extra.TO_PATH", path);
					localBroadcaster.sendBroadcast(intent);
					return (true);
				}
			}

			boolean queued = false;
			// Without a network nothing is queued and false is returned.
			if (NetworkState.isDownloadAllowed()) {

                cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                // The mkdirs result is not checked. It returns false when the directory already
                // exists.
                dir.mkdirs();
                // Obtain TO_PATH
                String to_path = cacheMap.createPath(key);
                // Register the [key, to_path] mapping
                cacheMap.setPath(key, to_path);

                Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", key);
				intent.putExtra("com.dalroren.radio.al.alam.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.dalroren.radio.al.alam.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", autoplay);
                // Lets the receivers tell whether the finished download belongs to the active map.
                intent.putExtra("com.dalroren.radio.al.alam.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.dalroren.radio.al.alam.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.dalroren.radio.al.alam.extra.OVERWRITE", overwrite);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.dalroren.radio.al.alam.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Run in the foreground while downloading
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                activeDownloads++;
                // Uses the same notification id as the progress updates, so those updates change this
                // foreground notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
				// The key becomes pending only after the downloader service has been started.
				addPending(key);
                queued = true;

            }

			return (queued);

		}

		return (false);

	}

    void broadcastDeleted(String key, String path) {
        final Intent intent    = new Intent();
        intent.setAction("com.dalroren.radio.al.alam.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", key);
        intent.putExtra("com.dalroren.radio.al.alam.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

	/**
	 * Requests a load of the given cache map file to be merged into the current map,
	 * unless the file is the current one or was marked as not found before.
	 * @param filename String The cache map filename
	 */
	public final void requestLoad(String filename) {
		// A name marked not found in preferences is never requested again. Merge loads do not set
		// loadingFile, so the single-load guard does not apply to them.
		if (filename.length() > 0) {
			boolean not_found = false;
			if (filename.length() > 0) {
				final SharedPreferences sp = getSharedPreferences(
						"AudioCacheService", Context.MODE_PRIVATE);
				if (sp != null) {
					not_found = sp.getBoolean("notfound_" + filename, false);
				}
			}
			if (! not_found && ! filename.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.dalroren.radio.al.alam.extra.FILENAME", filename);
				// On LOADED the loaded map is merged with the current one, becomes current, and
				// its file is deleted.
				intent.putExtra("com.dalroren.radio.al.alam.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	void broadcastErrorFor(String key, String message) {
		final Intent intent    = new Intent();
		intent.setAction("com.dalroren.radio.al.alam.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.dalroren.radio.al.alam.extra.FILE", key);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Service-public method for switching to a different cache map. The current map is
	 * saved first, if there is a current file.
     * @param filename String The cache map filename
	 */
	public final void selectFile(String filename) {
		if (filename.length() > 0) {

		    // Save current cache if any
			if (cacheMap != null) {

			    if (filename.equals(currentFile)) {
			        return;
                }
                // With no current file there is nothing to save, so the running map's contents are
                // copied into the new map.
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // The current map is registered and saved under its own name before switching. The
                // switch then does not merge.
                registerMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
			switchCache(filename, false);
        }
	}

	boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	public final boolean queueDownload(String key) {
		return (download(key, false, false, null));
	}

    public final void cancelDownload(String key) {
	    if (cacheMap == null || key == null || key.length() <= 0) return;
        CacheItem.CacheState current_state = cacheMap.getState(key);
        // Only queued or running downloads are cancelled. The outcome arrives later as a
        // FileDownloader CANCELLED broadcast.
        if (current_state == CacheItem.CacheState.QUEUED || current_state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.dalroren.radio.al.alam.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", key);
            intent.putExtra("com.dalroren.radio.al.alam.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.dalroren.radio.al.alam.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    public final boolean deleteItem(final String key) {
	    if (cacheMap == null || key == null || key.length() <= 0) return false;
        // Requires a network and a known key. A known key returns true even when it has no path.
        if (NetworkState.isDownloadAllowed() && cacheMap.contains(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File local_file = new File(path);
                // A missing file is marked uncached right away, with no broadcast.
                if (local_file.exists()) {
                    // Deletion runs asynchronously. State changes and broadcasts happen only when
                    // the deleter reports back.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setCached(key, false);
                                cacheMap.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                    return true;
                }
                else {
                    cacheMap.setCached(key, false);
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns a cache item for a given key, or an empty cache item if there is no cache map
     * @param key String The key to lookup for
     * @return CacheItem The look-up item
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) return cacheMap.getItem(key);
        // Returns an empty item rather than null when there is no map.
        return (CacheItem.empty());
    }

    /**
     * Sees if the supplied key has a local file available that has been downloaded and is ready
     * @param key String The key (i.e. original URL)
     * @return boolean <code>true</code> if the item can be found locally
     */
    public final boolean isAvailable(String key) {
	    if (cacheMap != null) return (cacheMap.isAvailable(key));
	    return (false);
    }

    /**
     * Sees if the supplied access key is referenced in the cache map
     * @param key String The key to lookup
     * @return boolean <code>true</code> if the key can be found
     */
    public final boolean containsItem(String key) {
	    if (cacheMap != null) return (cacheMap.contains(key));
	    return (false);
    }

	/**
	 * Obtains the local file path for a give key. Note that even when the
	 * path can be obtained from the mapping, the item state may still not be
	 * {@linkplain CacheItem.CacheState#READY}
	 * @param key String The original URL
	 * @return String The associate local path
	 */
	public final String getFilePath(String key) {
		if (cacheMap != null) return (cacheMap.getPath(key));
		return ("");
	}

	void broadcastLoaded(final String filename) {
		final Intent intent    = new Intent();
		intent.setAction("com.dalroren.radio.al.alam.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalroren.radio.al.alam.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		final Intent intent    = new Intent();
		intent.setAction("com.dalroren.radio.al.alam.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalroren.radio.al.alam.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
	}

    @Override
    public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		NetworkState.setContext(this);
		// Ensure that notifications can be send out
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only on API 26+. It must be created before any notification is posted on
		// it. Low importance with secret lockscreen visibility keeps download progress quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Register the audio cache notification channel on 26+
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Create a cache map if none yet
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(mapListener);
		// Without this listener, status changes would neither be broadcast nor mark the map dirty.
		cacheMap.statusListener = statusListener;

		// Register a broadcast receiver for handling downloads
		if (downloaderReceiver == null) {
			// Receivers use LocalBroadcastManager, so only broadcasts sent inside this process
			// arrive.
			IntentFilter filedownloadfilter = new IntentFilter("com.dalroren.radio.al.alam.FileDownloader.broadcast.DOWNLOADED");
			filedownloadfilter.addAction("com.dalroren.radio.al.alam.FileDownloader.broadcast.DOWNLOADING");
			filedownloadfilter.addAction("com.dalroren.radio.al.alam.FileDownloader.broadcast.PROGRESS");
			filedownloadfilter.addAction("com.dalroren.radio.al.alam.FileDownloader.broadcast.CANCELLED");
			filedownloadfilter.addAction("com.dalroren.radio.al.alam.FileDownloader.broadcast.ERROR");
			filedownloadfilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcaster.registerReceiver(downloaderReceiver, filedownloadfilter);
		}

		if (saverReceiver == null) {
			IntentFilter saverfilter = new IntentFilter("com.dalroren.radio.al.alam.AudioCacheSaver.broadcast.SAVED");
			saverfilter.addAction("com.dalroren.radio.al.alam.AudioCacheSaver.broadcast.CANCELLED");
			saverfilter.addAction("com.dalroren.radio.al.alam.AudioCacheSaver.broadcast.ERROR");
			saverfilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcaster.registerReceiver(saverReceiver, saverfilter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderfilter = new IntentFilter("com.dalroren.radio.al.alam.AudioCacheLoader.broadcast.LOADED");
			loaderfilter.addAction("com.dalroren.radio.al.alam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderfilter.addAction("com.dalroren.radio.al.alam.AudioCacheLoader.broadcast.CANCELLED");
			loaderfilter.addAction("com.dalroren.radio.al.alam.AudioCacheLoader.broadcast.ERROR");
			loaderfilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcaster.registerReceiver(loaderReceiver, loaderfilter);
				loadingFile = "";
			}

		}

		if (updaterReceiver == null) {
			IntentFilter updaterfilter = new IntentFilter("com.dalroren.radio.al.alam.AudioCacheUpdater.broadcast.SAVED");
			updaterfilter.addAction("com.dalroren.radio.al.alam.AudioCacheUpdater.broadcast.CANCELLED");
			updaterfilter.addAction("com.dalroren.radio.al.alam.AudioCacheUpdater.broadcast.ERROR");
			updaterfilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
			    localBroadcaster.registerReceiver(updaterReceiver, updaterfilter);
			}
		}

    }

    @Override
    public void onDestroy() {

		// Receivers are unregistered first, so no callback reaches a service that is shutting
		// down.
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Saved before the map reference is dropped. The saver runs as its own service.
		saveIfChanged();
		if (cacheMap != null) {
			// The map may still be held in the static cacheMaps, so its listeners are detached to
			// stop them calling back into this instance.
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.dalroren.radio.al.alam.AudioCache.action.START")) {

        }
        else if (action.equals("com.dalroren.radio.al.alam.AudioCache.action.SAVE_CACHE")) {
            // Save cache
            String in_filename  = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FILENAME");
            // A missing or empty filename falls back to the current file.
            String filename     = (in_filename == null || in_filename.length() == 0) ? currentFile : in_filename;
			// ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves.
			boolean only_if_changed = intent.getBooleanExtra("com.dalroren.radio.al.alam.extra.ONLY_IF_CHANGED", false);
			if (! only_if_changed || hasChanged()) {
				saveCache(filename);
			}
        }
        else if (action.equals("com.dalroren.radio.al.alam.AudioCache.action.LOAD_CACHE")) {
            final String filename  = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FILENAME");
            // Filename missing? Use current file
            loadCache((filename == null || filename.length() == 0) ? currentFile : filename);
		}
		else if (action.equals("com.dalroren.radio.al.alam.AudioCache.action.SET_ITEM")) {

		}
        else if (action.equals("com.dalroren.radio.al.alam.AudioCache.action.DOWNLOAD")) {
            final String from_uri    = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FROM_URI");
            final boolean overwrite  = intent.getBooleanExtra("com.dalroren.radio.al.alam.extra.OVERWRITE", false);
            final boolean autoplay   = intent.getBooleanExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false);
            final PendingIntent intent_to_notify = (PendingIntent)intent.getParcelableExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT");
            download(from_uri, overwrite, autoplay, intent_to_notify);
		}
		else if (action.equals("com.dalroren.radio.al.alam.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FROM_URI");
            deleteItem(key);
		}

        // Do not try to restart the service
        return (Service.START_NOT_STICKY);
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds.
		return true;
	}

	/**
	 * Broadcast receiver for the FileDownloader broadcasts (downloading, downloaded,
	 * progress, cancelled and error).
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String audio_cache_filename = intent.getStringExtra("com.dalroren.radio.al.alam.extra.AUDIO_CACHE_FILENAME");
			// The downloader echoes the map filename that download() sent. Comparing it with
			// currentFile now tells whether the download still belongs to the active map, even if
			// selectFile switched maps meanwhile.
			boolean current = (audio_cache_filename != null && audio_cache_filename.equals(currentFile));
			if ("com.dalroren.radio.al.alam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0) {
					// Broadcasts for another map are still applied to the active map when the
					// active map already has the key available.
					if (current || cacheMap.isAvailable(from_uri)) {
						String to_path = intent.getStringExtra("com.dalroren.radio.al.alam.extra.TO_PATH");
						cacheMap.setState(from_uri, CacheItem.CacheState.DOWNLOADING);
						addPending(from_uri);
						final Intent broadcast    = new Intent();
						broadcast.setAction("com.dalroren.radio.al.alam.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.dalroren.radio.al.alam.extra.FROM_URI", from_uri);
						broadcast.putExtra("com.dalroren.radio.al.alam.extra.TO_PATH", to_path);
						localBroadcaster.sendBroadcast(broadcast);
					}
				}
			}
			if ("com.dalroren.radio.al.alam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			    String from_uri = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FROM_URI");
			    if (from_uri != null && from_uri.length() > 0) {
					if (current || cacheMap.isAvailable(from_uri)) {
						String path = intent.getStringExtra("com.dalroren.radio.al.alam.extra.TO_PATH");
						cacheMap.setCached(from_uri, true);
						cacheMap.setState(from_uri, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false)) {
							PendingIntent autoplay = intent.getParcelableExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT");
							if (autoplay != null) {
								try {
									autoplay.send();
								} catch (PendingIntent.CanceledException e) {

								}
							}
						}

						// Computed before the key is removed from pendingDownloads below; after
						// removal isPending would always be false and activeDownloads would not be
						// decremented for a locally started download.
						boolean was_handled_locally = current || isPending(from_uri);

						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(from_uri, path);

						if (was_handled_locally) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}

						}

					}

					// A download made for another cache map is not recorded here. It is handed to
					// the AudioCacheUpdater, which records it in the map named by
					// AUDIO_CACHE_FILENAME. All original extras are copied, so AUTOPLAY and
					// AUTOPLAY_INTENT reach the updater receiver, which reads them again.
					if (! current) {
						// Let the AudioCacheUpdater record the download in the cache map it belongs to
						String to_path = intent.getStringExtra("com.dalroren.radio.al.alam.extra.TO_PATH");
						if (audio_cache_filename != null && !audio_cache_filename.isEmpty() &&
								from_uri != null && !from_uri.isEmpty() &&
								to_path != null && !to_path.isEmpty()
						) {
							Intent updaterIntent = new Intent("com.dalroren.radio.al.alam.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.dalroren.radio.al.alam.extra.AUDIO_CACHE_FILENAME", audio_cache_filename);
							updaterIntent.putExtra("com.dalroren.radio.al.alam.extra.KEY", from_uri);
							updaterIntent.putExtra("com.dalroren.radio.al.alam.extra.PATH", to_path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}


				}
				// A DOWNLOADED broadcast ends handling here.
				return;
            }
            if ("com.dalroren.radio.al.alam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0
                        && (current || cacheMap.isAvailable(from_uri))) {
                    long current_bytes = intent.getLongExtra("com.dalroren.radio.al.alam.extra.PROGRESS_BYTES", 0);
                    long total_bytes   = intent.getLongExtra("com.dalroren.radio.al.alam.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.dalroren.radio.al.alam.extra.TO_PATH");
                    String name = (path != null) ? getFileName(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)total_bytes, (int)current_bytes, false)
                            .build();
                    // Same id as the foreground notification, so this updates it in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
			}
			if ("com.dalroren.radio.al.alam.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0
						&& (current || cacheMap.isAvailable(from_uri))) {
					cacheMap.setState(from_uri, CacheItem.CacheState.CANCELLED);

					boolean was_handled_locally = current || isPending(from_uri);

					// Only downloads this service started, or ones for the active map, release the
					// counter and the pending entry.
					if (was_handled_locally) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}

					}

				}

			}
            if ("com.dalroren.radio.al.alam.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0
						&& (current || cacheMap.isAvailable(from_uri))) {
					cacheMap.setState(from_uri, CacheItem.CacheState.ERROR);
					String errormsg = intent.getStringExtra("com.dalroren.radio.al.alam.extra.ERROR_MESSAGE");
					if (errormsg != null && errormsg.length() > 0) {
						final Intent broadcast    = new Intent();
						broadcast.setAction("com.dalroren.radio.al.alam.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.dalroren.radio.al.alam.extra.FILE", errormsg);
						localBroadcaster.sendBroadcast(broadcast);
					}
					else broadcastError();
					boolean was_handled_locally = current || isPending(from_uri);

					if (was_handled_locally) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}

					}

				}

			}
		}

	}

	/**
	 * Broadcast receiver for finalizing a save cache request
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FILENAME");
				// Only the result for the save in flight is accepted. Others are ignored.
				if (filename != null && filename.equals(savingFile)) {
					// Stamped with the time the save began, so changes made while the save ran
					// still count as unsaved.
					lastSaveTime = saveStartTime;
					final Intent broadcast = new Intent();
					broadcast.setAction("com.dalroren.radio.al.alam.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dalroren.radio.al.alam.extra.FILENAME", filename);
					localBroadcaster.sendBroadcast(broadcast);

					savingFile = "";

					// After any save outcome, a queued load is started.
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}

				}
			} else if ("com.dalroren.radio.al.alam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}

				}
			} else if ("com.dalroren.radio.al.alam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}

				}
			}
		}

	}

	/**
	 * Broadcast receiver for finalizing loads. This is used for switching the cache map
	 * or for merging and deleting loaded maps
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FILENAME");
				if (filename == null || filename.length() <= 0) return;
				if (intent.getBooleanExtra("com.dalroren.radio.al.alam.extra.MERGE_AND_DELETE", false)) {
					boolean loaded = false;
					if (filename != null) {
						// A merge load of the current file is ignored.
						if (filename.length() > 0 && ! filename.equals(currentFile)) {
							// The loader has registered the loaded map under its filename.
							AudioCacheMap loadedMap = getCacheMap(filename);
							if (loadedMap != null) {

								// Make the loaded map, merged with the current one, the current map
								if (loadedMap != null) {
									loadedMap.deleteCallback = mapListener;
									loadedMap.statusListener = statusListener;
									if (loadedMap != cacheMap && cacheMap != null) loadedMap.merge(cacheMap);
									cacheMap = loadedMap;
									// The merged map is now registered under the current file's
									// name, not the loaded file's.
									registerMap(currentFile, cacheMap);
								}

								// Clean up and issue a delete
								File outputFile = getFileStreamPath(filename);
								final String path = outputFile.getAbsolutePath();
								if (outputFile.exists()) {
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
										@Override
										public void onDeleted(boolean success) {

										}
									});
									deleter.execute(path);
								}
								// Marked not found so requestLoad never asks for it again, and
								// unregistered so getCacheMap no longer returns it.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);

								loaded = true;

							}
						}
					}
					if (loaded) {
						// Stamped so the merged map is saved at the next saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else {
					// A plain load result is applied only while its file is still current.
					if (filename.equals(currentFile)) {
						// Load it
						switchCache(filename, true);

                        if (filename.equals(queuedFile)) queuedFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}
			else if ("com.dalroren.radio.al.alam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.dalroren.radio.al.alam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FILENAME");
				// For merge loads a missing file is only marked. Plain loads report an error.
				if (intent.getBooleanExtra("com.dalroren.radio.al.alam.extra.MERGE_AND_DELETE", false)) {
					// The file doesn't exist, so mark it
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.dalroren.radio.al.alam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dalroren.radio.al.alam.extra.FILENAME");
				// Errors from merge loads are not reported.
				if (! intent.getBooleanExtra("com.dalroren.radio.al.alam.extra.MERGE_AND_DELETE", false)
						&& filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}

	}

	/**
	 * Broadcast receiver for finalizing asynchronous updates of cache maps by the
	 * AudioCacheUpdater.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalroren.radio.al.alam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// The updater replies with KEY and PATH, the same extras sent with SET_DOWNLOADED.
				String from_uri = intent.getStringExtra("com.dalroren.radio.al.alam.extra.KEY");
				if (from_uri != null && from_uri.length() > 0) {
					String path = intent.getStringExtra("com.dalroren.radio.al.alam.extra.PATH");

					if (intent.getBooleanExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = intent.getParcelableExtra("com.dalroren.radio.al.alam.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException e) {

							}
						}
					}

					// DOWNLOADED is broadcast in both branches. Only a locally pending key also
					// releases the counter.
					boolean was_handled_locally = isPending(from_uri);

					if (was_handled_locally) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(from_uri, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}

					}
					else broadcastDownloaded(from_uri, path);

				}
			}
			else if ("com.dalroren.radio.al.alam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.dalroren.radio.al.alam.extra.KEY");
				if (from_uri != null && from_uri.length() > 0) {

					boolean was_handled_locally = isPending(from_uri);

					if (was_handled_locally) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}

					}

				}
			}
			else if ("com.dalroren.radio.al.alam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.dalroren.radio.al.alam.extra.KEY");
				if (from_uri != null && from_uri.length() > 0) {

					boolean was_handled_locally = isPending(from_uri);

					if (was_handled_locally) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}

					}

				}
			}
		}
	}
}
