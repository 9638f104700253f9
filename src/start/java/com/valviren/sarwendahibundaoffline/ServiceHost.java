/*
 * Robolectric records a startService call instead of running it; runUntilQuiet drains those
 * records and, through deliver, builds each service once, keeps its controller by class name and
 * sends it onStartCommand. Between drains it idles every looper and destroys services that called
 * stopSelf, repeating until a pass finds no queued main-looper work, no stopped service and no new
 * start. The constructor clears static shared state, so a host must be made before anything uses
 * that state.
 */
package com.valviren.sarwendahibundaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Android's part under Robolectric, for the start and the tests: each service start that the app
 * makes goes to the one running instance of that service, made when there is none, and a service
 * that stops itself is destroyed, as the system would do; the loopers run until all is quiet.
 */
public class ServiceHost {
    public final Application context = RuntimeEnvironment.getApplication();
    /**
     * Controllers of running services keyed by class name; an entry goes when its service stops
     * itself.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    /**
     * Counts deliveries across all services, so start ids run 1, 2, 3 in delivery order.
     */
    private int startId;

    public ServiceHost() {
        // Each host is a new process: the app's shared instances start anew.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // AsyncTask work (FileDeleteTask) runs at once; its result then waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Context.startService, then all that follows from it.
     */
    public void start(final Intent intent) {
        // Only recorded here; the service is created and started inside runUntilQuiet.
        context.startService(intent);
        runUntilQuiet();
    }

    /**
     * The local broadcasts of these actions (category DEFAULT, as the app sends them), as they
     * arrive.
     */
    public List<Intent> listen(final String... actions) {
        // Empty when returned; the receiver fills it as matching broadcasts are sent.
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds all its categories, so this lets
        // DEFAULT-category broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * The running instance of the service, or null.
     */
    @SuppressWarnings("unchecked")
    public <S extends Service> S service(final Class<S> type) {
        // Null before the first delivery to that class and after it stopped itself.
        final ServiceController<?> controller = running.get(type.getName());
        return controller == null ? null : (S) controller.get();
    }

    public void runUntilQuiet() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // Only the main looper's queue decides; work left on other loopers does not keep the
            // loop going.
            busy = !shadowOf(Looper.getMainLooper()).isIdle();
            final Iterator<ServiceController<?>> services = running.values().iterator();
            while (services.hasNext()) {
                final ServiceController<?> controller = services.next();
                // A service that called stopSelf is destroyed and dropped, so the next start
                // builds a fresh instance; destroying may post work, hence another pass.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    services.remove();
                    busy = true;
                }
            }
            Intent intent;
            // Each delivery can start further services, which land in this same queue and are
            // drained in this pass.
            while ((intent = shadowOf(context).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(final Intent intent) {
        final String name = intent.getComponent().getClassName();
        ServiceController<?> controller = running.get(name);
        if (controller == null) {
            try {
                // The first intent for a class loads it by name, builds it with that intent and
                // runs onCreate before any start command.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No service " + name, e);
            }
            running.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
