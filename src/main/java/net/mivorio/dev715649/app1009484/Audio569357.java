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

/**
 * Serves as the click and context-menu listener handed to PlaylistAdapter. A row tap arrives in
 * onItemClick and a long press in onCreateContextMenu, both with the row position, while the
 * on-screen control buttons arrive in onClick through View.OnClickListener.
 */
public class Audio569357 extends MivorioActivity
                 implements View.OnClickListener,
                            PlaylistAdapter.ItemClickListener,
                            PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * getEventKey appends this suffix to the lower-cased word "audio", so the key it builds is
     * always "audio_event".
     */
    private static final String EVENT_KEY_SUFFIX = "_event";

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the parent identified by the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 marks "not looked up yet"; onCreate fills it once from AppInfo.getId. The share actions
     * pass it to AppInfo.getName to build the fallback text when a track gives nothing to share.
     */
    int appNameResId = -1;

    /**
     * Set as the expander path both when onCreate builds the list from resources and when
     * expandPlaylist hands the manager an empty list to fill, so both lists carry the same path.
     */
    private final static String STORAGE_KEY = "Audio569357/playlist_2";
    /**
     * Name of the private preferences file that holds the REPEAT_MODE and PLAYLIST_MODE strings,
     * read by the getSaved*Mode methods and written by setRepeatMode and setShuffleMode.
     */
    private final static String SETTINGS_FILE = "net.mivorio.dev715649.app1009484.AudioActivity";

    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes each of them and onCreate
     * reads them back, so a key renamed in one place must be renamed in the other or the value
     * silently comes back as null or false.
     */
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_YEAR = "TrackInfoYear";

    /**
     * Stores trackInfoItem as a Parcelable. When onCreate finds it after recreation, it treats the
     * track-info fetch as still wanted and asks for a fresh playlist.
     */
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD_URL = "LastBad7Html";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String EXTRA_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Launch-intent extra rather than saved state: the row to start playing once both the list and
     * the service are available, read as -1 when the intent lacks it.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Ids for the managed dialogs. The progress dialog is shown first and its onPrepareDialog
     * starts the fetch; the fetch result closes it and opens the info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * sound assignment that was waiting for that access.
     */
    private static final int REQUEST_WRITE_RINGTONE_SETTINGS = 50;

    /**
     * These codes serve both as permission request codes and as the value held in
     * pendingSoundType. requestSetSound and onRequestPermissionsResult each map them onto one
     * RingtoneManager type, so a new sound kind needs a case in both.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is passed to the manager as the maximum age
     * of the saved playlist file, and onCreate passes 0 instead when track info has to be shown
     * again.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it only when the field is null, and onStop unregisters and clears it, so repeated
     * onStart calls never register a receiver twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * audioService is set by audioServiceConnection. serviceBound turns true on connect and false
     * on disconnect or in onStop, while bindPending stays true from the bindService call until
     * onStop unbinds, even after the connection is made.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Set by cacheServiceConnection. Where it is null, the download and delete actions in
     * onContextItemSelected fall back to starting AudioCacheService with an explicit intent
     * instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * The list shown by the adapter. It is replaced by the manager's list on load or expansion,
     * and by the service's own object when onServiceConnected finds both describe the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * Feature switches: the three sound flags and shareContextEnabled decide which context-menu
     * items are added and acted on, and shareActionEnabled decides whether the toolbar share
     * action stays in the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Views are looked up lazily by the setters further down. onStop clears trackTitleView and
     * seekBar, so the next use after a restart finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle, recorded even when the view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the service's
     * now-playing text may replace it.
     */
    private String statusText;

    /**
     * Non-null only while the options menu contains the refresh action. startRefreshAnimation
     * falls back to setting startProgressWhenReady when it is null.
     */
    private MenuItem refreshItem;

    /**
     * Created with the no-argument constructor, so it is tied to the looper of the thread that
     * builds the activity. Track-info callbacks post their dialog work through it so that work
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private boolean blinkOn = false;
    /**
     * Each tick flips the current-time view between visible and invisible, with blinkOn holding
     * the state to apply next. It starts when playback of this list pauses and stops in
     * resetBlink, which also leaves the time visible.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * -1 means nothing pending. Otherwise they carry the chosen sound type and row through the
     * rationale dialog, the settings screen and the permission result, and each branch that ends
     * that flow resets both to -1.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast is kept and reused, so quick repeated mode changes replace the shown message
     * instead of queuing a new toast each time.
     */
    private Toast toast = null;
    /**
     * The inflated info-dialog layout, kept so onPrepareDialog, setIcyControlsVisible and
     * onSaveInstanceState can reach its sections and scroll view.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo is true from the moment the info dialog is shown until it is closed with OK
     * or cancelled. The strings below are the texts onPrepareDialog puts into the dialog's
     * sections, and all of them survive recreation through the bundle.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu choice until the
     * fetch finishes, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile because fetch callbacks write it. It records the stream URL whose status fetch
     * failed most recently, so onPrepareDialog does not fetch that URL again.
     */
    volatile String lastBadUrl;
    /**
     * Vertical scroll offset of the info dialog. It is saved on recreation, reapplied by
     * onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Replaced by applyColors from the theme or the toolbar colors. The primary color tints the
     * controls and active mode indicators, the secondary color the inactive indicators.
     */
    private int primaryColor = 0xDfffffff;
    private int secondaryColor = 0xDfffffff;
    private int swatchColor;

    /**
     * Set when the refresh animation is requested before the menu exists; onCreateOptionsMenu then
     * starts the animation, and both animation helpers clear the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction keeps the refresh item in the menu and is set only for expandable lists.
     * playlistExpandable decides whether the list comes through the manager and is saved on stop.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * playFirstPending asks for track 0 to start once the list and the service are ready;
     * autoPlayTrackIndex asks the same for one given row, with -1 meaning none.
     */
    private boolean playFirstPending;
    private int autoPlayTrackIndex = -1;

    private boolean configChanging;

    /**
     * Background cache reconciliation task; onStop cancels it so it stops between rows.
     */
    private CacheSyncTask cacheTask;

    private CacheStatusListener cacheStatusListener;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the string "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio569357_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores saved state, then adopts the manager's list,
        // asks the manager to load a saved one, or builds one from resources. Playback itself
        // waits until onStart binds the service.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio569357_activity_title);

        // The stub is only found before it is inflated. setInflatedId(NO_ID) makes the inflated
        // root keep the id it has in the music_controls layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The fields may already hold views, so they are looked up only while null; every control
        // routes its click to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells the RecyclerView that adapter changes don't alter its own size, so it
        // skips re-measuring itself on each list update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getId(this);
        }

        // Becomes true when recreation finds a track-info fetch that had not finished, which later
        // forces a fresh playlist load with a maximum age of 0.
        boolean wantTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            // Restoring the bad URL keeps a stream that already failed from being fetched again
            // after a rotation.
            lastBadUrl = savedInstanceState.getString(EXTRA_LAST_BAD_URL);
            trackInfoItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                wantTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

            // The title is shown from the saved text at once, before the service connects and
            // refreshPlaybackUi can supply it.
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores whether the refresh spinner was wanted before the menu existed, whether the
            // refresh action is shown, and whether the list is managed.
            startProgressWhenReady = savedInstanceState
                    .getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track; updateAdapter or onServiceConnected
            // consumes the index once and resets it to -1.
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // While the playlist manager is already initialized, no new load starts here and its
        // playlist is taken; expandability is worked out only on a fresh start, and a busy
        // manager shows the spinner.
        if (Audio569357_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio569357_track_types,
                        R.array.Audio569357_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio569357_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // The manager's playlist shows until its broadcast brings the new one.
            playlist = Audio569357_PlaylistManager.getCurrentPlaylist();
            updateAdapter();
        }
        else {
            // Fresh start with an idle manager: an expandable list is loaded from the saved JSON
            // file through the manager, and any other list is built here at once from the four
            // parallel resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio569357_track_types,
                    R.array.Audio569357_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: normally a saved file up to 86,400,000 ms old is accepted; with the
                // info dialog open or a fetch to resume, 0 is passed instead.
                long maxAgeMillis = PLAYLIST_MAX_AGE_MILLIS;
                if (showingTrackInfo || wantTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Files, titles, descriptions and track types are read as parallel arrays matched
                // by index. The saved shuffle and repeat modes are applied before build so the
                // first list already uses them.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = STORAGE_KEY;
                Playlist.PlaylistExpander resources = expander.addTracks(this,
                        R.array.Audio569357_track_files,
                        R.array.Audio569357_track_titles,
                        R.array.Audio569357_track_descriptions,
                        R.array.Audio569357_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getCurrentShuffleMode();
                resources.repeatMode = getCurrentRepeatMode();
                resources.className = getClass().getName();
                playlist = resources.build();
                updateAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme colors; onToolbarSwatchReady later calls applyColors again with the
        // toolbar text color.
        applyColors(-1);
    }

    private void applyColors(int color) {
        // -1 means take the primary color from the toolbar theme, keeping the current value when
        // there is no toolbar theme. As an int, -1 is also opaque white (0xFFFFFFFF), so that
        // exact color takes the theme branch too.
        if (color == -1) {
            int appThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (appThemeId != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, appThemeId));
            }
        }
        else {
            primaryColor = color;
        }

        // The secondary color defaults to the primary one and is derived from it through the
        // toolbar theme when one exists.
        secondaryColor = primaryColor;
        int appThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (appThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.getThemedContext(this, appThemeId), primaryColor);
        }

        // Play, pause, prev, next, the title and both times take the primary color; the shuffle
        // and repeat indicators start in the secondary color until the update*Indicator methods
        // mark an active mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // A swatch of -1 leaves the control bar background unchanged. The toolbar text color is
        // passed to applyColors in every case, where -1 again means theme colors.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(toolbarTextColor);
    }

    private int lastRotation = -1;

    private static String getEventKey() {
        // "Audio".toLowerCase() gives "audio", so the key returned is always "audio_event".
        return "Audio".toLowerCase() + EVENT_KEY_SUFFIX;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onStart() {
        // Reads the player type, binds the service at most once, registers the three local
        // receivers, then refreshes the controls. On a first start audioService is still null
        // here, so the controls show the no-track state until onServiceConnected refreshes them
        // again.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind that was requested but has not connected yet is not
        // requested a second time.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START action and PLAYER_TYPE 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("net.mivorio.dev715649.app1009484.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev715649.app1009484.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager only delivers broadcasts sent inside this process; the filter
        // lists the service's state, now-playing text, position, track and error actions.
        if (audioServiceReceiver == null) {
            // Register receiver for notifications from audio service
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev715649.app1009484.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1009484.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1009484.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1009484.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1009484.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register receiver for notifications from set ringtone etc. service
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev715649.app1009484.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev715649.app1009484.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The manager reports loaded, not loaded, saved, expanded and error results through these
        // five actions, all handled by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            // Register receiver for notifications from playlist loader
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only manager-backed lists react: a stored status of EXPANDED triggers a new expansion,
        // SAVED a reload accepting a one-day-old file, and any other status leaves the list as it
        // is.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio569357_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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

    @Override
    public void onPause() {
        // The scroll row and playback state go to the activity's preferences here, since onPause
        // runs on every exit from the foreground.
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // Releases everything onStart set up, after handing the list to the manager for saving.
        super.onStop();

        if (playlistExpandable) {
            // The save is skipped while the manager is already saving or expanding, since
            // expandPlaylist asks the manager to save its own result.
            boolean saving = Audio569357_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending rather than serviceBound decides, so a bind still waiting for its connection
        // is released as well.
        if (bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these cached views makes the setters look them up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running track-info fetch is cancelled so its callbacks don't open dialogs after the
        // activity is gone.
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The fetch item, the bad URL, the dialog texts and flags are all stored so onCreate can
        // rebuild the same state.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(EXTRA_LAST_BAD_URL, lastBadUrl);

        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is stored only while the info dialog is open and its view exists;
        // otherwise onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_IS_EXPANDABLE, playlistExpandable);

        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Hands the manager a list built without any tracks, carrying the path, modes and class
        // name, then asks it to fill that list from the four resource arrays, save it to
        // Audio569357_playlist.json afterwards and broadcast PLAYLIST_EXPANDED. The spinner runs
        // until that broadcast or an expansion error arrives.
        Intent intent = new Intent("net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio569357_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = STORAGE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.className = getClass().getName();
        Audio569357_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio569357_track_files);
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio569357_track_titles);
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio569357_track_descriptions);
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio569357_track_types);
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILENAME", "Audio569357_playlist.json");
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void updateAdapter() {
        // Creates the adapter on first use and otherwise swaps its playlist, restores the saved
        // scroll row, and then, when both list and service exist, may start playback.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio569357));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay starts only when the service is stopped, or paused on a different list.
        // Example: autoPlayTrackIndex 2 with the service paused on this same list plays nothing
        // but still resets the index to -1, so the request is consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // play the track requested by the launching intent
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // With neither request pending the method returns here; while the service is
                // missing, both requests wait for onServiceConnected.
                if (playFirstPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                }
                else {
                    return;
                }
            }
            playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    private void playTrack(final int position) {
        // Moves the list's index first. Only when the adapter has an item at that row and the
        // service exists does it hand the list to the service and start it with the play action
        // and the index; without a service only the index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service gets the local list before the play intent, so the track index in the
            // intent refers to these rows.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev715649.app1009484.extra.TRACK_INDEX", position);

            startService(intent);
            // Clearing the cached title view lets refreshPlaybackUi treat the title as unset and
            // take the service's now-playing text.
            trackTitleView = null;
            // A connected service only needs its controls refreshed; otherwise the same intent is
            // bound so onServiceConnected finishes the update.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
        // Applies the mode to the service, the local list and the indicator, stores its enum name
        // with a synchronous commit, and shows a toast only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);

        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toast) {
        // The local list is reshuffled when shuffle is turned on. The service's list is reshuffled
        // only when hasSameOrder(playlist) is false; the two fields can point to one object, since
        // onServiceConnected adopts the service's list. The mode name is stored like the repeat
        // mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameItems = playlist != null &&
                        servicePlaylist.hasSameOrder(playlist);
                if (!sameItems) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);

        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private Playlist.RepeatMode getCurrentRepeatMode() {
        // The saved preference wins. getSavedRepeatMode returns null only when no preferences
        // object is available, and only then do the local list, the service and finally OFF
        // decide.
        Playlist.RepeatMode currentRepeat = getSavedRepeatMode();
        if (currentRepeat == null) {
            if (playlist != null) {
                currentRepeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                currentRepeat = audioService.getRepeatMode();
            }
            else {
                currentRepeat = Playlist.RepeatMode.OFF;
            }
        }
        return currentRepeat;
    }

    private Playlist.ShuffleMode getCurrentShuffleMode() {
        // Same order as the repeat mode: the saved preference, then the local list, the service
        // and finally SEQUENTIAL.
        Playlist.ShuffleMode currentShuffle = getSavedShuffleMode();
        if (currentShuffle == null) {
            if (playlist != null) {
                currentShuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                currentShuffle = audioService.getShuffleMode();
            }
            else {
                currentShuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentShuffle;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // A missing key reads as OFF; a stored name that is not a RepeatMode constant makes
        // valueOf throw IllegalArgumentException. Example: a stored "ALL_TRACKS" gives ALL_TRACKS.
        Playlist.RepeatMode savedPlaylistRepeat = null;
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            String prefsRepeat =
                    settings.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            savedPlaylistRepeat = Playlist.RepeatMode.valueOf(prefsRepeat);
        }
        return savedPlaylistRepeat;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // A missing key reads as SEQUENTIAL; like the repeat mode, an unknown stored name makes
        // valueOf throw.
        Playlist.ShuffleMode savedPlaylistShuffle = null;
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            String savedPlaylistShuffleString =
                    settings.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            savedPlaylistShuffle = Playlist.ShuffleMode.
                    valueOf(savedPlaylistShuffleString);
        }
        return savedPlaylistShuffle;
    }

    private void restoreListPosition() {
        // Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // getPreferences is this activity's private preference file.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        // Records the first fully visible row, plus the list's playback state name and current
        // index when a list exists, in the activity's own preferences with a synchronous commit.
        if (layoutManager != null) {
            int firstCompletelyVisibleTrack =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible; row 0 is saved instead.
            if (firstCompletelyVisibleTrack == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleTrack = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleTrack);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share stays as an always-visible action when enabled. The refresh item is kept only when
        // needRefreshAction is set, and a spinner requested earlier starts now that refreshItem
        // exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu and checks the radio entry matching the current
        // modes; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                final MenuItem shuffleCheck;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleCheck = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    shuffleCheck = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleCheck != null) {
                    shuffleCheck.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                final MenuItem repeatCheck;
                Playlist.RepeatMode currentRepeat = getCurrentRepeatMode();
                switch (currentRepeat) {
                    case ONE_TRACK:
                        repeatCheck = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatCheck = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatCheck = repeatSubMenu.findItem(R.id.repeat_mode_off);
                }
                if (repeatCheck != null) {
                    repeatCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items left unhandled fall through to the base class; the repeat entries count as
        // unhandled when there is no list.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                // With a service track, the text is the listening_to string for the now-playing
                // text (unless it equals no_track), then the item URI when it is shareable.
                // Example: text "Song A" and shareable URI U give listening_to("Song A"), a space,
                // then U. Otherwise the list's current item is used, and the app name when the
                // result is empty.
                String shareTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (shareTitle.length() > 0) {
                                shareTitle = shareTitle + " ";
                            }
                            shareTitle = shareTitle + currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareTitle = getShareText(playlist.getCurrentItem());
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to,
                            AppInfo.getName(this, appNameResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
                startActivity(shareIntent);
                break;
            }
            case R.id.refresh:
                // The scroll row is saved first so the expanded list can return to it when
                // updateAdapter restores the position.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isServicePlaylist() {
        // True only when the service is connected and its list is the same playlist as the local
        // one by isSameAs; the receivers and controls use it to ignore playback of other lists.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        // The group id encodes the action and the item id the row, which onContextItemSelected
        // decodes. Nothing is added for an invalid row, and the track-info entry needs a non-null
        // item.
        boolean actualPlaylist = playlist != null && playlist.isValidIndex(position);
        if (actualPlaylist) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching setAsSound's refusal of
            // ringtones on devices without telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The row comes back as the item id; an id of -1 is left to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: { // ringtone
                if (ringtoneEnabled) {
                    // Write access to system settings is checked first; without it the settings
                    // screen is requested, and onActivityResult resumes with requestSetSound once
                    // access is granted.
                    if (canWriteSettings()) {
                        requestSetSound(PERMISSIONS_REQUEST_RINGTONE, position);
                    }
                    else {
                        requestWriteSettings(PERMISSIONS_REQUEST_RINGTONE, position);
                    }
                }
                break;
            }
            case 2: { // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettings(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case 3: { // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(PERMISSIONS_REQUEST_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettings(PERMISSIONS_REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            }
            case 4: { // share track
                if (shareContextEnabled) {
                    // Sharing from the menu uses getShareText on the chosen row rather than the
                    // service's now-playing text.
                    if (playlist != null) {
                        final AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String text = getShareText(shareItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getName(this, appNameResId));
                            }

                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                            startActivity(shareIntent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 6: { // track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        // The item is stored before showDialog so the progress dialog's
                        // onPrepareDialog knows what to fetch.
                        trackInfoItem = infoItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            case 11: { // download and play track
                if (playlist != null) {
                    final AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null) {
                        // Only remote items that are not streams can be downloaded; streams and
                        // local files are ignored without a message.
                        if (downloadItem.isRemote() && !downloadItem.type.isStream()) {
                            // The AudioService intent to play this row later is wrapped in a
                            // PendingIntent with the list id, manager prefix, title and a second
                            // PendingIntent that reloads the saved playlist. Fresh ids from
                            // IdGenerator serve as request codes, so PendingIntents for different
                            // rows stay distinct.
                            int actionId = IdGenerator.nextId();
                            Playlist plistForResult = playlist;
                            String audioItemTitle = downloadItem.title;

                            Intent audioServiceIntent = new Intent("net.mivorio.dev715649.app1009484.audio.action.PLAY", null,
                                    this, AudioService.class);
                            audioServiceIntent.putExtra("net.mivorio.dev715649.app1009484.extra.TRACK_INDEX", position);
                            audioServiceIntent.putExtra("net.mivorio.dev715649.app1009484.extra.PLAYER_TYPE", 0);
                            if (plistForResult != null) {
                                audioServiceIntent.putExtra("net.mivorio.dev715649.app1009484.extra.PLAYLIST_ID",
                                        plistForResult.id);
                            }
                            audioServiceIntent.putExtra("net.mivorio.dev715649.app1009484.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio569357_PlaylistManager.getActionPrefix());
                            if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                                audioServiceIntent.putExtra("net.mivorio.dev715649.app1009484.extra.TITLE", audioItemTitle);
                            }

                            Intent loadPlaylist = Audio569357_PlaylistManager.createLoadIntent(this, "Audio569357_playlist.json");
                            audioServiceIntent.putExtra("net.mivorio.dev715649.app1009484.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylist, 0));

                            final PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this, actionId, // request code
                                            audioServiceIntent,
                                            0); // flags
                            if (autoPlayIntent != null) {
                                // A bound cache service queues the download directly; otherwise
                                // AudioCacheService is started with the URI, the autoplay flag and
                                // the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(downloadItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent downloadService = new Intent("net.mivorio.dev715649.app1009484.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadService.putExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI", downloadItem.uri);
                                    downloadService.putExtra("net.mivorio.dev715649.app1009484.extra.AUTOPLAY", true);
                                    downloadService.putExtra("net.mivorio.dev715649.app1009484.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadService);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case 12: { // download track
                if (playlist != null) {
                    final AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null) {
                        // A plain download without playback: the bound service downloads directly,
                        // or AudioCacheService is started with AUTOPLAY set to false.
                        if (downloadItem.isRemote() && !downloadItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(downloadItem.uri);
                            }
                            else {
                                Intent downloadService = new Intent("net.mivorio.dev715649.app1009484.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadService.putExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI", downloadItem.uri);
                                downloadService.putExtra("net.mivorio.dev715649.app1009484.extra.AUTOPLAY", false);
                                startService(downloadService);
                            }
                        }
                    }
                }
                break;
            }
            case 13: { // cancel pending download
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }
            case 14: { // play
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: { // play
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: { // pause
                // Pause and stop act only when the service is playing this list and the row is its
                // current track.
                if (audioService != null && playlist != null) {
                    boolean actualPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (actualPlaylist) {
                        audioService.playerType = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null) {
                    boolean actualPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (actualPlaylist) {
                        audioService.playerType = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: { // seek to start
                // On the current track the service seeks to 0 and the cached value for the track
                // key is reset; on another row only that cached value is reset, which needs the
                // cache service. The list is redrawn when either happened.
                boolean seekChanged = false;
                if (audioService != null && playlist != null) {
                    boolean actualPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (actualPlaylist) {
                        audioService.playerType = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getTrackKey(position), 0);
                        }
                        seekChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getTrackKey(position), 0);
                        seekChanged = true;
                    }
                    if (seekChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // delete from cache
                // Deletion uses the bound cache service, or else starts it with a DELETE intent
                // for the item's URI.
                if (playlist != null) {
                    final AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(deleteItem.uri);
                        }
                        else {
                            Intent deleteService = new Intent("net.mivorio.dev715649.app1009484.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteService.putExtra("net.mivorio.dev715649.app1009484.extra.FROM_URI", deleteItem.uri);
                            startService(deleteService);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void requestSetSound(int rqs, int position) {
        // Records the request, then asks for WRITE_EXTERNAL_STORAGE with the sound code as request
        // code, first through a rationale dialog when Android suggests one. With the permission
        // already held, it sets the sound at once and clears the pending state.
        pendingSoundType = rqs;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingSoundType still equals rqs here unless another
                                        // request replaced it, so the result lands in the matching
                                        // case of onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio569357.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        rqs);
            }
        }
        else {
            // Each request code maps to its RingtoneManager type; an unknown code sets nothing but
            // still clears the pending state.
            switch (rqs) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument;
        // dismissing the dialog with Back goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, counts as a denial. The
        // pending state is cleared after every code, including those passed to the base class.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int soundType, int position) {
        // Keeps the pending choice and, on OK, opens the system screen that grants this package
        // write access to system settings; the result arrives in onActivityResult.
        pendingSoundType = soundType;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev715649.app1009484"));
                                startActivityForResult(intent, REQUEST_WRITE_RINGTONE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API 23 (M) this access is granted at install time, so the runtime check applies
        // only from M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /** Shows the info of a track whose fetch has finished; for the track-info helpers. */
    void handleFetchResult(AudioItem item, FetchResult result) {
        // loadTrackInfo posts its UI work through the handler, so this may be called from a
        // background thread.
        loadTrackInfo(item, result);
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
            int visibility = TextUtils.isEmpty(trackInfoShoutcast) ? View.GONE : View.VISIBLE;
            trackInfoView.findViewById(R.id.shoutcast_heading).setVisibility(visibility);
            trackInfoView.findViewById(R.id.shoutcast_line).setVisibility(visibility);
            trackInfoView.findViewById(R.id.shoutcast_text).setVisibility(visibility);
        }
    }

    private void loadTrackInfo(final AudioItem item, final FetchResult fr) {
        // Clears the task and item at once on the caller's thread, then on the UI thread closes
        // the progress dialog, builds the title and stream-status text, resets the other sections
        // and opens the info dialog.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // A missing or empty result shows just the item title and leaves the stream
                    // section empty, so onPrepareDialog hides it.
                    if (fr == null || fr == FetchResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item title "Jazz" and stream title "Song X" give "Jazz", two
                        // line separators, then "Song X"; an empty stream title leaves just
                        // "Jazz".
                        String streamTitle = fr.getTitle();
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + streamTitle;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; the section then lists current
                        // listeners against the stream maximum, peak listeners, maximum listeners
                        // and bitrate, one per line.
                        String onlineString = getString(fr.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        trackInfoShoutcast =
                                onlineString +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        fr.currentListeners, fr.streamMaxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, fr.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, fr.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, fr.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the scroll is reset for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    private boolean isNewUrl(String uri) {
        // False for a null uri and for the URL that failed last time; lastBadUrl is volatile
        // because fetch callbacks write it.
        return uri != null && !uri.equals(lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater factory;
        AlertDialog.Builder customDialogBuilder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                factory = LayoutInflater.from(this);

                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);

                customDialogBuilder = new AlertDialog.Builder(this).
                        setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Closing with OK or cancel ends the showing state, so later
                                // prepares and saved state no longer treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = customDialogBuilder.create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            // An empty title shows the track_has_no_title string instead of hiding
                            // the section.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                text.setText(trackInfoTitle);
                            }
                            else {
                                text.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                // The scroll is applied through post because the new text isn't
                                // laid out yet; it is reapplied only when a description is shown.
                                final ScrollView scroll =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // Streams go to UrlTrackInfoTask unless the URL failed last time, in which case
                // the dialog opens at once with the empty result; other items are read as assets
                // or through the media task.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        // skip the status page of a stream that failed before
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(
                                    new TrackInfoTask.Callbacks() {
                                        @Override
                                        public void onPreGetInfo() {
                                        }

                                        @Override
                                        public void onPostGetInfo(FetchResult result) {
                                            loadTrackInfo(item, result);
                                        }

                                        @Override
                                        public void onBadUrl() {
                                            // A stream that can't be read is recorded in
                                            // lastBadUrl and still gets the info dialog with its
                                            // title and description.
                                            lastBadUrl = item.uri;
                                            loadTrackInfo(item, FetchResult.empty());
                                        }

                                        @Override
                                        public void onIoError(String message) {
                                            lastBadUrl = item.uri;
                                            loadTrackInfo(item, FetchResult.empty());
                                        }

                                        @Override
                                        public void onOutOfMemory() {
                                        }

                                        @Override
                                        public void onCancelled() {
                                            // Task callbacks may run off the UI thread, so dialog
                                            // removal is posted through the handler.
                                            trackInfoTask = null;
                                            trackInfoItem = null;
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                                    }
                                                });
                                            }
                                        }
                                    });
                            trackInfoTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                        else {
                            loadTrackInfo(item, FetchResult.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoTask.Callbacks callback = new TrackInfoTask.Callbacks() {
                            @Override
                            public void onPreGetInfo() {
                            }

                            @Override
                            public void onPostGetInfo(final FetchResult result) {
                                loadTrackInfo(item, result);
                            }

                            @Override
                            public void onBadUrl() {
                                // For items that are not streams, a bad URL or I/O error only
                                // closes the progress dialog; no info dialog appears.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onIoError(String message) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onOutOfMemory() {
                            }

                            @Override
                            public void onCancelled() {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset items are opened through the AssetManager. Example: folder
                        // "sounds" and uri "a.mp3" open "sounds/a.mp3", while a null or empty
                        // folder opens "a.mp3". An IOException drops the task and closes the
                        // progress dialog.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String itemPath = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    itemPath = folder + "/" + itemPath;
                                }
                                assetTask.execute(getAssets().openFd(itemPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            MediaTrackInfoTask mediaTask = new MediaTrackInfoTask(callback);
                            trackInfoTask = mediaTask;
                            mediaTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // Without an item, as when the dialog is restored with nothing left to fetch,
                    // the progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, a pending choice moves on to the storage-permission
        // step if access was granted; otherwise it is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        requestSetSound(pendingSoundType, pendingTrackIndex);
                    }
                }
                else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks a device
        // without a phone radio.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(int position, int soundType) {
        // Needs mounted external storage, a list and a valid row. Streams and, on devices without
        // telephony, ringtones are refused with a toast; anything else goes to SetRingtoneService
        // with the item, the list folder and the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem sound = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (sound != null) {
                    if (sound.type.isStream()) {
                        Toast.makeText(Audio569357.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio569357.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audio569357.this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev715649.app1009484.SetRingtoneService.AUDIO_ITEM", sound);
                        intent.putExtra("net.mivorio.dev715649.app1009484.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev715649.app1009484.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio569357.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio569357.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio569357.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        // Callers pass only the three RingtoneManager types used above; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = android.os.Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getShareText(AudioItem item) {
        // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; only album "B"
        // gives "T (B)"; a shareable URI U follows after a space. With no title the URI alone is
        // used, and the result is wrapped in the listening_to string even when empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the binder's reference; after that the controls are
            // refreshed, blinking starts if this list is paused, the two lists are reconciled and
            // pending autoplay runs.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            refreshPlaybackUi();
            isLoggingEnabled();

            // Blinking starts here because a Paused broadcast sent while the activity was stopped
            // was missed by the unregistered receiver.
            if (audioService != null && isServicePlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service list with tracks that is the same playlist replaces the local object,
                // so both sides share index and state; a service with no list or an empty one gets
                // the local list instead.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 0;
                        audioService.setResumePending(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumePending(isCacheEnabled());
                }
                isCacheEnabled();
                // Unlike updateAdapter, this path plays the requested row whatever state the
                // service is in.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            // selectFile picks the shared cache file before mergeAndDelete folds this activity's
            // own cache file into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio569357_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusListener = null;
            isCacheEnabled();
        }
    };

    private boolean hasCachedFile(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // service's path exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Moves the service onto the given playlist, keeping the current track when it is on both lists.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // Callers assign the new list to playlist first, so this compares the service's
                // list with the new one; a list that is neither equal nor the same playlist by
                // isSameAs leaves the service untouched.
                if (!audioServicePlaylist.equalsPlaylist(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service sits at index 3 playing X, while the new list holds X
                    // at 5; index 3 does not match, so indexOf finds 5, and indexOfUri matches by
                    // URI when indexOf fails.
                    int serviceListTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (serviceListTrackIndex == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(serviceListTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioServiceHeard = audioService.getCurrentItem();
                        if (audioServiceHeard != null) {
                            serviceListTrackIndex = newPlaylist.indexOf(audioServiceHeard);
                            if (serviceListTrackIndex == -1) {
                                serviceListTrackIndex = newPlaylist.indexOfUri(audioServiceHeard.uri);
                            }
                        } else {
                            serviceListTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceListTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceListTrackIndex);
                    }
                }
                // The service's playback state is copied to the new list even when the lists are
                // equal, then the service always takes the new object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getCurrentShuffleMode());
        updateRepeatIndicator(getCurrentRepeatMode());
    }

    // Fixed build-time switches.
    private static boolean isProgressEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Reconciles the cache entry of each list item with the keep-downloads preference and with
     * what the service is playing, off the UI thread. The activity field must be set before
     * execute, and onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio569357 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null &&
                    activity.audioCacheService != null) {
                // Kept entries lose the flag when caching is off or the file is gone; downloaded
                // ones gain it or reset to NONE; queued ones start downloading when auto-download
                // is on; playing or streaming entries that are not the current track become
                // STOPPED.
                boolean cacheEnabled = CachePrefs.isKeepDownloadsEnabled();
                boolean autoDownload = CachePrefs.isResumeQueuedEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem nowPlaying = playingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked for each row, so onStop's cancel ends the loop
                    // between items.
                    for (int position = 0; position < size && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.uri;
                        final boolean nowPlayingItem = item.isSameAs(nowPlaying);
                        if (activity.audioCacheService.checkItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.keep) {
                                if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState scheduledState = cacheItem.state;
                            if (autoDownload && scheduledState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((scheduledState == CacheItem.CacheState.PLAYING ||
                                        scheduledState == CacheItem.CacheState.STREAMING) &&
                                    (!playingPlaylist || !nowPlayingItem)) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The now-playing item is then marked STREAMING, PLAYING or PAUSED; if the
                        // service is neither playing nor paused, the item is left as is.
                        if (playingPlaylist && nowPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service only the keep flags and downloaded entries are reconciled.
                    int size = activity.playlist.size();
                    for (int position = 0; position < size && !isCancelled(); position++) {
                        final AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.uri;
                        if (activity.audioCacheService.checkItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.keep) {
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object isChanged) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && ((Boolean) isChanged) && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Swaps in the manager's list on load or expansion, asks for expansion when no saved list
     * could be loaded, and stops the spinner when expansion completes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean sameAsService = false;

            String action = intent.getAction();
            boolean playlistLoaded = "net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (playlistLoaded) {
                // sameAsService is computed against the old list before it is replaced; a service
                // without a list counts as the same, and the flag can only be true when
                // audioService is non-null.
                if (audioService != null) {
                    sameAsService = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Audio569357_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The current saved modes override whatever the loaded list carried; then the
                    // service, adapter and indicators follow, and the loaded list is saved back.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    isProgressEnabled();
                    refreshPlaybackUi();
                    isLoggingEnabled();

                    // Blinking restarts here too, since a Paused broadcast that arrived before the
                    // service list matched was ignored.
                    if (audioService != null && isServicePlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list means building it anew from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load but without saving, since the expansion request already
                // asked the manager to save.
                if (audioService != null) {
                    sameAsService = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Audio569357_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isCacheEnabled();
                }

                stopRefreshAnimation();
                return;
            }
            if (!"net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING needs action here, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service plays another list or is not connected.
            if (!isServicePlaylist()) {
                return;
            }

            if ("net.mivorio.dev715649.app1009484.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.STATE");
                intent.getIntExtra("net.mivorio.dev715649.app1009484.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for null or unknown
                // text.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause and resets seek bar, time and blinking; Stopped
                    // re-finds the seek bar, shows play and blanks the title unless it reads
                    // no_track; Playing refreshes all controls and restarts polling; Paused shows
                    // play and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isProgressEnabled();
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each shows its new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev715649.app1009484.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is known; the value is shown both
                // on the bar and, formatted, as the current time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev715649.app1009484.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                    return;
                }
                isLoggingEnabled();
                return;
            }
            if ("net.mivorio.dev715649.app1009484.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String title = intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, a title other than
                // no_track is blanked instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
                return;
            }
            if (!"net.mivorio.dev715649.app1009484.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev715649.app1009484.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        intent.getStringExtra("net.mivorio.dev715649.app1009484.extra.ERROR_MESSAGE");
                // A service error message replaces the title text.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev715649.app1009484.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev715649.app1009484.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Copies the service position into the seek bar and time, and reschedules itself 1000
            // ms later only while the service is playing; a position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the service the local list and starts its current index, or 0 without a
            // list; prev and next go through the service only when it plays this list, otherwise
            // they just move the local index and redraw.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    final int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev715649.app1009484.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("net.mivorio.dev715649.app1009484.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio569357.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio569357.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles from OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
                Playlist.ShuffleMode currentShuffleMode = getCurrentShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeat = getCurrentRepeatMode();
                switch (currentRepeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Replaces the refresh icon with a progress view, or, before the menu exists, sets
        // startProgressWhenReady so onCreateOptionsMenu starts it.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Restores the icon and also drops a start that was still waiting for the menu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Re-finds the seek bar and, when the service plays this list, sets range, title, position
        // and total time, starts polling while playing and installs the seek listener; otherwise
        // shows the idle no-track state. Nothing happens without a seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // text was set, or it reads no_track, so error text from broadcasts is not
                    // overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormat.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only user drags seek, and only on this list; the setProgress calls made
                        // by polling don't.
                        if (fromUser && audioService != null) {
                            if (isServicePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // isPlaying decides whether play or pause is shown.
                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager reads Audio569357_playlist.json, honouring the maximum age, and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.action.LOAD", null,
                this, Audio569357_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILENAME", "Audio569357_playlist.json");
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the list is handed over as the manager's
        // current playlist before the service starts.
        Intent intent = new Intent("net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.action.SAVE", null,
                this, Audio569357_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILENAME", "Audio569357_playlist.json");
        Audio569357_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean visible) {
        // visible means playing: pause shows and play hides, but only for this list. Example:
        // visible true while the service plays another list still shows play.
        boolean visibleForCurrentTrack = visible && isServicePlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visibleForCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visibleForCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and
        // anything else reset the shuffle icon in the secondary color.
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both ending in the
        // primary color; OFF and anything else show the repeat icon in the secondary color.
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // The toast is created once with empty text and then reused through setText, so a new
        // message replaces the old one.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTimeString) {
        // The time setters look up their view on first use and ignore a missing view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    private void setCurrentTime(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    private void setTrackTitle(String trackTitleString) {
        // statusText is updated even without a view, so saved state and the no_track comparisons
        // always see the latest text.
        statusText = trackTitleString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitleString);
        }
    }

    private void resetBlink() {
        // Stops blinking and shows the time; this does nothing until currentTimeView has been
        // looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
