/*
 * Drives playback through the launched screen and the AudioService that Host binds to it. Each
 * test begins with the screen already launched, then clicks buttons and rows, runs Host so the
 * queued service starts are handled, and reads the STATE_CHANGED broadcasts through states().
 * Playback time moves forward only when the main looper is idled for a while; Host makes every
 * track TRACK_MILLIS long, so idling a little longer than that ends a track. The tests cover the
 * controls, the repeat and shuffle modes across a restart, a PLAY that must first load its list,
 * and a track that cannot be opened.
 */
package com.midatec.djsalahapamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.midatec.djsalahapamp3.AudioService.PlaybackState;
import com.midatec.djsalahapamp3.Playlist.RepeatMode;
import com.midatec.djsalahapamp3.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
   private static final String BROADCAST = "com.midatec.djsalahapamp3.broadcast.";
   private static final String EXTRA = "com.midatec.djsalahapamp3.extra.";

   private final Host host = new Host();
   /**
    * The recorder is registered before the launch below, because field initializers run in order.
    */
   private final List<Intent> states = host.record(BROADCAST + "STATE_CHANGED");
   private ActivityController<Audio587370> controller = LauncherTest.launch(host);
   private Audio587370 activity = controller.get();
   /**
    * Host keeps one service per class, so this is the same AudioService the launched screen is
    * bound to.
    */
   private final AudioService service = host.service(AudioService.class);

   private List<String> states() {
      final String[] names = new String[states.size()];
      for (int i = 0; i < names.length; i++) {
         names[i] = states.get(i).getStringExtra(EXTRA + "STATE");
      }
      // Clearing after each read means every call returns only the states broadcast since the
      // previous call.
      states.clear();
      return Arrays.asList(names);
   }

   private void tapRow(final int row) {
      // Lays out the list first so the row's child view exists before it is clicked.
      LauncherTest.shownTitles(activity);
      ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
      host.run();
   }

   private void click(final int id) {
      activity.findViewById(id).performClick();
      host.run();
   }

   private String text(final int id) {
      return ((TextView) activity.findViewById(id)).getText().toString();
   }

   /** Lets the player play on for a while. */
   private void playFor(final long millis) {
      // Moving the looper clock forward also moves the player's position, so a track ends once
      // TRACK_MILLIS has passed.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
      host.run();
   }

   private void restart() {
      // The screen goes through pause, stop and destroy and is then launched again, while Host
      // keeps the same service instance throughout.
      controller.pause().stop().destroy();
      host.run();
      controller = LauncherTest.launch(host);
      activity = controller.get();
   }

   /** Plays from the play button and skips through the list, naming each track. */
   private List<String> walkWithNext() {
      // Gives five titles: the one play starts with, then one after each of four taps on next.
      click(R.id.play);
      final List<String> walk = new ArrayList<String>();
      walk.add(service.getCurrentItem().title);
      for (int i = 1; i < 5; i++) {
         click(R.id.next);
         walk.add(service.getCurrentItem().title);
      }
      return walk;
   }

   private static boolean inRowOrder(final List<String> walk) {
      final List<String> rows = LauncherTest.SHIPPED_TITLES;
      for (int i = 1; i < walk.size(); i++) {
         // Each title must sit in the row right after the previous one, wrapping around: after
         // Bonus Tone E at index 4 comes (4 + 1) % 5 = 0, Morning Tone.
         if (rows.indexOf(walk.get(i)) != (rows.indexOf(walk.get(i - 1)) + 1) % rows.size()) {
            return false;
         }
      }
      return true;
   }

   @Test
   public void theControlsPlayPauseSeekSkipAndStop() {
      // Row 1 is Evening Tone.
      tapRow(1);
      assertEquals(Arrays.asList("Preparing", "Playing"), states());
      assertEquals("Evening Tone", text(R.id.track_title));
      assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
      // A 2000 ms track shows as 0:02.
      assertEquals("0:02", text(R.id.time_total));

      final SeekBar seekBar = activity.findViewById(R.id.seekbar);
      // Acts as a user drag to 1500 ms, which shows as 0:01, so the display drops the part of a
      // second.
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
      Host.idle();
      assertEquals(1500, service.getProgress());
      assertEquals("0:01", text(R.id.time_current));

      click(R.id.pause);
      assertEquals(Arrays.asList("Paused"), states());
      final int pausedAt = service.getProgress();
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
      final View time = activity.findViewById(R.id.time_current);
      final int before = time.getVisibility();
      // While paused, the current time blinks: each interval flips its visibility, and a second
      // interval brings it back.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
      assertNotEquals(before, time.getVisibility());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
      assertEquals(before, time.getVisibility());

      click(R.id.play);
      assertEquals(Arrays.asList("Playing"), states());
      // Playback resumes at the paused position, allowing up to 100 ms of drift.
      assertTrue(service.getProgress() >= pausedAt && service.getProgress() < pausedAt + 100);

      click(R.id.next);
      assertEquals("Night Tone", service.getCurrentItem().title);
      assertEquals(Arrays.asList("Preparing", "Playing"), states());
      click(R.id.prev);
      assertEquals("Evening Tone", text(R.id.track_title));

      // The options menu is built and its stop item chosen directly, without opening it on screen.
      final MenuBuilder menu = new MenuBuilder(activity);
      activity.onCreateOptionsMenu(menu);
      activity.onOptionsItemSelected(menu.findItem(R.id.stop));
      host.run();
      assertEquals(PlaybackState.Stopped, service.getPlaybackState());
      assertEquals("0:00", text(R.id.time_current));
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
   }

   @Test
   public void atATracksEndTheRepeatModeChoosesWhatPlaysNext() {
      // Repeat taps cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, as the three checks in this test
      // show.
      click(R.id.indicator_repeat);
      assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
      tapRow(4);
      playFor(Host.TRACK_MILLIS + 100);
      assertEquals("Bonus Tone E", service.getCurrentItem().title);
      // With ONE_TRACK the last row plays again once it ends, so Preparing and Playing come twice.
      assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());

      click(R.id.indicator_repeat);
      assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
      playFor(Host.TRACK_MILLIS + 100);
      // With ALL_TRACKS the end of the last track wraps around to the first.
      assertEquals("Morning Tone", service.getCurrentItem().title);
      assertTrue(service.isPlaying());

      click(R.id.indicator_repeat);
      assertEquals(RepeatMode.OFF, service.getRepeatMode());
      tapRow(4);
      playFor(Host.TRACK_MILLIS + 100);
      // With OFF the end of the last track stops playback and leaves it as the current item.
      assertEquals(PlaybackState.Stopped, service.getPlaybackState());
      assertEquals("Bonus Tone E", service.getCurrentItem().title);
   }

   @Test
   public void shuffleAndRepeatToggleShowInTheMenuAndSurviveARestart() {
      final ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
      // The filter in the off state, compared against later to see the indicator change and change
      // back.
      final ColorFilter off = shuffle.getColorFilter();
      click(R.id.indicator_shuffle);
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
      assertNotEquals(off, shuffle.getColorFilter());

      click(R.id.indicator_repeat);
      // Two taps from OFF give ALL_TRACKS, which the toast confirms.
      click(R.id.indicator_repeat);
      assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

      restart();
      final MenuBuilder menu = new MenuBuilder(activity);
      activity.onCreateOptionsMenu(menu);
      // onPrepareOptionsMenu sets the check marks from the modes the service kept through the
      // restart.
      activity.onPrepareOptionsMenu(menu);
      assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
      assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
      assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
      assertNotEquals(off, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());

      // The restored list has no play order: next walks a shuffled one (in row order by chance, 1 in 24: a restart tries again)
      List<String> walk = walkWithNext();
      for (int restarts = 0; inRowOrder(walk) && restarts < 5; restarts++) {
         restart();
         walk = walkWithNext();
      }
      assertFalse(inRowOrder(walk));
      // Five different titles means next visits each track once in a walk of five.
      assertEquals(5, new HashSet<String>(walk).size());

      // A tapped row (second in the old order) begins a new order: repeat OFF plays every track once and stops, ALL goes on
      click(R.id.indicator_repeat);
      assertEquals(RepeatMode.OFF, service.getRepeatMode());
      // Taps the row of the second title walked, so the new order starts somewhere other than at
      // the play button's track.
      tapRow(LauncherTest.SHIPPED_TITLES.indexOf(walk.get(1)));
      final Set<String> played = new HashSet<String>();
      while (service.isPlaying()) {
         // add() returns false if a title plays twice, so the loop checks that each track plays
         // exactly once until playback stops.
         assertTrue(played.add(service.getCurrentItem().title));
         playFor(Host.TRACK_MILLIS + 100);
      }
      assertEquals(5, played.size());
      // From OFF, two taps give ALL_TRACKS; after five track ends the player is still playing.
      click(R.id.indicator_repeat);
      click(R.id.indicator_repeat);
      tapRow(2);
      for (int ends = 0; ends < 5; ends++) {
         playFor(Host.TRACK_MILLIS + 100);
      }
      assertTrue(service.isPlaying());

      click(R.id.indicator_shuffle);
      assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
      // With shuffle off again, the indicator goes back to its first filter.
      assertEquals(off, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
   }

   @Test
   public void playNextLoadsAListTheServiceDoesNotHoldAndPlaysTheTrack() {
      // The service is given another list first, so the PLAY below has to load the screen's list
      // through PLAYLIST_LOAD_INTENT.
      service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
      final Intent play = new Intent("com.midatec.djsalahapamp3.audio.action.PLAY", null, host.app, AudioService.class);
      play.putExtra(EXTRA + "TRACK_INDEX", 3);
      play.putExtra(EXTRA + "PLAYLIST_ID", Audio587370.class.getName());
      play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio587370_PlaylistManager.getActionPrefix());
      play.putExtra(EXTRA + "TITLE", "Bonus Tone D");
      // The load intent is built by the screen's list manager and names the file it reads,
      // Audio587370_playlist.json.
      play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, Audio587370_PlaylistManager.createLoadIntent(host.app, "Audio587370_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
      host.app.startService(play);
      host.run();
      // The list the service now holds comes from the screen class named in PLAYLIST_ID.
      assertEquals(Audio587370.class.getName(), service.getPlaylist().sourceClass);
      assertEquals("Bonus Tone D", service.getCurrentItem().title);
      assertTrue(service.isPlaying());

      // With the list file gone, the list is expanded anew and the service plays from that one
      assertTrue(host.app.deleteFile("Audio587370_playlist.json"));
      // The same PLAY intent is sent again with a new index and title, after the list file has
      // been deleted.
      service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
      play.putExtra(EXTRA + "TRACK_INDEX", 4);
      play.putExtra(EXTRA + "TITLE", "Bonus Tone E");
      host.app.startService(play);
      host.run();
      assertEquals("Bonus Tone E", service.getCurrentItem().title);
   }

   @Test
   public void aTrackThatCannotBeOpenedBroadcastsAnError() {
      final List<Intent> errors = host.record(BROADCAST + "ERROR");
      final Playlist broken = new Playlist.PlaylistBuilder("broken", "Broken")
            .addTracks(new String[] { "missing.ogg" }, new String[] { "Missing" }, new String[] { "" }, new String[] { "asset" }).build();
      service.setPlaylist(broken);
      final Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
      play.putExtra(EXTRA + "TRACK_INDEX", 0);
      host.app.startService(play);
      host.run();
      // One ERROR broadcast names the track's title, and afterwards the player is stopped with no
      // track.
      assertEquals(1, errors.size());
      assertEquals("Unable to play Missing", errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
      assertEquals(PlaybackState.Stopped, service.getPlaybackState());
      assertFalse(service.hasTrack());
   }
}
