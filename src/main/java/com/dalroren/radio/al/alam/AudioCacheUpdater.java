/*
 * Handles only SET_DOWNLOADED requests, one at a time on IntentService's worker thread. It finds
 * or loads the map for the request's file name, registers it, records the key's path as cached and
 * DOWNLOADED, saves it through AudioCacheSaver.save, and broadcasts SAVED or ERROR. The
 * notification is shown at creation, as the saver's is.
 */
package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map that is not the audio cache service's current one,
 * and saves that map. The map is the one registered under AUDIO_CACHE_FILENAME, else the one saved
 * under that name, else a new one. The result is broadcast as SAVED or ERROR, with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.dalroren.radio.al.alam.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.dalroren.radio.al.alam.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalroren.radio.al.alam.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dalroren.radio.al.alam.extra.KEY";
    private static final String EXTRA_PATH = "com.dalroren.radio.al.alam.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and no broadcast is sent.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // A missing file starts a new empty map. Any other read error skips to ERROR,
                    // and then nothing is registered or saved.
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
                // Registered so that later requests and the saver find this same map.
                AudioCacheService.registerMap(filename, map);
            }
            // The path and cached flag are set before the state, so by the time DOWNLOADED is
            // reported the record already points at the file.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // If saving fails, the change stays in the registered map in memory, but ERROR is
            // broadcast.
            AudioCacheSaver.save(this, filename, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
