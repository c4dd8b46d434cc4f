package com.midatec.djsalahapamp3;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on. */
final class TimeFormat {
   private TimeFormat() {
   }

   static String format(final int millis) {
      final int totalSeconds = Math.max(0, millis) / 1000;
      final int hours = totalSeconds / 3600;
      final int minutes = (totalSeconds / 60) % 60;
      final int seconds = totalSeconds % 60;
      if (hours > 0) {
         return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
      }
      return String.format(Locale.US, "%d:%02d", minutes, seconds);
   }
}
