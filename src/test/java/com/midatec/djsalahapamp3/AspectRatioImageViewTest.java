/*
 * Robolectric tests for how AspectRatioImageView sizes itself around a 200×100 drawable.
 * matchFlags names which measured sides set the other side through the 2:1 ratio. A heightRatio
 * together with a parentViewId limits the view to a share of that parent.
 */
package com.midatec.djsalahapamp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
   /**
    * A fully set-up activity supplies the android.R.id.content frame that parentViewId names.
    */
   private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

   private AspectRatioImageView view(final String flags, final String heightRatio) {
      final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
      attrs.addAttribute(R.attr.matchFlags, flags);
      if (heightRatio != null) {
         attrs.addAttribute(R.attr.heightRatio, heightRatio);
         // The parent id is only set when a ratio is given, so the first test measures without any
         // parent bound.
         attrs.addAttribute(R.attr.parentViewId, "@android:id/content");
      }
      final AttributeSet set = attrs.build();
      final AspectRatioImageView image = new AspectRatioImageView(activity, set);
      final ShapeDrawable drawable = new ShapeDrawable();
      drawable.setIntrinsicWidth(200);
      drawable.setIntrinsicHeight(100);
      image.setImageDrawable(drawable);
      return image;
   }

   private static void measure(final View view, final int width, final int height) {
      // AT_MOST makes both sizes upper limits, leaving the view free to be smaller.
      view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
   }

   @Test
   public void itTakesItsDrawablesAspectRatio() {
      final AspectRatioImageView width = view("width", null);
      measure(width, 480, 1000);
      // A width of 480 and the 2:1 ratio give 480 × 100 / 200 = 240.
      assertEquals(240, width.getMeasuredHeight());

      final AspectRatioImageView height = view("height", null);
      measure(height, 1000, 120);
      // A height of 120 gives 120 × 200 / 100 = 240.
      assertEquals(240, height.getMeasuredWidth());

      final AspectRatioImageView both = view("width|height", null);
      measure(both, 300, 300);
      assertEquals(300, both.getMeasuredWidth());
      // A width of 300 gives a height of 150, which fits within 300, so width decides.
      assertEquals(150, both.getMeasuredHeight());
   }

   @Test
   public void aParentIdBoundsItByAShareOfThatParent() {
      final FrameLayout content = activity.findViewById(android.R.id.content);
      content.setLayoutParams(new FrameLayout.LayoutParams(1000, 200));
      final AspectRatioImageView image = view("width|height", "0.5");
      content.addView(image);
      measure(image, 1000, 1000);
      // Half of the parent's 200 px height bounds the view to 100 high, and the 2:1 ratio makes it
      // 200 wide.
      assertEquals(200, image.getMeasuredWidth());
      assertEquals(100, image.getMeasuredHeight());
   }
}
