package net.mivorio.dev715649.app1009484;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The host's part in the service tests: starts the services the app asks for, as Android would
 * (one instance of each, kept across requests), records local broadcasts, and serves HTTP on
 * 127.0.0.1.
 */
final class Host {

    final Context app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    final List<Intent> broadcasts = new ArrayList<>();
    HttpServer server;
    /** While set, answers wait for it halfway. */
    CountDownLatch gate;
    final CountDownLatch slowRequested = new CountDownLatch(1);

    Host(String... actions) {
        // One process, one LocalBroadcastManager: drop the one an earlier test's services used.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Delivers an intent to its service, creating the service first, and waits for its work. */
    <T extends Service> T start(Intent intent) {
        T service = service(classOf(intent));
        service.onStartCommand(intent, 0, 1);
        idle(service);
        return service;
    }

    /** The running instance of a service, created first when there is none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<? extends Service> type) {
        T service = (T) services.get(type);
        if (service == null) {
            service = (T) Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return service;
    }

    /** Binding to the service hands out its running instance's binder. */
    void bindable(Class<? extends Service> type) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, type), service(type).onBind(new Intent(app, type)));
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs every service start the app asked for, until none is left. */
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(intent);
        }
    }

    void destroy(Service service) {
        service.onDestroy();
        services.values().remove(service);
        idle(null);
    }

    /** Waits for an IntentService's queue, then delivers what was posted to the main thread. */
    void idle(Service service) {
        if (service instanceof IntentService) {
            try {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Serves the path with the status, type and body; while there is a gate, answers wait for it. */
    String serve(final String path, final int status, final String type, final byte[] body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            if (gate != null) {
                out.write(body, 0, body.length / 2);
                out.flush();
                slowRequested.countDown();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } else {
                out.write(body);
            }
            out.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        for (Service service : new ArrayList<>(services.values())) {
            destroy(service);
        }
        if (server != null) {
            server.stop(0);
        }
    }
}
