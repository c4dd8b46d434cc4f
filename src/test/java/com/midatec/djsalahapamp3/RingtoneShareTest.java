/*
 * Tests the row context-menu actions that set a track as the ringtone, notification or alarm
 * sound, plus the share actions. Each choice is made on the screen's list and the pending work is
 * run through the Host. Results are read from the service's RINGTONE_SET and ERROR broadcasts, the
 * RingtoneManager defaults, the content resolver and toasts. The constructor grants the
 * write-settings op and storage permission and mounts external storage before launching the
 * screen, and individual tests then take one of these away.
 */
package com.midatec.djsalahapamp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
   private static final String PREFIX = "com.midatec.djsalahapamp3.SetRingtoneService.";

   private final Host host = new Host();
   private final Audio587370 activity;
   /**
    * Field initializers run before the constructor body, so recording starts before the screen is
    * launched and covers every broadcast in a test.
    */
   private final List<Intent> results = host.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

   /**
    * The grant, the permission and mounted storage are all set up before launch, so a test that
    * changes one starts from a screen on which every choice would otherwise succeed.
    */
   public RingtoneShareTest() {
      canWrite(true);
      shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      activity = LauncherTest.launch(host).get();
   }

   /** The user's write-settings grant. */
   private void canWrite(final boolean granted) {
      // MODE_ERRORED is how the refused grant is written; the refusal test switches to it and
      // later back to allowed.
      shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
            granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
   }

   /** The row's context menu, as a long press opens it. */
   private ContextMenuBuilder contextMenu(final int row) {
      LauncherTest.shownTitles(activity);
      // The menu is filled the way a long press fills it, by asking the row's view to create its
      // context menu.
      final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
      ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
      return menu;
   }

   /**
    * Matches on the shown title text and returns null when no item has that title; the phone test
    * relies on that null.
    */
   private static MenuItem find(final ContextMenuBuilder menu, final String title) {
      for (int i = 0; i < menu.size(); i++) {
         if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
            return menu.getItem(i);
         }
      }
      return null;
   }

   private void choose(final int row, final String title) {
      activity.onContextItemSelected(find(contextMenu(row), title));
      // Runs the service work the choice started, so the broadcasts and settings can be checked
      // right after.
      host.run();
   }

   /** A list of the screen's, of tracks of one type with no description. */
   static Playlist screenList(final String[] files, final String[] titles, final String type) {
      // Uses the same id and source class as the screen's own list. The descriptions are all
      // empty, and every track gets the one type given.
      final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio587370/playlist_1026184_591227_587370", "Tones");
      builder.sourceClass = Audio587370.class.getName();
      final String[] none = new String[files.length];
      final String[] types = new String[files.length];
      Arrays.fill(none, "");
      Arrays.fill(types, type);
      return builder.addTracks(files, titles, none, types).build();
   }

   /** The screen's list becomes this one, as its manager loads it from the file. */
   private void load(final Playlist list) throws IOException {
      // Writes the list to the file the screen's manager reads, then sends that manager a LOAD for
      // it.
      new Playlist.PlaylistStore(list).writePlaylist(host.app, "Audio587370_playlist.json");
      host.start(Audio587370_PlaylistManager.createLoadIntent(host.app, "Audio587370_playlist.json"));
      host.run();
   }

   private byte[] asset(final String path) throws IOException {
      return read(host.app.getAssets().open(path));
   }

   private static byte[] read(final InputStream stream) throws IOException {
      try (InputStream in = stream) {
         final ByteArrayOutputStream out = new ByteArrayOutputStream();
         final byte[] buffer = new byte[4096];
         int n;
         // Copies in 4096-byte chunks until read returns end of stream; try-with-resources closes
         // the stream even if a read fails.
         while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }
         return out.toByteArray();
      }
   }

   @Test
   public void eachChoiceMakesTheTrackTheDefaultSoundOfItsType() throws IOException {
      // Each row pairs a menu title with the RingtoneManager type it should set. For example, "Set
      // as alarm sound" must set the TYPE_ALARM default.
      final String[][] choices = {
         { "Set as ringtone", String.valueOf(RingtoneManager.TYPE_RINGTONE), Environment.DIRECTORY_RINGTONES },
         { "Set as notification sound", String.valueOf(RingtoneManager.TYPE_NOTIFICATION), Environment.DIRECTORY_NOTIFICATIONS },
         { "Set as alarm sound", String.valueOf(RingtoneManager.TYPE_ALARM), Environment.DIRECTORY_ALARMS } };
      for (final String[] choice : choices) {
         results.clear();
         choose(0, choice[0]);
         assertEquals(choice[0], 1, results.size());
         assertEquals(PREFIX + "RINGTONE_SET", results.get(0).getAction());
         final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, Integer.parseInt(choice[1]));
         // The URI the broadcast reports must be the one stored as the default for that type.
         assertEquals(results.get(0).getStringExtra(PREFIX + "URI"), String.valueOf(uri));
         // Row 0 is the first shipped track, so the sound behind the new default must match the
         // tone_a.ogg asset byte for byte.
         assertArrayEquals(asset("audio/tone_a.ogg"), read(host.app.getContentResolver().openInputStream(uri)));
      }
   }

   @Test
   public void aRemoteTrackIsReadOverHttpAndAFailureLeavesNoSoundEntry() throws IOException {
      final byte[] tune = asset("audio/tone_b.ogg");
      final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         // Only /tune.wav exists. Every other path gets a 404 with length -1, which sends no body.
         final boolean found = exchange.getRequestURI().getPath().equals("/tune.wav");
         exchange.sendResponseHeaders(found ? 200 : 404, found ? tune.length : -1);
         exchange.getResponseBody().write(found ? tune : new byte[0]);
         exchange.close();
      });
      server.start();
      try {
         final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
         // Three rows: one remote file the server has, one it answers with 404, and one local path
         // that does not exist.
         load(screenList(new String[] { base + "tune.wav", base + "gone.wav", "/sdcard/none/gone.wav" }, new String[] { "Tune", "Gone", "Lost" }, "file"));

         choose(0, "Set as alarm sound");
         assertEquals(PREFIX + "RINGTONE_SET", results.get(0).getAction());
         assertArrayEquals(tune, read(host.app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM))));

         final ShadowContentResolver resolver = shadowOf(host.app.getContentResolver());
         // The net count of content entries is inserts minus deletes. If it is unchanged after the
         // two failures, any entry a failure added was removed again.
         final int entries = resolver.getInsertStatements().size() - resolver.getDeletedUris().size();
         results.clear();
         choose(1, "Set as notification sound");
         choose(2, "Set as notification sound");
         assertEquals(Arrays.asList("ERROR", "ERROR"), Host.actions(results));
         assertEquals(entries, resolver.getInsertStatements().size() - resolver.getDeletedUris().size());
         // Neither failure set a notification default, so that default stays null.
         assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
      }
      finally {
         server.stop(0);
      }
   }

   @Test
   public void liveStreamsAndMissingStorageAreRefused() throws IOException {
      // With storage unmounted, the choice is refused with a toast and nothing is set.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
      choose(0, "Set as alarm sound");
      assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // A track typed "stream" is refused with a toast of its own, and no broadcast is sent for
      // it.
      load(screenList(new String[] { "http://127.0.0.1:9/live" }, new String[] { "Radio" }, "stream"));
      choose(0, "Set as notification sound");
      assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
      assertTrue(results.isEmpty());
   }

   @Test
   public void withoutAPhoneThereIsNoRingtoneChoice() {
      assertNotNull(find(contextMenu(0), "Set as ringtone"));
      // With phone type NONE, the ringtone item is left out of the menu, while the alarm item
      // stays.
      shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      assertNull(find(contextMenu(0), "Set as ringtone"));
      assertNotNull(find(contextMenu(0), "Set as alarm sound"));
   }

   @Test
   public void whenTheWriteSettingsGrantIsRefusedNothingIsSet() {
      canWrite(false);
      choose(0, "Set as ringtone");
      final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
      // Accepting the dialog opens the system write-settings screen for a result.
      ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      Host.idle();
      final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
      // A cancelled result stands for the user not granting the permission. Nothing is broadcast,
      // and the ringtone default stays null.
      shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
      host.run();
      assertTrue(results.isEmpty());
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

      // Once the grant is allowed, the same choice goes through without the dialog and produces a
      // broadcast.
      canWrite(true);
      choose(0, "Set as ringtone");
      assertFalse(results.isEmpty());
   }

   @Test
   public void shareSendsTheListeningToLine() throws IOException {
      final MenuBuilder options = new MenuBuilder(activity);
      activity.onCreateOptionsMenu(options);
      // The options-menu share sends a fixed line, not one for any track.
      activity.onOptionsItemSelected(options.findItem(R.id.share));
      assertEquals("Listening to DJ Salah Audio", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

      final Playlist list = screenList(new String[] { "http://127.0.0.1:9/song.ogg" }, new String[] { "Song" }, "file");
      // The artist, album and year fill the parentheses in the share text, as in "Listening to
      // Song (Art, Alb, 1999)" followed by the track's url.
      list.getItem(0).artist = "Art";
      list.getItem(0).album = "Alb";
      list.getItem(0).year = "1999";
      load(list);
      choose(0, "Share");
      final Intent send = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertEquals("Listening to Song (Art, Alb, 1999) http://127.0.0.1:9/song.ogg", send.getStringExtra(Intent.EXTRA_TEXT));
   }
}
