/*
 * Handles one intent at a time on IntentService's worker thread. onHandleIntent runs its checks,
 * then copyTrack, register and setActualDefaultRingtoneUri in that order, and any failure ends in
 * failed(). Both outcomes go through send, which broadcasts locally and posts a toast to the main
 * thread.
 */
package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the ringtone, notification sound or alarm sound: it copies the track
 * into the matching public folder of the external storage, registers the copy in the media store
 * and makes it the default sound of that type. The outcome is shown as a toast and broadcast as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Read by onHandleIntent. AUDIO_FOLDER is the asset subfolder an asset track sits in. A
     * missing RINGTONE_TYPE defaults to RingtoneManager.TYPE_RINGTONE.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.dalroren.radio.al.alam.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Both broadcasts carry RINGTONE_TYPE and CATEGORY_DEFAULT. ERROR also carries
     * AudioService.EXTRA_ERROR_MESSAGE with the text shown in the toast.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.dalroren.radio.al.alam.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.dalroren.radio.al.alam.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // Names the worker thread that runs onHandleIntent.
        super("SetRingtoneService");
    }

    /**
     * A live stream is refused for every type, and a ringtone on a device without a phone. The
     * track is read from the assets under AUDIO_FOLDER when it is an asset, and fetched from its
     * uri otherwise.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // typeNameId maps any type it does not know to the ringtone name.
        String typeName = getString(typeNameId(type));

        if (item.type.isLiveStream()) {
            failed(type, getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }

        // Checked before copying, because the copy goes to a public folder on external storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            failed(type, getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }

        // hasPhoneRadio assumes a phone when there is no telephony service.
        if (type == RingtoneManager.TYPE_RINGTONE && !hasPhoneRadio()) {
            failed(type, getString(R.string.unable_to_set_ringtone_on_wifi));
            return;
        }

        try {
            // The order matters. register reads the copy's length, so the copy must be complete
            // first. The default sound takes the media store uri that register returns.
            File file = copyTrack(item, folder, type);
            Uri uri = register(file, item, type);
            // A refused insert is treated like an I/O failure and gets the same message.
            if (uri == null)
                throw new IOException("Media store refused " + file);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            failed(type, getString(R.string.unable_to_set_ringtone, typeName));
            return;
        }

        // A missing or empty title is replaced by the track's uri in the message.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        send(broadcast, getString(R.string.ringtone_set, title, typeName));
    }

    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Any type other than ringtone or notification goes to the alarms folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // An existing folder skips mkdirs. mkdirs returns false when it cannot create the folder.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);

        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name);

        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }

        // The nested finally blocks close both streams even when a read, a write or opening the
        // output fails.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Only count bytes are written each time, because the last read usually fills the
                // buffer only in part.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        return file;
    }

    /**
     * Registers the copy in the media store as a sound of the type, replacing an earlier entry
     * for the same file.
     */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        // "song.mp3" gives the extension "mp3", which MimeTypeMap maps to "audio/mpeg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // For a known type, exactly one of the three IS_ flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // getContentUriForPath picks the media store table that matches the path, here the
        // external one.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting rows with the same DATA path before inserting leaves one row per file when a
        // copy is replaced.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        return getContentResolver().insert(table, values);
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE is refused.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static int typeNameId(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;

            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;

            default:
                return R.string.ringtone;
        }
    }

    private void failed(int type, String message) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        broadcast.putExtra(AudioService.EXTRA_ERROR_MESSAGE, message);
        send(broadcast, message);
    }

    /**
     * Broadcasts the outcome and shows its message from the main thread.
     */
    private void send(Intent broadcast, final String message) {
        // With this category, a receiver matches only if its filter also lists CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper. Using
        // the application context keeps the toast independent of this service, which may be
        // destroyed by the time it shows.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
