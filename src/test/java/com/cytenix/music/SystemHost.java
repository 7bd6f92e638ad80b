/*
 * Tests create one host per simulated process: the constructor resets statics and wires the
 * bindings, launch and settle drive the work, and close tears everything down in order.
 */
package com.cytenix.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for the app under Robolectric, which records started services and
 * bindings but runs none of them: each started intent goes to the real service class (one
 * instance a class, onCreate once, then onStartCommand), IntentServices work on their own worker
 * threads, AsyncTasks on a background executor, and settle() waits for all of it and for the main
 * looper. The bound services' binders are handed to bindService.
 */
final class SystemHost implements AutoCloseable {
    /**
     * Robolectric's application object is shared by the hosts in one test, so files written under
     * one host are visible to the next.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; the LinkedHashMap keeps creation order, which close follows within each
     * pass.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();
    private final List<Intent> bindIntents = new ArrayList<>();
    private ActivityController<Audio588481> activity;
    /**
     * Incremented before each start command, so the first id passed is 1.
     */
    private int startId;

    /** A new process: the app's static state is gone, its files stay. */
    SystemHost() throws Exception {
        // Relative to the working directory, so tests must run from the project root; only classes
        // directly in this directory are reset.
        for (File file : new File("target/classes/com/cytenix/music").listFiles()) {
            if (file.getName().endsWith(".class")) {
                for (Field field : Class.forName("com.cytenix.music." + file.getName().replace(".class", "")).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        // Only static, non-final, non-primitive fields are nulled; primitive
                        // statics keep their values.
                        field.set(null, null);
                    }
                }
            }
        }
        // AsyncTasks now queue on the paused executor and run only when settle drains it.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
        // Bound services are created here, running onCreate once, so their onBind binders are
        // registered before the app calls bindService.
        for (Class<? extends Service> bound : new Class[] {AudioCacheService.class, AudioService.class}) {
            Intent intent = new Intent(app, bound);
            bindIntents.add(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), service(intent.getComponent()).get().onBind(intent));
        }
    }

    /** Starts the launcher activity and lets everything it set going finish. */
    Audio588481 launch() {
        activity = Robolectric.buildActivity(Audio588481.class).setup();
        settle();
        return activity.get();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(new ComponentName(app, serviceClass)).get();
    }

    /** Runs until no service intent, background task or main looper message is left. */
    void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = backgroundTasks.runAll() > 0;
            // Every started intent sets busy, forcing another pass because the command may have
            // posted more work.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                // Robolectric records a bindService call as a started service too.
                if (bindIntents.stream().noneMatch(intent::filterEquals)) {
                    service(intent.getComponent()).withIntent(intent).startCommand(0, ++startId);
                }
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    // The IntentService's worker looper is reached through its mServiceLooper
                    // field; idling it runs the queued intents.
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            // Catches messages posted to the main looper by the background or worker work in this
            // pass.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    private ServiceController<? extends Service> service(ComponentName component) {
        // computeIfAbsent gives each service class one instance, created and onCreate'd on first
        // use.
        return services.computeIfAbsent(component.getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * The app ends: the activity, then the services, the IntentServices last so that work sent to
     * them on the way out is done.
     */
    @Override
    public void close() {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        // Lets work posted by the activity's teardown run before any service is destroyed.
        settle();
        for (boolean intentServices : new boolean[] {false, true}) {
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService == intentServices) {
                    controller.destroy();
                }
            }
            if (!intentServices) {
                // Runs between the passes, so intents sent by the other services as they are
                // destroyed reach the IntentServices before those are destroyed.
                settle();
            }
        }
        // Restores the default AsyncTask executor so later tests do not use this host's paused
        // one.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }
}
