package net.mivorio.dev715649.app1009484;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for downloading a file from a URI.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_FILE_DOWNLOADER =
            "net.mivorio.dev715649.app1009484.FileDownloader.";

    /**
     * Broadcasts that the file download has started.
     * <p/>
     * Parameters:<br/>
     * <li>{@link #EXTRA_FROM_URI} indicates the source URI.
     * <li>{@link #EXTRA_TO_PATH} indicates the to path.
     */
    public static final String BROADCAST_DOWNLOADING =
            ACTION_FILE_DOWNLOADER + "broadcast.DOWNLOADING";

    /**
     * Broadcasts progress of the file download.
     * <p/>
     * Parameters:<br/>
     * <li>{@link #EXTRA_FROM_URI} indicates the source URI.
     * <li>{@link #EXTRA_PROGRESS_BYTES} indicates the number of bytes read.
     * <li>{@link #EXTRA_TOTAL_BYTES} indicates the total bytes to read.
     */
    public static final String BROADCAST_PROGRESS =
            ACTION_FILE_DOWNLOADER + "broadcast.PROGRESS";

    /**
     * Broadcasts that the file download has finished.
     * <p/>
     * Parameters:<br/>
     * <li>{@link #EXTRA_FROM_URI} indicates the source URI.
     * <li>{@link #EXTRA_TO_PATH} indicates the absolute path to the downloaded file.
     * <li>Any extras included in the original Intent used to start this download.
     */
    public static final String BROADCAST_DOWNLOADED =
            ACTION_FILE_DOWNLOADER + "broadcast.DOWNLOADED";

    /**
     * Broadcasts that the file download has had an error.
     * <p/>
     * Parameters:<br/>
     * <li>{@link #EXTRA_FROM_URI} indicates the source URI.
     * <li>{@link #EXTRA_ERROR_MESSAGE} the message of the error that occurred.
     * <li>Any extras included in the original Intent used to start this download.
     */
    public static final String BROADCAST_ERROR =
            ACTION_FILE_DOWNLOADER + "broadcast.ERROR";

    /**
     * Broadcasts that the file download has been cancelled.
     * <p/>
     * Parameters:<br/>
     * <li>{@link #EXTRA_FROM_URI} indicates the source URI.
     * <li>Any extras included in the original Intent used to start this download.
     */
    public static final String BROADCAST_CANCELLED =
            ACTION_FILE_DOWNLOADER + "broadcast.CANCELLED";

    private static final String ACTION_CANCEL =
            ACTION_FILE_DOWNLOADER + "action.CANCEL";

    /**
     * Use with all "action" intents to identify the url corresponding to the requested file operation.
     * Also broadcast as a response parameter to indicate the URL of the file.
     */
    public static final String EXTRA_FROM_URI =
            "net.mivorio.dev715649.app1009484.extra.FROM_URI";

    /**
     * Use with {@link #ACTION_CANCEL} to identify a time on which the request was initiated.
     * This is used to ensure cancellations only apply to requests that happened prior to the cancellation.
     */
    public static final String EXTRA_TIMESTAMP =
            "net.mivorio.dev715649.app1009484.extra.TIMESTAMP";

    /**
     * {@link #EXTRA_FROM_URI} indicates the source URI
     * of the file to download, and {@link #EXTRA_TO_PATH} indicates the target file path to download to.
     */
    public static final String EXTRA_TO_PATH =
            "net.mivorio.dev715649.app1009484.extra.TO_PATH";

    /**
     * Specifies the Accept header used when downloading the file.
     */
    public static final String EXTRA_ACCEPT_HEADER =
            "net.mivorio.dev715649.app1009484.extra.ACCEPT_HEADER";

    /**
     * Sets the mime types that are not accepted for the file download.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "net.mivorio.dev715649.app1009484.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * {@link #EXTRA_OVERWRITE} indicates if already existing files should be overwritten.
     * If {@link #EXTRA_OVERWRITE} is not specified, the default behavior is to overwrite any existing files.
     */
    public static final String EXTRA_OVERWRITE =
            "net.mivorio.dev715649.app1009484.extra.OVERWRITE";

    /**
     * Use with {@link #BROADCAST_PROGRESS}, {@link #EXTRA_PROGRESS_BYTES} indicates the total number of bytes that have been downloaded so far.
     */
    public static final String EXTRA_PROGRESS_BYTES =
            "net.mivorio.dev715649.app1009484.extra.PROGRESS_BYTES";

    /**
     * Use with {@link #BROADCAST_PROGRESS}, {@link #EXTRA_TOTAL_BYTES} indicates the total number of bytes to be downloaded.
     */
    public static final String EXTRA_TOTAL_BYTES =
            "net.mivorio.dev715649.app1009484.extra.TOTAL_BYTES";

    /**
     * Use with {@link #BROADCAST_ERROR} to specify the error message.
     */
    public static final String EXTRA_ERROR_MESSAGE =
            "net.mivorio.dev715649.app1009484.extra.ERROR_MESSAGE";

    LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread, and each side reads what the other writes.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;
    ProgressBroadcaster progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                if(action.equals(ACTION_CANCEL)) {
                    String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                    // A zero timestamp on either side always matches. Otherwise the cancel applies
                    // only if it was issued at or after the running request. For example, a
                    // download stamped 1000 ignores a cancel stamped 900.
                    boolean canceledLater = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                    // A null URI cancels whatever is running. An empty URI never matches. Any
                    // other URI must equal the current download's URI.
                    if (cancelUri == null || ((cancelUri.length() > 0) && cancelUri.equals(fromUri) && canceledLater)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the running download's URI, not cancelUri, so it is null if no
                        // download has started yet.
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, including a cancel, still goes on to IntentService's queue, where a
        // cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel of an earlier download does not carry over to this one.
        cancelled = false;
        // Stored in fields so onStartCommand can match later cancel requests against this
        // download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if(fromUri != null && toPath != null) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a cancelled download broadcasts CANCELLED even when a
            // file was returned.
            if(cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            } else if(file != null) {
                String path = file.getAbsolutePath();
                String uri = fromUri;

                Intent downloaded = new Intent();
                downloaded.setAction(BROADCAST_DOWNLOADED);
                downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // The caller's extras go in first, so the URI and absolute path put after them
                    // win over same-named extras.
                    downloaded.putExtras(intent.getExtras());
                }
                downloaded.putExtra(EXTRA_FROM_URI, uri);
                downloaded.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(downloaded);
            }
        } else {
            // Reached when the source URI or target path is missing; the broadcast URI may then be
            // null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Download a file.
     *
     * @param fromUri The URI to download from.
     * @param toPath  The path to the file or the containing directory.
     *                If it is a directory, the file name is guessed from the URI.
     *                If the download fails the error is logged and broadcast and null is returned.
     * @return The downloaded file if successful, the existing file if it is not to be overwritten,
     *         otherwise null.
     */
    private File downloadFile(String fromUri, String toPath, final String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        // Throws IllegalArgumentException when toPath is a directory and no file name can be
        // guessed. Neither this method nor onHandleIntent catches it.
        File file = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // The file name is not known so guess at it.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    toFile = new File(toFile, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite off and the file already present, nothing is fetched and the existing
            // file is returned, so the caller reports it as downloaded.
            if (overwrite || !toFile.exists()) {
                // The IOException is held until after the finally block, so the wifi lock is
                // released before the error is reported.
                IOException ioe = null;
                WifiManager.WifiLock wifiLock = null;
                try {
                    // Keep the wifi awake while downloading.
                    wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                    if (wifiLock != null) {
                        // Not reference counted, so one release frees the lock however many times
                        // it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // Failing to acquire the lock does not stop the download.
                            e.printStackTrace();
                        }
                    }
                    try {
                        String path = toFile.getAbsolutePath();
                        String uri = fromUri;

                        Intent downloading = new Intent();
                        downloading.setAction(BROADCAST_DOWNLOADING);
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            downloading.putExtras(intent.getExtras());
                        }
                        downloading.putExtra(EXTRA_FROM_URI, uri);
                        downloading.putExtra(EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(downloading);

                        // Kept in a field so onStartCommand and onDestroy can flag an in-flight
                        // fetch as cancelled.
                        progressListener = new ProgressBroadcaster(fromUri, new Intent(intent));
                        FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                        // Set only when the fetch returns normally. An IOException leaves it null;
                        // other exceptions propagate after the lock is released.
                        file = toFile;
                    } catch (IOException exception) {
                        ioe = exception;
                    }
                } finally {
                    // isHeld guards the case where acquire threw and the lock was never taken.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
                if (ioe != null) {
                    ioe.printStackTrace();
                    broadcastError(fromUri, ioe.getMessage(), intent);
                }
            } else {
                file = toFile;
            }
        }

        return file;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelled = new Intent();
        cancelled.setAction(BROADCAST_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            cancelled.putExtras(intent.getExtras());
        }
        cancelled.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelled);
    }

    private void broadcastError(String fromUri, String error, Intent intent) {
        Intent errored = new Intent();
        errored.setAction(BROADCAST_ERROR);
        errored.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            errored.putExtras(intent.getExtras());
        }
        errored.putExtra(EXTRA_FROM_URI, fromUri);
        errored.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(errored);
    }

    final class ProgressBroadcaster implements FileFetcher.ProgressCallback {

        private String uri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressBroadcaster(String uri, Intent originalIntent) {
            this.uri = uri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk size is 5% of the total, with a floor of 2 MiB (2,097,152 bytes). For
            // 100,000,000 bytes that gives 5,000,000. For 10,000,000 bytes, or an unknown total of
            // 0, it gives 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2*1024*1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if(!this.cancelled) {
                Intent progress = new Intent();
                progress.setAction(BROADCAST_PROGRESS);
                progress.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progress.putExtras(originalIntent.getExtras());
                }
                progress.putExtra(EXTRA_FROM_URI, uri);
                progress.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progress);
            }
            // Returns true once cancelled; from then on no progress broadcasts are sent.
            return this.cancelled;
        }
    }
}
