/*
 * Downloads a url into a file as an IntentService, so requests run one at a time on a worker
 * thread, while cancel requests are noted at once on the main thread in a shared synchronized set
 * of urls. onStartCommand marks a CANCEL url; onHandleIntent skips or ends marked requests;
 * download streams the body into a .part file and renames it into place. Every outcome goes out as
 * a local broadcast named after the state, carrying all of the request's extras, so a receiver can
 * tell which request it belongs to.
 */
package com.midatec.djsalahapamp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and tells of its progress in
 * local broadcasts that echo the request's extras. CANCEL stops a download of its url.
 */
public class FileDownloader extends IntentService {
   static final String PREFIX = "com.midatec.djsalahapamp3.FileDownloader.";
   static final String EXTRA = "com.midatec.djsalahapamp3.extra.";
   private static final long PROGRESS_INTERVAL_MILLIS = 250L;

   /** Urls whose download was cancelled before it ended */
   private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

   public FileDownloader() {
      super("FileDownloader");
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      // This runs on the main thread before super queues the intent, so the mark is seen at once,
      // even while the worker is mid-download.
      if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
         final String url = intent.getStringExtra(EXTRA + "FROM_URI");
         if (url != null) {
            // A running download of the url stops at its next read
            cancelled.add(url);
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      if (intent == null) {
         return;
      }
      final String url = intent.getStringExtra(EXTRA + "FROM_URI");
      // By the time the worker reaches the cancel request itself, any download it aimed at has
      // ended, so its mark is dropped to keep it from cancelling a later request for the same url.
      if ((PREFIX + "action.CANCEL").equals(intent.getAction())) {
         cancelled.remove(url);
         return;
      }
      // A request whose url was cancelled while it waited in the queue ends without connecting.
      if (url == null || cancelled.remove(url)) {
         broadcast(intent, "CANCELLED");
         return;
      }
      try {
         download(intent, url);
      }
      catch (final IOException e) {
         // A read that failed after a cancel is reported as cancelled, not as an error.
         if (cancelled.remove(url)) {
            broadcast(intent, "CANCELLED");
         }
         else {
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
         }
      }
   }

   private void download(final Intent request, final String url) throws IOException {
      final File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
      // An existing target is only replaced when OVERWRITE is true; otherwise no connection is
      // made.
      if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
         broadcastError(request, "File exists: " + target);
         return;
      }
      broadcast(request, "DOWNLOADING");
      final HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
      http.setConnectTimeout(15000);
      http.setReadTimeout(30000);
      final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
         http.setRequestProperty("Accept", accept);
      }
      try {
         final int code = http.getResponseCode();
         if (code != HttpURLConnection.HTTP_OK) {
            broadcastError(request, "HTTP " + code + " for " + url);
            return;
         }
         final String contentType = http.getContentType();
         final ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
         if (contentType != null && refused != null) {
            // Parameters are cut off before the case-insensitive compare, so "Audio/MPEG;
            // charset=x" matches a refused "audio/mpeg".
            final String mimeType = contentType.split(";")[0].trim();
            for (final String type : refused) {
               if (type.equalsIgnoreCase(mimeType)) {
                  broadcastError(request, "Unacceptable type " + mimeType + " for " + url);
                  return;
               }
            }
         }
         // This is -1 when the server sends no length, and it is passed on as the total in
         // progress broadcasts.
         final long total = http.getContentLengthLong();
         // Bytes go to a sibling .part file, so an unfinished download never sits at the target
         // path.
         final File part = new File(target.getPath() + ".part");
         final File dir = target.getParentFile();
         if (dir != null) {
            dir.mkdirs();
         }
         long bytes = 0;
         long lastProgress = 0;
         final InputStream in = http.getInputStream();
         final OutputStream out = new FileOutputStream(part);
         try {
            final byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
               // Checked once per chunk, so a cancel takes effect within one read of up to 16 KB.
               if (cancelled.contains(url)) {
                  break;
               }
               out.write(buffer, 0, n);
               bytes += n;
               final long now = System.currentTimeMillis();
               // Limits progress to one broadcast per 250 ms; the first chunk always reports
               // because lastProgress starts at 0.
               if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                  lastProgress = now;
                  broadcastProgress(request, bytes, total);
               }
            }
         }
         finally {
            out.close();
            in.close();
         }
         if (cancelled.remove(url)) {
            part.delete();
            broadcast(request, "CANCELLED");
            return;
         }
         // Sent outside the throttle so receivers always see the final byte count.
         broadcastProgress(request, bytes, total);
         // Any old target is deleted before the rename; if either step fails, the part file is
         // removed and an error is broadcast.
         if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
            part.delete();
            broadcastError(request, "Unable to write " + target);
            return;
         }
         broadcast(request, "DOWNLOADED");
      }
      finally {
         http.disconnect();
      }
   }

   private Intent answer(final Intent request, final String name) {
      final Intent intent = new Intent(PREFIX + "broadcast." + name);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      if (request.getExtras() != null) {
         intent.putExtras(request.getExtras());
      }
      return intent;
   }

   private void broadcast(final Intent request, final String name) {
      LocalBroadcastManager.getInstance(this).sendBroadcast(answer(request, name));
   }

   private void broadcastProgress(final Intent request, final long bytes, final long total) {
      final Intent intent = answer(request, "PROGRESS");
      intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
      intent.putExtra(EXTRA + "TOTAL_BYTES", total);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   private void broadcastError(final Intent request, final String message) {
      final Intent intent = answer(request, "ERROR");
      intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }
}
