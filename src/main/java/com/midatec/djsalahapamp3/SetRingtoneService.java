/*
 * Runs each request on the IntentService worker thread. It takes the track, asset folder and sound
 * type from the intent extras and passes them to setSound. It then sends a local broadcast with
 * the action RINGTONE_SET and the new URI, or ERROR and the message. setSound picks a public
 * folder by type and inserts a MediaStore row describing the file. It streams the bytes from open
 * into that row and makes it the default only after the copy completes.
 */
package com.midatec.djsalahapamp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public folder for its kind of sound, records it in MediaStore as that
 * kind and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
   static final String PREFIX = "com.midatec.djsalahapamp3.SetRingtoneService.";

   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      if (intent == null) {
         return;
      }
      final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
      final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
      // With no type extra the request is treated as a ringtone.
      final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
      final Intent result = new Intent();
      result.addCategory(Intent.CATEGORY_DEFAULT);
      try {
         final Uri uri = setSound(item, folder, type);
         result.setAction(PREFIX + "RINGTONE_SET");
         result.putExtra(PREFIX + "URI", uri.toString());
      }
      catch (final IOException | RuntimeException e) {
         result.setAction(PREFIX + "ERROR");
         result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
      }
      // The type goes into both outcomes so a receiver can tell which kind of sound the result is
      // about.
      result.putExtra(PREFIX + "RINGTONE_TYPE", type);
      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
   }

   private Uri setSound(final AudioItem item, final String folder, final int type) throws IOException {
      // A missing item or a live source is rejected before any MediaStore row is created.
      if (item == null || item.source.isLive()) {
         throw new IOException("No track that can be a sound");
      }
      final String directory;
      switch (type) {
         case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            break;
         case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            break;
         // TYPE_RINGTONE and any unlisted type value both land in the ringtones folder.
         default:
            directory = Environment.DIRECTORY_RINGTONES;
            break;
      }
      final String name = new File(Uri.parse(item.url).getPath()).getName();
      final String extension = MimeTypeMap.getFileExtensionFromUrl(name);
      final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      final ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
      // An extension MimeTypeMap does not know is still labelled as audio, e.g. "xyz" becomes
      // "audio/xyz".
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.Media.IS_MUSIC, false);
      final Uri collection;
      // From Android Q the file is placed by RELATIVE_PATH in the primary external volume. Earlier
      // versions need the folder to exist and take the absolute path in DATA.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
         collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
      }
      else {
         final File dir = Environment.getExternalStoragePublicDirectory(directory);
         if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to make " + dir);
         }
         final File target = new File(dir, name);
         values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
         collection = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
      }
      // The row is created before any bytes are written, and its URI is where the copy is written.
      final Uri uri = getContentResolver().insert(collection, values);
      if (uri == null) {
         throw new IOException(getString(R.string.unable_to_copy_sound));
      }

      try {
         final InputStream in = open(item, folder);
         try {
            final OutputStream out = getContentResolver().openOutputStream(uri);
            try {
               final byte[] buffer = new byte[8192];
               int n;
               // The copy stops when read returns 0 or -1.
               while ((n = in.read(buffer)) > 0) {
                  out.write(buffer, 0, n);
               }
            }
            finally {
               out.close();
            }
         }
         finally {
            in.close();
         }
      }
      catch (final IOException | RuntimeException e) {
         // A sound that could not be copied leaves no entry behind
         getContentResolver().delete(uri, null, null);
         // Rethrown after the row is removed, so onHandleIntent broadcasts the error.
         throw e;
      }
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      return uri;
   }

   /** The track's bytes: a shipped asset, a remote file read over HTTP, or a file path or file: url. */
   private InputStream open(final AudioItem item, final String folder) throws IOException {
      if (item.isLocalAsset()) {
         // The folder, when given, prefixes the asset name, e.g. "tracks" and "a.mp3" give
         // "tracks/a.mp3".
         return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
      }
      if (item.isDownloadable()) {
         final HttpURLConnection http = (HttpURLConnection) new URL(item.url).openConnection();
         // The connect timeout is 15 seconds and the read timeout is 30, so a stalled server ends
         // in an IOException instead of blocking the worker.
         http.setConnectTimeout(15000);
         http.setReadTimeout(30000);
         return http.getInputStream();
      }
      // A file: URL is turned into its path, and anything else is opened as a path as given.
      return new FileInputStream(item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url);
   }
}
