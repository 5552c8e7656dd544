/*
 * Downloads one URL at a time into a file on the IntentService worker thread and reports each
 * stage through local broadcasts: downloading, progress, downloaded, cancelled or error.
 * onHandleIntent reads the request extras and calls downloadFile, which resolves the target file,
 * holds a Wi-Fi lock, opens the connection through DownloadHelper and streams into the file while
 * ProgressReporter sends progress. Cancel requests are handled in onStartCommand on the main
 * thread, so cancelled, fromUri, timestamp and progress are shared between the two threads. Every
 * broadcast carries the request's extras plus the source URI.
 */
package com.dalroren.radio.al.alam;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action of a cancel request; onStartCommand acts on it and onHandleIntent skips it.
     */
    private static final String ACTION_CANCEL = "com.dalroren.radio.al.alam.FileDownloader.action.CANCEL";

    /**
     * Actions of the broadcasts below, all sent through the local broadcast manager.
     */
    private static final String BROADCAST_CANCELLED = "com.dalroren.radio.al.alam.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADED = "com.dalroren.radio.al.alam.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.dalroren.radio.al.alam.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR = "com.dalroren.radio.al.alam.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.dalroren.radio.al.alam.FileDownloader.broadcast.PROGRESS";

    /**
     * Extra keys shared by requests and broadcasts; TIMESTAMP lets a cancel be matched against the
     * running request.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.dalroren.radio.al.alam.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "com.dalroren.radio.al.alam.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.dalroren.radio.al.alam.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "com.dalroren.radio.al.alam.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.dalroren.radio.al.alam.extra.PROGRESS_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.dalroren.radio.al.alam.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.dalroren.radio.al.alam.extra.TO_PATH";
    private static final String EXTRA_TOTAL_BYTES = "com.dalroren.radio.al.alam.extra.TOTAL_BYTES";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalroren.radio.al.alam.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Written on the main thread by onStartCommand or onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled, which onStartCommand compares each cancel
     * request against.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Reporter of the current download, kept so that a cancel can raise its flag mid-transfer.
     */
    ProgressReporter progress;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwrite is false, or null on missing
     * arguments or on an I/O failure after broadcasting the error.
     */
    private File downloadFile(String spec, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent requestIntent) {
        if (spec != null && toPath != null) {
            File toFile = new File(toPath);
            // A directory target gets a file name guessed from the URL, e.g. a URL ending in
            // /song.mp3 with target /music gives /music/song.mp3.
            if (toFile.isDirectory()) {
                String guessedFileName = URLUtil.guessFileName(spec, null, null);
                if (guessedFileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, guessedFileName);
            }
            // An existing file is kept with no request and no DOWNLOADING broadcast, and
            // onHandleIntent then reports it as downloaded unless cancelled.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            // Keeps Wi-Fi fully active for the duration of the transfer.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in the finally block undoes
                        // the acquire.
                        wifiLock.setReferenceCounted(false);
                        // acquire() is called within a try-catch to ignore any unsupported operation exceptions.
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String absolutePath = toFile.getAbsolutePath();

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (requestIntent != null) {
                        broadcast.putExtras(requestIntent.getExtras());
                    }
                    broadcast.putExtra(EXTRA_FROM_URI, spec);
                    broadcast.putExtra(EXTRA_TO_PATH, absolutePath);
                    broadcastManager.sendBroadcast(broadcast);

                    // Stored in the field so onStartCommand and onDestroy can flag it; the
                    // reporter gets a copy of the request intent for its broadcasts.
                    progress = new ProgressReporter(spec, new Intent(requestIntent));
                    ProgressReporter reporter = progress;
                    if (spec == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = DownloadHelper.openConnection(spec, acceptHeader, null,
                            30 * 1000, 60 * 1000);
                    if (connection != null) {
                        // A response whose content type is listed as unacceptable becomes an I/O
                        // failure, so it ends in the error broadcast below.
                        if (unacceptableMimeTypes != null
                                && DownloadHelper.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        DownloadHelper.downloadToFile(connection, toFile, reporter);
                    }
                    return toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(spec, e.getMessage(), requestIntent);
                    return null;
                }
            } finally {
                // Released only when held, since acquire may have failed with an unsupported
                // operation.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any transfer still running, so ProgressReporter returns the cancel on its next
        // progress call.
        cancelled = true;
        if (progress != null) {
            progress.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields, not locals, so a cancel arriving on the main thread can be compared with
        // this request; a missing timestamp reads as 0.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancelled download reports CANCELLED instead of DOWNLOADED; a null result without
            // a cancel sends nothing more, since downloadFile already sent ERROR.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can act while the
        // worker is still downloading.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String optFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long optTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side skips the time check; otherwise the cancel must be no
                // older than the running request, e.g. against request 1000 a cancel stamped 900
                // is ignored while 1000 or 1200 cancels.
                boolean ok = optTimestamp == 0 || timestamp == 0 || optTimestamp >= timestamp;

                // A cancel with no URI stops whatever is running, an empty URI matches nothing,
                // and any other URI must equal the current request's.
                if (optFromUri == null || (optFromUri.length() > 0 && optFromUri.equals(fromUri) && ok)) {
                    cancelled = true;
                    if (progress != null) {
                        progress.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, a cancel included, is still passed on and queued, and onHandleIntent then
        // ignores the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener that DownloadHelper calls during the transfer; it turns progress into PROGRESS
     * broadcasts and hands back the cancel flag.
     */
    private final class ProgressReporter implements DownloadHelper.Listener {
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        boolean cancelled;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total but at least 2 MiB: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 gives 500,000 and so 2,097,152; before setTotalBytes it is 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // No progress is broadcast once cancelled.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    broadcast.putExtras(requestIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            // Returns true once cancelled, which is how the caller learns of a cancel
            // mid-transfer.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
