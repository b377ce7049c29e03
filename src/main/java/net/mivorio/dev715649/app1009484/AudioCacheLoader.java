/*
 * Loads one named cache file into a map in the background and registers it with AudioCacheService.
 * It then answers with a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 * IntentService handles requests one at a time on its worker thread.
 */
package net.mivorio.dev715649.app1009484;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files, registers its map with
 * {@link AudioCacheService#registerCache} and answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "net.mivorio.dev715649.app1009484.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "net.mivorio.dev715649.app1009484.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev715649.app1009484.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // read runs before registerCache, so a missing or unreadable file leaves whatever map
            // is already registered under that name unchanged.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, fileName);
        // The flag is copied from the request into the answer and is false when the request lacks
        // it.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
