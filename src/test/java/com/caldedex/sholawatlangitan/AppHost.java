package com.caldedex.sholawatlangitan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the device's part for the app under Robolectric, which records started and bound services
 * but runs none: builds each started service once, hands it every intent started for it, and binds
 * AudioCacheService through its own onBind.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private int startId;

    AppHost() {
        // A new application gets a new local broadcaster and no playlist or cache from before.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache(AudioPlayerActivity.PLAYLIST_ID + ".cache", null);
        // The platform points java.io.tmpdir at the app's cache folder.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        AudioCacheService cacheService = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** The running service of the given class, built when it is first asked for. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    /** Records the local broadcasts of the given actions, as they arrive on the main thread. */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Hands every started intent to its service. */
    void runServices() {
        Intent bindIntent = new Intent(app, AudioCacheService.class);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.filterEquals(bindIntent)) {
                continue; // Robolectric records bindService among the started intents
            }
            try {
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the services and the main looper until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Stops every service, as the device does when the app ends. */
    void stop() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }
}
