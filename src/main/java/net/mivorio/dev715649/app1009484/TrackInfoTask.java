/*
 * Runs one track-info fetch off the main thread and reports it on the main thread. Subclasses
 * implement fetch. doInBackground turns any exception into an error code and message and returns
 * null. onPostExecute then notifies each listener that was set: the Listener first, then the
 * TrackInfoListener, then the Callbacks, which are routed by the stored error code.
 */
package net.mivorio.dev715649.app1009484;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Fetches a track's information in the background and tells one of its callbacks: a Listener
 * gets the result, or FetchResult.empty() when the fetch failed; Callbacks are told each step and
 * failure; a TrackInfoListener gets the tags read from the file.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, FetchResult> {

    public interface Listener {
        void onTrackInfo(FetchResult result);
    }

    public interface Callbacks {
        void onPreGetInfo();

        void onPostGetInfo(FetchResult result);

        void onBadUrl();

        void onIoError(String message);

        void onOutOfMemory();

        void onCancelled();
    }

    /**
     * Negative codes, so the default 0 in error means the fetch succeeded.
     */
    static final int ERROR_BAD_URL = -1;
    static final int ERROR_OUT_OF_MEMORY = -2;
    static final int ERROR_IO = -3;

    private Listener listener;
    private Callbacks callbacks;
    private TrackInfoListener trackInfoListener;
    /** Set by the tasks that read a file's tags. */
    protected TrackInfo trackInfo;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask orders the two, so no
     * locking is needed.
     */
    protected int error;
    protected String errorMessage;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    protected TrackInfoTask(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    protected TrackInfoTask(TrackInfoListener trackInfoListener) {
        this.trackInfoListener = trackInfoListener;
    }

    /**
     * With no listener set, only a subclass's own onPostExecute sees the outcome.
     */
    protected TrackInfoTask() {
    }

    /** Fetches the information of the one track named. */
    protected abstract FetchResult fetch(Params source) throws IOException;

    @Override
    protected void onPreExecute() {
        if (callbacks != null) {
            callbacks.onPreGetInfo();
        }
    }

    @SafeVarargs
    @Override
    protected final FetchResult doInBackground(Params... sources) {
        try {
            return fetch(sources[0]);
        } catch (MalformedURLException e) {
            error = ERROR_BAD_URL;
            errorMessage = e.getMessage();
        } catch (IOException | RuntimeException e) {
            error = ERROR_IO;
            errorMessage = e.getMessage();
        } catch (OutOfMemoryError e) {
            error = ERROR_OUT_OF_MEMORY;
            errorMessage = e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        // A Listener never sees null: a failed fetch reaches it as FetchResult.empty().
        if (listener != null) {
            listener.onTrackInfo(result != null ? result : FetchResult.empty());
        }
        if (trackInfoListener != null) {
            trackInfoListener.onTrackInfo(trackInfo);
        }
        // When error is still 0, onPostGetInfo is called with the result, which may be null if
        // fetch itself returned null.
        if (callbacks != null) {
            if (error == ERROR_BAD_URL) {
                callbacks.onBadUrl();
            } else if (error == ERROR_IO) {
                callbacks.onIoError(errorMessage);
            } else if (error == ERROR_OUT_OF_MEMORY) {
                callbacks.onOutOfMemory();
            } else {
                callbacks.onPostGetInfo(result);
            }
        }
    }

    /**
     * On cancellation AsyncTask calls this in place of onPostExecute, so no result reaches the
     * Listener or the TrackInfoListener.
     */
    @Override
    protected void onCancelled() {
        if (callbacks != null) {
            callbacks.onCancelled();
        }
    }
}
