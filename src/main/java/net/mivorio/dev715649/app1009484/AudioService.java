/*
 * Plays one Playlist through a single MediaPlayer at a time. Commands arrive as start intents
 * (play, pause, stop, next, previous) and as direct calls from bound screens. Each state change,
 * track change, now-playing text and error goes out as a local broadcast, and while playing a
 * position broadcast repeats every second. A PLAY for a playlist the service does not hold is
 * stored and its load intent is fired. When a manager reports that playlist through
 * onPlaylistLoaded, the static hook hands it to the running instance on the main thread.
 */
package net.mivorio.dev715649.app1009484;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Started with the audio.action.* intents and bound by the
 * screens, which hand it their playlist; it tells of its state, track, title, position and
 * errors by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "net.mivorio.dev715649.app1009484.audio.action.";
    private static final String BROADCAST = "net.mivorio.dev715649.app1009484.broadcast.";
    private static final String EXTRA = "net.mivorio.dev715649.app1009484.extra.";
    private static final String CHANNEL = "audio_playback";
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, which the playlist managers' hooks reach. */
    private static AudioService running;

    /** The kind of player the screens ask for; they always ask for 0, the one MediaPlayer. */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * resumePending, pendingPlaylistId and pendingIndex hold a PLAY that is waiting for its
     * playlist. The wait ends when takePlaylist receives that playlist, when the load intent turns
     * out to be cancelled, or when setResumePending(false) is called.
     */
    private boolean resumePending;
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Because the handler is on the main looper, position updates and handed-over playlists run on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            // The runnable re-posts itself only while Playing. setState removes any pending post
            // on every change, so at most one chain of updates runs.
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8.0 (O); earlier versions post without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // onDestroy clears this only if it still points to this instance.
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        release();
        handler.removeCallbacks(positionUpdate);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and falls through to the return.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A request with no playlist id, or with the held playlist's id, plays at once. Any
            // other id makes it wait.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another screen's playlist: have its manager load it, and play once it is here.
                resumePending = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                // Without a load intent the request stays pending until some manager reports that
                // playlist through onPlaylistLoaded.
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the wait, so a later load of that playlist
                        // starts nothing.
                        resumePending = false;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE in any other state, Preparing included, is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // A new track is prepared only when the playlist reports that it moved. Otherwise the
            // current playback continues untouched.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                prepare();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                prepare();
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /** Plays the track at index, or resumes it when it is the paused one; -1 is the current track. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            // An index of -1 means the current track. If there is no current track, 0 is used: a
            // current index of -1 gives max(-1, 0) = 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Playback resumes without re-preparing only when it is paused on that same index. Asking
        // for the playing track prepares it again from the start.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playlist.setCurrentIndex(index);
            prepare();
        }
    }

    /** Prepares the playlist's current track, which then plays. */
    private void prepare() {
        // Releasing first means only one MediaPlayer exists at a time, and the old one's callbacks
        // stop.
        release();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder "songs" and uri "a.mp3" the asset opened is "songs/a.mp3". With a
                // null or empty folder it is just "a.mp3".
                AssetFileDescriptor file = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // MediaPlayer keeps its own reference to the source, so the descriptor can be
                // closed once setDataSource returns.
                file.close();
            } else {
                player.setDataSource(item.uri);
            }
            nowPlayingText = item.title;
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
            // prepareAsync returns at once, and onPrepared starts playback later. The track and
            // text broadcasts go out before the state becomes Preparing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            error(getString(R.string.unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        // The service enters the foreground only once a track is actually playing. stop and error
        // both remove the notification.
        startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // If the playlist reports no next track after a completion, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            prepare();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        error(getString(R.string.unable_to_play, nowPlayingText));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        release();
        // stop clears and broadcasts an empty now-playing text. error does not, so the last title
        // is kept.
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        stopForeground(true);
    }

    private void error(String message) {
        release();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirroring the state into the playlist lets holders of the playlist read it without
            // the service.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        // Removing before running keeps a single update chain. When Playing starts, the first
        // POSITION_CHANGED is sent at once, then one every 1000 ms.
        handler.removeCallbacks(positionUpdate);
        if (newState == PlaybackState.Playing) {
            positionUpdate.run();
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** A playlist a manager loaded: the one a PLAY waits for, or a newer copy of the stopped one. */
    public static void onPlaylistLoaded(Playlist playlist) {
        refresh(playlist);
    }

    /** A playlist a manager expanded: a newer copy of the stopped one, when it has tracks. */
    public static void onPlaylistExpanded(Playlist playlist) {
        refresh(playlist);
    }

    /**
     * The static hooks may be called from any thread. The hand-over is posted to the main thread,
     * and it is ignored when no service is running or the playlist is null.
     */
    private static void refresh(final Playlist loaded) {
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    private void takePlaylist(Playlist loaded) {
        // A waiting PLAY takes priority. Otherwise a loaded playlist replaces the held one only if
        // isSameAs matches it, it has tracks, and playback is stopped, so an active playback never
        // has its playlist swapped.
        if (resumePending && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            resumePending = false;
            playlist = loaded;
            // A pendingIndex of -1 plays the loaded playlist's current track.
            play(pendingIndex);
        } else if (loaded.isSameAs(playlist) && loaded.size() > 0 && state == PlaybackState.Stopped) {
            playlist = loaded;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only the reference changes; the player and the playback state are left as they are.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a PLAY still waits for its playlist to be loaded; false drops that wait. */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        // This is true during Preparing as well.
        return state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A stream counts only while a track is loaded and the item's type reports a stream.
        return hasTrack() && item != null && item.type.isStream();
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Whether the player holds a prepared track, playing or paused. */
    private boolean isPrepared() {
        // Preparing is excluded, so the player is queried for duration, position or seek only
        // after onPrepared has run. Before that, duration and position read as 0.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
