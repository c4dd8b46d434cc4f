/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A load intent reads
 * a stored playlist file, checks its age and hands it to AudioService. An expand intent builds a
 * larger playlist from string-array resources on top of the last loaded one, and can save it. A
 * save intent writes the playlist held in the static field to a file. Each step records its
 * progress through setStatus, in a volatile field and in a private SharedPreferences file, so the
 * static helpers can report status without a service instance. Results go out as local broadcasts,
 * so expand and save depend on a load having stored a playlist first.
 */
package com.midatec.djsalahapamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist loading, expanding and saving
 */
public class Audio587373_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.midatec.djsalahapamp3.Audio587373.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.midatec.djsalahapamp3.PlaylistManager.";
    /**
     * Broadcast action names nest under the action prefix, so every outgoing action shares it.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Name of the private preferences file; its STATUS key holds the enum constant name written by
     * setStatus.
     */
    private static final String STATUS_PREFS_KEY = "com.midatec.djsalahapamp3.Audio587373.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
     * while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value written to preferences; onDestroy reads it to leave a save in
     * progress uncancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent on the main thread; the load and expand paths check it after or
     * before doing their work.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so that a playlist stored by a load intent is still there for later expand and save
     * intents, even in a new service instance within the same process.
     */
    private static Playlist loadedPlaylist;

    /**
     * Builds an explicit intent for this service. Sending 0 as the maximum age turns off the
     * staleness check in loadPlaylist, while an intent without this extra gets the one-day
     * default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio587373_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // Force loading downloaded (even old) playlist whenever it is found
        return intent;
    }

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio587373_PlaylistManager() {
        super(Audio587373_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns null when the store is cancelled or failed, when the file is stale or not found, or
     * on an I/O error; each case except cancel and failure sets a status that onHandleIntent then
     * broadcasts. Example: with a maximum age of 86400000 ms and a file timestamp 90000000 ms old,
     * the age exceeds the limit, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before the file is opened, so the age is measured from when
                // loading started.
                long now = System.currentTimeMillis();
                loader.openFile(this, filename);
                // openFile can mark the store cancelled or failed without throwing; the playlist
                // then stays null and the status stays LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // A zero or negative maximum skips the age check entirely. A negative age,
                    // meaning a timestamp in the future, counts as stale.
                    if (maxAgeMilliseconds > 0L) {
                        if (playlistAge < 0L || playlistAge > maxAgeMilliseconds) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent broadcasts it and
                    // stores it in the static field.
                    AudioService.onPlaylistLoaded(playlist);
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
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
     * Otherwise the playlist is wrapped in a new store and written to the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here, with the status already set to SAVING, is what stops
            // onDestroy from cancelling this write.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The preference is written with commit, which is synchronous, so a readStatus call made after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always attached, so receivers tell failure kinds apart by
     * EXTRA_STATUS; the filename and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets the status of playlist operations - not public, for internal use
     * @return status from PlaylistStatus enum
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
        // Without the contains check, an absent key would return UNKNOWN all the same. valueOf
        // throws IllegalArgumentException if the stored string is not an enum constant name.
        if (preferences != null && preferences.contains(STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These checks read the persisted status rather than the instance field, so callers need only
     * a context, not the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The static field is shared by all intents; assignments here replace it with no locking.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before onHandleIntent sends anything; the service
        // lifecycle runs onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load or expansion still pending or running is flagged as cancelled so the worker thread
     * can stop early. A save is excluded so the file write is not cut off.
     */
    @Override
    public void onDestroy() {
        // Stop loading if it is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        // Stop expanding if it is in progress
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so that isLoadingOrExpanding reports true while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the result. A cancel that arrives after a
                    // successful read is still reported as CANCELLED_LOADING, and the playlist is
                    // not stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Couldn't load the playlist, report back
                        Intent broadcastIntent = new Intent();
                        // The status sent is STALE, NOT_FOUND or ERROR_LOADING. If openFile
                        // flagged a failure without throwing, it is still LOADING.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Keep the loaded playlist for later expanding
                        Audio587373_PlaylistManager.setLoadedPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Receivers get the id and can then send an expand intent that works on
                        // the stored playlist.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand just loaded playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the static playlist from an earlier load. If none is stored,
                // the result is ERROR_EXPANDING with no filename or id.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The id is kept in a local so the error broadcasts after building can still
                    // name the source playlist.
                    String loadedPlaylistId = loadedPlaylist.id;
                    // Let's extract resource IDs array data and other constants and expand the playlist
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing resource-id extra defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id of 0.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test: with
                    // the save flag set, savePlaylist receives null and reports ERROR_SAVING.
                    final boolean doSaveNewPlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that landed before this intent started skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is created here and kept in a field so that
                            // onStartCommand and onDestroy can cancel it while tracks are being
                            // added.
                            expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                // The four arrays go to addTracks in the same order: file names,
                                // titles, descriptions, types.
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                // Copy some info from the loaded playlist
                                expander.info = loadedPlaylist.info;
                                expander.source = loadedPlaylist.source;
                                expander.description = loadedPlaylist.description;
                                expander.tags = loadedPlaylist.tags;
                                expandedPlaylist = expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from the main thread can land while build still returns a playlist;
                    // cancellation wins, and that playlist is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded instance, before the stored reference is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replace the loaded playlist instance with the expanded one
                            Audio587373_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, moving the status on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (doSaveNewPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Building produced no playlist, for example because the resources were
                        // unavailable.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set to SAVING here and again inside savePlaylist. The playlist
                // saved is whatever the static field holds at this point.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLoadedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread when each intent arrives, before it is queued. A cancel
     * therefore reaches the running loader or builder at once instead of waiting behind the work
     * it means to stop; stopSelf then ends the service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
