/*
 * Serializes the cache map that AudioCacheService holds for a file name and writes it to that
 * private file on the worker thread. It then reports SAVED, CANCELLED or ERROR in a local
 * broadcast carrying FILENAME. On Android O and later the service enters the foreground in
 * onCreate, as a service started with startForegroundService must.
 */
package com.midatec.djsalahapamp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the cache map registered under FILENAME to that file of the app's private files. */
public class AudioCacheSaver extends IntentService {
   static final String EXTRA = "com.midatec.djsalahapamp3.extra.";
   /** The notification a cache file service shows while the system runs it in the foreground */
   static final int FOREGROUND_NOTIFICATION_ID = 587371;

   private volatile boolean destroyed;

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   /** Started with startForegroundService, a service must enter the foreground at once. */
   static void enterForeground(final Service service) {
      // Before Android O no notification is posted; from O on it is posted on the "audio_cache"
      // channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         service.startForeground(FOREGROUND_NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
               .setContentTitle(service.getString(R.string.app_name))
               .setSmallIcon(android.R.drawable.stat_sys_download)
               .build());
      }
   }

   @Override
   public void onCreate() {
      super.onCreate();
      enterForeground(this);
   }

   @Override
   public void onDestroy() {
      destroyed = true;
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      if (intent == null) {
         return;
      }
      final String filename = intent.getStringExtra(EXTRA + "FILENAME");
      final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      String result = "ERROR";
      // With no registered map or with a destroyed service, the file is not written. A missing map
      // is reported as ERROR and a teardown as CANCELLED.
      if (map != null && !destroyed) {
         try {
            // The JSON is built before openFileOutput truncates the file, so a JSONException
            // leaves the old file as it was.
            final byte[] bytes = map.toJson().getBytes("UTF-8");
            final OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
               out.write(bytes);
            }
            finally {
               // Closed in finally so a failed write does not leak the stream; an IOException from
               // either call becomes ERROR.
               out.close();
            }
            result = "SAVED";
         }
         catch (final IOException | JSONException e) {
            result = "ERROR";
         }
      }
      else if (destroyed) {
         result = "CANCELLED";
      }
      final Intent answer = new Intent("com.midatec.djsalahapamp3.AudioCacheSaver.broadcast." + result);
      answer.addCategory(Intent.CATEGORY_DEFAULT);
      answer.putExtra(EXTRA + "FILENAME", filename);
      LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
   }
}
