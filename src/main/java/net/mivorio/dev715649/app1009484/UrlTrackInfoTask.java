/*
 * Asks a stream's server for its status page and turns the XML reply into a FetchResult. fetch
 * builds the stats address from the stream's address, rejects HTTP error codes, and collects every
 * child element of the root, by upper-cased name, into a map. It then reads the title and the
 * numeric fields from that map. Parse failures become IOExceptions, which the base class records
 * as ERROR_IO. onPostExecute adds a ResultCallback that reports either the result or the failed
 * address and its error code.
 */
package net.mivorio.dev715649.app1009484;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches a live stream's status from its Shoutcast server: the XML answer of /stats?sid=1 on the
 * stream's own host and port, whose CURRENTLISTENERS, STREAMMAXUSER, PEAKLISTENERS, MAXLISTENERS,
 * BITRATE, STREAMSTATUS and SONGTITLE fill the result; a missing field counts as 0 or empty.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    public interface ResultCallback {
        void onResult(FetchResult result);

        /** The address that failed, and the error: -1 a bad address, -2 out of memory, -3 I/O. */
        void onError(String url, int errorCode);
    }

    private ResultCallback resultCallback;
    /**
     * Kept from fetch so that onError can name the address that failed.
     */
    private String url;

    public UrlTrackInfoTask(Listener listener) {
        super(listener);
    }

    public UrlTrackInfoTask(Callbacks callbacks) {
        super(callbacks);
    }

    /**
     * Uses the base class's no-argument constructor, so only the ResultCallback is told of the
     * outcome.
     */
    public UrlTrackInfoTask(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    protected FetchResult fetch(String streamUrl) throws IOException {
        // Stored before any network call, so the address is known even when the connection fails
        // at once.
        url = streamUrl;
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/stats?sid=1").openConnection();
        try {
            // 4xx and 5xx replies become an IOException with a message such as "HTTP 404 Not
            // Found"; their body is never parsed.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            Map<String, String> fields = new HashMap<>();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Depth 2 keeps only direct children of the root element; nested elements are
                    // skipped. If a name repeats, its last value wins.
                    if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                        // Names are upper-cased, so "songtitle" and "SONGTITLE" match the same
                        // key; nextText fails with an XmlPullParserException on an element that
                        // holds child tags.
                        fields.put(parser.getName().toUpperCase(), parser.nextText().trim());
                    }
                }
            } catch (XmlPullParserException e) {
                throw new IOException("Not a stream status: " + e.getMessage(), e);
            }
            // SONGTITLE is null when the reply lacks it.
            FetchResult result = new FetchResult(fields.get("SONGTITLE"));
            result.currentListeners = number(fields, "CURRENTLISTENERS");
            result.streamMaxListeners = number(fields, "STREAMMAXUSER");
            result.peakListeners = number(fields, "PEAKLISTENERS");
            result.maxListeners = number(fields, "MAXLISTENERS");
            result.bitrate = number(fields, "BITRATE");
            result.status = number(fields, "STREAMSTATUS");
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException both for a missing field (null) and for text
     * such as "128kbps", so either gives 0.
     */
    private static int number(Map<String, String> fields, String name) {
        try {
            return Integer.parseInt(fields.get(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        // The base class notifies its own listeners first; the ResultCallback is told last.
        super.onPostExecute(result);
        if (resultCallback != null) {
            if (result != null) {
                resultCallback.onResult(result);
            } else {
                // error holds the code doInBackground recorded: -1, -2 or -3.
                resultCallback.onError(url, error);
            }
        }
    }
}
