/*
 * Android service that tracks downloaded audio items in a cache map, drives the downloader, loader
 * and saver services, and reports every outcome as a local broadcast. Requests come in as
 * start-command intents or direct calls. enqueueDownload marks an item QUEUED, starts
 * FileDownloader tagged with currentFilename, and holds a foreground notification while
 * activeDownloads is above zero. Results come back to the inner receivers, which update the active
 * map, rebroadcast, and at zero active downloads save the map if changed and drop the
 * notification. State is shared through cacheMap, the static cacheMaps registry, and the
 * lastChangeTime/lastSaveTime pair that decides whether a save is needed.
 */
package com.midatec.djsalahapamp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exposes the active map through the AudioCacheApi methods and the AudioCache start actions; when
 * bound, LocalBinder returns this instance to clients.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * The four receivers are created and registered in onCreate and unregistered and nulled in
	 * onDestroy; a null field means that receiver is not registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Assigned in onCreate, so none of the broadcast helpers may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Built lazily and then reused, so progress updates change the one builder that the foreground
	 * notification came from.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheStatusListener externalListener = null;

	/**
	 * URLs with a download in flight, used to match result broadcasts with the counter. It is null
	 * rather than empty: every removal nulls the set once it empties, so reads go through
	 * isPending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of enqueueDownload calls still holding the foreground notification. Each decrement
	 * clamps at zero, and reaching zero triggers saveIfChanged and stopForeground(true).
	 */
	private int activeDownloads;

	/**
	 * Name of the file backing cacheMap; "" means the active map has no file. It is copied into
	 * download intents as AUDIO_CACHE_FILENAME, so a later result can be routed to this map or to
	 * a different cache file.
	 */
	private String currentFilename = "";
	/**
	 * File whose save is running, or "" when idle; startSaving skips a second save of the same
	 * name, and only results for this name are handled. It is null until onCreate sets it.
	 */
	private String savingFilename;
	/**
	 * File whose load is running, or "" when idle; guards startLoading against duplicates the same
	 * way savingFilename guards saves.
	 */
	private String loadingFilename;
	private String pendingLoadFilename = "";

	/**
	 * Unsaved changes exist while lastChangeTime is later than lastSaveTime, the time the last
	 * finished save started. A change in the same millisecond as that start counts as saved.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Start time of the running save. It becomes lastSaveTime only on SAVED, so a change made
	 * while saving stays unsaved; for example, a save starting at 1000 with a change at 1005
	 * leaves 1005 > 1000 after SAVED.
	 */
	private long saveStartTime;
	/**
	 * Static filename-to-map registry shared by every instance of this service and kept across
	 * onDestroy. It is created lazily on the first put as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Handles results from AudioCacheUpdater, which applies a finished download to a cache file
	 * that is not the active one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.midatec.djsalahapamp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.midatec.djsalahapamp3.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.midatec.djsalahapamp3.extra.PATH");
					// The AUTOPLAY extra was removed before forwarding when the active map already
					// autoplayed, so each download plays at most once.
					if (intent.getBooleanExtra("com.midatec.djsalahapamp3.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = intent.getParcelableExtra("com.midatec.djsalahapamp3.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try { autoplay.send(); } catch (PendingIntent.CanceledException canceledException) { }
						}
					}
					// Only keys this instance is tracking release a slot of activeDownloads; any
					// other key is just rebroadcast as DOWNLOADED.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						// Pairs with the increment in enqueueDownload; the last release saves the
						// active map if needed and leaves the foreground state.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Only save if changed
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}

			} else if ("com.midatec.djsalahapamp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				String key = intent.getStringExtra("com.midatec.djsalahapamp3.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

			} else if ("com.midatec.djsalahapamp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				String key = intent.getStringExtra("com.midatec.djsalahapamp3.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

			}
		}
	}

	/**
	 * Handles AudioCacheLoader results in two modes: MERGE_AND_DELETE loads started by mergeCache,
	 * and plain loads started by startLoading.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.midatec.djsalahapamp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fn = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FILENAME");
				if (fn != null && fn.length() > 0) {
					if (intent.getBooleanExtra("com.midatec.djsalahapamp3.extra.MERGE_AND_DELETE", false)) {
						boolean deleteFile = false;
						// Merge mode works on the map registered under fn and does nothing if no
						// map is registered or fn is the active file.
						if (fn != null && fn.length() > 0 && !fn.equals(currentFilename)) {
							AudioCacheMap loaded = getCacheMap(fn);
							if (loaded != null) {
								// Merge current cache state into the loaded one and make it active
								loaded.deleteListener = deleteListener;
								loaded.statusListener = statusBroadcaster;
								// The current map's contents go into the loaded map, which then
								// becomes active under the unchanged currentFilename; putCacheMap
								// ignores an empty name, so an unnamed current state is held only
								// in cacheMap.
								if (loaded != cacheMap && cacheMap != null) {
									loaded.merge(cacheMap);
								}
								cacheMap = loaded;
								putCacheMap(currentFilename, cacheMap);

								// Delete the merged cache file
								File cacheFile = getFileStreamPath(fn);
								String cachePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public final void onResult(boolean deleted) {
											// Result is ignored
										}
									}).execute(cachePath);
								}
								// The notfound flag stops mergeCache from requesting this name
								// again, and the registry entry is dropped because its contents
								// now live in the active map.
								markNotFound(AudioCacheService.this, fn);
								if (cacheMaps != null) {
									cacheMaps.remove(fn);
								}
								deleteFile = true;
							}
						}
						if (deleteFile) {
							// Marking the merge as a change makes the next saveIfChanged write the
							// merged state under the current name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fn);
						}

					} else if (fn.equals(currentFilename)) {
						// A plain load counts only while fn is still current. activateCache
						// re-reads the map registered under fn: if it is a different object from
						// the active map, the active state is merged into it and it becomes
						// active; otherwise only the listeners are re-attached.
						activateCache(fn, true);
						if (fn.equals(pendingLoadFilename)) pendingLoadFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fn);
						loadingFilename = "";
					} else if (fn.equals(loadingFilename)) {
						// A load that finished after switching to another file only clears the
						// loading marker, and its map stays in the registry.
						loadingFilename = "";
					}
				}

			} else if ("com.midatec.djsalahapamp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				String fn = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FILENAME");
				if (fn != null) {
					if (fn.equals(loadingFilename)) {
						broadcastCancelled(fn);
						loadingFilename = "";
					}
				}

			} else if ("com.midatec.djsalahapamp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				String fn = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FILENAME");
				// In merge mode a missing file is remembered, so mergeCache skips it later; plain
				// loads report it as a generic error, but only for the file being loaded.
				if (intent.getBooleanExtra("com.midatec.djsalahapamp3.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fn);
				} else {
					if (fn != null) {
						if (fn.equals(loadingFilename)) {
							broadcastError();
							loadingFilename = "";
						}
					}
				}

			} else if ("com.midatec.djsalahapamp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String fn = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FILENAME");
				// Merge-mode errors are dropped without a broadcast; plain loads report them only
				// for the file in loadingFilename.
				if (!intent.getBooleanExtra("com.midatec.djsalahapamp3.extra.MERGE_AND_DELETE", false)) {
					if (fn != null) {
						if (fn.equals(loadingFilename)) {
							broadcastError();
							loadingFilename = "";
						}
					}
				}

			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for the file in savingFilename; each outcome clears that
	 * marker so a later save of the same name can start.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.midatec.djsalahapamp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fn = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FILENAME");
				if (fn != null) {
					if (fn.equals(savingFilename)) {
						// Current cache has been saved as it was when the save started
						lastSaveTime = saveStartTime;

						// Saver results are repeated under the AudioCache action so clients need
						// only one set of actions.
						Intent i = new Intent();
						i.setAction("com.midatec.djsalahapamp3.AudioCache.broadcast.SAVED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.midatec.djsalahapamp3.extra.FILENAME", fn);
						broadcastManager.sendBroadcast(i);

						savingFilename = "";

						// Execute queued load
						if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
							startLoading(pendingLoadFilename);
							pendingLoadFilename = "";
						}
					}
				}

			} else if ("com.midatec.djsalahapamp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				String fn = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FILENAME");
				if (fn != null) {
					if (fn.equals(savingFilename)) {
						// Current cache has NOT been saved
						broadcastCancelled(fn);
						savingFilename = "";

						// Execute queued load
						if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
							startLoading(pendingLoadFilename);
							pendingLoadFilename = "";
						}
					}
				}

			} else if ("com.midatec.djsalahapamp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String fn = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FILENAME");
				if (fn != null) {
					if (fn.equals(savingFilename)) {

						broadcastError();
						savingFilename = "";

						// Execute queued load
						if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
							startLoading(pendingLoadFilename);
							pendingLoadFilename = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Registers cache under filename, or removes the entry when cache is null; a null or empty
	 * filename is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(filename, cache);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the first registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Switches the active map to filename, which must be non-null; an empty name does nothing.
	 * With a named current file, the current map is registered and saved, then the new file is
	 * activated without merging; with an unnamed current state, that state is merged into the new
	 * file's map. Example: current "a", setCurrentCache("b") saves "a" and then loads "b" if it is
	 * not registered.
	 */
	public final void setCurrentCache(String filename)
	{
		// Make sure that a filename was given
		if (filename.length() > 0) {
			// Save previous state, if any
			if (cacheMap != null) {
				// Make sure we aren't changing to the same file
				if (filename.equals(currentFilename)) {
					return;
				}
				// Save current cache and activate new
				if (currentFilename != null && currentFilename.length() > 0) {
					putCacheMap(currentFilename, cacheMap);
					// Saving runs in the background: startSaving sends only the name, after
					// registering the map under it.
					saveCache(currentFilename);
				} else {
					// No filename for current cache: merge it into the new one
					activateCache(filename, true);
					return;
				}
			}
			activateCache(filename, false);
		}
	}

	/**
	 * An unknown filename gets a new map, holding the current state when merging, that is
	 * registered and loaded in the background; the LOADED broadcast later merges it into the
	 * state read. A known map gets the listeners re-attached, since
	 * onDestroy clears them from maps that stay in cacheMaps.
	 */
	private void activateCache(String filename, boolean mergeCurrent)
	{
		AudioCacheMap cache;
		cache = getCacheMap(filename);
		if (cache == null) {
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = statusBroadcaster;
			putCacheMap(filename, cache);
			startLoading(filename);
		} else {
			// Add listener
			cache.deleteListener = deleteListener;
			cache.statusListener = statusBroadcaster;
		}
		// Skipping the same object keeps a map from merging into itself when the target is already
		// active.
		if (mergeCurrent && cacheMap != null && cache != cacheMap) {
			// Merge with current cache state
			cache.merge(cacheMap);
		}
		cacheMap = cache;
		currentFilename = filename;
	}

	/**
	 * Records in the "AudioCacheService" preferences that filename could not be found, under the
	 * key "notfound_" plus the name; nothing in this class clears it.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Saves the active map under currentFilename; with an empty current name, startSaving does
	 * nothing.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges()) {
			startSaving(currentFilename, cacheMap);
		}
	}

	/**
	 * Starts AudioCacheSaver as a foreground-capable service. Only one save is tracked: starting a
	 * save for a different name replaces savingFilename, and results for the earlier name are then
	 * ignored.
	 */
	private void startSaving(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null) {
			// Make sure we aren't already saving
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				putCacheMap(filename, map);
				intent.putExtra("com.midatec.djsalahapamp3.extra.FILENAME", filename);
				savingFilename = filename;
				// Taken before the saver starts, so any change stamped after this instant stays
				// newer than the eventual lastSaveTime.
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Starts AudioCacheLoader for filename unless that same name is already loading; the outcome
	 * arrives at AudioCacheLoaderReceiver.
	 */
	final void startLoading(String filename)
	{
		if (filename != null && filename.length() > 0) {
			// Make sure we aren't already loading
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.midatec.djsalahapamp3.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				// Remove queued load
				if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The binder wraps this instance so bound clients can call the AudioCacheApi methods
		// directly.
		return new LocalBinder<AudioCacheService>(AudioCacheService.this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On API 26 and later, notifications need a channel; the id "audio_cache" must match the
		// one used in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create channel
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, importance);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Create an empty cache state if none is set
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		// The map built in the field initializer has no status listener yet, because
		// statusBroadcaster is initialized after cacheMap. Attaching it here makes changes update
		// lastChangeTime.
		cacheMap.statusListener = statusBroadcaster;

		// Each receiver is registered at most once; the null checks let onCreate run against
		// fields that already hold receivers.
		if (downloaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.midatec.djsalahapamp3.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.midatec.djsalahapamp3.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.midatec.djsalahapamp3.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.midatec.djsalahapamp3.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.midatec.djsalahapamp3.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.midatec.djsalahapamp3.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.midatec.djsalahapamp3.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.midatec.djsalahapamp3.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.midatec.djsalahapamp3.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.midatec.djsalahapamp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.midatec.djsalahapamp3.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.midatec.djsalahapamp3.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.midatec.djsalahapamp3.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.midatec.djsalahapamp3.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.midatec.djsalahapamp3.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed before the final save, so this instance will not see that save's
		// result and lastSaveTime stays unchanged.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Make sure to save last state
		saveIfChanged();
		// The map may stay reachable through the static registry after this service is gone, so
		// its callbacks into this instance are cut.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every action returns START_NOT_STICKY. The intent and its action must be non-null, since
		// getAction() is dereferenced directly.
		int ret = START_NOT_STICKY;
		String action = intent.getAction();

		if (action.equals("com.midatec.djsalahapamp3.AudioCache.action.START")) {
			ret = START_NOT_STICKY;

		} else if (action.equals("com.midatec.djsalahapamp3.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file; if both are empty,
			// startSaving ignores the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.midatec.djsalahapamp3.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
			// lastChangeTime is newer than lastSaveTime.
			if (!onlyIfChanged || hasUnsavedChanges()) saveCache(filename);

		} else if (action.equals("com.midatec.djsalahapamp3.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoading(filename);

		} else if (action.equals("com.midatec.djsalahapamp3.AudioCache.action.SET_ITEM")) {
			// Not handled

		} else if (action.equals("com.midatec.djsalahapamp3.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FROM_URI");
			boolean isForcing = intent.getBooleanExtra("com.midatec.djsalahapamp3.extra.OVERWRITE", false);
			boolean isAutoPlaying = intent.getBooleanExtra("com.midatec.djsalahapamp3.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.midatec.djsalahapamp3.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUri, isForcing, isAutoPlaying, autoplayIntent);

		} else if (action.equals("com.midatec.djsalahapamp3.AudioCache.action.DELETE")) {
			// The item key for deletion is read from the FROM_URI extra, the same key download
			// requests use.
			String itemKey = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FROM_URI");
			deleteItem(itemKey);
		}
		return ret;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// We may unbind but we still want to execute onRebind() later
		return true;
	}

	/**
	 * Sends the shared ERROR action with an empty FILE extra; broadcastErrorMessage sends the same
	 * action carrying a URL and a message.
	 */
	final void broadcastError()
	{
		Intent i = new Intent();
		i.setAction("com.midatec.djsalahapamp3.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.midatec.djsalahapamp3.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastLoaded(String fn)
	{
		Intent i = new Intent();
		i.setAction("com.midatec.djsalahapamp3.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.midatec.djsalahapamp3.extra.FILENAME", fn);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String fn)
	{
		Intent i = new Intent();
		i.setAction("com.midatec.djsalahapamp3.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.midatec.djsalahapamp3.extra.FILENAME", fn);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDownloaded(String url, String path)
	{
		Intent i = new Intent();
		i.setAction("com.midatec.djsalahapamp3.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.midatec.djsalahapamp3.extra.FROM_URI", url);
		i.putExtra("com.midatec.djsalahapamp3.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastDeleted(String url, String path)
	{
		Intent i = new Intent();
		i.setAction("com.midatec.djsalahapamp3.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.midatec.djsalahapamp3.extra.FROM_URI", url);
		i.putExtra("com.midatec.djsalahapamp3.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastErrorMessage(String url, String errorMessage)
	{
		Intent i = new Intent();
		i.setAction("com.midatec.djsalahapamp3.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.midatec.djsalahapamp3.extra.ERROR_MESSAGE", errorMessage);
		i.putExtra("com.midatec.djsalahapamp3.extra.FILE", url);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The builder starts with empty content text; enqueueDownload and the PROGRESS handler fill it
	 * in before each build.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCache(String filename)
	{
		startSaving(filename, cacheMap);
	}

	final boolean isPending(String url)
	{
		return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
	}

	/**
	 * The set is created on first use; adding a URL twice keeps one entry.
	 */
	private void markPending(String url)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(url);
	}

	public final boolean download(String url)
	{
		return enqueueDownload(url, false, false, null);
	}

	/**
	 * Returns true when the download was started, was already pending, or the file is already
	 * cached. It returns false when the map is null, the URL is empty, or CachePolicy refuses.
	 * Example: two downloads raise activeDownloads to 2; the first DOWNLOADED drops it to 1 and
	 * keeps the notification, and the second reaches 0, saves and stops foreground.
	 */
	public final boolean enqueueDownload(String url, boolean force, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean ret = false;

		// An already pending URL is not counted again, which keeps activeDownloads in step with
		// pendingDownloads.
		if (isPending(url)) return true;

		Notification notification = getNotificationBuilder().setContentText("").build();
		activeDownloads++;
		// The foreground notification is taken before any checks, and every path that leaves no
		// download running gives its slot back.
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap != null && url != null && url.length() > 0) {

			if (!force) {
				// Make sure it's not already cached (and the file still exists)
				if (cacheMap.isInCache(url)) {
					// Without force, a cached entry counts only if its file still exists on disk;
					// otherwise the item is downloaded again.
					String filename = cacheMap.getFilePath(url);
					File f = new File(filename);
					if (f.exists()) {
						cacheMap.setState(url, CacheItem.CacheState.READY);

						Intent i = new Intent();
						i.setAction("com.midatec.djsalahapamp3.AudioCache.broadcast.ALREADY_IN_CACHE");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.midatec.djsalahapamp3.extra.FROM_URI", url);
						i.putExtra("com.midatec.djsalahapamp3.extra.TO_PATH", filename);
						broadcastManager.sendBroadcast(i);

						// Nothing to download: release the foreground state taken above
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							stopForeground(true);
						}
						return true;
					}
				}
			}

			if (CachePolicy.isAllowed()) {
				// Queue item to be downloaded
				// First make sure directory exists, than add item to cache
				cacheMap.setState(url, CacheItem.CacheState.QUEUED);
				// The cache directory is created before the path is generated, so the downloader
				// can write to TO_PATH.
				File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();
				String filename = cacheMap.generateFilePath(url);
				cacheMap.setFilePath(url, filename);

				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra("com.midatec.djsalahapamp3.extra.FROM_URI", url);
				intent.putExtra("com.midatec.djsalahapamp3.extra.TO_PATH", cacheMap.getFilePath(url));
				intent.putExtra("com.midatec.djsalahapamp3.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.midatec.djsalahapamp3.extra.AUTOPLAY", autoplay);
				// This tag lets FileDownloaderReceiver tell whether the result still belongs to
				// the active map, or must be forwarded to AudioCacheUpdater after a switch.
				intent.putExtra("com.midatec.djsalahapamp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.midatec.djsalahapamp3.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.midatec.djsalahapamp3.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.midatec.djsalahapamp3.extra.OVERWRITE", false);
				// Lists text/html as a response type the downloader must not accept for this audio
				// request.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.midatec.djsalahapamp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				ret = true;
				// Marked pending only after the downloader starts; the result receivers use this
				// mark to release the counter.
				markPending(url);
			}
		}

		if (!ret) {
			// Nothing was queued: release the foreground state taken above
			activeDownloads--;
			if (activeDownloads <= 0) {
				activeDownloads = 0;
				stopForeground(true);
			}
		}

		return ret;
	}

	/**
	 * Only asks FileDownloader to cancel. The state change and counter release happen when its
	 * CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String url)
	{
		if (cacheMap != null && url != null && url.length() > 0) {
			CacheItem.CacheState state = cacheMap.getState(url);
			// Only queued or running downloads can be cancelled
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.midatec.djsalahapamp3.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.midatec.djsalahapamp3.extra.FROM_URI", url);
				intent.putExtra("com.midatec.djsalahapamp3.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.midatec.djsalahapamp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the item is in the cache, even though deletion finishes later or the
	 * file is already gone; failures surface only as error broadcasts. It returns false when
	 * CachePolicy refuses.
	 */
	public final boolean deleteItem(final String url)
	{
		boolean ret = false;

		if (cacheMap != null && url != null && url.length() > 0
				 && CachePolicy.isAllowed()) {
			// Start cache cleanup
			if (cacheMap.isInCache(url)) {
				final String filename = cacheMap.getFilePath(url);
				if (filename != null && filename.length() > 0) {
					File f = new File(filename);
					if (f.exists()) {
						// The result marks the map the item was deleted from, even after a switch
						// or destroy.
						final AudioCacheMap map = cacheMap;
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
							@Override
							public final void onResult(boolean deleted) {
								if (deleted) {
									map.setAvailable(url, false);
									map.setState(url, CacheItem.CacheState.READY);
									broadcastDeleted(url, filename);
								} else {
									broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
								}
							}
						});
						task.execute(filename);
					} else {
						// File is gone: mark item as not available
						cacheMap.setAvailable(url, false);
						cacheMap.setState(url, CacheItem.CacheState.READY);
					}
				}
				ret = true;
			}
		}
		return ret;
	}

	public final CacheItem getItem(String itemKey)
	{
		// After onDestroy cacheMap is null, so callers get CacheItem.empty() instead of an item.
		return (cacheMap != null ? cacheMap.getItem(itemKey) : CacheItem.empty());
	}

	public final void setItemStatus(String itemKey, CacheItem.CacheState state)
	{
		if (cacheMap != null) cacheMap.setState(itemKey, state);
	}

	public final boolean hasItem(String itemKey)
	{
		return (cacheMap != null ? cacheMap.hasItem(itemKey) : false);
	}

	public final boolean isInCache(String url)
	{
		return (cacheMap != null ? cacheMap.isInCache(url) : false);
	}

	public final void setItemPosition(String url, int pos)
	{
		if (cacheMap != null) cacheMap.setPosition(url, pos);
	}

	public final void setItemAvailable(String url, boolean isAvailable)
	{
		if (cacheMap != null) cacheMap.setAvailable(url, isAvailable);
	}

	public final String getFilePath(String url)
	{
		// Returns "" rather than null when no map is active.
		return (cacheMap != null ? cacheMap.getFilePath(url) : "");
	}

	/* Merge given cache with active cache state */
	public final void mergeCache(String filename)
	{
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFilename)) {
				// Load cache state from file
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.midatec.djsalahapamp3.extra.FILENAME", filename);
				intent.putExtra("com.midatec.djsalahapamp3.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts; a result is applied when its tag names the current file
	 * or when the active map already has the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.midatec.djsalahapamp3.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = (filename != null && filename.equals(currentFilename));

			if ("com.midatec.djsalahapamp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentCache || cacheMap.hasItem(url))) {
					String newFilePath = intent.getStringExtra("com.midatec.djsalahapamp3.extra.TO_PATH");
					cacheMap.setState(url, CacheItem.CacheState.DOWNLOADING);
					// A download seen starting is tracked even if this instance did not enqueue
					// it, so its later result can be matched.
					markPending(url);

					Intent i = new Intent();
					i.setAction("com.midatec.djsalahapamp3.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.midatec.djsalahapamp3.extra.FROM_URI", url);
					i.putExtra("com.midatec.djsalahapamp3.extra.TO_PATH", newFilePath);
					broadcastManager.sendBroadcast(i);
				}
			}

			if ("com.midatec.djsalahapamp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrentCache || cacheMap.hasItem(url)) {
						String newFilePath = intent.getStringExtra("com.midatec.djsalahapamp3.extra.TO_PATH");
						cacheMap.setAvailable(url, true);
						cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);

						// Autoplay if necessary
						boolean isAutoPlaying = intent.getBooleanExtra("com.midatec.djsalahapamp3.extra.AUTOPLAY", false);
						if (isAutoPlaying) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.midatec.djsalahapamp3.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try { autoplayIntent.send(); } catch (PendingIntent.CanceledException canceledException) { }
							}
						}

						// Computed before the URL is removed from pendingDownloads, since removal
						// would make isPending false.
						boolean proceed = (isCurrentCache || isPending(url));

						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(url, newFilePath);

						if (proceed) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// Only save if changed
								saveIfChanged();
								// Detach service from notification
								stopForeground(true);
							}
						}
					}

					// A result tagged with another cache file is forwarded to AudioCacheUpdater
					// with the original extras plus KEY and PATH. That file records the download,
					// and its SAVED reply comes back through AudioCacheUpdaterReceiver. A missing
					// tag skips forwarding.
					if (!isCurrentCache) {
						// Propagate update to relative cache
						String newFilePath = intent.getStringExtra("com.midatec.djsalahapamp3.extra.TO_PATH");
						if (filename != null && filename.length() > 0
								&& url != null && url.length() > 0
								&& newFilePath != null && newFilePath.length() > 0) {
							Intent subintent = new Intent("com.midatec.djsalahapamp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) subintent.putExtras(intent.getExtras());
							// The active map's block above has already autoplayed
							if (cacheMap.hasItem(url)) subintent.removeExtra("com.midatec.djsalahapamp3.extra.AUTOPLAY");
							subintent.putExtra("com.midatec.djsalahapamp3.extra.AUDIO_CACHE_FILENAME", filename);
							subintent.putExtra("com.midatec.djsalahapamp3.extra.KEY", url);
							subintent.putExtra("com.midatec.djsalahapamp3.extra.PATH", newFilePath);
							ContextCompat.startForegroundService(AudioCacheService.this, subintent);
						}
					}
				}

			} else if ("com.midatec.djsalahapamp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentCache || cacheMap.hasItem(url))) {
					long progress = intent.getLongExtra("com.midatec.djsalahapamp3.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.midatec.djsalahapamp3.extra.TOTAL_BYTES", 0);
					String newFilePath = intent.getStringExtra("com.midatec.djsalahapamp3.extra.TO_PATH");
					// Only the last path segment is shown: "a/b/song.mp3" becomes "song.mp3", with
					// '\\' tried when no '/' is present.
					String shortFileName = "";
					if (newFilePath != null) {
						shortFileName = newFilePath;
						int sepPos = shortFileName.lastIndexOf('/');
						if (sepPos < 0) {
							sepPos = shortFileName.lastIndexOf('\\');
						}
						if (sepPos >= 0) {
							shortFileName = shortFileName.substring(sepPos + 1);
						}
					}
					Notification notification = getNotificationBuilder()
							.setContentText(shortFileName)
							.setProgress((int) total, (int) progress, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}

			} else if ("com.midatec.djsalahapamp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A cancel always marks the item CANCELLED but releases a slot only for the
				// current file or a pending URL.
				String url = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentCache || cacheMap.hasItem(url))) {
					cacheMap.setState(url, CacheItem.CacheState.CANCELLED);

					if (isCurrentCache || isPending(url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Only save if changed
							saveIfChanged();
							// Detach service from notification
							stopForeground(true);
						}
					}
				}

			} else if ("com.midatec.djsalahapamp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.midatec.djsalahapamp3.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentCache || cacheMap.hasItem(url))) {
					cacheMap.setState(url, CacheItem.CacheState.ERROR);
					// The message text, when present, is sent in the FILE extra; otherwise the
					// generic error broadcast goes out.
					String err = intent.getStringExtra("com.midatec.djsalahapamp3.extra.ERROR_MESSAGE");
					if (err != null && err.length() > 0) {
						Intent i = new Intent();
						i.setAction("com.midatec.djsalahapamp3.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.midatec.djsalahapamp3.extra.FILE", err);
						broadcastManager.sendBroadcast(i);
					} else {
						broadcastError();
					}

					if (isCurrentCache || isPending(url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Only save if changed
							saveIfChanged();
							// Detach service from notification
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Turns AudioCacheMap's delete callbacks into DELETED or error broadcasts. It must stay above
	 * cacheMap, because field initializers run in textual order and cacheMap's initializer reads
	 * it.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String url, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(url, path);
			} else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Every status change stamps lastChangeTime, which saveIfChanged and the ONLY_IF_CHANGED
	 * option compare against lastSaveTime. It then broadcasts STATUS_CHANGE with the state name
	 * and key.
	 */
	private AudioCacheStatusListener statusBroadcaster = new AudioCacheStatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();

			Intent i = new Intent();
			i.setAction("com.midatec.djsalahapamp3.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.midatec.djsalahapamp3.extra.STATUS", state.name());
			i.putExtra("com.midatec.djsalahapamp3.extra.FILE", key);
			broadcastManager.sendBroadcast(i);

			if (externalListener != null) {
				externalListener.onStatusChanged(key, state);
			}
		}
	};
}
