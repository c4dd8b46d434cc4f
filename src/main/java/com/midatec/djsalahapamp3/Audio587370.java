/*
 * Shows one fixed playlist of audio tracks, plays them through a bound AudioService and tracks
 * cached copies through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by Audio587370_PlaylistManager, whose results come
 * back as local broadcasts that replace the playlist field and hand it to the service. Services
 * are bound and receivers registered in onStart and released in onStop, so the service fields can
 * be null at any time. Shuffle and repeat modes live in shared preferences and are copied into the
 * playlist and the service. A per-track context menu shows track info, shares a label or sets a
 * system sound.
 */
package com.midatec.djsalahapamp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.midatec.djsalahapamp3.AudioService.PlaybackState;
import com.midatec.djsalahapamp3.Playlist.RepeatMode;
import com.midatec.djsalahapamp3.Playlist.ShuffleMode;
import com.midatec.djsalahapamp3.Playlist.SourceType;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item click and
 * context menu listener, so button taps, row taps and row menus all arrive in this class.
 */
public class Audio587370 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
   /**
    * Key in the activity-private getPreferences file for the first fully visible row;
    * saveListPosition writes it and refreshList scrolls back to it.
    */
   private static final String CONFIG_LAST_SELECTED = "listIndex";
   /**
    * The shuffle and repeat keys are stored in the named file returned by getPrefs, a different
    * store from the list position, and hold enum constant names.
    */
   private static final String CONFIG_PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String CONFIG_REPEAT_MODE = "REPEAT_MODE";
   /**
    * Both are written by saveListPosition with the playlist's playbackState name and current
    * index, next to the list position.
    */
   private static final String CONFIG_PLAYER_STATE = "playerState";
   private static final String CONFIG_CURRENT_TRACK = "currentTrack";

   /**
    * Ids for the showDialog and onCreateDialog mechanism: DIALOG_GET_TRACK_INFO is the progress
    * dialog shown while a lookup runs, and DIALOG_TRACK_INFO is the result dialog that follows it.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_GET_TRACK_INFO = 3;

   // Context menu groups
   private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
   /**
    * The group id tells onContextItemSelected which action was picked, while the item id carries
    * the track index; buildItemMenu adds only the track info, ringtone, notification, alarm and
    * share groups.
    */
   private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
   private static final int CONTEXT_MENU_ALARM_SOUND_GROUP = 3;
   private static final int CONTEXT_MENU_SHARE_GROUP = 4;
   private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
   private static final int CONTEXT_MENU_PLAY_NEXT_GROUP = 11;
   private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 12;
   private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
   private static final int CONTEXT_MENU_PLAY_GROUP = 14;
   private static final int CONTEXT_MENU_RESUME_GROUP = 15;
   private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
   private static final int CONTEXT_MENU_STOP_GROUP = 17;
   private static final int CONTEXT_MENU_REW_GROUP = 18;
   private static final int CONTEXT_MENU_DELETE_GROUP = 19;

   // Permission request codes
   private static final int REQUEST_SET_RINGTONE = 1;
   /**
    * Used both as the requestPermissions code and as the value of pendingPermissionRequest, so
    * onRequestPermissionsResult can map 1, 2 and 3 back to the matching TYPE_* value.
    */
   private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
   private static final int REQUEST_SET_ALARM_SOUND = 3;

   // Sound types passed to SetRingtoneService
   private static final int TYPE_RINGTONE = 1;
   /**
    * The alarm type is 4 while its request code is 3, so the REQUEST_SET_* and TYPE_* constants
    * cannot be used in place of each other; setSoundWithPermission and onRequestPermissionsResult
    * translate between them.
    */
   private static final int TYPE_NOTIFICATION_SOUND = 2;
   private static final int TYPE_ALARM_SOUND = 4;

   // One day
   private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

   private static boolean sDefaultFlag = true;
   /**
    * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
    */
   private static AndromoActivity.ParentNavigator navigationHelper = new AndromoActivity.ParentNavigator();

   // 	for writing settings
   private int pendingPermissionRequest = -1;
   private int pendingTrackIndex = -1;

   /**
    * Refreshed from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
    */
   private boolean retainingConfig;

   /**
    * refreshSpinning remembers a refresh progress asked for before the menu item existed, so
    * onCreateOptionsMenu can start it; needRefresh decides whether the refresh item stays in the
    * menu at all.
    */
   private boolean refreshSpinning;
   private boolean needRefresh;
   private MenuItem refreshItem;
   private Toast toast = null;
   /**
    * Both start as 0xDFFFFFFF and are replaced by applyToolbarColors; highlight marks the controls
    * and active modes, dim marks the shuffle and repeat buttons in their inactive state.
    */
   private int highlightColor = 0xDFFFFFFF;
   private int dimColor    = 0xDFFFFFFF;
   /**
    * -1 until onCreate fills it from AppInfo.getId; it names the app in share text when no track
    * label can be built.
    */
   int shareSourceId = -1;
   /**
    * serviceBinding is set when bindService is called and serviceBound when the connection
    * arrives; onStart binds only when neither is set, and onStop unbinds when either is, then
    * clears both.
    */
   private boolean serviceBound        = false;
   private boolean serviceBinding      = false;
   /**
    * Each flag gates both the entry added in buildItemMenu and the action run in
    * onContextItemSelected; shareMenuVisible instead controls the Share item of the options menu.
    */
   private boolean ringtoneMenuEnabled        = true;
   private boolean notificationMenuEnabled    = true;
   private boolean alarmMenuEnabled           = true;
   private boolean shareMenuEnabled           = true;
   private boolean shareMenuVisible           = true;

   // Track info dialog
   private View  trackInfoView;
   /**
    * Contents of the track info dialog, kept as fields so onPrepareDialog can fill the inflated
    * view and onSaveInstanceState can carry them through a recreation.
    */
   boolean   showingTrackInfo;
   int        trackInfoScrollY;
   String     trackInfoTitle;
   String     trackInfoAlbum;
   String     trackInfoArtist;
   String     trackInfoYear;
   String     trackInfoShoutcast;
   String     trackInfoDescription;
   /**
    * Set just before the progress dialog is shown and cleared by showTrackInfo,
    * dismissProgressDialog and the progress dialog's cancel listener.
    */
   AudioItem trackInfoItem;
   InfoTask   infoTask;
   /**
    * Compared against by isNewFailure and saved and restored with the instance state; volatile
    * makes a write from one thread visible to reads on another.
    */
   volatile String lastFailedUrl;

   /**
    * Flipped on each blinker tick to hide or show the current time view while this playlist is
    * paused.
    */
   private boolean blinkOn       = false;
   /**
    * Created while the activity is constructed on the main thread, so runnables posted to it, such
    * as the one in showTrackInfo, run on the main thread.
    */
   private final Handler handler         = new Handler();

   private int lastRotation      = -1;

   /**
    * True when the track resources need expanding by the playlist manager; such a list is loaded
    * from its file at start, saved on stop and checked again on restart.
    */
   private boolean playlistExpandable;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, -1 when none; autoPlayPending
    * asks for track 0 instead. onServiceConnected or refreshList, whichever runs with both a
    * playlist and a service, uses and clears them.
    */
   private int autoPlayTrack            = -1;
   private boolean autoPlayPending;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * The list this screen shows. Broadcast handlers and onServiceConnected replace it with another
    * instance, so code should read the field again rather than keep an older reference.
    */
   private Playlist playlist;
   private AudioCacheApi cacheConnection;
   /**
    * cacheSyncPending records a sync asked for while one was still running; the running task's
    * onPostExecute starts the next one.
    */
   private CacheSyncTask cacheSyncTask;
   private boolean cacheSyncPending;

   private LocalBroadcastManager broadcastManager;
   private AudioService audioService;
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   
   private ImageButton playButton;
   private ImageButton pauseButton;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private String statusText;
   private int toolbarColor;
   
   /**
    * On connect the controls are refreshed, the time starts blinking if this playlist is paused,
    * and then either the service's playlist is adopted, when it holds the same list, or this one
    * is handed to the service. Any pending auto-play request is served last.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public void onServiceDisconnected(final ComponentName name) {
         // Only serviceBound is cleared here; audioService keeps its reference until onDestroy
         // drops it.
         serviceBound = false;
      }
      
      @Override
      public void onServiceConnected(final ComponentName name, final IBinder service) {
         final LocalBinder binder = (LocalBinder) service;
         // The binder yields the service through serviceReference.get(), so audioService can come
         // back null; each step below checks it.
         audioService = (AudioService) binder.serviceReference.get();
         serviceBound = true;
         updatePlaybackUi();

         if (audioService != null) {
            // A paused service on this list starts the blinking time, just as a Paused broadcast
            // would.
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
               if (blinker != null) {
                  blinker.start();
               }
            }
         }
         
         if (playlist != null && audioService != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null && audioPlaylist.size() != 0) {
               // When the service already holds the same list, its instance replaces this one, so
               // the activity, the adapter and the service all work on one object with one shuffle
               // order and current index.
               if (playlist.isSameAs(audioPlaylist)) {
                  Audio587370.this.playlist = audioPlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(audioPlaylist);
                  }
               }
            }
            else {
               // An absent or empty service playlist is replaced by this screen's list, with auto
               // play switched off so nothing starts on its own.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // A track named by the intent wins over the generic request for track 0; both are
            // cleared once used, so a later reconnect does not start playback again.
            if (autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
              playTrackAt(0);
              autoPlayPending = false;
            }
         }         

         // The modes come from preferences, not the playlist, so the indicators show the stored
         // modes even before any playlist has loaded.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }
   };

   /**
    * Once bound, the cache service is pointed at the shared cache file, this screen's own cache
    * file is merged into it, and a sync of the list against the cache records begins.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
         @Override
         public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
         }

         @Override
         public void onServiceConnected(final ComponentName name, final IBinder service) {
            final LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio587370_cache.dat");
            startCacheSync();
         }
      };

   /**
    * Checks the list against the cache once the cache service is bound. Asked while a check runs,
    * it runs again when that check ends.
    */
   private void startCacheSync() {
      if (cacheBound && cacheService != null) {
         // Example: while a task is still RUNNING, cacheSyncPending becomes true and nothing
         // starts; that task's onPostExecute sees the flag, clears cacheSyncTask and calls back
         // here, where no task is found and a fresh one starts.
         cacheSyncPending = (cacheSyncTask != null && cacheSyncTask.getStatus() != AsyncTask.Status.FINISHED);
         if (!cacheSyncPending) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio587370.this;
            cacheSyncTask.execute();
         }
      }
   }

   /**
    * Each tick toggles the current time between visible and hidden; started when this playlist is
    * paused and halted by stopBlink.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
         @Override
         public void run() {
            if (currentTimeView != null) {
               currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
               blinkOn = !blinkOn;
            }
         }
      });

   // Update the seekbar as the time progresses.
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService == null) {
            return;
         }

         if (seekBar != null) {
            // getProgress returns -1 when there is no position; the bar then gets -1 and the label
            // is reset to 0:00.
            final int position = audioService.getProgress();
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormat.format(position));
            }
            else {
               seekBar.setProgress(position);
               setCurrentTime("0:00");
            }
            
            // Reposts itself one second later only while playing, so the loop ends on pause or
            // stop and is begun again by updatePlaybackUi.
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * Builds share text: the title followed by any present artist, album and year in parentheses,
    * comma separated. Example: title T, artist A, no album, year Y gives "T (A, Y)"; only album B
    * gives "T (B)". When item.hasTitle() is true the URL follows after a space. A blank title
    * falls back to the bare URL, and a null item or one with neither gives an empty string.
    */
   private String formatTrackLabel(final AudioItem item) {
      String trackLabel = "";

      if (item != null) {
         String title      = item.title;
         if (title != null && title.length() > 0) {
            final String artist     = item.artist;
            final String album      = item.album;
            final String year       = item.year;
            final boolean hasArtist  = (artist != null && artist.length() > 0);
            final boolean hasAlbum   = (album != null && album.length() > 0);
            final boolean hasYear    = (year != null && year.length() > 0);

            if (hasArtist || hasAlbum || hasYear) {
               title += " (";
               if (hasArtist) {
                  title += artist;
                  if (hasAlbum) {
                     title += ", " + album;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               }
               else if (hasAlbum) {
                  title += album;
                  if (hasYear) {
                     title += ", " + year;
                  }
               }
               else if (hasYear) {
                  title += year;
               }
               
               title += ")";
            }
            trackLabel = (item.hasTitle() ? title + (title.length() > 0 ? " " : "") + item.url : title);
         }
         else {
            final String url = item.url;
            if (url != null && url.length() > 0) {
               trackLabel = item.url;
            }
         }
      }

      // A label is wrapped in the listening_to format; an empty one stays empty, so callers fall
      // back to the app name.
      return (trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "");
   }
   
   /**
    * Needs WRITE_EXTERNAL_STORAGE. When it is already granted the sound is set at once and the
    * pending fields are cleared; otherwise type and index stay pending for
    * onRequestPermissionsResult, which gets the type as its request code. When a rationale should
    * be shown, a confirm dialog asks first and refusing or cancelling clears the pending state.
    */
   private void setSoundWithPermission(final int type, final int trackIndex) {
      pendingPermissionRequest = type;
      pendingTrackIndex = trackIndex;
     
      final int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionState == PackageManager.PERMISSION_GRANTED) {
         switch (type) {
            case REQUEST_SET_RINGTONE:
               setAsSound(trackIndex, TYPE_RINGTONE);
               break;
               
            case REQUEST_SET_NOTIFICATION_SOUND:
               setAsSound(trackIndex, TYPE_NOTIFICATION_SOUND);
               break;
               
            case REQUEST_SET_ALARM_SOUND:
               setAsSound(trackIndex, TYPE_ALARM_SOUND);
               break;
         }

         pendingPermissionRequest = -1;
         pendingTrackIndex = -1;
         return;
      }

      // Explain to the user why we need to write to external storage
      // Otherwise, ask for permission
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
         showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {            
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     // The request code is read from the field when OK is tapped; it equals type
                     // unless another request replaced it while the dialog was open.
                     ActivityCompat.requestPermissions(Audio587370.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                     break;
                     
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                     break;
               }
            }
         }, new DialogInterface.OnCancelListener() {            
            @Override
            public void onCancel(final DialogInterface dialog) {
               pendingPermissionRequest = -1;
               pendingTrackIndex = -1;
            }
         });

         return;
      }
      else {
         // Simply ask for permission
         ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
   }
   
   /**
    * The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
    * PLAYLIST_NOT_LOADED, which makes the receiver expand the list from the resources instead.
    */
   private void loadPlaylist(final long maxAge) {
      // Start a service to load (i.e., de-serialize from file) the specified playlist
      final Intent intent = new Intent("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.action.LOAD", null, Audio587370.this, Audio587370_PlaylistManager.class);
      intent.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.FILENAME", "Audio587370_playlist.json");
      intent.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }
   
   /**
    * Receives a finished lookup. The lookup fields are cleared at once; then, on the main thread,
    * the progress dialog is removed, the dialog text is filled and DIALOG_TRACK_INFO is shown.
    * With real ShoutcastInfo, the description follows the title after a blank line and a status
    * block lists online state, listeners, peak, maximum and bitrate; with null or the
    * ShoutcastInfo.empty() instance the title stands alone.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
      infoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               Audio587370.this.removeDialog(DIALOG_GET_TRACK_INFO);

               String shoutcast = "";
               if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                  final String newline = System.getProperty("line.separator");
                  trackInfoTitle = (shoutcastInfo.getDescription().length() > 0) ? item.title + newline + newline + shoutcastInfo.getDescription() : item.title;
                  shoutcast = (shoutcastInfo.online != 0)
                  ? Audio587370.this.getString(R.string.metadata_status_online) 
                  : Audio587370.this.getString(R.string.metadata_status_offline);
                  shoutcast += newline + Audio587370.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                  shoutcast += newline + Audio587370.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                  shoutcast += newline + Audio587370.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                  shoutcast += newline + Audio587370.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
               }
               else {
                  trackInfoTitle = item.title;
               }

               trackInfoShoutcast = shoutcast;
               // Artist, album and year are blanked on this path, so onPrepareDialog hides those
               // three rows.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               // The scroll offset is reset so a new result starts at the top; onPrepareDialog
               // applies it after layout.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewFailure(item.url);
            }
         });
      }
   }

   /** Art of the track the info dialog shows, kept in memory while the dialog is up. */
   private Bitmap trackInfoArt;

   void cleanMemCache() {
      trackInfoArt = null;
   }

   /**
    * The playlist artwork is decoded from a file path once and reused until cleanMemCache drops
    * it; BitmapFactory.decodeFile returns null for a file it cannot read, and the next call then
    * tries again.
    */
   void loadArtInCacheForCurrentTrackInfo() {
      if (trackInfoArt == null && playlist != null && playlist.artworkUrl != null) {
         trackInfoArt = BitmapFactory.decodeFile(playlist.artworkUrl);
      }
   }

   // The lookup that the progress dialog stood for has ended.
   void dismissProgressDialog() {
      infoTask = null;
      trackInfoItem = null;
   }

   /**
    * Applies the mode to this playlist and to the service's playlist, updates the indicator,
    * stores the mode name and shows the optional toast. Switching to SHUFFLE reshuffles this
    * playlist, while the service's list is reshuffled only when it does not match this one or when
    * there is no local playlist, so a matching list is not shuffled twice.
    */
   private void setShuffleMode(final ShuffleMode mode, final String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      final Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
      if (audioPlaylist != null) {
         audioPlaylist.shuffleMode = mode;
         if (mode == ShuffleMode.SHUFFLE && !(playlist != null ? audioPlaylist.matches(playlist) : true)) {
            audioPlaylist.shuffle();
         }
      }

      updateShuffleIndicator(mode);

      final SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         final Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(CONFIG_PLAYLIST_MODE, mode.name());
            editor.commit();
         }
      }      

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * SHUFFLE tints the button with the highlight color; SEQUENTIAL restores the plain icon and
    * tints it dim. Any other mode looks like SEQUENTIAL but sets its filter and returns early.
    */
   private void updateShuffleIndicator(final ShuffleMode mode) {
      final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         int color = 0;
         switch (mode) {
            case SHUFFLE:
               color = highlightColor;
               break;
               
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = dimColor;
               break;
               
            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(dimColor, Mode.SRC_IN);
               return;
         }
         
         button.setColorFilter(color, Mode.SRC_IN);
      }
   }
     
   /**
    * Same flow as setShuffleMode without any reshuffle: service, playlist, indicator and stored
    * preference all take the new mode.
    */
   private void setRepeatMode(final RepeatMode mode, final String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      final SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         final Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(CONFIG_REPEAT_MODE, mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * OFF shows the plain icon dimmed, ONE_TRACK the single-track icon highlighted and ALL_TRACKS
    * the plain icon highlighted; the final setColorFilter decides the tint.
    */
   private void updateRepeatIndicator(final RepeatMode mode) {
      final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null) {
         int color = 0;
         switch (mode) {
            case OFF:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = dimColor;
               break;

            case ONE_TRACK:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = highlightColor;
               break;

            case ALL_TRACKS:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
               color = highlightColor;
               break;

            default:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(dimColor, Mode.SRC_IN);
               return;
         }

         view.setColorFilter(color, Mode.SRC_IN);
      }
   }
   
   /**
    * One listener serves both buttons, so it must switch on which; back or a touch outside goes to
    * cancelListener instead.
    */
   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();    
      
   }
   
   /**
    * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
    * service plays this playlist; for any other list, play shows even while audio runs.
    */
   private void updatePlayPauseButtons(final boolean playing) {
      final boolean visible = playing && isPlayingThisPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * True for any non-null URL other than lastFailedUrl; null gives false. onPrepareDialog uses it
    * to decide whether a live stream is queried at all.
    */
   private boolean isNewFailure(final String url) {
      boolean isNewFailure = false;
      if (url != null && !url.equals(lastFailedUrl)) {
          isNewFailure = true;
      }
      return isNewFailure;
   }
   
   /**
    * One Toast is reused, so fast mode changes replace the shown text instead of queueing several
    * toasts.
    */
   private void showToast(final String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }
   
   /**
    * A white swatch text color makes the toolbar theme's style color the highlight; Color.WHITE is
    * the int -1, so the -1 from onCreate takes this branch too. With no toolbar theme and a white
    * swatch, highlightColor keeps its previous value. The dim color is the theme's alternate color
    * when defined, else the highlight. Play, pause, prev, next, title and both times get the
    * highlight; shuffle and repeat get the dim.
    */
   private void applyToolbarColors(final int swatchTextColor) {
      // Set toolbar colors
      int normalColor = swatchTextColor;
      if (normalColor == Color.WHITE) {
         final int themeId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            final TypedArray attrs = ThemeAttrs.getThemeStyle(Audio587370.this, themeId);
            normalColor = ThemeAttrs.getStyleColor(attrs);
            highlightColor = normalColor;
         }
      }
      else {
         highlightColor = normalColor;
      }

      dimColor = highlightColor;
      int themeId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);

      if (themeId != 0) {
         final TypedArray attrs = ThemeAttrs.getThemeStyle(Audio587370.this, themeId);
         dimColor = ThemeAttrs.getStyleColorOr(attrs, highlightColor);
      }

      final ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(highlightColor, Mode.SRC_IN);
      }

      final ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(highlightColor, Mode.SRC_IN);
      }

      final TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(highlightColor);
      }

      final TextView currentView = (TextView) findViewById(R.id.time_current);
      if (currentView != null) {
         currentView.setTextColor(highlightColor);
      }

      final ImageView prevView = (ImageView) findViewById(R.id.prev);
      if (prevView != null) {
         prevView.setColorFilter(highlightColor, Mode.SRC_IN);
      }

      final ImageView nextView = (ImageView) findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(highlightColor, Mode.SRC_IN);
      }

      final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(dimColor, Mode.SRC_IN);
      }

      final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(dimColor, Mode.SRC_IN);
      }

      final TextView totalView = (TextView) findViewById(R.id.time_total);
      if (totalView != null) {
         totalView.setTextColor(highlightColor);
      }
   }

   /**
    * Sends the item, the playlist folder and the sound type to SetRingtoneService. It stops with a
    * long toast when external storage is not mounted, the item is a live stream, a ringtone is
    * asked for without phone service, the index has no item or there is no playlist.
    */
   private void setAsSound(int index, final int type) {
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         // getSoundLabel throws for unknown types, so only the three TYPE_* values may reach this
         // method.
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist != null) {
         final AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
         if (item != null) {
            if (item.source.isLive()) {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(type)), Toast.LENGTH_LONG).show();
            }
            else {
               if (!hasPhoneService() && type == TYPE_RINGTONE) { 
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // Start a service to set the track as the specified type of sound.
               final Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.midatec.djsalahapamp3.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.midatec.djsalahapamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.midatec.djsalahapamp3.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
            }
         }
         else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTime(final String totalTime) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(totalTime);
      }
   }

   /**
    * Moves the playlist index, hands the service this playlist and sends a play intent with the
    * track index. The item is taken from the adapter, so nothing plays without an adapter, an item
    * at that index or a service; the index still moves. trackTitleView is dropped so the next
    * title update finds the view again.
    */
   private void playTrackAt(int index) {
      if (playlist != null) {
         playlist.setIndex(index);   
      }

      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      final AudioItem item = (adapter != null ? adapter.getItem(index) : null);
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         
         final Intent intent = new Intent(audioService.getPlayAction(), null, Audio587370.this, audioService.getClass());
         intent.putExtra("com.midatec.djsalahapamp3.extra.TRACK_INDEX", index);

         startService(intent);
         trackTitleView = null;
         // Before the connection exists the play intent itself is used to bind, and
         // onServiceConnected then refreshes the controls.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updatePlaybackUi();
         }
      }

   }
   
   private void setCurrentTime(final String currentTime) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(currentTime);
      }
   }

   /**
    * Share stays as an always-shown action when shareMenuVisible; the refresh item is kept only
    * when needRefresh, and a refresh asked for earlier starts its progress now that the item
    * exists.
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Always show the Share button as an action
      if (shareMenuVisible) {
         final MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshSpinning) {
            startRefreshProgress();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Runs each time the menu opens and checks the entries that match the stored modes: any shuffle
    * mode other than SEQUENTIAL checks the on entry, and any repeat mode other than ALL_TRACKS or
    * ONE_TRACK checks off.
    */
   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null) {
         final SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
         if (shuffleModeMenu != null) {
            final MenuItem modeItem = shuffleModeMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }         
      }
      
      final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null) {
         final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
         if (repeatModeMenu != null) {
            final RepeatMode repeatMode = getRepeatMode();
            int id = R.id.repeat_mode_off;

            switch (repeatMode) {
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
                  
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
                  
               default:
                  break;
            }

            final MenuItem modeItem = repeatModeMenu.findItem(id);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }         
      }


      return super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
         // Prefers the service's now-playing title, unless it is the no_track text, followed by
         // the current item's URL when that item hasTitle. Without a loaded track the playlist's
         // current item is formatted instead; when both give nothing the text names the app.
         case R.id.share: {
            String trackLabel = "";
            if (audioService != null && audioService.hasTrack()) {
               final String trackTitle = audioService.getTrackTitle();
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                  trackLabel = getString(R.string.listening_to, trackTitle);   
               }

               final AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.hasTitle()) {
                  final String url = currentItem.url;
                  if (trackLabel.length() > 0) {
                     trackLabel += " ";
                  }
                  
                  trackLabel += url;
               }
            }
            else if (playlist != null && playlist.currentIndex() != -1) {
               trackLabel = formatTrackLabel(playlist.getCurrentItem());
            }

            if (trackLabel.length() == 0) {
               trackLabel = getString(R.string.listening_to, AppInfo.getName(this, shareSourceId));
            }

            final Intent sendIntent = new Intent()
                  .setAction(Intent.ACTION_SEND)
                  .setType("text/plain")
                  .putExtra(Intent.EXTRA_TEXT, trackLabel);

            startActivity(sendIntent);
            handled = true;
            break;
         }
         
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         
         case R.id.shuffle_mode_off: {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;  // Also pass on to the superclass
            break;
         }
         
         case R.id.shuffle_mode_on: {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;  // Also pass on to the superclass
            break;
         }
         
         case R.id.stop: {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, Audio587370.this, audioService.getClass()));
            }
            handled = true;
            break;
         }
         
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }

         case R.id.refresh: {
            // The scroll row is saved first so refreshList can restore it when the expanded list
            // arrives; expansion also starts the refresh progress.
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }

         default:
            break;
      }

      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }

         return false;
      }
      
      return true;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Activity keeps each created dialog until removeDialog, so this runs once per id;
    * onPrepareDialog refreshes the contents every time the dialog is shown.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      final Dialog dialog;

      switch (id) {
         case DIALOG_GET_TRACK_INFO: {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(final DialogInterface dialog) {
                  // Cancelling stops the running lookup and removes the dialog, so the next
                  // showDialog builds a new one.
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     trackInfoItem = null;
                     removeDialog(DIALOG_GET_TRACK_INFO);
                  }
               }
            });

            dialog = progress;
            break;
         }

         case DIALOG_TRACK_INFO: {
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the labels and
            // the scroll view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                     }            
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                     }            
                  })
                  .create();
            break;
         }

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      // For the progress dialog this is where the lookup starts. Live items go to
      // ShoutcastInfoTask when isNewFailure accepts their URL and straight to an empty result
      // otherwise. Other items use AssetInfoTask on an asset descriptor or FileInfoTask on the
      // URL. Results return through the callback objects.
      super.onPrepareDialog(id, dialog);
      
      switch (id) {
         case DIALOG_GET_TRACK_INFO:
            // trackInfoItem is set by the context menu before showDialog. A null value posts the
            // failure runnable instead of starting a lookup.
            final AudioItem item = trackInfoItem;
            if (item != null) {
               if (item.source.isLive()) {
                  if (isNewFailure(item.url)) {
                     trackInfoItem = item;
                     final AudioPlayerTrackInfoCallback callback = new AudioPlayerTrackInfoCallback(Audio587370.this, item);
                     infoTask = new ShoutcastInfoTask(callback);   
                     ((ShoutcastInfoTask) infoTask).execute(item.url);
                  }
                  else {
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               }
               else {
                  trackInfoItem = item;
                  final AudioPlayerMetadataCallback callback = new AudioPlayerMetadataCallback(Audio587370.this, item);
                  
                  if (item.isLocalAsset()) {
                     infoTask = new AssetInfoTask(callback);
                     try {
                        String assetPath = item.url;
                        final String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                           // Example: folder audio and URL a.mp3 open audio/a.mp3; a null or empty
                           // folder opens a.mp3 as given.
                           assetPath = folder + "/" + assetPath;
                        }
                        ((AssetInfoTask) infoTask).execute(getAssets().openFd(assetPath));
                     } 
                     catch (final IOException e) {
                        // An asset that cannot be opened clears the lookup state and posts
                        // AudioPlayerInfoRunnable with the item instead of starting a task.
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                           handler.post(new AudioPlayerInfoRunnable(Audio587370.this, item));
                        }
                     }
                  }
                  else {
                     infoTask = new FileInfoTask(callback);   
                     ((FileInfoTask) infoTask).execute(item.url);
                  }                  
               }
            }
            else {
               if (handler != null) {
                  handler.post(new AudioPlayerFailureRunnable(Audio587370.this));
               }
            }
            break;
            
         case DIALOG_TRACK_INFO:
            // Each section (artist, album, year, status, description) shows its heading, divider
            // and text only when its text is non-empty, and sets all three to GONE otherwise; the
            // title row always shows, with track_has_no_title as fallback.
            if (showingTrackInfo) {
               if (trackInfoView == null) {
                  break;
               }
               
               final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleText != null) {
                  titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) 
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
               }

               final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               final View artistLine = trackInfoView.findViewById(R.id.artist_line);
               final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistText != null) {
                     artistText.setText(trackInfoArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artistText != null) {
                     artistText.setVisibility(View.GONE);
                  }
               }

               final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               final View albumLine = trackInfoView.findViewById(R.id.album_line);
               final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumText != null) {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumText != null) {
                     albumText.setVisibility(View.GONE);
                  }
               }

               final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               final View yearLine = trackInfoView.findViewById(R.id.year_line);
               final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearText != null) {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearText != null) {
                     yearText.setVisibility(View.GONE);
                  }
               }

               final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastText != null) {
                     shoutcastText.setText(trackInfoShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastText != null) {
                     shoutcastText.setVisibility(View.GONE);
                  }
               }

               final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionText != null) {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its text and the
                        // restored offset can be reached.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {                              
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });  
                     }
                  }
               }
               else {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (descriptionText != null) {
                     descriptionText.setVisibility(View.GONE);
                  }
               }
            }
            break;
      }
   }

   /**
    * False when either the service or the playlist is missing; otherwise Playlist.isSameAs
    * decides. The play button state, the blinker and every AudioServiceReceiver event depend on
    * this.
    */
   private boolean isPlayingThisPlaylist() {
      if (audioService != null && playlist != null) {
         return playlist.isSameAs(audioService.getPlaylist());
      }

      return false;
   }

   /**
    * Below API level M writing system settings needs no runtime grant, so true is returned.
    */
   private boolean canWriteSettings() {
     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
       return Settings.System.canWrite(this);
     }
     
     return true;
   }
   
   /**
    * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE gives
    * false, which hides the ringtone entry and refuses ringtones in setAsSound.
    */
   private boolean hasPhoneService() {
      boolean hasPhone = false;
      final TelephonyManager phone =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) { 
         hasPhone = true;
      }
      
      return hasPhone;
   }

   private void startRefreshProgress() {
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
      }

      // Remember to start the progress once the refresh item is available
      refreshSpinning = (refreshItem == null);
   }

   private void stopRefreshProgress() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }

      refreshSpinning = false;
   }

   /**
    * When the service plays this playlist, the bar is enabled with the track duration as its
    * maximum, times are filled, the one-second updater restarts and user drags seek. Otherwise
    * everything resets: bar disabled at 0, both times 0:00, title no_track, blinking stopped and
    * rows redrawn.
    */
   private void updatePlaybackUi() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null  && audioService != null && isPlayingThisPlaylist()) {
         seekBar.setEnabled(true);

         if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when none is shown yet or the shown one is
            // no_track, so text set by a broadcast, such as an error message, is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
               setTrackTitle(audioService.getTrackTitle());
            }

            int position = audioService.getProgress();
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormat.format(position));
            }
            else {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }

            final int duration = audioService.getDuration();
            setTotalTime((duration != -1) ? TimeFormat.format(duration) : "0:00");

            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
         else {
            seekBar.setProgress(0);
         }

         // A new listener is set on every call; seeks go to the service only for user drags while
         // it plays this list, but the time label follows any user drag.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
               if (fromUser && (audioService != null)) {
                  if (isPlayingThisPlaylist()) {
                     audioService.seekTo(progress);  
                  }
                  
                  setCurrentTime(TimeFormat.format(progress));
               }
            }

            public void onStartTrackingTouch(final SeekBar seekBar) {}

            public void onStopTrackingTouch(final SeekBar seekBar) {}

         });

         updatePlayPauseButtons(audioService.isPlaying());
      }
      else if (seekBar != null) {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);

         updatePlayPauseButtons(false);
         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));

         stopBlink();
         
         final RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }  
      }
   }

   private void savePlaylist() {
      final Intent intent = new Intent("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.action.SAVE", null, Audio587370.this, Audio587370_PlaylistManager.class);
      intent.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.FILENAME", "Audio587370_playlist.json");
      // The intent carries only the file name, so the list itself is handed over through the
      // manager's static setCurrentPlaylist before the service starts.
      Audio587370_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   // Hand the given playlist to the audio service, keeping the service's current track selected
   private void syncServicePlaylist(final Playlist newPlaylist) {
      // When the service's list differs from the current one, the new list is handed over only if
      // isSameAs matches it to the service's list, and the service's current item is then found in
      // the new list by item and then by URL. Example: the service's index 3 holds a different
      // item than its current one, findItem locates that item at 5, so the new list's index
      // becomes 5.
      if (audioService != null && newPlaylist != null) {
         final Playlist audioPlaylist = audioService.getPlaylist();
         if (audioPlaylist != null) {
            Playlist.logDebugInfo();
            if (!audioPlaylist.isEqualTo(playlist)) {
               if (!audioPlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               int index = audioPlaylist.currentIndex();
               if (index == -1 || !AudioItem.areEqual(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                  final AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = newPlaylist.findItem(current);
                     if (index == -1) {
                        index = newPlaylist.findUrl(current.url);
                     }
                  }
                  else {
                     index = -1;
                  }
               }

               // The found index is applied only when the new list accepts it as valid; otherwise
               // the new list keeps its own index.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setIndex(index);
               }
            }

            // The service's playback state is copied onto the new list before the hand-over, so
            // the list reflects whether it is playing or paused.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   private void setTrackTitle(final String title) {
      // statusText mirrors the shown title and is what updatePlaybackUi, the receivers and the
      // saved instance state compare against no_track.
      statusText = title;

      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void expandPlaylist() {
      // An empty playlist with this list's id, modes and source class is registered with the
      // manager, which then expands the four resource arrays into tracks and saves the result to
      // the playlist file. The list arrives as PLAYLIST_EXPANDED, which stops the progress started
      // here, as does an ERROR whose status is ERROR_EXPANDING.
      Intent intent = new Intent("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio587370_PlaylistManager.class);

      final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio587370.this);
      builder.id = "Audio587370/playlist_1026184_591227_587370";
      builder.sourceType = SourceType.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.sourceClass = getClass().getName();
      Audio587370_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587370_track_files);
      intent.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587370_track_titles);
      intent.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587370_track_descriptions);
      intent.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587370_track_types);
      intent.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.FILENAME", "Audio587370_playlist.json");
      intent.putExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshProgress();
   }

   /**
    * Creates the adapter on first use or points it at the current playlist, scrolls to the stored
    * row (0 when none), then serves a pending auto-play. Playback starts only while the service is
    * loading, or paused on another playlist, so a list that is already playing is not restarted.
    * Both requests are cleared once seen with a playlist and service present; without a service
    * they wait for onServiceConnected.
    */
   private void refreshList() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(Audio587370.this, Audio587370.this, Audio587370.this, playlist, R.layout.audio_list_row_audio587370));
      }
      else {
         final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         final int listIndex = preferences.getInt(CONFIG_LAST_SELECTED, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isLoading() || (audioService.isPaused() && playlistChanged)) {   
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (autoPlayPending) {
            boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isLoading() || (audioService.isPaused() && playlistChanged)) {   
               playTrackAt(0);
            }
         }
         else {
            return;
         }
         
         autoPlayPending = false;
      }
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
   
   /**
    * Yields audio_event.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }
   
   /**
    * Named preferences file for the shuffle and repeat modes, separate from the activity-private
    * file that holds the list position.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.midatec.djsalahapamp3.AudioActivity", MODE_PRIVATE);
   }
   
   /**
    * The stored name is parsed with valueOf, defaulting to OFF when unset; valueOf throws
    * IllegalArgumentException for a name no constant has, so only names written by setRepeatMode
    * belong under this key. The fallbacks to the playlist, the service and OFF run only when no
    * preferences object comes back.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;

      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         mode = Playlist.RepeatMode.valueOf(preferences.getString(CONFIG_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         }
         else if (audioService != null) {
            mode = audioService.getRepeatMode();
         }
         else {
            mode = RepeatMode.OFF;
         }
      } 

      return mode;      
   }
   
   /**
    * Works like getRepeatMode, with SEQUENTIAL as the default and the shuffle key.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;

      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         mode = Playlist.ShuffleMode.valueOf(preferences.getString(CONFIG_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }
   
   /**
    * Stores the first fully visible row, or 0 when no row is fully visible and NO_POSITION comes
    * back, together with the playlist's playback state name and current index.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }

         final SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
         if (preferences != null) {
            final Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt(CONFIG_LAST_SELECTED, index);
               if (playlist != null) {
                  editor.putString(CONFIG_PLAYER_STATE, playlist.playbackState.name());
                  editor.putInt(CONFIG_CURRENT_TRACK, playlist.currentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Registered in onStart for the cache LOADED broadcast only.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         // The records are checked once the cache service has loaded or merged its file.
         if ("com.midatec.djsalahapamp3.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
            startCacheSync();
         }
      }      
   }
   
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         String action = intent.getAction();
         if ("com.midatec.djsalahapamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

         }
         else if ("com.midatec.djsalahapamp3.SetRingtoneService.ERROR".equals(action)) {

         }
      }      
   }

   /**
    * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes, sync
    * it into the service and refresh the list; LOADED also saves it again, refreshes the controls
    * and may start blinking, while EXPANDED stops the refresh progress. NOT_LOADED falls back to
    * expansion, and ERROR stops the progress only for ERROR_EXPANDING.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if ("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            
            // Computed before the playlist field is replaced: the service is re-pointed only if it
            // had no list or held the same list as the old one, so another list it is playing
            // stays in place.
            boolean changeAudioPlaylist = (audioService != null) &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            // Get the persistent playlist state (e.g., shuffled or not)
            final Playlist.RepeatMode repeat = Audio587370.this.getRepeatMode();
            final Playlist.ShuffleMode shuffle = Audio587370.this.getShuffleMode();

            // After the playlist has been loaded, we can refresh the list in the UI
            // to show the playlist.
            final Playlist loadedPlaylist = Audio587370_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               // The loaded list's own modes are overwritten with the stored ones, so the
               // preferences decide the modes.
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;

               syncServicePlaylist(playlist);
               
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               savePlaylist();
               
               if (changeAudioPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updatePlaybackUi();
               startCacheSync();

               if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         }
         else if ("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // If we couldn't load the playlist, expand it again
            expandPlaylist();
         }
         else if ("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean changeAudioPlaylist = (audioService != null) &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            
            // Get the persistent playlist state (e.g., shuffled or not)
            final Playlist.RepeatMode repeat = Audio587370.this.getRepeatMode();
            final Playlist.ShuffleMode shuffle = Audio587370.this.getShuffleMode();

            // After the playlist has been refreshed, we can refresh the UI with
            // the updated playlist.
            final Playlist expandedPlaylist = Audio587370_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;

               syncServicePlaylist(playlist);
               
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               
               if (changeAudioPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }           
               startCacheSync();
            }

            stopRefreshProgress();
         }
         else if ("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusString = intent.getStringExtra("com.midatec.djsalahapamp3.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // valueOf throws for a STATUS value that PlaylistStatus has no constant for.
               final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshProgress();
                     break;
                     
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                  default:
                     break;
               }
            }
         }
         else if ("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
      }      
   }

   /**
    * Events are handled only while the service plays this playlist; broadcasts about any other
    * list are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if (!isPlayingThisPlaylist()) {
            return;
         }

         if ("com.midatec.djsalahapamp3.broadcast.STATE_CHANGED".equals(action)) {
            final String state = intent.getStringExtra("com.midatec.djsalahapamp3.extra.STATE");
            intent.getIntExtra("com.midatec.djsalahapamp3.extra.PLAYER_TYPE", 0);
            
            // The STATE extra must hold a PlaybackState name; valueOf throws for null or unknown
            // text.
            final PlaybackState playback = PlaybackState.valueOf(state);
            // Paused blinks the time; Playing refreshes all controls and stops blinking; Preparing
            // shows the new title and the pause button and zeroes the time; Stopped zeroes bar and
            // time and blanks the title unless it already shows no_track. Every state then redraws
            // the rows.
            switch (playback) {
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();   
                  }
                  break;
                  
               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlink();
                  break;
                  
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getTrackTitle());
                  }
                  updatePlayPauseButtons(true);
                  stopBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);   
                  }
                  setCurrentTime("0:00");
                  break;
                  
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }                  
                  setCurrentTime("0:00");                  
                  updatePlayPauseButtons(false);
                  stopBlink();

                  if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                     // Don't update the track title here
                  }
                  else {
                     setTrackTitle("");
                  }
                  break;
                  
               default:
                  break;
            }

            final RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.midatec.djsalahapamp3.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               final int position = intent.getIntExtra("com.midatec.djsalahapamp3.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormat.format(position));
            }
         }
         else if ("com.midatec.djsalahapamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String trackTitle = intent.getStringExtra("com.midatec.djsalahapamp3.extra.NOW_PLAYING_TEXT");
            // Empty now-playing text becomes no_track; with the service stopped and a real title
            // already shown, the title is blanked instead, as in the Stopped branch.
            if (trackTitle == null || trackTitle.length() == 0) {
               trackTitle = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track))) {
               trackTitle = "";
            }

            setTrackTitle(trackTitle);
         }
         else if ("com.midatec.djsalahapamp3.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.midatec.djsalahapamp3.broadcast.ERROR".equals(action)) {
            final String error = intent.getStringExtra("com.midatec.djsalahapamp3.extra.ERROR_MESSAGE");
            if (error != null) {
               setTrackTitle(error);
            }
         }
      } 
   }

   private void stopBlink() {
      // Visibility is restored after stopping because the blinker may halt while the time is
      // hidden.
      if (blinker != null) {
         if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }   
   }

   @Override
   public void onItemClick(final int trackIndex) {
      // Negative indexes are ignored.
      if (trackIndex < 0) {
         return;
      }

      playTrackAt(trackIndex);
      
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected void onToolbarSwatchReady(final int swatchRgb, final int swatchTextRgb) {
      // Set toolbar colors
      if (swatchRgb != -1) {
         toolbarColor = swatchRgb;
         final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColors(swatchTextRgb);
   }

   
   public void onClick(final View v) {
      if (v != null) {
         switch (v.getId()) {
            case R.id.play:
               if (audioService != null) {
                  // Play re-points the service at this playlist and starts from its current index,
                  // or from 0 without a playlist.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  Intent intent = new Intent(audioService.getPlayAction(), null, Audio587370.this, audioService.getClass());
                  intent.putExtra("com.midatec.djsalahapamp3.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                  intent.putExtra("com.midatec.djsalahapamp3.extra.PLAYER_TYPE", 0);
                  startService(intent);
                  
                  getEventName();
                  getActivityTitleForAnalytics();
                  
               }
               break;
               
            case R.id.pause:
               if (audioService != null) {
                  startService(new Intent(audioService.getPauseAction(), null, Audio587370.this, audioService.getClass()));
               }
               break;
               
            case R.id.stop:
               if (audioService != null) {
                  startService(new Intent(audioService.getStopAction(), null, Audio587370.this, audioService.getClass()));
               }
               break;
               
            case R.id.prev: {
               // When the service plays this list the step goes to the service; otherwise only the
               // local index moves and the rows redraw, so the next play starts from the new
               // position.
               if (isPlayingThisPlaylist()) {
                  startService(new Intent(audioService.getPrevAction(), null, Audio587370.this, audioService.getClass()));
               }
               else {
                  if (playlist != null) {
                     playlist.previous();

                     final RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }                  
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            }
               
            case R.id.next: {
               if (isPlayingThisPlaylist()) {
                  startService(new Intent(audioService.getNextAction(), null, Audio587370.this, audioService.getClass()));
               }
               else {
                  if (playlist != null) {
                     playlist.advance(Playlist.AdvanceReason.MANUAL);

                     final RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }                  
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            }
               
            case R.id.indicator_shuffle: {
               if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               }
               else {
                  setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;
            }
               
            case R.id.indicator_repeat: {
               final RepeatMode mode = getRepeatMode();
               
               // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
               // naming the new mode.
               switch (mode) {
                  case OFF:
                     setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                     
                  case ONE_TRACK:
                     setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                     
                  case ALL_TRACKS:
                     setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
               }
               break;
            }
               
            default:
               break;
         }
      }
   }

   @Override
   public void buildItemMenu(final ContextMenu menu, final int trackIndex) {
      // Entries are added only for a valid index, each with the index as its item id; the track
      // info entry also needs a real item, and the ringtone entry also needs phone service.
      if (playlist != null && playlist.isValidIndex(trackIndex)) {
         final AudioItem item = playlist.getItem(trackIndex);
         if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(CONTEXT_MENU_TRACK_INFO_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);

         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         
         if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(CONTEXT_MENU_RINGTONE_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationMenuEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmMenuEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareMenuEnabled) {
            menu.add(CONTEXT_MENU_SHARE_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }
   
   public boolean onContextItemSelected(final MenuItem menuItem) {
      boolean handled = true;
      // The item id is the track index and the group id the action; an id of -1 and any unknown
      // group go to the superclass.
      final int index = menuItem.getItemId();
      
      if (index == -1) {
         return super.onContextItemSelected(menuItem);
      }
      
      switch (menuItem.getGroupId()) {
         case CONTEXT_MENU_TRACK_INFO_GROUP: {
            if (playlist != null) {
               final AudioItem item = playlist.getItem(index);
               if (item != null) {
                  item.source.isLive();
                  // trackInfoItem must be set before showDialog, because onPrepareDialog reads it
                  // to start the lookup.
                  trackInfoItem = item;
                  
                  showDialog(DIALOG_GET_TRACK_INFO);
               }
            }
            break;
         }
         
         case CONTEXT_MENU_PLAY_GROUP:
         case CONTEXT_MENU_RESUME_GROUP: {
            playTrackAt(index);
            
            getEventName();
            getActivityTitleForAnalytics();
            break;
         }

         case CONTEXT_MENU_PLAY_NEXT_GROUP: {
            if (playlist != null) {
               final AudioItem item = playlist.getItem(index);
               // For a downloadable, non-live item, a play intent with the track index, playlist
               // id, manager action prefix, title and a pending load intent is wrapped in a
               // PendingIntent and queued with the download as its autoplay intent. The two
               // PendingIntents get separate request codes from RequestIds.next().
               if (item != null && item.isDownloadable() && !item.source.isLive()) {
                  final int id = RequestIds.next();
                  final Playlist currentPlaylist = playlist;
                  final String title = item.title;
                  
                  // Construct an intent to start playing the item (can be used as a pending intent
                  // for completing after asynchronous events)
                  final Intent playIntent = new Intent("com.midatec.djsalahapamp3.audio.action.PLAY", null, Audio587370.this, AudioService.class);
                  playIntent.putExtra("com.midatec.djsalahapamp3.extra.TRACK_INDEX", index);
                  playIntent.putExtra("com.midatec.djsalahapamp3.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.midatec.djsalahapamp3.extra.PLAYLIST_ID", currentPlaylist.sourceClass);
                  }                  
                  playIntent.putExtra("com.midatec.djsalahapamp3.extra.PLAYLIST_MANAGER_PREFIX", Audio587370_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.midatec.djsalahapamp3.extra.TITLE", title);
                  }

                  final Intent loadIntent = Audio587370_PlaylistManager.createLoadIntent(Audio587370.this, "Audio587370_playlist.json");
                  final PendingIntent loadPendingIntent = PendingIntent.getService(Audio587370.this, RequestIds.next(), loadIntent, 0);
                  playIntent.putExtra("com.midatec.djsalahapamp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                  final PendingIntent autoplayIntent = PendingIntent.getService(Audio587370.this, id, playIntent, 0);
                  if (autoplayIntent != null) {
                     // The bound cache service is called directly; without it the same request
                     // goes out as a DOWNLOAD intent that starts the service.
                     if (cacheService != null) {
                        cacheService.enqueueDownload(item.url, false, true, autoplayIntent);
                     }
                     else {
                        final Intent downloadIntent = new Intent("com.midatec.djsalahapamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.midatec.djsalahapamp3.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.midatec.djsalahapamp3.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.midatec.djsalahapamp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);                  
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }

         case CONTEXT_MENU_DOWNLOAD_GROUP: {
            if (playlist != null) {
               final AudioItem item = playlist.getItem(index);
               if (item != null && item.isDownloadable() && !item.source.isLive()) {
                  if (cacheService != null) {
                     cacheService.download(item.url);
                  }
                  else {
                     final Intent intent = new Intent("com.midatec.djsalahapamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.midatec.djsalahapamp3.extra.FROM_URI", item.url);
                     intent.putExtra("com.midatec.djsalahapamp3.extra.AUTOPLAY", false);
                     startService(intent);                  
                  }
               }
            }
            break;
         }

         case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP: {
            if (playlist != null && cacheService != null) {
               final AudioItem item = playlist.getItem(index);
               if (item != null) {
                  cacheService.cancelDownload(item.url);
               }
            }
            break;
         }
         
         case CONTEXT_MENU_DELETE_GROUP: {
            if (playlist != null) {
               final AudioItem item = playlist.getItem(index);
               if (item != null) {
                  if (cacheService != null) {
                     cacheService.deleteItem(item.url);
                  }
                  else {
                     final Intent intent = new Intent("com.midatec.djsalahapamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.midatec.djsalahapamp3.extra.FROM_URI", item.url);
                     startService(intent);                  
                  }
               }
            }
            break;            
         }
         
         case CONTEXT_MENU_STOP_GROUP: {
            // Stop and pause act only when the service plays this playlist and the chosen row is
            // its current track.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               
               final Intent intent = new Intent(audioService.getStopAction(), null, Audio587370.this, audioService.getClass());
               startService(intent);
            }
            break;
         }

         case CONTEXT_MENU_REW_GROUP: {
            // Rewinding the current track seeks the service to 0 and zeroes its cache position;
            // for any other row only the cache position is reset, which needs the cache service.
            // Rows are redrawn only when something changed.
            boolean needUpdate = false;
            if (audioService != null && playlist != null) {
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  needUpdate = true;
                  
                  if (cacheService != null) {
                     cacheService.setItemPosition(playlist.indexOf(index), 0);
                  }
               }
               else if (cacheService != null) {
                  cacheService.setItemPosition(playlist.indexOf(index), 0);
                  needUpdate = true;
               }
            }
            if (needUpdate) {
               final RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            break;
         }
         
         case CONTEXT_MENU_PAUSE_GROUP: {
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               
               final Intent intent = new Intent(audioService.getPauseAction(), null, Audio587370.this, audioService.getClass());
               startService(intent);
            }
            break;
         }

         case CONTEXT_MENU_RINGTONE_GROUP: {
            // Two steps: when system settings may not be written, requestWriteSettingsThenSet
            // sends the user to the settings screen and onActivityResult continues later;
            // setSoundWithPermission then handles storage permission.
            if (ringtoneMenuEnabled) {
               if (canWriteSettings()) { 
                  setSoundWithPermission(REQUEST_SET_RINGTONE, index);
               }
               else {
                  requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, index);
               }
            }
            break;
         }

         case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP: {
            if (notificationMenuEnabled) {
               if (canWriteSettings()) { 
                  setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
               }
               else {
                  requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION_SOUND, index);
               }
            }
            break;
         }

         case CONTEXT_MENU_ALARM_SOUND_GROUP: {
            if (alarmMenuEnabled) {
               if (canWriteSettings()) { 
                  setSoundWithPermission(REQUEST_SET_ALARM_SOUND, index);
               }
               else {
                  requestWriteSettingsThenSet(REQUEST_SET_ALARM_SOUND, index);
               }
            }
            break;
         }
         
         case CONTEXT_MENU_SHARE_GROUP: {
            // Uses the same label format as the options-menu share and falls back to naming the
            // app when the label is empty.
            if (shareMenuEnabled) {
               Intent sendIntent = null;

               if (playlist != null) {
                  final AudioItem item = playlist.getItem(index);
                  if (item != null) {
                     String trackLabel = formatTrackLabel(item);
                     if (trackLabel.length() == 0) {
                        trackLabel = getString(R.string.listening_to, AppInfo.getName(this, shareSourceId));
                     }

                     sendIntent = new Intent()
                           .setAction(Intent.ACTION_SEND)
                           .setType("text/plain")
                           .putExtra(Intent.EXTRA_TEXT, trackLabel);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (sendIntent != null) {
                  startActivity(sendIntent);
               }
            }
            
            break;
         }
         
         default:
            handled = false;
            break;
      }

      if (!handled) {
         return super.onContextItemSelected(menuItem);
      }

      return true;
   }

   /**
    * Runs on a background thread and returns whether any cache record changed. Available records
    * whose file is gone are marked unavailable; DOWNLOADED records become available when the file
    * exists or are reset to NONE. With a service, queued items may begin downloading, PLAYING or
    * STREAMING marks move to STOPPED except on the current item, and that item gets STREAMING,
    * PLAYING or PAUSED.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set by startCacheSync before execute; the task reads the activity's fields directly, so
       * their values can change while it runs.
       */
      Audio587370 activity;

      protected final void onCancelled() {
      }      

      protected final Object doInBackground(final Object[] params) {
         boolean modified = false;

         final Playlist playlist = activity.playlist;
         if (playlist != null && activity.cacheService != null) {
            // With auto caching off, diskAvailable is always false, so each available record is
            // marked unavailable and each DOWNLOADED one is reset to NONE.
            final boolean autoCache = CachePolicy.isAutoCache();
            final boolean autoPlay = CachePolicy.isQueueDownloads();

            if (activity.audioService != null) {
               final boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

               // When the service plays another list, isSamePlaylist is false and current is
               // AudioItem.none(), so no item takes the current-item branch.
               final AudioItem current = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();

               final int size = activity.playlist.size();           
               // isCancelled is checked before each item, so the cancel in onStop ends the loop
               // between items.
               for (int index = 0; index < size && !isCancelled(); index++) {
                  final AudioItem item = activity.playlist.getItem(index);
                  if (item != null) {
                     final String url = item.url;
                     final boolean currentItem = item.isSameAs(current);

                     if (activity.cacheService.hasItem(url)) {
                        final CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.available) {
                           // If the file is marked as available, verify that the file is actually present
                           final boolean diskAvailable = (autoCache) &&
                                  (activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 &&
                                  new File(activity.cacheService.getFilePath(cacheItem.filename)).exists());

                           if (!diskAvailable) {
                              activity.cacheService.setItemAvailable(url, false);
                              modified = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // If the file is marked as downloaded but unavailable, mark it as available
                           // when it is present, otherwise reset its status.
                           final boolean diskAvailable = (autoCache) &&
                                 (activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 &&
                                 new File(activity.cacheService.getFilePath(cacheItem.filename)).exists());

                           if (diskAvailable) {
                              activity.cacheService.setItemAvailable(url, true);
                           }
                           else {
                              activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           modified = true;
                        }

                        final CacheItem.CacheState state = cacheItem.state;
                        if (autoPlay && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.source.isLive()) {
                              activity.cacheService.download(item.url);
                           }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                           // If the item is marked as playing or streaming but is not the current
                           // item of this playlist, change its state to stopped.
                           if (!isSamePlaylist || !currentItem) {
                              activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                              modified = true;
                           }
                        }
                     }

                     // Set the status of the current item
                     if (isSamePlaylist && currentItem) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);   
                           }
                           else {
                              activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                           }
                           modified = true;
                        }
                        else if (activity.audioService.isPaused()) {
                           activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                           modified = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without the service only the disk checks run; playback marks are left unchanged.
               final int size = activity.playlist.size();           
               for (int index = 0; index < size && !isCancelled(); index++) {
                  final AudioItem item = activity.playlist.getItem(index);
                  if (item != null) {
                     final String url = item.url;
                     if (activity.cacheService.hasItem(url)) {
                        final CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.available) {
                           // If the file is marked as available, verify that the file is actually present
                           final boolean diskAvailable = (autoCache) &&
                                 (activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 &&
                                 new File(activity.cacheService.getFilePath(cacheItem.filename)).exists());

                           if (!diskAvailable) {
                              activity.cacheService.setItemAvailable(url, false);
                              modified = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // If the file is marked as downloaded but unavailable, mark it as available
                           // when it is present.
                           final boolean diskAvailable = (autoCache) &&
                                 (activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 &&
                                 new File(activity.cacheService.getFilePath(cacheItem.filename)).exists());

                           if (diskAvailable) {
                              activity.cacheService.setItemAvailable(url, true);
                           }
                           else {
                              // If the file is not present, reset its status
                              activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           modified = true;
                        }
                     }
                  }
               }
            }
         }

         return modified;
      }
      
      protected final void onPostExecute(final Object result) {
         // doInBackground returns a boolean, boxed as the Object result.
         final Boolean modified = (Boolean) result;
         // Rows are redrawn only when a record changed and the task was not cancelled.
         if (!isCancelled() && modified) {
            if (activity.recyclerView != null) {
               final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         // A check asked for while this one ran starts now; the task counts as running until
         // this method returns, so it is let go first.
         if (activity.cacheSyncPending) {
            activity.cacheSyncTask = null;
            activity.startCacheSync();
         }
      }
      
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio587370_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      // Inflates the control bar, wires the buttons, sets up the list, restores dialog and refresh
      // state, reads the auto-play request, then builds the playlist from resources or asks the
      // manager to load it. If the manager is busy loading or expanding, nothing new starts and
      // its broadcast delivers the list later.
      super.onCreate(savedInstanceState);      
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio587370_activity_title);

      final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (null != stub) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated view keeps the id its own layout gives it instead of taking the
         // stub's id.
         stub.setInflatedId(View.NO_ID);
         final View inflated = stub.inflate();
         if (null == inflated) {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(Audio587370.this);
      }
      
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(Audio587370.this);
      }

      final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(Audio587370.this);
      }
      
      final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(Audio587370.this);
      }

      final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(Audio587370.this);
      }

      final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(Audio587370.this);
      }
      
      recyclerView = (RecyclerView) findViewById(R.id.recycler);         
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (shareSourceId == -1) {
         shareSourceId = AppInfo.getId(this);
      }

      boolean gotTrackInfoFailure = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastFailedUrl = savedInstanceState.getString("LastBad7Html");  
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A restored trackInfoItem means a lookup was pending; the playlist is then loaded with a
         // maximum age of 0, as it is while the track info dialog shows.
         if (trackInfoItem != null) {
            gotTrackInfoFailure = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");  
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         // Recover refresh spinner state
         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      // Read the auto-play track and whether we were started from a notification
      boolean fromNotification = false;
      final Intent intent = getIntent();
      if (intent != null) {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // Track 0 is auto-played only on a fresh start that did not come from a notification; a
      // recreation or a notification tap leaves playback alone.
      autoPlayPending = (savedInstanceState == null) && !fromNotification;
      
      // With the manager idle, an expandable list is loaded from its file, while a plain list is
      // built from the resource arrays and shown at once. With the manager busy, only the refresh
      // state is set, and the progress starts if it is expanding.
      if (!Audio587370_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio587370_track_types, R.array.Audio587370_track_files);
         if (playlistExpandable) {
            needRefresh = true;
            loadPlaylist(showingTrackInfo || gotTrackInfoFailure ? 0 : PLAYLIST_MAX_AGE_MILLIS);
         }
         else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio587370.this);
            builder.id = "Audio587370/playlist_1026184_591227_587370";
            builder = builder
               .withResources(Audio587370.this, R.array.Audio587370_track_files, R.array.Audio587370_track_titles, R.array.Audio587370_track_descriptions, R.array.Audio587370_track_types);
            builder.sourceType = SourceType.AUTOMATIC; 
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.sourceClass = getClass().getName();
            playlist = builder.build();
            
            refreshList();
         }
      }
      else {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio587370_track_types, R.array.Audio587370_track_files);
            needRefresh = playlistExpandable;
         }
         
         if (Audio587370_PlaylistManager.isExpanding(this)) {
            startRefreshProgress();
         }
      }
      
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      final Display display = wm.getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }

      // -1 equals Color.WHITE, so the theme's toolbar colors apply until a swatch arrives.
      applyToolbarColors(-1);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected boolean isParentReachable() {
      return navigationHelper.canReachParent(this, "material");
   }

   @Override
   protected void onStart() {
      super.onStart();
      
      // Both services are bound and the four local receivers registered, each only when not
      // already done; onStop undoes all of them.
      playerType = PodcastPreferences.getPlayerType(this);         
      if (!serviceBound) {
         if (!serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.midatec.djsalahapamp3.audio.action.START", null, Audio587370.this, AudioService.class);
            intent.putExtra("com.midatec.djsalahapamp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
         }
      }
      
      if (!cacheBound) {
         // cacheBound holds bindService's result and is true before onServiceConnected;
         // startCacheSync also needs cacheService, which only the connection sets.
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.midatec.djsalahapamp3.broadcast.STATE_CHANGED");
         filter.addAction("com.midatec.djsalahapamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.midatec.djsalahapamp3.broadcast.POSITION_CHANGED");
         filter.addAction("com.midatec.djsalahapamp3.broadcast.TRACK_CHANGED");
         filter.addAction("com.midatec.djsalahapamp3.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }
      
      if (ringtoneReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.midatec.djsalahapamp3.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.midatec.djsalahapamp3.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
            
      if (playlistReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.midatec.djsalahapamp3.Audio587370.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      if (cacheReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.midatec.djsalahapamp3.AudioCache.broadcast.LOADED");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         broadcastManager.registerReceiver(cacheReceiver, filter);
      }
      
      // With no service yet this resets the controls; onServiceConnected repeats it once bound.
      updatePlaybackUi();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saved on every pause so refreshList can restore the row after a refresh or a new start.
      saveListPosition();
      retainingConfig = false;

   }
   
   @Override
   protected void onRestart() {
      super.onRestart();

      // Check to see if the playlist must be refreshed
      if (playlistExpandable) {
         // Reload ads
         AdManager.reload();

         // See if we can use the current playlist, or if it must be refreshed
         final PlaylistStatus status = Audio587370_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
         }
      }
   }

   @Override
   protected void onStop() {
      super.onStop();

      // See if the playlist needs to be saved
      if (playlistExpandable && !Audio587370_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }      
      
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Cleared because a cancelled AsyncTask gets onCancelled instead of onPostExecute, so
      // nothing would serve the pending request.
      cacheSyncPending = false;
      
      // A bind still pending is released too, so the next start binds anew.
      if (serviceBound || serviceBinding) {
         unbindService(playbackConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }
      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      if (cacheReceiver != null) {
         broadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }
      
      // The next updatePlaybackUi and setTrackTitle calls look these views up again.
      trackTitleView = null;
      seekBar = null;

      stopRefreshProgress();
   }

   @Override
   protected void onDestroy() {
      // Cancels any running lookup and drops the lookup and service references before the activity
      // goes away.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }

      trackInfoItem = null;
      audioService = null;
      
      super.onDestroy();
   }
   
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(final Bundle outState) {
      // Saves dialog contents, lookup state, refresh flags and the shown title under the keys
      // onCreate reads. The scroll offset is written only while the dialog shows a view; otherwise
      // onCreate falls back to 0.
      super.onSaveInstanceState(outState);

      // trackInfoItem is saved only while a track info lookup is pending. onCreate treats its
      // presence as a lookup to retry.
      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      outState.putString("LastBad7Html", lastFailedUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }
 
   @Override
   protected void onRestoreInstanceState(final Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   
   @Override
   public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
      // The request code is the REQUEST_SET_* value passed by setSoundWithPermission; on a grant
      // the pending track is set as the matching sound. Pending state is cleared afterwards in
      // every case, including codes handed to the superclass.
      switch (requestCode) {
         case REQUEST_SET_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, TYPE_RINGTONE);
            }
            break;
         }

         case REQUEST_SET_NOTIFICATION_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, TYPE_NOTIFICATION_SOUND);
            }
            break;
         }

         case REQUEST_SET_ALARM_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, TYPE_ALARM_SOUND);
            }
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
   }

   private String getSoundLabel(final int type) {
      // Maps a TYPE_* value to its label string; any other value throws IllegalArgumentException.
      int typeLabelId;
      
      switch (type) {
         case TYPE_ALARM_SOUND:
            typeLabelId = R.string.alarm_sound;
            break;

         case TYPE_NOTIFICATION_SOUND:
            typeLabelId = R.string.notification_sound;
            break;

         case TYPE_RINGTONE:
            typeLabelId = R.string.ringtone;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return getString(typeLabelId);
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the code requestWriteSettingsThenSet used for the settings screen. With the grant
      // now present the pending request goes on to setSoundWithPermission, which still checks
      // storage permission; without it the pending state is dropped. Every result also reaches the
      // superclass.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
               setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
            }
         } 
         else {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   // 	for writing settings
   private void requestWriteSettingsThenSet(final int type, final int index) {
      // Records the pending type and track, then asks for confirmation before opening the system
      // screen that manages this package's write-settings grant; declining or cancelling clears
      // the pending state, and accepting leads to onActivityResult with code 50.
      pendingPermissionRequest = type;
      pendingTrackIndex = index;
      
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {            
         public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI makes the settings screen open on this app's entry.
                  intent.setData(Uri.parse("package:" + "com.midatec.djsalahapamp3"));
                  startActivityForResult(intent, 50/*Write Code*/);
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {            
         @Override
         public void onCancel(final DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
         }
      });      
   }
}
