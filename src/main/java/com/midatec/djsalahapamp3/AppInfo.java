package com.midatec.djsalahapamp3;

import android.content.Context;
import android.content.res.Resources;

/** The app's name, as its manifest labels it. */
final class AppInfo {
   private AppInfo() {
   }

   /** The string resource of the app's label, or 0 when it has none. */
   static int getId(final Context context) {
      return context.getApplicationInfo().labelRes;
   }

   static String getName(final Context context, final int id) {
      if (id > 0) {
         try {
            return context.getString(id);
         }
         catch (final Resources.NotFoundException e) {
            // Fall back to the label the package manager knows
         }
      }
      return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
   }
}
