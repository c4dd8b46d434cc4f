/*
 * Holds the cache's items keyed by url, together with the directory their files live in, and
 * converts the whole set to and from JSON for the loader, saver and updater services. Reads and
 * writes lock the map, and getItem hands out copies. setState tells the status listener outside
 * the lock, and only when the state really changes. merge deletes a losing file outside the lock
 * and then tells the delete listener.
 */
package com.midatec.djsalahapamp3;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** The audio cache's items, one per url, with their files in one cache directory. */
public class AudioCacheMap {
   public interface DeleteListener {
      void onDeleted(String url, String path, boolean deleted);
   }

   public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   /**
    * Volatile so a replaced listener is seen without taking the lock; each use first copies the
    * field to a local, so a null written concurrently cannot fall between the check and the call.
    */
   public volatile DeleteListener deleteListener;
   public volatile AudioCacheStatusListener statusListener;
   /**
    * Insertion order is kept, so toJson writes items in the order they were first added.
    */
   private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
   private String directory = new File(Environment.getExternalStorageDirectory(), "Android/data/com.midatec.djsalahapamp3/files/audio_cache").getPath();

   public AudioCacheMap(final DeleteListener deleteListener) {
      this.deleteListener = deleteListener;
   }

   public synchronized String getDirectory() {
      return directory;
   }

   public synchronized boolean hasItem(final String url) {
      return url != null && items.containsKey(url);
   }

   /** A copy of the url's item, or an empty item. */
   public synchronized CacheItem getItem(final String url) {
      final CacheItem item = (url != null ? items.get(url) : null);
      return (item != null ? item.copy() : CacheItem.empty());
   }

   /**
    * The caller must hold the lock. A url seen for the first time gets a new item, which stays in
    * the map.
    */
   private CacheItem itemFor(final String url) {
      CacheItem item = items.get(url);
      if (item == null) {
         item = new CacheItem(url);
         items.put(url, item);
      }
      return item;
   }

   /** Downloaded and kept: available with a file. */
   public synchronized boolean isInCache(final String url) {
      final CacheItem item = (url != null ? items.get(url) : null);
      return item != null && item.available && !TextUtils.isEmpty(item.filename);
   }

   public synchronized CacheItem.CacheState getState(final String url) {
      final CacheItem item = (url != null ? items.get(url) : null);
      return (item != null ? item.state : CacheItem.CacheState.NONE);
   }

   public void setState(final String url, final CacheItem.CacheState state) {
      if (TextUtils.isEmpty(url)) {
         return;
      }
      final boolean changed;
      // The change is detected and stored under the lock, but the listener is called after the
      // lock is released. Setting the same state twice tells it nothing the second time.
      synchronized (this) {
         final CacheItem item = itemFor(url);
         changed = (item.state != state);
         item.state = state;
      }
      final AudioCacheStatusListener listener = statusListener;
      if (changed && listener != null) {
         listener.onStatusChanged(url, state);
      }
   }

   public synchronized void setAvailable(final String url, final boolean available) {
      if (!TextUtils.isEmpty(url)) {
         itemFor(url).available = available;
      }
   }

   public synchronized void setPosition(final String url, final int position) {
      if (!TextUtils.isEmpty(url)) {
         itemFor(url).position = position;
      }
   }

   /** Records the url's file, kept by its name in the cache directory. */
   public synchronized void setFilePath(final String url, final String path) {
      if (!TextUtils.isEmpty(url)) {
         // Only the last name is kept and is resolved against the directory later. For example,
         // "/sdcard/x/a.mp3" is stored as "a.mp3", and getFilePath returns directory + "/a.mp3". A
         // null path stores "".
         itemFor(url).filename = (path != null ? new File(path).getName() : "");
      }
   }

   /** The path of a url's file, or of a file name, in the cache directory; "" for neither. */
   public synchronized String getFilePath(final String urlOrFilename) {
      final CacheItem item = (urlOrFilename != null ? items.get(urlOrFilename) : null);
      // A key with no item falls back to treating the argument itself as a file name. An item
      // whose file name is empty yields "".
      final String name = (item != null ? item.filename : urlOrFilename);
      return TextUtils.isEmpty(name) ? "" : new File(directory, name).getPath();
   }

   /** A path in the cache directory for a url, named by its hash and keeping its extension. */
   public synchronized String generateFilePath(final String url) {
      final String last = Uri.parse(url).getLastPathSegment();
      final int dot = (last != null ? last.lastIndexOf('.') : -1);
      final String extension = (dot >= 0 ? last.substring(dot) : "");
      return new File(directory, Integer.toHexString(url.hashCode()) + extension).getPath();
   }

   /**
    * Takes in the other map's items. An item both hold keeps this map's record unless only the
    * other's file is available; a file of the record not kept is deleted, and the deleteListener
    * told.
    */
   public void merge(final AudioCacheMap other) {
      final Map<String, CacheItem> theirs;
      // The other map's items are snapshotted under its own lock, which is released before this
      // map's lock is taken, so the two monitors are never held together.
      synchronized (other) {
         theirs = new LinkedHashMap<String, CacheItem>(other.items);
      }
      for (final CacheItem their : theirs.values()) {
         String dropped = null;
         synchronized (this) {
            final CacheItem mine = items.get(their.key);
            // Their record wins when this map lacks the url or when only theirs is available. For
            // example, if mine is unavailable with "a.mp3" and theirs is available with "b.mp3",
            // theirs is stored and directory/a.mp3 is dropped.
            if (mine == null || (!mine.available && their.available)) {
               if (mine != null && !TextUtils.isEmpty(mine.filename) && !mine.filename.equals(their.filename)) {
                  dropped = new File(directory, mine.filename).getPath();
               }
               // A copy is stored so this map does not share an item object with the other map.
               items.put(their.key, their.copy());
            }
            else if (!TextUtils.isEmpty(their.filename) && !their.filename.equals(mine.filename)) {
               // Otherwise this map's record stays, and their differing file, resolved in their
               // directory, is dropped.
               dropped = new File(other.getDirectory(), their.filename).getPath();
            }
         }
         // The listener hears of a drop only when the file existed, together with whether the
         // delete succeeded.
         if (dropped != null && new File(dropped).exists()) {
            final boolean deleted = new File(dropped).delete();
            final DeleteListener listener = deleteListener;
            if (listener != null) {
               listener.onDeleted(their.key, dropped, deleted);
            }
         }
      }
   }

   public synchronized String toJson() throws JSONException {
      final JSONArray array = new JSONArray();
      for (final CacheItem item : items.values()) {
         array.put(new JSONObject().put("key", item.key).put("state", item.state.name()).put("filename", item.filename)
               .put("available", item.available).put("position", item.position));
      }
      return new JSONObject().put("directory", directory).put("items", array).toString();
   }

   public static AudioCacheMap fromJson(final String text) throws JSONException {
      final JSONObject json = new JSONObject(text);
      final AudioCacheMap map = new AudioCacheMap(null);
      // A missing field makes a get call throw JSONException, and an unknown state name makes
      // valueOf throw IllegalArgumentException.
      map.directory = json.getString("directory");
      final JSONArray array = json.getJSONArray("items");
      for (int i = 0; i < array.length(); i++) {
         final JSONObject o = array.getJSONObject(i);
         final CacheItem item = new CacheItem(o.getString("key"));
         item.state = CacheItem.CacheState.valueOf(o.getString("state"));
         item.filename = o.getString("filename");
         item.available = o.getBoolean("available");
         item.position = o.getInt("position");
         map.items.put(item.key, item);
      }
      return map;
   }
}
