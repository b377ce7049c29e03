/*
 * Records one finished download in a named cache file that is not the audio cache's current file.
 * It uses the map registered under that name; otherwise it reads the file, and if no file exists
 * it starts an empty map. It marks the key as kept and DOWNLOADED at the given path, writes the
 * file back, and broadcasts SAVED or ERROR with the key. Each start goes to the foreground through
 * AudioCacheSaver.startSaving.
 */
package net.mivorio.dev715649.app1009484;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the audio
 * cache's current file, and answers SAVED (with AUTOPLAY and AUTOPLAY_INTENT) or ERROR. Started as
 * a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "net.mivorio.dev715649.app1009484.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "net.mivorio.dev715649.app1009484.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startSaving(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // The answer starts as SAVED and only switches to ERROR on an IOException. PATH and the
        // autoplay extras are added after write succeeds, so an ERROR answer carries only KEY.
        Intent answer = new Intent(BROADCAST + "SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error. The item goes into a fresh map with the
                    // default capacity, and write then creates the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // addItem must come first because setCached ignores keys that are not in the map.
            map.addItem(key, path);
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, fileName);
            answer.putExtra(EXTRA + "PATH", path);
            answer.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The PendingIntent is passed on as received, and is null when the request had none.
            answer.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            answer.setAction(BROADCAST + "ERROR");
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
