package com.midatec.djsalahapamp3;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through {@link #setContentView()}, titles and
 * colours the action bar and navigates up only when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

   /** Tells whether a screen can go up to one of the parent screens it names. */
   public static class ParentNavigator {
      public boolean canReachParent(final AndromoActivity activity, final String theme) {
         final String[] parents = activity.getParentClassNamesArray();
         if (parents != null) {
            for (final String name : parents) {
               try {
                  if (name != null && name.length() > 0 && AndromoActivity.class.isAssignableFrom(Class.forName(name))) {
                     return true;
                  }
               }
               catch (final ClassNotFoundException e) {
                  // Not a screen of this app: try the next one
               }
            }
         }
         return false;
      }
   }

   private int toolbarTextColor = Color.WHITE;

   /** Sets this screen's layout. */
   protected abstract void setContentView();

   protected abstract String getActivityTypeForAnalytics();

   protected abstract String getActivityTitleForAnalytics();

   public abstract String[] getParentClassNamesArray();

   protected boolean isToolbarEnabled() {
      return true;
   }

   protected boolean isDetailActivity() {
      return false;
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   protected boolean isParentReachable() {
      return false;
   }

   /** Called once the action bar's colours are known: its background and its text colour. */
   protected void onToolbarSwatchReady(final int swatchRgb, final int swatchTextRgb) {
   }

   /** Called when ads that were held back may be loaded. */
   public void onDelayedAdLoad() {
   }

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView();

      final ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         if (isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
         }
         else {
            actionBar.hide();
         }
      }
   }

   @Override
   protected void onPostCreate(final Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // The screen's views exist now, so it can colour them after the action bar.
      if (isToolbarEnabled()) {
         final int themeId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            final TypedArray attrs = ThemeAttrs.getThemeStyle(this, themeId);
            toolbarTextColor = ThemeAttrs.getStyleColor(attrs);
            attrs.recycle();
         }
         onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), toolbarTextColor);
      }
   }

   protected void setToolbarTitle(final int titleRes) {
      setTitle(titleRes);
      final ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setTitle(titleRes);
      }
   }

   /**
    * Finishes creating a menu that the screen has inflated; with tintIcons the item icons take the
    * action bar's text colour.
    */
   protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean tintIcons) {
      if (tintIcons) {
         for (int i = 0; i < menu.size(); i++) {
            final Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
               icon.mutate().setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
            }
         }
      }
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      if (item.getItemId() == android.R.id.home) {
         if (isParentReachable()) {
            finish();
         }
         return true;
      }
      return super.onOptionsItemSelected(item);
   }
}
