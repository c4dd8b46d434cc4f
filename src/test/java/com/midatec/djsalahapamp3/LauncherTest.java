/*
 * Starts the app's screen the way the system launcher would and checks that it shows the title
 * "Tones", the five shipped track titles in order, and a visible play button. It also draws the
 * whole window into a 480×800 bitmap and writes it to target/screenshot.png. The static launch and
 * shownTitles helpers are shared with the other tests, which use them to start the screen with a
 * Host and to read the rows of its list.
 */
package com.midatec.djsalahapamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start: the host launches the screen the manifest names MAIN/LAUNCHER. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

   /**
    * The shipped tracks in row order; the playback tests use this order to map titles to rows and
    * to judge shuffle.
    */
   static final List<String> SHIPPED_TITLES = Arrays.asList("Morning Tone", "Evening Tone", "Night Tone", "Bonus Tone D", "Bonus Tone E");

   /** Launches the screen as the host does and lets the services it starts and binds run. */
   static ActivityController<Audio587370> launch(final Host host) {
      // The package's launch intent, so the activity built is the one the manifest marks as
      // MAIN/LAUNCHER.
      final Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
      // setup() takes the activity through create, start and resume; host.run then handles the
      // service starts and binds the screen made.
      final ActivityController<Audio587370> controller = Robolectric.buildActivity(Audio587370.class, launcher).setup();
      host.run();
      return controller;
   }

   /** The titles the list shows, laid out in a tall window so every row is there. */
   static List<String> shownTitles(final Audio587370 activity) {
      final RecyclerView list = activity.findViewById(R.id.recycler);
      // A RecyclerView only creates views for the rows that fit, so a 4000-pixel height makes sure
      // a child exists for every track.
      list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
      list.layout(0, 0, 480, 4000);
      final List<String> titles = new ArrayList<String>();
      for (int i = 0; i < list.getChildCount(); i++) {
         titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
      }
      return titles;
   }

   @Test
   public void launcherScreenOpensAndListsTheShippedTracks() throws Exception {
      final Host host = new Host();
      final Audio587370 activity = launch(host).get();

      final View decor = activity.getWindow().getDecorView();
      // The window is measured and laid out at a fixed 480×800 before drawing, so the screenshot
      // has that size.
      decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      decor.layout(0, 0, 480, 800);
      final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
      decor.draw(new Canvas(screen));
      final File png = new File("target/screenshot.png");
      try (FileOutputStream out = new FileOutputStream(png)) {
         screen.compress(Bitmap.CompressFormat.PNG, 100, out);
      }

      final List<String> titles = shownTitles(activity);
      System.out.println("Screen: " + activity.getSupportActionBar().getTitle() + ", screenshot " + png.getAbsolutePath());
      for (final String title : titles) {
         System.out.println("  track: " + title);
      }
      assertEquals("Tones", String.valueOf(activity.getSupportActionBar().getTitle()));
      assertEquals(SHIPPED_TITLES, titles);
      assertTrue(activity.findViewById(R.id.play).isShown());
   }
}
