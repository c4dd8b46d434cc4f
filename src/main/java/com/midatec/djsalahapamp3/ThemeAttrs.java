/*
 * Resolves attributes of a context's theme. resolveColor returns a colour given inline or through
 * a colour resource. resolveThemeRes returns the style resource an attribute points at.
 * getThemeStyle reads a theme's primary and secondary text colours into a TypedArray, which
 * getStyleColor reads at index 0 and getStyleColorOr at index 1.
 */
package com.midatec.djsalahapamp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and themes from the current theme's attributes. */
final class ThemeAttrs {
   /** The attributes getThemeStyle reads, in this order. */
   private static final int[] STYLE_ATTRS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

   private ThemeAttrs() {
   }

   static int resolveColor(final Context context, final int attr) {
      final TypedValue value = new TypedValue();
      // References are followed, so data holds a colour int only when the attribute ends in a
      // literal colour.
      if (context.getTheme().resolveAttribute(attr, value, true)) {
         if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
         }
         if (value.resourceId != 0) {
            return context.getResources().getColor(value.resourceId, context.getTheme());
         }
      }
      // Transparent stands for an unresolved or non-colour attribute.
      return Color.TRANSPARENT;
   }

   /** The style resource an attribute names, or 0. */
   static int resolveThemeRes(final Context context, final int attr) {
      final TypedValue value = new TypedValue();
      // References are not followed, so data still holds the referenced style's id.
      if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
         return value.data;
      }
      return (value.resourceId != 0 ? value.resourceId : 0);
   }

   /** The text colours of a theme: primary at 0, secondary at 1. */
   static TypedArray getThemeStyle(final Context context, final int themeId) {
      return context.obtainStyledAttributes(themeId, STYLE_ATTRS);
   }

   static int getStyleColor(final TypedArray attrs) {
      // Primary text colour, white when the theme sets none.
      return attrs.getColor(0, Color.WHITE);
   }

   static int getStyleColorOr(final TypedArray attrs, final int defaultColor) {
      return attrs.getColor(1, defaultColor);
   }
}
