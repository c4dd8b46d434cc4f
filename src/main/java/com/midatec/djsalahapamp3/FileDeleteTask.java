/*
 * Deletes the file at the first path on a background thread and hands the outcome to the optional
 * listener on the main thread.
 */
package com.midatec.djsalahapamp3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports whether it did. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
   interface DeleteResultListener {
      void onResult(boolean deleted);
   }

   private final DeleteResultListener listener;

   FileDeleteTask(final DeleteResultListener listener) {
      this.listener = listener;
   }

   @Override
   protected Boolean doInBackground(final String... paths) {
      final File file = new File(paths[0]);
      // A file that was already gone also counts as deleted.
      return file.delete() || !file.exists();
   }

   @Override
   protected void onPostExecute(final Boolean deleted) {
      if (listener != null) {
         listener.onResult(deleted);
      }
   }
}
