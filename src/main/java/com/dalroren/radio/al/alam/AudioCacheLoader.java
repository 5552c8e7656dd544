/*
 * Runs one request at a time on IntentService's worker thread. It reads the cache map saved under
 * the request's file name through load, registers it with AudioCacheService, and broadcasts the
 * outcome locally. AudioCacheUpdater reuses load to read a saved map before changing it.
 */
package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a saved cache map from the app's files and registers it with the audio cache service
 * under its file name. The result is broadcast as LOADED, FILE_NOT_FOUND or ERROR, with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.dalroren.radio.al.alam.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the cache map saved under the file name.
     * @throws FileNotFoundException when there is no such file
     * @throws IOException when the file can't be read or holds no map
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException when the app has no such file, and
        // onHandleIntent reports that as FILE_NOT_FOUND.
        InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.read(in);
        } finally {
            // The stream is closed even when reading or parsing fails.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A missing or empty file name gives ERROR without touching any file.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheService.registerMap(filename, load(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action is the prefix with the result appended, for example the prefix followed by
        // LOADED, so receivers can filter on each outcome.
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, including the file name, are copied so that a receiver can tell
        // which file the result is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
