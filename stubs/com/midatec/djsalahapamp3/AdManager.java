package com.midatec.djsalahapamp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad network's wrapper: this build shows no ads. It lets the screen's ad calls
 * run and keeps the ad container out of the layout.
 */
final class AdManager {
   private static WeakReference<LinearLayout> container = new WeakReference<LinearLayout>(null);

   private AdManager() {
   }

   static void loadInto(final Activity activity, final LinearLayout layout) {
      container = new WeakReference<LinearLayout>(layout);
      reload();
   }

   static void reload() {
      final LinearLayout layout = container.get();
      if (layout != null) {
         layout.removeAllViews();
         layout.setVisibility(View.GONE);
      }
   }
}
