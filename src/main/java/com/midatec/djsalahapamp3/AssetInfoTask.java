/*
 * Reads a shipped track's tags on a background thread and passes them to the callback when the
 * task finishes. The callback gets null when reading fails, and the retriever and the descriptor
 * are released in every case.
 */
package com.midatec.djsalahapamp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the metadata of a track shipped in the assets. */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackMetadata> {
   private final MetadataCallback callback;

   AssetInfoTask(final MetadataCallback callback) {
      this.callback = callback;
   }

   @Override
   protected TrackMetadata doInBackground(final AssetFileDescriptor... params) {
      final AssetFileDescriptor afd = params[0];
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // The start offset and length bound the track inside the file the descriptor opens.
         retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
         return TrackMetadata.read(retriever);
      }
      catch (final RuntimeException e) {
         // A runtime failure of the retriever yields null, which the callback treats as missing
         // metadata.
         return null;
      }
      finally {
         try {
            retriever.release();
            afd.close();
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
