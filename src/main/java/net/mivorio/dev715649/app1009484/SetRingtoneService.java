/*
 * Turns one track into the device's default ringtone, notification or alarm sound, one request at
 * a time on the IntentService worker thread. The request's extras name the track, its folder and
 * the sound type. The track's bytes are streamed to a public folder, and the copy's path is
 * inserted into the MediaStore. The resulting content URI becomes the default for that type. Any
 * failure along the way becomes an ERROR broadcast carrying the exception's message instead of
 * RINGTONE_SET.
 */
package net.mivorio.dev715649.app1009484;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (a bundled asset
 * from its playlist's folder, a file, or a remote file) into the shared Ringtones, Notifications
 * or Alarms folder, adds it to the MediaStore and sets it through RingtoneManager. Answers
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and both answer actions are this prefix plus a short name.
     */
    private static final String PREFIX = "net.mivorio.dev715649.app1009484.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Any type value other than alarm or notification falls through to the Ringtones
            // folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The copy is named after the last path segment of the track's URI: "sounds/bell.mp3"
            // becomes "bell.mp3", and a URI with no slash is used whole. An earlier copy of the
            // same name is overwritten.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                    item.uri.substring(item.uri.lastIndexOf('/') + 1));
            target.getParentFile().mkdirs();
            // Both streams are closed before the MediaStore insert, so the file is complete when
            // it is registered.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                // Stops when read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only the flag for the chosen type is true, and IS_MUSIC is false, so the copy is
            // listed as a sound of that kind and not as music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            // A null insert result is turned into an IOException, so it follows the same ERROR
            // path as a failed copy.
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_add_to_media_store, target.getName()));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            answer = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers the answer only to receivers registered inside this app's
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Picks the source by the item's kind. An asset is read from the playlist's folder when one is
     * given ("sounds" and "bell.mp3" give "sounds/bell.mp3"), otherwise from the assets root. A
     * remote item is opened through its URL, and anything else is treated as a file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }
}
