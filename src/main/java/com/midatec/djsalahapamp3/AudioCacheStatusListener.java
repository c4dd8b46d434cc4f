package com.midatec.djsalahapamp3;

/** Told of each change of a cached item's state. */
public interface AudioCacheStatusListener {
   void onStatusChanged(String key, CacheItem.CacheState state);
}
