package com.midatec.djsalahapamp3;

/** What the audio cache knows of one url: its state, its file and where playback left it. */
public class CacheItem {
   public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

   public final String key;
   public CacheState state = CacheState.NONE;
   /** The file's name in the cache directory, "" while it has none */
   public String filename = "";
   public boolean available;
   public int position;

   public CacheItem(final String key) {
      this.key = key;
   }

   /** An item for a url the cache does not hold. */
   public static CacheItem empty() {
      return new CacheItem("");
   }

   CacheItem copy() {
      final CacheItem item = new CacheItem(key);
      item.state = state;
      item.filename = filename;
      item.available = available;
      item.position = position;
      return item;
   }
}
