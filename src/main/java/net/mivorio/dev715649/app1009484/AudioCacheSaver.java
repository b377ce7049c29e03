package net.mivorio.dev715649.app1009484;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME into that cache file of the app's files, and answers
 * SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "net.mivorio.dev715649.app1009484.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "net.mivorio.dev715649.app1009484.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSaving(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Puts a service that writes a cache file in the foreground, as its start requires. */
    static void startSaving(Service service) {
        service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.status_saving))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        String result = "SAVED";
        try {
            if (map == null) {
                throw new IOException("No cache registered as " + fileName);
            }
            map.write(this, fileName);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
