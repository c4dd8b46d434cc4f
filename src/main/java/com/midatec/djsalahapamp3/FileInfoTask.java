/*
 * Reads track metadata for the first parameter on a background thread with MediaMetadataRetriever
 * and passes the result, or null on failure, to the callback on the main thread.
 */
package com.midatec.djsalahapamp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the metadata of a track in a file or at a url. */
class FileInfoTask extends InfoTask<String, TrackMetadata> {
   private final MetadataCallback callback;

   FileInfoTask(final MetadataCallback callback) {
      this.callback = callback;
   }

   @Override
   protected TrackMetadata doInBackground(final String... params) {
      final String url = params[0];
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // Web urls go through the overload that takes request headers, here none; anything else
         // is opened as a local path.
         if (url.startsWith("http://") || url.startsWith("https://")) {
            retriever.setDataSource(url, new HashMap<String, String>());
         }
         else {
            retriever.setDataSource(url);
         }
         return TrackMetadata.read(retriever);
      }
      catch (final RuntimeException e) {
         // A source the retriever cannot open ends as null, which the callback gets just like a
         // track with no metadata.
         return null;
      }
      finally {
         try {
            retriever.release();
         }
         catch (final IOException e) {
            // Nothing more to release
         }
      }
   }

   @Override
   protected void onPostExecute(final TrackMetadata metadata) {
      callback.onMetadata(metadata);
   }
}
