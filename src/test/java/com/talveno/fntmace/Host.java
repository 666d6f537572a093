package com.talveno.fntmace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Android's part under Robolectric, for the tests and the start: delivers started services to
 * one live instance of each service class, connects bindService to AudioService and
 * AudioCacheService, ends an IntentService once it has handled its last intent and a service that
 * was bound and never started once its connections are all unbound, and runs the main looper.
 * Broadcasts the app sends are recorded.
 */
final class Host {
    private static final String ACTIONS =
            "Audio466830.PlaylistManager.broadcast.:ERROR PLAYLIST_EXPANDED PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED;"
            + "AudioCache.broadcast.:ALREADY_IN_CACHE CANCELLED DELETED DOWNLOADED DOWNLOADING ERROR LOADED SAVED STATUS_CHANGE;"
            + "AudioCacheLoader.broadcast.:CANCELLED ERROR FILE_NOT_FOUND LOADED;"
            + "AudioCacheSaver.broadcast.:CANCELLED ERROR SAVED;"
            + "AudioCacheUpdater.broadcast.:CANCELLED ERROR SAVED;"
            + "FileDownloader.broadcast.:CANCELLED DOWNLOADED DOWNLOADING ERROR PROGRESS;"
            + "SetRingtoneService.:ERROR RINGTONE_SET;"
            + "broadcast.:ERROR NOW_PLAYING_TEXT_CHANGED POSITION_CHANGED STATE_CHANGED TRACK_CHANGED";

    private static final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    private static final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    private static final Set<Class<?>> bound = new HashSet<>();
    private static final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private static int startId;
    private static Intent lastDelivered;
    static ActivityController<Audio466830> activity;

    private Host() {
    }

    /**
     * A fresh process: no live services, no app statics, every data source a 60 s track that is
     * ready at once, and the bound services connected on bindService.
     */
    static void start() {
        live.clear();
        lastStartId.clear();
        bound.clear();
        broadcasts.clear();
        activity = null;
        lastDelivered = null;
        resetStatic(LocalBroadcastManager.class, "mInstance");
        resetStatic(AudioCacheService.class, "cacheMaps");
        resetStatic(Audio466830_PlaylistManager.class, "currentPlaylist");
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityUtil.init(app);
        for (Intent intent : bindIntents(app)) {
            service(serviceClass(intent));
        }
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        for (String group : ACTIONS.split(";")) {
            String[] parts = group.split(":");
            IntentFilter filter = new IntentFilter();
            for (String name : parts[1].split(" ")) {
                filter.addAction("com.talveno.fntmace." + parts[0] + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        }
    }

    /**
     * The intents the screen binds with: AudioService by START (and by PLAY while unbound), and
     * AudioCacheService by its class alone.
     */
    private static List<Intent> bindIntents(Context app) {
        List<Intent> list = new ArrayList<>();
        list.add(new Intent("com.talveno.fntmace.audio.action.START", null, app, AudioService.class));
        list.add(new Intent("com.talveno.fntmace.audio.action.PLAY", null, app, AudioService.class));
        list.add(new Intent(app, AudioCacheService.class));
        return list;
    }

    /**
     * Robolectric records a bindService intent as a started service too: these are not starts.
     */
    private static boolean isBindOnly(Intent intent) {
        String action = intent.getAction();
        return serviceClass(intent) == AudioCacheService.class ? action == null : "com.talveno.fntmace.audio.action.START".equals(action);
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void resetStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The live instance of a service class, created on first use; bindService connects to it.
     */
    @SuppressWarnings("unchecked")
    static synchronized <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = live.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            live.put(cls, controller);
            Application app = RuntimeEnvironment.getApplication();
            for (Intent intent : bindIntents(app)) {
                if (serviceClass(intent) == cls) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), controller.get().onBind(intent));
                }
            }
        }
        return (T) controller.get();
    }

    /**
     * True while a connection that bindService connected to the class is not unbound.
     */
    private static boolean isBound(Class<?> cls) {
        Map<ServiceConnection, ?> connected = ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            Object data = connected.get(connection);
            if (data != null && ReflectionHelpers.<ComponentName>getField(data, "componentNameForBindService").getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Launches the screen as the launcher does, and runs until the app is quiet.
     */
    static Audio466830 launch() {
        activity = Robolectric.buildActivity(Audio466830.class).setup();
        run();
        return activity.get();
    }

    /**
     * Every local broadcast sent since start().
     */
    static List<Intent> broadcasts() {
        return broadcasts;
    }

    /**
     * The recorded broadcasts with the given action.
     */
    static List<Intent> broadcasts(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    /**
     * Runs until the app is quiet: no service to start, no IntentService busy, nothing due on the
     * main looper, for a few rounds in a row (at most 20 s).
     */
    static void run() {
        int quiet = 0;
        long deadline = System.currentTimeMillis() + 20000;
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            boolean worked = step();
            quiet = worked ? 0 : quiet + 1;
        }
    }

    /**
     * Runs until the condition holds or ms have passed; returns the condition.
     */
    static boolean until(BooleanSupplier condition, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            step();
        }
        return true;
    }

    private static boolean step() {
        Application app = RuntimeEnvironment.getApplication();
        boolean worked = false;
        boolean busy = false;
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            worked = true;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // playTrack binds with the intent it has just started: one start
            if (!isBindOnly(intent) && intent != lastDelivered) {
                deliver(intent);
            }
            lastDelivered = intent;
            worked = true;
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(live.entrySet())) {
            Service service = entry.getValue().get();
            if (!(service instanceof IntentService)) {
                if (isBound(entry.getKey())) {
                    bound.add(entry.getKey());
                } else if (bound.remove(entry.getKey()) && !lastStartId.containsKey(entry.getKey())) {
                    // bound, never started, and its last connection unbound: Android ends it
                    entry.getValue().destroy();
                    live.remove(entry.getKey());
                    worked = true;
                }
                continue;
            }
            Integer last = lastStartId.get(entry.getKey());
            if (last != null && shadowOf(service).getStopSelfId() == last) {
                // handled its last intent: Android ends it
                entry.getValue().destroy();
                live.remove(entry.getKey());
                lastStartId.remove(entry.getKey());
                worked = true;
            } else if (last != null) {
                busy = true;
            }
        }
        if (!worked) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return worked || busy;
    }

    private static void deliver(Intent intent) {
        Class<? extends Service> cls = serviceClass(intent);
        int id = ++startId;
        lastStartId.put(cls, id);
        Service service = service(cls);
        ShadowService shadow = shadowOf(service);
        int stopSelfId = shadow.getStopSelfId();
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        service.onStartCommand(intent, 0, id);
        if (service instanceof IntentService && shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopSelfId) {
            // stopSelf() without an id: Android ends the service now, dropping what it had queued
            live.remove(cls).destroy();
            lastStartId.remove(cls);
        }
    }
}
