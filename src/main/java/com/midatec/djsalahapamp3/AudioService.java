/*
 * Owns one MediaPlayer for the current item of its playlist and drives it from start commands:
 * play, pause, stop, previous and next. Each track is prepared asynchronously and then started.
 * Completion advances the list or stops, and an error releases the player. State and track
 * changes, seeks, now-playing text and errors go out as local broadcasts. A play request for a
 * list the service does not hold is parked and the list's load intent is sent; the request is
 * replayed when a playlist manager reports that list through the static running reference.
 */
package com.midatec.djsalahapamp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the current item of its playlist through MediaPlayer and tells the screens what it does
 * through local broadcasts.
 */
public class AudioService extends Service {

   /**
    * setState mirrors each change into the playlist's playbackState and broadcasts it.
    */
   public enum PlaybackState { Stopped, Preparing, Playing, Paused }

   static final String ACTION_PREFIX = "com.midatec.djsalahapamp3.audio.action.";
   static final String EXTRA_PREFIX = "com.midatec.djsalahapamp3.extra.";
   static final String BROADCAST_PREFIX = "com.midatec.djsalahapamp3.broadcast.";

   /** The running instance, for the playlist managers' calls */
   private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

   /** The track setPlaylist plays while auto play is on */
   public int startIndex;
   private boolean autoPlay;
   private Playlist playlist;
   private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
   private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
   private MediaPlayer player;
   /**
    * True only between onPrepared and the next release; getProgress, getDuration, seekTo and
    * resume check it before touching the player.
    */
   private boolean prepared;
   private PlaybackState state = PlaybackState.Stopped;
   /**
    * Taken from each start command and sent with every state broadcast; a command without the
    * extra keeps the last value.
    */
   private int playerType;
   private LocalBroadcastManager broadcaster;
   /**
    * Playlist notifications are posted through this handler, so adoptPlaylist runs on the main
    * thread whatever thread reported the list.
    */
   private final Handler handler = new Handler(Looper.getMainLooper());
   /** A "play next" request waiting for its playlist: the list's source class and the track */
   private String pendingPlaylistId;
   private int pendingTrackIndex = -1;

   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
      // Replaced on each creation so the static callbacks reach the latest instance; being weak,
      // it does not keep a destroyed service alive.
      running = new WeakReference<AudioService>(this);
   }

   @Override
   public IBinder onBind(final Intent intent) {
      return new LocalBinder<AudioService>(this);
   }

   @Override
   public void onDestroy() {
      releasePlayer();
      // Cleared only while it still points at this instance, so a newer service's reference
      // survives.
      if (running.get() == this) {
         running = new WeakReference<AudioService>(null);
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      if (intent != null && intent.getAction() != null) {
         // The extra is read before dispatch for every action, so pause and stop also update the
         // player type.
         playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
         final String action = intent.getAction();
         if (action.equals(getPlayAction())) {
            handlePlay(intent);
         }
         else if (action.equals(getPauseAction())) {
            pause();
         }
         else if (action.equals(getStopAction())) {
            stop();
         }
         else if (action.equals(getPrevAction())) {
            // Playback restarts only when the playlist call returns true; otherwise playback is
            // left as it is.
            if (playlist != null && playlist.previous()) {
               playCurrent();
            }
         }
         else if (action.equals(getNextAction())) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
               playCurrent();
            }
         }
      }
      return START_NOT_STICKY;
   }

   private void handlePlay(final Intent intent) {
      final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
      final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
      // For example, a play intent naming list "B" while "A" is held stores B and the index, shows
      // the title at once and sends B's load intent. adoptPlaylist plays the track later.
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.sourceClass))) {
         // A list this service does not hold: have its manager load it, and play it once it is here
         pendingPlaylistId = playlistId;
         pendingTrackIndex = index;
         final String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
         if (title != null) {
            broadcastNowPlaying(title);
         }
         final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
         try {
            if (loadIntent != null) {
               loadIntent.send();
            }
         }
         catch (final PendingIntent.CanceledException e) {
            // A cancelled load intent drops the parked list and reports that no playlist is
            // available.
            pendingPlaylistId = null;
            broadcastError(getString(R.string.error_no_playlist));
         }
         return;
      }
      if (playlist == null) {
         broadcastError(getString(R.string.error_no_playlist));
         return;
      }
      // A paused player resumes in place when no index is given or the index is the current one;
      // any other index starts that track from the beginning.
      if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
         resume();
      }
      else {
         play(index);
      }
   }

   /** A playlist manager loaded a list from its file. */
   static void onPlaylistLoaded(final Playlist loaded) {
      onPlaylistReady(loaded);
   }

   /** A playlist manager expanded a list. */
   static void onPlaylistExpanded(final Playlist expanded) {
      onPlaylistReady(expanded);
   }

   /**
    * Both notifications funnel here; nothing happens if no service is running or the list is null.
    */
   private static void onPlaylistReady(final Playlist ready) {
      final AudioService service = running.get();
      if (service != null && ready != null) {
         service.handler.post(new Runnable() {
            @Override
            public void run() {
               service.adoptPlaylist(ready);
            }
         });
      }
   }

   /** Plays the track a "play next" request waits for, once its list has come. */
   void adoptPlaylist(final Playlist ready) {
      // The list is taken only if it is the one parked by handlePlay and the stored index is valid
      // for it; otherwise the request keeps waiting.
      if (pendingPlaylistId != null && pendingPlaylistId.equals(ready.sourceClass) && ready.isValidIndex(pendingTrackIndex)) {
         final int index = pendingTrackIndex;
         pendingPlaylistId = null;
         pendingTrackIndex = -1;
         // With auto play on, setPlaylist first starts startIndex, and play(index) then replaces
         // it with the requested track.
         setPlaylist(ready);
         play(index);
      }
   }

   public String getPlayAction() {
      return ACTION_PREFIX + "PLAY";
   }

   public String getPauseAction() {
      return ACTION_PREFIX + "PAUSE";
   }

   public String getStopAction() {
      return ACTION_PREFIX + "STOP";
   }

   public String getPrevAction() {
      return ACTION_PREFIX + "PREV";
   }

   public String getNextAction() {
      return ACTION_PREFIX + "NEXT";
   }

   public Playlist getPlaylist() {
      return playlist;
   }

   public void setPlaylist(final Playlist newPlaylist) {
      playlist = newPlaylist;
      if (playlist != null) {
         playlist.playbackState = state;
         if (autoPlay) {
            play(startIndex);
         }
      }
   }

   public void setAutoPlay(final boolean autoPlay) {
      this.autoPlay = autoPlay;
   }

   public void setRepeatMode(final Playlist.RepeatMode mode) {
      repeatMode = mode;
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
   }

   public Playlist.RepeatMode getRepeatMode() {
      // The playlist's own modes take precedence; the service fields apply only while no list is
      // set.
      return (playlist != null ? playlist.repeatMode : repeatMode);
   }

   public Playlist.ShuffleMode getShuffleMode() {
      return (playlist != null ? playlist.shuffleMode : shuffleMode);
   }

   public PlaybackState getPlaybackState() {
      return state;
   }

   public boolean isPlaying() {
      return state == PlaybackState.Playing;
   }

   public boolean isPaused() {
      return state == PlaybackState.Paused;
   }

   public boolean isLoading() {
      return state == PlaybackState.Preparing;
   }

   /** Playing a live stream or a remote file rather than a file on the device. */
   public boolean isStreaming() {
      final AudioItem item = getCurrentItem();
      // True only while playing a live stream or an http(s) file; a paused or preparing stream
      // reports false.
      return isPlaying() && item != null && (item.source.isLive() || item.isDownloadable());
   }

   public AudioItem getCurrentItem() {
      return (playlist != null ? playlist.getCurrentItem() : null);
   }

   public boolean hasTrack() {
      return player != null && getCurrentItem() != null;
   }

   public String getTrackTitle() {
      final AudioItem item = getCurrentItem();
      // Falls back to the no_track string when there is no player or the title is empty.
      return (hasTrack() && !TextUtils.isEmpty(item.title) ? item.title : getString(R.string.no_track));
   }

   /** The position in milliseconds, -1 while no track is prepared. */
   public int getProgress() {
      return (prepared ? player.getCurrentPosition() : -1);
   }

   /** The track's length in milliseconds, -1 while unknown. */
   public int getDuration() {
      return (prepared ? player.getDuration() : -1);
   }

   public void seekTo(final int position) {
      if (prepared) {
         // Seeks are ignored until the track is prepared; a seek is announced with its target
         // position in milliseconds.
         player.seekTo(position);
         final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
         intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
         broadcast(intent);
      }
   }

   /** Plays the track at index, from which a shuffled list begins a new play order; -1 plays the current track, or the first. */
   private void play(final int index) {
      // When the index is -1 or any index isValidIndex rejects, the current track is kept, or
      // index 0 is taken when there is none.
      if (playlist.isValidIndex(index)) {
         playlist.setIndex(index);
         if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      else if (playlist.getCurrentItem() == null) {
         playlist.setIndex(0);
      }
      playCurrent();
   }

   private void playCurrent() {
      final AudioItem item = getCurrentItem();
      if (item == null) {
         return;
      }
      // Each track gets a new player; releasing the old one first also clears prepared.
      releasePlayer();
      player = new MediaPlayer();
      player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
         @Override
         public void onPrepared(final MediaPlayer mp) {
            // Playback starts as soon as preparation ends, turning Preparing into Playing.
            prepared = true;
            mp.start();
            setState(PlaybackState.Playing);
         }
      });
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
         @Override
         public void onCompletion(final MediaPlayer mp) {
            // advance decides whether another track follows; if none does, the player is released
            // and the state becomes Stopped.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
               playCurrent();
            }
            else {
               stop();
            }
         }
      });
      player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
         @Override
         public boolean onError(final MediaPlayer mp, final int what, final int extra) {
            fail(item);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
         }
      });
      try {
         if (item.isLocalAsset()) {
            final String folder = playlist.folder;
            // Assets are opened relative to the playlist's folder: folder "mix" and url "a.mp3"
            // give "mix/a.mp3", and an empty folder uses the url as it is.
            final AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
            try {
               player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            finally {
               // The caller closes the descriptor; setDataSource no longer needs it once the call
               // returns.
               afd.close();
            }
         }
         else {
            player.setDataSource(item.url);
         }
         // Both broadcasts go out before prepareAsync, so screens show Preparing and the new title
         // while the track buffers.
         setState(PlaybackState.Preparing);
         broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
         broadcastNowPlaying(item.title);
         player.prepareAsync();
      }
      catch (final IOException | RuntimeException e) {
         // A failure to open the track or set its data source takes the same path as a player
         // error.
         fail(item);
      }
   }

   private void fail(final AudioItem item) {
      releasePlayer();
      setState(PlaybackState.Stopped);
      // The message names the track by its title, or by its url when the title is empty.
      broadcastError(getString(R.string.unable_to_open_track, TextUtils.isEmpty(item.title) ? item.url : item.title));
   }

   private void pause() {
      // Only a playing track pauses; a pause while preparing, paused or stopped does nothing.
      if (player != null && state == PlaybackState.Playing) {
         player.pause();
         setState(PlaybackState.Paused);
      }
   }

   private void resume() {
      // Resuming needs a prepared player; without one the state stays unchanged.
      if (player != null && prepared) {
         player.start();
         setState(PlaybackState.Playing);
      }
   }

   private void stop() {
      releasePlayer();
      setState(PlaybackState.Stopped);
   }

   private void releasePlayer() {
      // Cleared before release so no caller reads the position or duration from a released player.
      prepared = false;
      if (player != null) {
         player.release();
         player = null;
      }
   }

   private void setState(final PlaybackState newState) {
      state = newState;
      if (playlist != null) {
         playlist.playbackState = newState;
      }
      final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
      intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
      intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
      broadcast(intent);
   }

   private void broadcastNowPlaying(final String text) {
      final Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
      intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
      broadcast(intent);
   }

   private void broadcastError(final String message) {
      final Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
      intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
      broadcast(intent);
   }

   private void broadcast(final Intent intent) {
      // An intent's categories must all appear in a receiver's filter, so receivers must list
      // DEFAULT to get these broadcasts.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcaster.sendBroadcast(intent);
   }
}
