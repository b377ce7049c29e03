/*
 * Shows an audio playlist as a list with a player bar (play, pause, previous, next, seek bar,
 * shuffle and repeat) and drives playback by sending command intents to a bound AudioService. A
 * fixed playlist is built at once from resource arrays. An expandable one is loaded or expanded by
 * the playlist manager service, which hands the result back through a shared static playlist and a
 * local broadcast caught by PlaylistManagerReceiver. onStart binds the service and registers three
 * receivers, and onStop undoes both; service state reaches the screen through audioConnection,
 * AudioServiceReceiver and a one-second polling runnable. Context-menu entries set a track as a
 * ringtone, notification or alarm sound after a write-settings and then storage permission chain,
 * share it, show a track-info dialog filled by a background task, or drive the audio cache.
 */
package net.mivorio.dev715649.app1009484;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio569355 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sessionStarted = true;
    /**
     * Static, so every instance shares it; isParentReachable delegates to it with the key
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static final String AUDIO_SOURCE_TYPE = "Audio";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Used only when the cache connection comes up: the first name is selected as the cache file,
     * and the second is then passed to mergeAndDelete.
     */
    private static final String AUDIOCACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIOCACHE_PROVIDERID = "Audio569355_cache.dat";
    /**
     * Milliseconds between seek bar updates; progressRunnable reposts itself with this delay only
     * while the service reports playing.
     */
    private static final int PROGRESS_POLLING_INTERVAL = 1000;
    /**
     * getEventName joins it to the lowercased source type, giving "audio_event".
     */
    private static final String EVENT_NAME_TOKEN = "_event";

    // Context menu groups
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int SHARE_AUDIO = 4;
    private static final int SHOW_TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_ONLY = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_TRACK = 14;
    private static final int ENQUEUE_TRACK = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int SEEK_TO_START = 18;
    private static final int CACHE_DELETE = 19;

    // Dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    static final int PROGRESS_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int MANAGE_WRITE_SETTINGS = 50;

    /**
     * The list shown on screen. It is replaced by the service's own object when the service
     * already holds the same playlist, or by the manager's shared playlist when a load or
     * expansion finishes.
     */
    private Playlist playlist;
    private LoadingTask loadingTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide when the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a playlist that the manager service must load or
     * expand; only then is the playlist saved on stop and refreshed on restart.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held so the refresh spinner can be attached later; null when the menu has no refresh item or
     * has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it finds this flag set.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved once in onCreate while still -1, and used to name the app in default share
     * messages.
     */
    int appNameResId = -1;
    /**
     * A sound request carried across the rationale dialog, the write-settings screen and the
     * permission prompt; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences again on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen.
     */
    private Toast toast = null;
    private int toolbarSwatchColor;
    /**
     * Starting colours only; applyThemeColors overwrites both from the toolbar theme or from the
     * swatch colour.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Local broadcasts reach only receivers in this process; onStart registers the three receivers
     * here and onStop removes them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBinding is set when bindService
     * is called and cleared in onStop, and together they keep onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /** Holds the cache service. */
    private AudioCacheService audioCacheService;
    /** Indicates whether the cache service is bound to this activity. */
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Switches for the context-menu entries and the options share action; the context entries are
     * checked both when the menu is built and when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Visibility that the next blink tick applies to the current time label.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity on the main thread, so posted work runs there; track-info results
     * are moved onto the UI through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none; refreshList or the service connection
     * consumes it, whichever first finds both a playlist and the service.
     */
    private int pendingAutoPlayIndex = -1;
    /**
     * Asks for track 0 to start once the playlist and service both exist; an explicit
     * pendingAutoPlayIndex takes precedence.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    /** Holds the current track info task. */
    TrackInfoTask trackInfoTask;
    /** Item whose track info is being fetched. */
    AudioItem trackInfoItem;
    /** Holds the view for displaying track info. */
    private View trackInfoView;
    /** Holds whether the track info dialog is showing. */
    /*package*/ boolean showingTrackInfo;
    /*package*/ int trackInfoScrollY;
    /*package*/ String trackInfoTitle;
    /*package*/ String trackInfoAlbum;
    /*package*/ String trackInfoArtist;
    /*package*/ String trackInfoYear;
    /*package*/ String trackInfoShoutcast;
    /*package*/ String trackInfoDescription;
    /*package*/ volatile String lastBadUrl;

    /**
     * Adopts the bound service: it refreshes the player bar, starts the paused blink, reconciles
     * the activity's playlist with the service's one, then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, so the calls below go straight
            // to the service instance.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            // Runs before the reconciliation below, so it compares the activity's current playlist
            // with whatever the service held at connect time.
            refreshPlaybackUi();

            // If this playlist is paused, start blinking the current time
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it, and the activity adopts it only
                // when isSameAs matches. An empty or absent service playlist is replaced by the
                // activity's.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Update the activity's playlist from the service
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumePending(false);
                }

                // An explicit index wins over autoPlayPending; both are cleared so a later
                // reconnect does not start playback again.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat indicators in case the service started in shuffle mode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio service: the cache service object is read from the
            // binder's reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            // The cache file is selected before mergeAndDelete is called with the second name.
            audioCacheService.selectFile(AUDIOCACHE_FILENAME);
            audioCacheService.mergeAndDelete(AUDIOCACHE_PROVIDERID);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both the bound flag and the loading task are dropped when the cache service
            // disconnects.
            cacheBound = false;
            loadingTask = null;
        }
    };

    /**
     * Each run flips the current time label: starting from timeBlinkOn false, the first run hides
     * it, the next shows it, and so on. stopTimeBlink stops the helper and forces the label
     * visible again.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label, then reposts itself only while
     * the service plays, so polling ends on pause or stop until refreshPlaybackUi restarts it. It
     * does nothing once onStop has nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekTime = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label resets to 0:00 and the seek
                    // bar clamps the negative progress to its minimum.
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        setCurrentTime(TimeFormat.format(seekTime));
                    } else {
                        seekBar.setProgress(seekTime);
                        setCurrentTime("0:00");
                    }
                    // A paused or stopped service ends the polling loop here.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_POLLING_INTERVAL);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio569355_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the player bar and list, restores track-info and status fields from saved state and
     * reads the auto-play extra. It then obtains the playlist: built at once from resource arrays
     * when fixed, requested from the manager service when expandable, or taken from the manager
     * while that is still busy. Last it routes volume keys to music, loads the ad, reads the
     * rotation and applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart registers the receivers with this manager, so it must exist first.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio569355_activity_title);

        // Inflated once here; an inflated stub is removed from the view hierarchy and cannot be
        // inflated again.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout's root declares.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields; setPlayPauseVisible looks them up again
        // if these lookups return null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio569355.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio569355.this);
        }

        // Previous, next, shuffle and repeat all route to onClick, which branches on the view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(Audio569355.this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(Audio569355.this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(Audio569355.this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(Audio569355.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes cannot change the list view's own size, so RecyclerView can skip relaying
        // itself out on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only while still -1.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the track info dialog was showing or a track info
        // fetch was in progress, which changes the max age passed to loadPlaylist.
        if (savedInstanceState != null) {
            // A dialog that was showing, or a fetch still running (checked below), makes
            // restoringTrackInfo true.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // onSaveInstanceState stores the item only while a fetch is in progress, so its
            // presence means a fetch was interrupted.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title shown before recreation is put back at once, ahead of any service update.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags carry the refresh menu and spinner state across recreation; the
            // expandable branch below may still set refreshNeeded.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request.
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With no playlist loaded in the manager, an expandable playlist is loaded asynchronously
        // through the manager service, and the result arrives in PlaylistManagerReceiver. A fixed
        // playlist is built right here from the resource arrays. A busy status with no playlist
        // in this process was left by a process that ended mid-request, and nothing answers it.
        if (!Audio569355_PlaylistManager.isLoadingOrExpanding(this)
                || (Audio569355_PlaylistManager.getSharedPlaylist() == null)) {
            // Decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio569355_track_types, R.array.Audio569355_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Accept a saved playlist up to one day old unless track info is being shown
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                // The answer comes later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
                // PlaylistManagerReceiver, which onStart registers.
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, carrying
                // the saved shuffle and repeat modes and this class's name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio569355/playlist_0";
                expander = expander.addTracks(this, R.array.Audio569355_track_files, R.array.Audio569355_track_titles,
                        R.array.Audio569355_track_descriptions, R.array.Audio569355_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                this.playlist = expander.build();
                // Shows the list; a pending auto-play waits for the service connection when the
                // service is not bound yet.
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags; a recreated activity keeps the values
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable =
                        refreshNeeded =
                        Playlist.isExpandable(this, R.array.Audio569355_track_types, R.array.Audio569355_track_files);
            }
            // The spinner runs while the manager expands, not while it only loads.
            if (Audio569355_PlaylistManager.isExpanding(this)) {
                startRefreshSpin(); // Until the playlist manager service fires a broadcast.
            }
            // The manager's playlist shows until that broadcast brings the new one.
            this.playlist = Audio569355_PlaylistManager.getSharedPlaylist();
            refreshList();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // AdHelper fills the content ad layout; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Takes the primary colour from the argument, or from the toolbar theme's control colour when
     * the argument is -1, and derives the accent from it. Play, pause, previous, next and the
     * title and time texts get the primary colour; the shuffle and repeat indicators get the
     * accent.
     */
    private void applyThemeColors(int complementaryToolbarColor) {
        if (complementaryToolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = complementaryToolbarColor;
        }
        // Without a toolbar theme both colours stay equal, and with -1 the primary also keeps its
        // previous value.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int complementaryToolbarColor) {
        // -1 means no swatch: the control bar background is left as it is, but the colours are
        // still reapplied from complementaryToolbarColor.
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyThemeColors(complementaryToolbarColor);
    }

    private static String getEventName() {
        // Gives "audio_event".
        return AUDIO_SOURCE_TYPE.toLowerCase() + EVENT_NAME_TOKEN;
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start, so a changed preference takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind is already outstanding, such as one started by playTrack.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service when needed, and audioConnection receives it later on the main thread.
            Intent intent = new Intent("net.mivorio.dev715649.app1009484.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev715649.app1009484.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // onStop unregisters and nulls each receiver, so every start registers a fresh set; the
        // null checks keep a repeated onStart from registering twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev715649.app1009484.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev715649.app1009484.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev715649.app1009484.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev715649.app1009484.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev715649.app1009484.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev715649.app1009484.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev715649.app1009484.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev715649.app1009484.Audio569355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev715649.app1009484.Audio569355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev715649.app1009484.Audio569355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev715649.app1009484.Audio569355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev715649.app1009484.Audio569355.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On a first start this runs before the bind completes, so with no service it shows the
        // idle state; audioConnection refreshes again once connected.
        refreshPlaybackUi();
    }

    /**
     * Re-expands or reloads an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
        // SAVED reloads a copy up to one day old, and any other status leaves the current list.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio569355_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so refreshList can restore the scroll position.
        saveListPosition();
        // Ends the window opened by onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    /**
     * Loads the content ad.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Same ad call as in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Called after pausing when the activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is handed to the manager for saving unless the manager reports a save or
        // expansion already under way.
        if (playlistExpandable) {
            if (!Audio569355_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling ends the sync loop early and keeps onPostExecute from redrawing the list.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds only when a bind was made; both flags are reset so the next onStart binds again.
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null titleView makes the next refreshPlaybackUi take the title from the service, and a
        // null seekBar keeps progressRunnable from reposting.
        titleView = null;
        seekBar = null;
        // Also clears progressWhenReady, so a spin requested while hidden does not start later.
        stopRefreshSpin();
    }

    @Override
    public void onDestroy() {
        // A running track-info fetch is cancelled with interruption allowed, and its item is
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as being recreated for a configuration change; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here must match the ones onCreate reads.
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a fetch is in progress; its presence on restore marks the
        // track info as being restored.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it
     * afterwards. Before sending, the shared playlist is replaced by one with the same path and
     * modes but no tracks added here. The result arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast, and the refresh spinner runs until one comes.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev715649.app1009484.Audio569355.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio569355_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio569355/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio569355_PlaylistManager.setSharedPlaylist(expander.build());
        // The manager receives the array resource ids rather than the arrays, plus the file name
        // used for saving.
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569355_track_files);
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569355_track_titles);
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569355_track_descriptions);
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569355_track_types);
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILENAME", "Audio569355_playlist.json");
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpin();
    }

    /*package*/ void refreshList() {
        // Installs the adapter on the first call and later just swaps its playlist, restores the
        // saved scroll position, then starts any pending auto-play. Returns early while the list
        // view does not exist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio569355));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The position comes from listIndex, written by saveListPosition.
        restoreListPosition();

        // Without both a playlist and the service, pending auto-play values stay for a later call
        // or for the service connection.
        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayIndex >= 0) {
                boolean isLoaded = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist; a service that is playing, or paused on this same playlist (isLoaded
                // true), is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && (!isLoaded))) {
                    playTrack(pendingAutoPlayIndex);
                }
                // The requested index is consumed even when nothing was played.
                pendingAutoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!isLoaded))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Handle playlist item clicked.
     * @param position Position of the item that was clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in the activity's playlist, hands the playlist to the service and sends a
     * play intent carrying the index. When the adapter has no item at that position or no service
     * is bound, only the selection changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        // The item is read through the adapter, so recyclerView must already exist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumePending(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev715649.app1009484.extra.TRACK_INDEX", position);
            // startService delivers the play command even though the service is bound.
            startService(playIntent);

            // Forces the next refresh to take the title from the service.
            titleView = null;
            // Binds with the play intent when no connection exists; otherwise the bar is refreshed
            // at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat preferences live in this private file, apart from the
        // activity-private list position.
        return getSharedPreferences("net.mivorio.dev715649.app1009484.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator, stores
     * the mode name under REPEAT_MODE and shows msg when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Save the mode as a preference so we can restore it whenever we're created.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                // commit writes to disk before returning.
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, then updates
     * the indicator, stores the name under PLAYLIST_MODE and shows msg when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles every time it is chosen; turning it off only changes
            // the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist actualPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (actualPlaylist != null) {
            actualPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when there is no local playlist or
                // hasSameOrder reports a different order, so a list with the same order as the one
                // just shuffled above is not shuffled a second time.
                if ((playlist == null) || (!actualPlaylist.hasSameOrder(playlist))) {
                    actualPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * The stored preference wins. loadSavedRepeatMode falls back to OFF when nothing is stored, so
     * the playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException when the stored string names no
            // RepeatMode constant.
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as for the repeat mode: an unknown stored name throws.
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, separate from getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int positionIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Scrolls to the top when no position was stored.
                layoutManager.scrollToPosition(positionIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; RecyclerView.NO_POSITION (-1), as with an
            // empty list, is stored as 0.
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
                    // The playback state and current track index are written into the same
                    // activity-private file.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Create the options menu to be presented to the user.
     *
     * @param menu the menu to be presented
     * @return true for the menu to be shown
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, keeps or removes share and refresh, and starts a spinner that
        // was requested before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned to the toolbar with its own icon; otherwise it is removed.
        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // Kept so startRefreshSpin can attach the progress view; a deferred spin request
            // starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpin();
            }
        } else {
            // Null, so later spin requests only set progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     *
     * @return You must return true for the menu to be displayed;
     *         if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Ticks the shuffle entry for the current mode: SEQUENTIAL checks "off", any other mode
        // checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subItems = null;
        if (item != null) {
            subItems = item.getSubMenu();
            if (subItems != null) {
                MenuItem subItem = subItems.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subItems = item.getSubMenu();
            if (subItems != null) {
                MenuItem subItem = null;
                // OFF and any unlisted mode fall back to the "off" entry.
                int subItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = subItems.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles {@link android.app.Activity} options for the overflow menu.
     *
     * @param item the menu item clicked.
     *
     * @return true for the base class to not process the menu item further.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only handled items skip the base class; anything left false is passed to super.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as a command intent, whichever playlist it is
                    // playing.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion rebuilds the list.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Message order: the service's now-playing text (unless empty or equal to
                // no_track) plus the current item's shareable URI; else the local current item
                // through buildNowPlayingText; else the listening_to text with the app name. With
                // title "T" and URI "u", the message is the listening_to text for "T", a space,
                // then "u".
                String msg = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUri())) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    String appName = AppInfo.getName(this, appNameResId);
                    msg = getString(R.string.listening_to, appName);
                }

                Intent shareIntent =
                        new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            // Shuffle entries leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are applied only when a playlist exists; otherwise the base class
                // receives them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service and a playlist exist and isSameAs matches the service's
        // playlist; several commands and all AudioServiceReceiver updates depend on it.
        return (audioService != null) &&
            (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int contextMenuPosition) {
        // Builds the menu only for a valid position. Each entry uses its action as the group and
        // the position as the item id, which onContextItemSelected reads back. Track info is
        // offered only when the item exists, and the ringtone entry only with telephony.
        if ((playlist != null) && (playlist.isValidIndex(contextMenuPosition))) {
            AudioItem item = playlist.getItem(contextMenuPosition);
            String title;
            if (item != null) {
                title = item.title;
                menu.setHeaderTitle(title);
                menu.add(SHOW_TRACK_INFO, contextMenuPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                title = getString(R.string.audio_context_menu_title);
                menu.setHeaderTitle(title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(REQUEST_RINGTONE, contextMenuPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(REQUEST_NOTIFICATION, contextMenuPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(REQUEST_ALARM, contextMenuPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_AUDIO, contextMenuPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle selection of context menu item.
     *
     * @param item Context menu item that was selected.
     *
     * @return True if selection was handled here, false to pass to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position and the group is the action, as set in
        // onCreateContextMenu.
        final int position = item.getItemId();
        boolean handled = false;
        if (position != -1) {
            int groupId = item.getGroupId();
            handled = true;
            Intent intent = null;
            switch (groupId) {
                case REQUEST_RINGTONE:
                    if (ringtoneEnabled) {
                        // Sound requests need two permissions in turn: write settings first
                        // (treated as granted below Android M), then storage. Without write
                        // settings the system screen is opened and onActivityResult continues the
                        // chain.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case REQUEST_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                case REQUEST_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_ALARM, position);
                        } else {
                            requestWriteSettings(REQUEST_ALARM, position);
                        }
                    }
                    break;
                case SHARE_AUDIO:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String msg = buildNowPlayingText(audioItem);
                                if (msg.length() == 0) {
                                    String appName = AppInfo.getName(this, appNameResId);
                                    msg = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored before the progress dialog is shown, because
                            // onPrepareDialog reads trackInfoItem to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(PROGRESS_TRACK_INFO);
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        // Only remote, non-stream items can be downloaded.
                        if ((downloadItem != null) &&
                            (downloadItem.isRemote()) &&
                            (!downloadItem.type.isStream())) {
                            // Separate request codes keep these PendingIntents apart, since
                            // intents that differ only in extras would otherwise share one
                            // PendingIntent.
                            int pid = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = downloadItem.title;

                            // Intent that plays the track once it has been downloaded
                            Intent autoPlayIntent = new Intent("net.mivorio.dev715649.app1009484.audio.action.PLAY",
                                    null, this, AudioService.class);
                            // The play intent carries the index, player type, playlist id, manager
                            // prefix and title, plus a PendingIntent that asks the manager to load
                            // the saved playlist file.
                            autoPlayIntent.putExtra("net.mivorio.dev715649.app1009484.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("net.mivorio.dev715649.app1009484.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("net.mivorio.dev715649.app1009484.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("net.mivorio.dev715649.app1009484.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio569355_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                autoPlayIntent.putExtra("net.mivorio.dev715649.app1009484.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio569355_PlaylistManager.createLoadIntent(this, "Audio569355_playlist.json");
                            autoPlayIntent.putExtra("net.mivorio.dev715649.app1009484.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent onCompleteIntent =
                                    PendingIntent.getService(Audio569355.this, pid, autoPlayIntent, 0);

                            if (onCompleteIntent != null) {
                                // A bound cache service queues the download directly; otherwise
                                // the cache service is started with the same URI and completion
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(downloadItem.uri,
                                            false, true, onCompleteIntent);
                                } else {
                                    // Start the cache service to download the file and play it on completion.
                                    Intent serviceIntent = new Intent(
                                            "net.mivorio.dev715649.app1009484.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI", downloadItem.uri);
                                    serviceIntent.putExtra("net.mivorio.dev715649.app1009484.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("net.mivorio.dev715649.app1009484.extra.AUTOPLAY_INTENT",
                                            onCompleteIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if ((downloadItem != null) &&
                            (downloadItem.isRemote()) &&
                            (!downloadItem.type.isStream())) {

                            // Same routing as download-and-play, without a completion intent and
                            // with autoplay false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(downloadItem.uri);
                            } else {
                                // Start the cache service to download the file.
                                Intent serviceIntent = new Intent(
                                        "net.mivorio.dev715649.app1009484.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI", downloadItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev715649.app1009484.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it this choice does
                    // nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case PLAY_TRACK:
                    // Play and enqueue both start the chosen track now.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case ENQUEUE_TRACK:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_TRACK:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track.
                    if ((audioService != null) && (playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 0;
                        audioService.setResumePending(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case STOP_TRACK:
                    if ((audioService != null) && (playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 0;
                        audioService.setResumePending(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case SEEK_TO_START:
                    if ((audioService != null) && (playlist != null)) {
                        // For the current track the service seeks to 0 and the cached value for
                        // its track key is reset; for any other track only the cached value is
                        // reset, which needs the cache service. The list is redrawn when either
                        // happened.
                        boolean changed = false;
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                            audioService.playerType = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getTrackKey(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getTrackKey(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes through a bound cache service, or starts the service
                                // with a DELETE intent.
                                audioCacheService.deleteFromCache(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "net.mivorio.dev715649.app1009484.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        // Unknown groups and an id of -1 go to the base class.
        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * Stores the request as pending, then either asks for storage permission, after a rationale
     * dialog when the system suggests one, or, when already granted, sets the sound at once and
     * clears the pending request. A permission answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                showPermissionRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio569355.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Audio569355.this.pendingRequestCode);
                                    break;
                                default:
                                    Audio569355.this.pendingRequestCode = -1;
                                    Audio569355.this.pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio569355.this.pendingRequestCode = -1;
                            Audio569355.this.pendingItemIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Maps the request code to the RingtoneManager type; other codes do nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by button id; dismissing the
     * dialog calls cancelListener.
     */
    private void showPermissionRationale(
            String msg,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Each sound type acts only when the first result is granted; an empty array, as when the
        // prompt is interrupted, grants nothing. The pending request is cleared in every case.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The index comes from the pending field because the permission callback
                    // carries only the request code.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with
     * MANAGE_WRITE_SETTINGS as the request code; declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev715649.app1009484"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                Audio569355.this.pendingRequestCode = -1;
                                Audio569355.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio569355.this.pendingRequestCode = -1;
                        Audio569355.this.pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below Android M the setting permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Finishes a track-info fetch: the task and item are forgotten at once on the calling thread,
     * and the dialog work is posted to the main thread. A result other than null or
     * FetchResult.empty() builds the title and stream status text; otherwise only the item title
     * is used and a stream's URI is stored in lastBadUrl.
     */
    private void onTrackInfoReady(final AudioItem item, final FetchResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_TRACK_INFO);

                    // The comparison with FetchResult.empty() is by reference.
                    if ((result != null) && (result != FetchResult.empty())) {
                        String lineSep = System.getProperty("line.separator");

                        // A non-empty fetched title goes under the item title after a blank line:
                        // item "Radio" and fetched "Song" give "Radio", an empty line, then
                        // "Song".
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep +
                                    lineSep + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // Status 0 selects the offline text; any other value selects online.
                        sb.append(getString(result.status == 0
                                ? R.string.metadata_status_offline : R.string.metadata_status_online));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.streamMaxListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                result.peakListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        // A stream that gave nothing is not fetched again while it is the last one.
                        if (item.type.isStream()) {
                            lastBadUrl = item.uri;
                        }
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only while it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /** Shows the info of a track whose fetch has finished; for the track-info helpers. */
    void handleFetchResult(AudioItem item, FetchResult result) {
        onTrackInfoReady(item, result);
    }

    /** Forgets the finished track-info task and its item. */
    void clearStaleTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The next info dialog opens scrolled to the top. */
    void initializeTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Shows the open info dialog's stream section only when there is stream status to show. */
    void setIcyControlsVisible() {
        if (trackInfoView != null) {
            // TextUtils.isEmpty treats null and "" alike, so both hide the three views.
            int visibility = TextUtils.isEmpty(trackInfoShoutcast) ? View.GONE : View.VISIBLE;
            trackInfoView.findViewById(R.id.shoutcast_heading).setVisibility(visibility);
            trackInfoView.findViewById(R.id.shoutcast_line).setVisibility(visibility);
            trackInfoView.findViewById(R.id.shoutcast_text).setVisibility(visibility);
        }
    }

    /**
     * Returns false for a null URI and for the URI stored in lastBadUrl; any other URI returns
     * true.
     */
    private boolean isNewUrl(String uri) {
        boolean result = false;

        if ((uri != null) && (!uri.equals(lastBadUrl))) {
            result = true;
        }
        return result;
    }

    /**
     * Create dialog - called whenever a new dialog needs to be displayed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is created once and reused until removeDialog drops it, and
        // onPrepareDialog runs before every showing.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog, onSaveInstanceState and
                // setIcyControlsVisible can reach the view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, which stops the scroll offset
                            // being saved and the view being refilled.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

                break;
            case PROGRESS_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the fetch and removes the dialog, so the next showDialog
                // creates and prepares a new one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Prepare dialog - called right before a dialog is displayed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the track-info view from the trackInfo fields on each showing; each section's
        // heading, rule and text appear only when its value is non-empty.
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Posted, so the scroll runs after the pending layout, once the content
                        // height is known.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_TRACK_INFO) {
            // The fetch starts when the progress dialog is prepared. Streams are fetched by URL
            // unless their URI is the last one recorded in lastBadUrl, in which case an empty
            // result is reported at once. Assets are read through a file descriptor, and
            // everything else goes to the media task. A null item closes the dialog with an error
            // toast.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // Fetch stream info unless this URI is the one that last failed
                    if (isNewUrl(item.uri)) {
                        // Kept in the field so the item is saved with the instance state while the
                        // fetch runs.
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(FetchResult result) {
                                onTrackInfoReady(item, result);
                            }
                        };
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(item.uri);
                        return;
                    }
                    // A URI that already failed skips the network and reports an empty result at
                    // once, so the dialog shows the title only.
                    onTrackInfoReady(item, FetchResult.empty());
                    return;
                }

                trackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(FetchResult result) {
                        onTrackInfoReady(item, result);
                    }
                };
                // The asset path is the playlist folder plus the URI, e.g. folder "music" and URI
                // "a.mp3" give "music/a.mp3". A null or empty folder, or no playlist yet (a dialog
                // restored before the load answers), gives "a.mp3" alone.
                if (item.isAsset()) {
                    // Get metadata for a bundled asset
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        String folderName = (playlist != null) ? playlist.folder : null;
                        String path = ((folderName != null) && (!"".equals(folderName)))
                                ? folderName + "/" + assetName : assetName;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor.
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            // Posted, so the dialog is removed after onPrepareDialog returns and
                            // showDialog has shown it.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_TRACK_INFO);
                                    Toast.makeText(Audio569355.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a stream nor an asset is read by the media task from
                // its URI.
                MediaTrackInfoTask mediaTask = new MediaTrackInfoTask(listener);
                trackInfoTask = mediaTask;
                mediaTask.execute(item.uri);
                return;
            }
            // With no item, the progress dialog is closed again and an error toast shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_TRACK_INFO);

                        Toast.makeText(Audio569355.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled here; resultCode is not consulted and the
        // permission is checked again instead.
        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Permission Granted
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        // With a request still pending, the chain continues to the storage
                        // permission.
                        requestStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    // Permission Denied
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
        // false.
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            result = true;
        }
        return result;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-stream item
     * and, for ringtones, telephony; each failure shows its own toast. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type, and its outcome comes back as a local broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(final int itemIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev715649.app1009484.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev715649.app1009484.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev715649.app1009484.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        String result = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * Builds the listening_to text from the title, an optional parenthesis of album, artist and
     * year, and a shareable URI. Title "Song", no album, artist "Band" and year "1999" give "Song
     * (Band, 1999)". An item without a title uses its URI alone, a null item gives an empty title,
     * and the format string is applied in every case.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                // Append album, artist and year when present
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Append the item's URI when it is shareable
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Dispatches the player bar buttons by view id.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and plays its current
                    // index, or 0 with no playlist, even when the service held another playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev715649.app1009484.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev715649.app1009484.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous goes to the service; otherwise
                // only the local selection moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio569355.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next mirrors previous, advancing the local playlist with the MANUAL reason when
                // the service plays something else.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio569355.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and confirms with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the spinner in place of the refresh item when the menu exists; otherwise
     * progressWhenReady asks onCreateOptionsMenu to start it later.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Removes the action view and drops any deferred spin request.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Re-finds the seek bar and shows either the idle state (no service, or a service on another
     * playlist) or the live state: duration as the seek bar maximum, position, total time, title
     * when needed, polling while playing, a touch-seek listener and the play or pause button.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle: the bar is disabled and zeroed, play is shown, times reset, the title set to
            // no_track and blinking stopped.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);

                    // The title is taken from the service only when the view was dropped, no title
                    // is stored, or the stored one is no_track, so error and now-playing text set
                    // by broadcasts are kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekTime = audioService.getCurrentPosition();
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        setCurrentTime(TimeFormat.format(seekTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Polling restarts only while playing.
                        seekBar.postDelayed(progressRunnable, PROGRESS_POLLING_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the label follows the drag either way.
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Pause shows while playing, play otherwise.
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file, passing maxAge in milliseconds. The reply
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver start an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev715649.app1009484.Audio569355.PlaylistManager.action.LOAD", null,
                this, Audio569355_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILENAME", "Audio569355_playlist.json");
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev715649.app1009484.Audio569355.PlaylistManager.action.SAVE", null,
                this, Audio569355_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILENAME", "Audio569355_playlist.json");
        // The intent carries only the file name, so the playlist travels through the shared static
        // set here first.
        Audio569355_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the pause button while this playlist is playing, otherwise the play button.
     */
    private void setPlayPauseVisible(boolean playing) {
        // The pause button shows only when playing is true and the service plays this playlist;
        // whenever both buttons exist, exactly one of them is visible.
        boolean showPause;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on tints the icon with the primary colour and keeps the current drawable; sequential
     * and any other mode restore the shuffle drawable with the accent colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One-track gets its own drawable; ONE_TRACK and ALL_TRACKS take the primary colour and OFF
     * the accent. In ALL_TRACKS the later SRC_IN filter with the primary colour is the one left in
     * effect.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The time views are found on first use and cached in fields.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String status) {
        // statusText is recorded even when the title view is missing, so it can be saved and
        // compared later.
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private void stopTimeBlink() {
        // Stops the helper and forces the label visible, so a blink never leaves it hidden.
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or with an empty name; otherwise checks the file at
        // the path the service gives for that name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service plays a different playlist, one neither equal to the activity's old
        // list nor the same as the new one, the method returns without touching the service.
        // Otherwise the service's current item is found in the new list, by the service index,
        // then the item, then its URI, made current when valid, and the playback state is copied.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is kept only if the new list has the same item there;
                    // service index 3 pointing at item X, with X now at 5 in the new list, gives 5
                    // through indexOf.
                    if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs even when the old playlist was equal, so the new list always carries the
                // service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Reached unless the early return above was taken.
            audioService.playerType = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Reports "Audio" as the analytics activity type.
        return AUDIO_SOURCE_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1009484.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev715649.app1009484.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces the activity's, keeps
     * the current shuffle and repeat modes, is synced to the service and shown; a load also saves
     * it again and refreshes the player bar. A failed load starts an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1009484.Audio569355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same one, and false without a service, so the
                // audioService calls below run only with one.
                boolean isLoaded = false;
                if (audioService != null) {
                    Playlist actualPlaylist = audioService.getPlaylist();
                    isLoaded = ((actualPlaylist == null) || (actualPlaylist.isSameAs(playlist)));
                }
                // The modes are read before the swap, so the stored preferences (or the old
                // playlist) decide them, not the loaded file.
                Playlist.RepeatMode sourceRepeat = getRepeatMode();
                Playlist.ShuffleMode sourceShuffle = getShuffleMode();
                Playlist newPlaylist = Audio569355_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = sourceRepeat;
                    playlist.shuffleMode = sourceShuffle;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, with its modes applied, is written back through the
                    // manager.
                    savePlaylist();

                    if (isLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev715649.app1009484.Audio569355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy: rebuild from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev715649.app1009484.Audio569355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isLoaded = false;
                if (audioService != null) {
                    Playlist actualPlaylist = audioService.getPlaylist();
                    isLoaded = ((actualPlaylist == null) || (actualPlaylist.isSameAs(playlist)));
                }
                Playlist.RepeatMode sourceRepeat = getRepeatMode();
                Playlist.ShuffleMode sourceShuffle = getShuffleMode();
                Playlist newPlaylist = Audio569355_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = sourceRepeat;
                    playlist.shuffleMode = sourceShuffle;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even when no shared playlist came back.
                stopRefreshSpin();
            } else if ("net.mivorio.dev715649.app1009484.Audio569355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev715649.app1009484.Audio569355.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // PlaylistStatus.valueOf throws if the STATUS text names no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's broadcasts to the player bar, ignoring every one unless
     * isPlayingThisPlaylist holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev715649.app1009484.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.STATE");
                intent.getIntExtra("net.mivorio.dev715649.app1009484.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws
                // IllegalArgumentException otherwise, and NullPointerException for a null name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the position before
                        // audio starts.
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // A full refresh reloads the duration and restarts polling.
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the current time.
                        setPlayPauseVisible(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // onStop may have nulled the bar, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTimeBlink();
                        // A real title is blanked on stop, but the no_track text stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev715649.app1009484.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev715649.app1009484.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("net.mivorio.dev715649.app1009484.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the field; the field is reached through Audio569355.this.
                String statusText = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text arriving while stopped becomes "" if a
                // title other than no_track is showing.
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((Audio569355.this.statusText != null) && !Audio569355.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
            } else if ("net.mivorio.dev715649.app1009484.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev715649.app1009484.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a null message changes nothing.
                String errorText = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /** Task to bring the cache states of the playlist's items up to date. */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be set before execute, since every step below dereferences it.
         */
        Audio569355 activity;

        @Override
        protected void onPostExecute(Boolean needsUpdate) {
            // The list is redrawn only if the task finished without cancellation and changed some
            // cache entry.
            if (!isCancelled() && needsUpdate && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object... values) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            // Needs a playlist and a bound cache service; otherwise nothing changes and false is
            // returned.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Both cache preferences are read once per run.
                boolean keepDownloads = CachePrefs.isKeepDownloadsEnabled();
                boolean resumeQueued = CachePrefs.isResumeQueuedEnabled();
                // With the service bound, play states are reconciled too; without it only keep
                // flags and downloaded states are.
                if (activity.audioService != null) {
                    boolean isLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Unless the service holds this playlist, a placeholder item stands in for the
                    // current one.
                    AudioItem currentItem = isLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    result = false;
                    // Cancellation is checked before each item and ends the scan early.
                    for (int idx = 0; (idx < n) && !isCancelled(); ++idx) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items the cache already tracks are reconciled.
                            if (activity.audioCacheService.checkItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A kept item loses its keep flag when keeping is off or its file
                                // is gone. A downloaded item without the flag gains it when
                                // keeping is on and the file exists, and is otherwise reset to
                                // NONE.
                                if (cacheItem.keep) {
                                    if (!(keepDownloads && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded again when resuming is enabled, if
                                // remote and not a stream. PLAYING or STREAMING items that are not
                                // the service's current one become STOPPED.
                                if (resumeQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isLoaded || !isCurrentItem)) {
                                    // The item is no longer playing, mark it stopped
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service; a service neither playing nor paused leaves it
                            // unchanged and does not count as a change.
                            if (isLoaded && isCurrentItem) {
                                // Item is what the service is currently playing, set the matching state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service the same keep-flag and downloaded reconciliation runs, and
                    // play states are left alone.
                    int n = activity.playlist.size();
                    result = false;
                    for (int idx = 0; (idx < n) && !isCancelled(); ++idx) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.checkItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A kept item whose file is still valid, or an unkept item
                                        // not in DOWNLOADED, is skipped without counting as a
                                        // change.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            // True tells onPostExecute that at least one entry changed.
            return result;
        }

        @Override
        protected void onCancelled() {
        }
    }
}
