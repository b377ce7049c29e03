/*
 * Loads, expands and saves a playlist on the IntentService's single worker thread, reports each
 * outcome through in-process local broadcasts, and records a status in private shared preferences.
 * Cancel intents are acted on at once in onStartCommand on the main thread by flagging the loader
 * and expander, while other intents queue for onHandleIntent. A loaded or expanded playlist is
 * kept in a static field and broadcasts carry only its id. EXPAND builds on the playlist left
 * there by an earlier load, so a load must come first. The static status helpers read the
 * persisted status, so other components can ask what the manager is doing without binding to it.
 */
package net.mivorio.dev715649.app1009484;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio569357_PlaylistManager extends IntentService {
    /*package*/ static final String ACTION_LOAD            = "net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.action.LOAD";
    /*package*/ static final String ACTION_EXPAND          = "net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.action.EXPAND";
    /*package*/ static final String ACTION_SAVE            = "net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.action.SAVE";
    /*package*/ static final String ACTION_CANCEL          = "net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.action.CANCEL";
    /*package*/ static final String EXTRA_FILENAME         = "net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILENAME";
    /*package*/ static final String EXTRA_MAX_AGE_MILLISECS= "net.mivorio.dev715649.app1009484.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /*package*/ static final String EXTRA_FILES_RES_ID     = "net.mivorio.dev715649.app1009484.PlaylistManager.extra.FILES_RES_ID";
    /*package*/ static final String EXTRA_TITLES_RES_ID	  = "net.mivorio.dev715649.app1009484.PlaylistManager.extra.TITLES_RES_ID";
    /*package*/ static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev715649.app1009484.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /*package*/ static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev715649.app1009484.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /*package*/ static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev715649.app1009484.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_PREFIX             = "net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager.";
    /**
     * Result broadcasts are built on ACTION_PREFIX and sent through LocalBroadcastManager, so only
     * receivers in this process registered for these actions get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED	 = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR	 = ACTION_PREFIX + "broadcast.ERROR";
    /*package*/ static final String EXTRA_STATUS           = "net.mivorio.dev715649.app1009484.PlaylistManager.extra.STATUS";
    /*package*/ static final String EXTRA_PLAYLIST_ID      = "net.mivorio.dev715649.app1009484.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent lacks
     * EXTRA_MAX_AGE_MILLISECS; createLoadIntent always sets 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    private static final String PREFERENCES_NAME = "net.mivorio.dev715649.app1009484.Audio569357.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a single intent and service instance within the process;
     * EXPAND and SAVE read it, and LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;
    public Audio569357_PlaylistManager() {
        super("Audio569357_PlaylistManager");
    }

    /**
     * The fields below are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * loader is reused: loadPlaylist sets it to a reader, savePlaylist to a writer, and each call
     * replaces the previous one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once CANCEL sets this, it stays true for the rest of this service instance, so intents
     * already queued in the same instance also see it.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every branch of onHandleIntent may broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use while the status is SAVING is a writer, so it is not marked cancelled
        // and a save can go on.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent would only see the cancel after the current work
        // ends; the intent still goes to super and later reaches the empty CANCEL branch.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Sets preferences to reflect the current operation status
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // maxAge of 0 or less turns off the freshness check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips reading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any of the three cancel signals wins over the result, so CANCELLED_LOADING
                    // is reported even if a playlist came back.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Let interested observers know we've got something
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);   // The broadcast carries only the playlist id
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Alert observers about the problem with the cached playlist
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Create the new expanded playlist
                Playlist basePlaylist = getCurrentPlaylist();     // Fetch original, unexpanded playlist
                if (basePlaylist != null) {
                    final String id = basePlaylist.id;
                    Playlist playlist = null;
                    // All four ids must name string arrays; getStringArray throws
                    // Resources.NotFoundException for an id that doesn't resolve, such as the 0
                    // default.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building returns at once, leaving the stored
                    // playlist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                final String[] tracks      = resources.getStringArray(filesResId);
                                final String[] songTitles  = resources.getStringArray(titlesResId);
                                final String[] songDescs   = resources.getStringArray(descriptionsResId);
                                final String[] songTypes   = resources.getStringArray(trackTypesResId);
                                // Carries the base playlist's metadata, options, attributes and
                                // extras over to the expanded playlist.
                                expander.metadata = basePlaylist.metadata;
                                expander.options = basePlaylist.options;
                                expander.attributes = basePlaylist.attributes;
                                expander.extras = basePlaylist.extras;
                                // The four arrays are passed together as parallel track data to
                                // build the expanded playlist.
                                playlist = expander.expand(tracks, songTitles, songDescs,  songTypes).build();
                            }
                        }
                    }

                    // Checked before the result so a cancel during expand is reported as
                    // CANCELLED_EXPANDING, not as success or error.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told of the new playlist before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        // Tell any observers about the new playlist
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // After expanding, writes the new playlist to disk
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Report that the playlist could not be expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the current playlist as it is
                Playlist playlist = getCurrentPlaylist();
                // A null stored playlist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand, nothing to do here
            }
        }
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the cache passes
     * the age check; otherwise it returns null and records why in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before reading, so a slow read doesn't add to the cache age.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or aborted, leave the status as it is
                } else {
                    // With maxAge 86,400,000 and a cache written 90,000,000 ms before now,
                    // cacheAge exceeds maxAge and the cache is STALE; a negative age, from a
                    // timestamp later than now, is also STALE.
                    long cacheAge = now - loader.timestampMillis;
                    if ((maxAge > 0) && ((cacheAge < 0) || (cacheAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE); // Store current status
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early after broadcasting SAVED; a null playlist, a null or empty filename,
     * or an IOException all fall through to the single ERROR_SAVING report at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // Replaces loader with a writer; onDestroy's SAVING check keeps it from being
                // marked cancelled.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                } else {
                    try {
                        loader.write(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and the persisted copy equal; broadcasts read the in-memory one,
     * other components the persisted one.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is on disk
                // before the next step broadcasts it.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; stored values come only from saveStatus as
     * enum names, so valueOf can parse them back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                String value = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(value);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    // Builds an intent to load a playlist, with no maximum age
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, (android.net.Uri) null, context, Audio569357_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Sets maxAge to 0 so loadPlaylist accepts the cache whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * EXTRA_STATUS is taken from the current status, so callers set the status first; filename and
     * id are added only when non-null.
     */
    private void broadcastError(final String filename, final String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }
}
