/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the intent's action. Each job records its progress as a PlaylistStatus,
 * both in a field and in private shared preferences, so the static helpers can report it to other
 * components without binding to the service. Results go out as local broadcasts for loaded, not
 * loaded, expanded, saved or error, with filename, playlist id or status extras. The loaded or
 * expanded playlist sits in a static field that expand and save read, so those jobs need an
 * earlier load or setCurrentPlaylist. A cancel intent, seen on the main thread, flags the running
 * store or builder and stops the service.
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

public class Audio587374_PlaylistManager extends IntentService {

  /**
   * Volatile because onStartCommand and onDestroy change its state on the main thread while
   * onHandleIntent uses it on the worker thread; each load or save replaces it with a new store.
   */
  private volatile Playlist.PlaylistStore loader;
  /**
   * Set only by an expand job and, like loader, touched from both threads.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Static, so the playlist outlives this service instance and is still there when a later expand
   * or save intent starts a new one.
   */
  private static Playlist currentPlaylist;

  /**
   * Mirror of the last setStatus value; error and not-loaded broadcasts copy its name.
   */
  private volatile PlaylistStatus status;
  /**
   * Set by a cancel intent and never cleared, so every job this instance runs afterwards is
   * treated as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audio587374_PlaylistManager() {
    super("Audio587374_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  public static String getPreferencesPrefix() {
    return "com.midatec.djsalahapamp3.Audio587374.PlaylistManager.";
  }

  /**
   * A max age of 0 tells loadPlaylist to read the file however old it is; the one-day default
   * applies only to load intents without this extra.
   */
  static Intent createLoadIntent(Context context, String playlistFilename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio587374_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * These helpers read the persisted status, so they report the last status any instance wrote,
   * even after the service has stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStoredStatus(context);

    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStoredStatus(context);

    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStoredStatus(context);

    return (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Gives UNKNOWN when no status is stored; Enum.valueOf throws IllegalArgumentException if the
   * stored string is not a constant name.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences storage = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (storage != null) {
      if (storage.contains(SETTING_STATUS)) {
        playlistStatus = PlaylistStatus.valueOf(storage.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return playlistStatus;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  private static final String PREFERENCES_NAME = "com.midatec.djsalahapamp3.Audio587374.PlaylistManager";

  private static final String ACTION_LOAD = "com.midatec.djsalahapamp3.Audio587374.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.midatec.djsalahapamp3.Audio587374.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.midatec.djsalahapamp3.Audio587374.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.midatec.djsalahapamp3.Audio587374.PlaylistManager.action.CANCEL";

  /**
   * Resource ids of string arrays that an expand job turns into tracks; a missing extra reads as
   * 0.
   */
  private static final String EXTRA_FILES_RES_ID = "com.midatec.djsalahapamp3.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.midatec.djsalahapamp3.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.midatec.djsalahapamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.midatec.djsalahapamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME = "com.midatec.djsalahapamp3.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.midatec.djsalahapamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.midatec.djsalahapamp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.midatec.djsalahapamp3.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.midatec.djsalahapamp3.PlaylistManager.extra.STATUS";

  /**
   * Sent through LocalBroadcastManager, so only receivers in this process get them.
   */
  public static final String ACTION_PLAYLIST_LOADED = "com.midatec.djsalahapamp3.Audio587374.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED = "com.midatec.djsalahapamp3.Audio587374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED = "com.midatec.djsalahapamp3.Audio587374.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED = "com.midatec.djsalahapamp3.Audio587374.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR = "com.midatec.djsalahapamp3.Audio587374.PlaylistManager.broadcast.ERROR";

  private static final String SETTING_STATUS = "STATUS";

  /**
   * Returns null when the file is stale, missing, unreadable, or its open was cancelled or failed,
   * with the status set to match (LOADING is left in place for cancel or failure). Example:
   * maxAgeMillis 86400000 and a timestamp two hours old give age 7200000, so the file is read and
   * marked FRESH. A future timestamp gives a negative age and counts as STALE unless maxAgeMillis
   * is 0 or less.
   */
  private Playlist loadPlaylist(String path, long maxAgeMillis) {
    Playlist result = null;

    long now;
    long age;

    loader = new Playlist.PlaylistStore();
    if (loader != null) {
      try {
        // Taken before openFile, so the time spent opening does not count toward the age.
        now = System.currentTimeMillis();

        loader.openFile(this, path);
        if (loader.isCancelled() || loader.isFailed()) {
          // Loading thread has been cancelled or stopped.
        }
        else {
          age = now - loader.timestamp;
          if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
            result = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService gets the playlist before onHandleIntent makes it current and broadcasts
            // it.
            AudioService.onPlaylistLoaded(result);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        setStatus(PlaylistStatus.ERROR_LOADING);

        e.printStackTrace();
      }
    }

    return result;
  }

  /**
   * Null playlist, null or empty filename, and write failures all fall through to ERROR_SAVING and
   * an error broadcast; only a successful write sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String playlistFilename) {
    if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
      // While the status is SAVING, onDestroy leaves the store alone, so an ongoing write is not
      // flagged cancelled.
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistStore(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.writePlaylist(this, playlistFilename);
        setStatus(PlaylistStatus.SAVED);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);

        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Reached on invalid arguments or when writing failed.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFilename, null);
  }

  /**
   * commit() writes synchronously, so getStoredStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    SharedPreferences storage = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (storage != null) {
      SharedPreferences.Editor editor = storage.edit();
      if (editor != null) {
        editor.putString(SETTING_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is the current status, so callers must set the failure status before calling
   * this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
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

  @Override
  public void onCreate() {
    super.onCreate();

    // Must exist before onHandleIntent runs, since every job broadcasts through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
    // job that is still running. The cancel intent is still passed to super and queued, but
    // onHandleIntent matches no branch for it.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader  != null) {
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

  @Override
  public void onDestroy() {
    // The store is skipped while saving so a write in progress is allowed to finish.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
      }
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Resources resources;

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String pathname = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (pathname != null && !"".equals(pathname)) {
          Playlist result = loadPlaylist(pathname, maxAgeMillis);
          // Any of the three cancel signals discards the result and reports CANCELLED_LOADING,
          // even when loading succeeded.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(pathname, null);
          }
          else {
            if (result != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Made current before the broadcast, so receivers calling getCurrentPlaylist see the
              // new playlist.
              setCurrentPlaylist(result);

              broadcastIntent.putExtra(EXTRA_FILENAME, pathname);

              if (result != null) {
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
              }

              broadcastManager.sendBroadcast(broadcastIntent);
            }
            else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
              // after a cancelled or failed open.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, pathname);

              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
        else {
          // Reached when the filename extra is null or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(pathname, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        resources = getResources();

        Playlist expandedPlaylist;
        Playlist basePlaylist;
        String playlistId;

        // Expanding needs a current playlist from an earlier load; without one the job ends at
        // ERROR_EXPANDING with no id.
        basePlaylist = Audio587374_PlaylistManager.getCurrentPlaylist();
        if (basePlaylist != null) {
          playlistId = basePlaylist.id;

          // All four ids must be supplied, since Resources.getStringArray throws NotFoundException
          // for an id it cannot find.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String pathname = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs a non-empty pathname and a true flag; a null pathname still takes the
          // flag, and savePlaylist then reports ERROR_SAVING.
          boolean save = "".equals(pathname) ? false :
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          expandedPlaylist = null;

          // When already cancelled, no builder is made and nothing is expanded.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            expandedPlaylist = null;
          }
          else if (basePlaylist != null && resources != null) {
            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
            if (expander != null) {
              String[] fileNames = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);

              // The expanded playlist keeps the base playlist's id, name, title, language,
              // description and version; only tracks come from the resource arrays.
              expander.title = basePlaylist.title;
              expander.language = basePlaylist.language;
              expander.description = basePlaylist.description;
              expander.version = basePlaylist.version;
              expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
            }
          }

          // The builder's own cancel flag, set by a cancel intent during the build, discards any
          // result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);

              // AudioService gets the expanded playlist before it replaces the base one as current
              // below.
              AudioService.onPlaylistExpanded(expandedPlaylist);

              if (expandedPlaylist != null) {

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Replaces the base playlist as current before receivers hear of the expansion.
                setCurrentPlaylist(expandedPlaylist);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
              }

              // The save runs after the expanded broadcast, so its SAVED or ERROR_SAVING status
              // and broadcast follow it.
              if (save) {
                savePlaylist(expandedPlaylist, pathname);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        final String pathname = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current; if none is, savePlaylist reports ERROR_SAVING.
        Playlist playlist = Audio587374_PlaylistManager.getCurrentPlaylist();

        savePlaylist(playlist, pathname);
      }
    }
  }
}
