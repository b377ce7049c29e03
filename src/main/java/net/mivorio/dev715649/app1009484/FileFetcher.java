package net.mivorio.dev715649.app1009484;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches a URL into a file, reporting the progress to a callback.
 */
public class FileFetcher {

    public interface ProgressCallback {
        /** The number of bytes between two progress reports. */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Told the bytes fetched so far; answers true to stop the fetch. */
        boolean onProgress(long downloadedBytes);
    }

    /**
     * Fetches fromUri into toFile with the given Accept header. A failed request or a MIME type
     * in unacceptableMimeTypes is an IOException, and leaves no file behind; so does a fetch the
     * callback stops.
     */
    public static void fetch(String fromUri, File toFile, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(mimeType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            File parent = toFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                long reported = 0;
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= callback.getChunkSize()) {
                        reported = done;
                        stopped = callback.onProgress(done);
                    }
                }
                if (!stopped && reported != done) {
                    stopped = callback.onProgress(done);
                }
            } catch (IOException e) {
                toFile.delete();
                throw e;
            }
            if (stopped) {
                toFile.delete();
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
