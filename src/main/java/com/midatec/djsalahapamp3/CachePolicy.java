package com.midatec.djsalahapamp3;

/** What the audio cache may do. */
final class CachePolicy {
   private CachePolicy() {
   }

   /** Tracks may be downloaded into the cache. */
   static boolean isAllowed() {
      return true;
   }

   /** Downloaded files are kept and played from the cache. */
   static boolean isAutoCache() {
      return true;
   }

   /** Queued downloads are started again when the screen finds them waiting. */
   static boolean isQueueDownloads() {
      return true;
   }
}
