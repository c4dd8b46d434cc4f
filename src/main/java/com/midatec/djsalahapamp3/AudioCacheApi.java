/*
 * Operations a client calls on the audio cache, each keyed by url: choosing and merging cache
 * files, queuing and cancelling downloads, deleting items, and reading or setting an item's state,
 * availability, position and file path.
 */
package com.midatec.djsalahapamp3;

import android.app.PendingIntent;

/** What a bound client asks of the audio cache. */
public interface AudioCacheApi {
   void setCurrentCache(String filename);

   void mergeCache(String filename);

   boolean download(String url);

   boolean enqueueDownload(String url, boolean force, boolean autoplay, PendingIntent autoplayIntent);

   void cancelDownload(String url);

   boolean deleteItem(String url);

   boolean hasItem(String url);

   boolean isInCache(String url);

   CacheItem getItem(String url);

   void setItemStatus(String url, CacheItem.CacheState state);

   void setItemAvailable(String url, boolean available);

   void setItemPosition(String url, int position);

   String getFilePath(String url);
}
