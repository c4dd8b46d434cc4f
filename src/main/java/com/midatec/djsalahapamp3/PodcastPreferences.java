/*
 * Reads the saved player type from the app's private shared preferences. It falls back to STREAM
 * when nothing is stored and when the stored name matches no PlayerType constant.
 */
package com.midatec.djsalahapamp3;

import android.content.Context;

/** The app's player settings. */
final class PodcastPreferences {
   static final String PREFERENCES_NAME = "com.midatec.djsalahapamp3.PodcastPreferences";
   static final String PLAYER_TYPE = "PLAYER_TYPE";

   private PodcastPreferences() {
   }

   static PlayerType getPlayerType(final Context context) {
      final String name = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(PLAYER_TYPE, PlayerType.STREAM.name());
      try {
         return PlayerType.valueOf(name);
      }
      catch (final IllegalArgumentException e) {
         return PlayerType.STREAM;
      }
   }
}
