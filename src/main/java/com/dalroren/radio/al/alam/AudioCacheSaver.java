/*
 * Saves, on IntentService's worker thread, the map that AudioCacheService holds under the
 * request's file name, writing it to a temporary file and then renaming it into place. It
 * broadcasts the outcome locally. AudioCacheUpdater uses save and showNotification too.
 */
package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the cache map registered with the audio cache service under a file name into the app's
 * file of that name. The result is broadcast as SAVED or ERROR, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.dalroren.radio.al.alam.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.dalroren.radio.al.alam.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map to a temporary file first, so a failed save leaves the old file whole.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // For example, "cache.json" is first written as "cache.json.tmp" in the app's files
        // folder.
        String temporary = filename + ".tmp";
        OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
        // The rename puts the new file where the old one was. When renameTo returns false the save
        // fails with IOException, and callers broadcast ERROR.
        if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }

    /**
     * Started with startForegroundService, the cache services show a notification while they run.
     */
    static void showNotification(Service service) {
        // Below Android O nothing is shown and the service runs as a plain background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shown in onCreate, before the first request is handled.
        showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // No registered map gives ERROR without writing anything.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The extras are copied so receivers can match the result to the file name they asked
        // about.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
