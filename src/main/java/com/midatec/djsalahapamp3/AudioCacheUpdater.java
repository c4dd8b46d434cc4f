/*
 * Marks one url as downloaded in a named cache file. It updates the map that AudioCacheService
 * already holds for that file, or else reads the file from disk or starts an empty map, and then
 * writes the whole map back. The outcome, SAVED, CANCELLED or ERROR, is broadcast locally with
 * every extra of the request copied onto it. On Android O and later it enters the foreground in
 * onCreate, as the saver does.
 */
package com.midatec.djsalahapamp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/** Records in another cache file that a url was downloaded (SET_DOWNLOADED: KEY at PATH). */
public class AudioCacheUpdater extends IntentService {
   static final String EXTRA = "com.midatec.djsalahapamp3.extra.";

   private volatile boolean destroyed;

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      AudioCacheSaver.enterForeground(this);
   }

   @Override
   public void onDestroy() {
      destroyed = true;
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      // Only the SET_DOWNLOADED action is handled; any other action, or a null intent, ends
      // without a broadcast.
      if (intent == null || !"com.midatec.djsalahapamp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
         return;
      }
      final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
      final String key = intent.getStringExtra(EXTRA + "KEY");
      final String path = intent.getStringExtra(EXTRA + "PATH");
      String result = "ERROR";
      if (destroyed) {
         result = "CANCELLED";
      }
      else if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
         try {
            // A registered map is changed in place, so later reads through AudioCacheService see
            // the update.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
               try {
                  map = AudioCacheLoader.read(this, filename);
               }
               catch (final FileNotFoundException e) {
                  // A missing file means a first record: an empty map is started and then written.
                  map = new AudioCacheMap(null);
               }
            }
            // With a non-null path these three calls make isInCache true for the key. setState
            // also notifies the map's status listener when the state changes.
            map.setFilePath(key, path);
            map.setAvailable(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            final OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
               out.write(map.toJson().getBytes("UTF-8"));
            }
            finally {
               out.close();
            }
            result = "SAVED";
         }
         catch (final IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
         }
      }
      final Intent answer = new Intent("com.midatec.djsalahapamp3.AudioCacheUpdater.broadcast." + result);
      answer.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent.getExtras() != null) {
         answer.putExtras(intent.getExtras());
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
   }
}
