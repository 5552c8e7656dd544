/*
 * Starts SetRingtoneService with the intent a station screen builds, then checks the copied file,
 * the default sound URI, the local broadcast and the toast text. A loopback HTTP server serves the
 * SOUND bytes at /tone.mp3 only. MediaStoreProvider, registered under the media store authority,
 * keeps the rows the service inserts, so the MIME type of the default URI can be read back.
 * setSound runs each request to completion and drains the main looper before the test asserts.
 */
package com.dalroren.radio.al.alam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SetRingtoneService started as the station screens start it, on a track a local server serves.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Compared byte for byte with the copy the service writes.
     */
    private static final byte[] SOUND = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 1, 2, 3};

    private Application context;
    private HttpServer server;
    private String base;
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Set to mounted for every test; the failure test unmounts it later to reach the
        // no-storage case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sends the service's inserts and type lookups for the media store to MediaStoreProvider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so a request such as /missing.mp3 gets the server's
        // not-found reply.
        server.createContext("/tone.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, SOUND.length);
                OutputStream out = exchange.getResponseBody();
                out.write(SOUND);
                out.close();
            }
        });
        server.start();
        // No trailing slash; every path appended to base starts with "/".
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void setsTrackAsDefaultRingtone() throws IOException {
        setSound(item("Bells", base + "/tone.mp3", false), RingtoneManager.TYPE_RINGTONE);

        // The copy is expected in the public Ringtones directory, under the last segment of the
        // track's URL.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "tone.mp3");
        assertArrayEquals(SOUND, Files.readAllBytes(copy.toPath()));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The MIME type comes from the provider row the service inserted, which shows the default
        // URI points at that row.
        assertEquals("audio/mpeg", context.getContentResolver().getType(ringtone));
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0));
        assertEquals("Bells is now the ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesWhatCannotBeSet() {
        // Four refusals in turn: a live stream as the alarm, a missing remote file as the
        // notification sound, a ringtone on a device with no phone, and a notification sound with
        // storage unmounted. Each gives its own toast and one BROADCAST_ERROR.
        setSound(item("Live", base + "/live", true), RingtoneManager.TYPE_ALARM);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        setSound(item("Gone", base + "/missing.mp3", false), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("Unable to set the notification sound.", ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        setSound(item("Bells", base + "/tone.mp3", false), RingtoneManager.TYPE_RINGTONE);
        assertEquals("This device has no phone, so it can't have a ringtone.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        setSound(item("Bells", base + "/tone.mp3", false), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("No external storage to keep the notification sound on.", ShadowToast.getTextOfLatestToast());

        assertEquals(4, broadcasts.size());
        for (String action : broadcasts)
            assertEquals(SetRingtoneService.BROADCAST_ERROR, action);
        // None of the refused requests set a default for any of the three types.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Starts the service with the intent a station screen builds, and lets it finish.
     */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // startService only records the intent here; getNextStartedService takes it back, and
        // handleIntent runs the service's onHandleIntent on this thread.
        context.startService(intent);

        Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(context).getNextStartedService())
                .create().handleIntent();
        // Delivers the toast and broadcast that were posted to the main looper before the caller
        // asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AudioItem item(String title, String uri, boolean live) {
        // live picks STREAM, otherwise REMOTE; the description is left empty.
        return new AudioItem(uri, title, "", live? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE);
    }

    /**
     * The device's media store: keeps the rows inserted and answers their MIME type.
     */
    public static class MediaStoreProvider extends ContentProvider {
        private final Map<Long, ContentValues> rows = new HashMap<Long, ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from 1 in insertion order; since delete removes nothing, rows.size() +
            // 1 is always unused. The values are copied so later changes by the caller do not
            // reach the row.
            long id = rows.size() + 1;
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            // Parses the trailing id from the URI; an unknown id yields null.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row != null? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Delete, update and query do nothing: they return 0, 0 and null.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
