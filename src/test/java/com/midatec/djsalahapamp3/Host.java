package com.midatec.djsalahapamp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part that Robolectric leaves out: it creates the services the app binds and
 * runs each recorded start through its service, in order (an IntentService is created for the
 * start, handles it and is destroyed, as Android does for one start at a time).
 */
final class Host {
   static final int TRACK_MILLIS = 2000;

   final Application app = RuntimeEnvironment.getApplication();
   private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

   Host() {
      // A new process: no receivers left from an earlier test
      try {
         final java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
         instance.setAccessible(true);
         instance.set(null, null);
      }
      catch (final ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
      // Tasks run where they are executed; their results come on the main looper.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      // A file descriptor stands for its place in the assets, so a shipped track is known by it.
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
      bindable(new Intent("com.midatec.djsalahapamp3.audio.action.START", null, app, AudioService.class), AudioService.class);
      bindable(new Intent("com.midatec.djsalahapamp3.audio.action.PLAY", null, app, AudioService.class), AudioService.class);
      bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
   }

   /** The data source a shipped track plays from. */
   DataSource asset(final String path) throws IOException {
      try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
         return DataSource.toDataSource("asset@" + afd.getStartOffset());
      }
   }

   @SuppressWarnings("unchecked")
   <S extends Service> S service(final Class<S> type) {
      Service service = services.get(type);
      if (service == null) {
         service = Robolectric.buildService(type).create().get();
         services.put(type, service);
      }
      return (S) service;
   }

   private void bindable(final Intent intent, final Class<? extends Service> type) {
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
   }

   /**
    * Runs every recorded start, and those they make, until none is left. Robolectric records a
    * bind as a start too: one without an action is a bind, and has no command to run.
    */
   void run() {
      idle();
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
         start(intent);
         idle();
      }
   }

   void start(final Intent intent) {
      try {
         final Class<?> type = Class.forName(intent.getComponent().getClassName());
         if (IntentService.class.isAssignableFrom(type)) {
            final IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
            final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            service.onDestroy();
         }
         else if (intent.getAction() != null) {
            service(type.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
         }
      }
      catch (final ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** The local broadcasts of these actions, as they come. */
   List<Intent> record(final String... actions) {
      final List<Intent> received = new ArrayList<Intent>();
      final IntentFilter filter = new IntentFilter();
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      for (final String action : actions) {
         filter.addAction(action);
      }
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(final Context context, final Intent intent) {
            received.add(intent);
         }
      }, filter);
      return received;
   }

   /** The actions of the broadcasts received, in order. */
   static List<String> actions(final List<Intent> received) {
      final List<String> names = new ArrayList<String>();
      for (final Intent intent : received) {
         names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
      return names;
   }

   static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }
}
