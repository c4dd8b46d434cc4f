/*
 * Calls the given action on the main thread every 500 ms while running: start posts the first tick
 * one interval later, and each tick posts itself again until stop clears the flag and removes the
 * pending tick.
 */
package com.midatec.djsalahapamp3;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread at a steady interval between start() and stop(). */
final class BlinkTimer {
   static final long INTERVAL_MILLIS = 500L;

   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Runnable action;
   private boolean running;

   private final Runnable tick = new Runnable() {
      @Override
      public void run() {
         if (running) {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
         }
      }
   };

   BlinkTimer(final Runnable action) {
      this.action = action;
   }

   void start() {
      // A second start while running would otherwise queue a second chain of ticks.
      if (!running) {
         running = true;
         handler.postDelayed(tick, INTERVAL_MILLIS);
      }
   }

   void stop() {
      running = false;
      handler.removeCallbacks(tick);
   }
}
