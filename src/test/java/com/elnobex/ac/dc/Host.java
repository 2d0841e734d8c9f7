/*
 * Gives Robolectric tests a small Android host: a loopback HTTP server that app code fetches from,
 * one instance per service class, and a loop that delivers started-service intents and drains
 * every looper. The constructor clears static state left by earlier tests and points the app's
 * location preference at the server, so it must run before anything in the app reads that
 * preference. Tests start services through start(), launch the screen through launch() and then
 * call run() or runUntil() to let background work and the main thread settle. The server's threads
 * fill requests, accept and arrived while the test thread reads them.
 */
package com.elnobex.ac.dc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part that Robolectric leaves out: hands each started service its intent, binds the
 * cache service for the screen and runs the loopers. It serves src/test/resources/www (and files
 * put in {@link #files}) on 127.0.0.1, a path under slow/ only once {@link #gate} opens, and
 * records the local broadcasts that a test listens for.
 */
final class Host implements Closeable {

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Server threads add to this while the test thread reads or clears it, hence the copy-on-write
     * list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Released once for each slow/ request that reaches the server, so a test can wait until the
     * app's fetch is really in flight.
     */
    final Semaphore arrived = new Semaphore(0);
    /**
     * A single count: once counted down, every waiting and later slow/ request goes through.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    final String base;
    /**
     * Last Accept header seen, written from a server thread.
     */
    volatile String accept;
    private final HttpServer server;
    /**
     * Grows with every start(), so the first start gets id 1.
     */
    private int startId;

    Host() throws Exception {
        Audio271328_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.putCacheMap(Audio271328.CACHE_FILE, null);
        AudioCacheService.putCacheMap("other", null);
        // Glide and LocalBroadcastManager keep singletons across tests: each test starts without them.
        java.lang.reflect.Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Port 0 lets the system choose a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool keeps a request blocked on gate from holding up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // commit() writes synchronously, so the location is set before the app reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Playlist.PREF_LOCATION, base).commit();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        // Records the path as requested, slow/ prefix included.
        requests.add(path);
        accept = exchange.getRequestHeaders().getFirst("Accept");
        if (path.startsWith("slow/")) {
            arrived.release();
            try { gate.await(); } catch (InterruptedException e) { throw new IOException(e); }
            path = path.substring(5);
        }
        byte[] body = files.get(path);
        try (InputStream in = getClass().getResourceAsStream("/www/" + path)) {
            // The resource is used only when files holds no body for the path.
            body = (body == null && in != null) ? in.readAllBytes() : body;
        }
        // Everything that is not .html, playlists included, is sent as audio/mpeg.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
        // A length of -1 sends no body, so a miss is a bare 404.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) { exchange.getResponseBody().write(body); }
        exchange.close();
    }

    @Override public void close() { server.stop(0); }

    <T extends Service> T service(Class<T> type) {
        // Created once per class and reused, so every later start and bind reaches the same
        // instance.
        if (!services.containsKey(type)) { services.put(type, Robolectric.buildService(type).create().get()); }
        return type.cast(services.get(type));
    }

    void start(Class<? extends Service> type, Intent intent) { service(type).onStartCommand(intent, 0, ++startId); }

    /** Starts the app as the launcher does, with the cache service bound for it, and runs. */
    ActivityController<Audio271328> launch() {
        // Makes the screen's bindService on the cache service connect to the same instance that
        // service() holds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
            service(AudioCacheService.class).onBind(null));
        ActivityController<Audio271328> controller = Robolectric.buildActivity(Audio271328.class).setup();
        run();
        return controller;
    }

    /** Records the local broadcasts with these actions. */
    void listen(String... actions) {
        listen(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, actions);
    }

    void listen(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) { filter.addAction(action); }
        // An intent's categories must all appear in the filter, so this lets broadcasts carrying
        // the default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Keeps the part after the last dot, e.g. "...broadcast.PLAYLIST_LOADED" gives
        // "PLAYLIST_LOADED".
        for (Intent intent : broadcasts) { actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)); }
        return actions;
    }

    Intent last(String action) {
        Intent found = null;
        // Keeps the latest match, null when none; the leading dot means "LOADED" does not match
        // "...PLAYLIST_LOADED".
        for (Intent intent : broadcasts) { found = intent.getAction().endsWith("." + action) ? intent : found; }
        return found;
    }

    /** One round: started services get their intents, the workers and the main looper run. */
    private boolean step() {
        boolean busy = false;
        // The loop's update marks the round busy for every intent taken, even a skipped one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
            // Robolectric records bindService's intent as started too: the screen's bind starts nothing.
            if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) { continue; }
            // A start intent naming a class that cannot be loaded fails the test.
            try { start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent); }
            catch (ClassNotFoundException e) { throw new AssertionError(e); }
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) { shadowOf(looper).idle(); }
        }
        // Checked before idleFor, which would otherwise empty the queue and hide the work.
        busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        // Advances the main looper's clock by 20 ms, so delayed messages come due too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Real time for the server threads and any background threads to make progress between
        // rounds.
        try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        return busy;
    }

    /** Runs until nothing is left to do for a while. */
    void run() {
        // Stops after ten quiet rounds in a row, or after 400 rounds even if still busy; unlike
        // runUntil it asserts nothing.
        for (int quiet = 0, rounds = 0; quiet < 10 && rounds < 400; rounds++) { quiet = step() ? 0 : quiet + 1; }
    }

    /** Runs until the condition holds, ten seconds at most. */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) { step(); }
        // Checks once more after the loop, so a condition met in the last step still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    static List<String> titles(Audio271328 activity) {
        RecyclerView list = activity.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        // Only rows currently attached as children are read, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
