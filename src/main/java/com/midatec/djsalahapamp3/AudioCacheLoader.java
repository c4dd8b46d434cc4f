/*
 * Loads a saved cache map on the service's worker thread and reports the outcome as a local
 * broadcast. onHandleIntent reads the JSON file named by the FILENAME extra and registers the map
 * with AudioCacheService unless the service is being destroyed. It then broadcasts an action
 * ending in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE for
 * the receiver.
 */
package com.midatec.djsalahapamp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads a cache file of the app's private files and registers its map under FILENAME. */
public class AudioCacheLoader extends IntentService {
   static final String EXTRA = "com.midatec.djsalahapamp3.extra.";

   /**
    * Set by onDestroy and read on the worker thread, which is why it is volatile.
    */
   private volatile boolean destroyed;

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   public void onDestroy() {
      destroyed = true;
      super.onDestroy();
   }

   /** Reads a cache file; a missing one throws FileNotFoundException. */
   static AudioCacheMap read(final android.content.Context context, final String filename) throws IOException, JSONException {
      final InputStream in = context.openFileInput(filename);
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
         final byte[] buffer = new byte[8192];
         int n;
         // The loop ends when read returns -1 at the end of the stream.
         while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
         }
      }
      finally {
         in.close();
      }
      return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      if (intent == null) {
         return;
      }
      final String filename = intent.getStringExtra(EXTRA + "FILENAME");
      String result;
      try {
         final AudioCacheMap map = read(this, filename);
         // A map that finished reading while the service was being torn down is dropped instead of
         // registered.
         if (destroyed) {
            result = "CANCELLED";
         }
         else {
            AudioCacheService.putCacheMap(filename, map);
            result = "LOADED";
         }
      }
      catch (final FileNotFoundException e) {
         result = "FILE_NOT_FOUND";
      }
      catch (final IOException | JSONException | IllegalArgumentException e) {
         result = "ERROR";
      }
      final Intent answer = new Intent("com.midatec.djsalahapamp3.AudioCacheLoader.broadcast." + result);
      answer.addCategory(Intent.CATEGORY_DEFAULT);
      answer.putExtra(EXTRA + "FILENAME", filename);
      answer.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
   }
}
