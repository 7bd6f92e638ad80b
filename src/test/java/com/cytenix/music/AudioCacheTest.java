/*
 * Runs the audio cache service in a SystemHost and drives it through its bound methods and its
 * action intents, recording every broadcast as a short text event. A local HTTP server answers
 * each path with a body naming that path, so cached files can be checked byte for byte, and it
 * logs each request it gets. Tests compare the event list, cache flags, files and request log, and
 * some restart the host to check what was saved.
 */
package com.cytenix.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio cache's jobs, through the bound service and its intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String EXTRA = "com.cytenix.music.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by recorder, which LocalBroadcastManager calls on the main thread, and read there by
     * the tests.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * A synchronized Vector, because the server's thread appends to it while the test thread reads
     * it.
     */
    private final List<String> requests = new Vector<>();
    private HttpServer server;
    private String url, a, b;
    private SystemHost host;
    private AudioCacheService cache;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the action's last dot, e.g. "...broadcast.DOWNLOADED"
            // becomes "DOWNLOADED".
            String event = intent.getAction().replaceAll(".*\\.", "");
            if (event.equals("PROGRESS")) {
                // A PROGRESS event is recorded as the notification it left up: its text and
                // progress/max, e.g. "NOTIFY a.mp3 14/14".
                var shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification).extras;
                event = "NOTIFY " + shown.get(Notification.EXTRA_TEXT) + " " + shown.get(Notification.EXTRA_PROGRESS) + "/" + shown.get(Notification.EXTRA_PROGRESS_MAX);
            } else if (event.equals("ERROR")) {
                // String.valueOf turns a missing message into "null", as in the "ERROR null" one
                // test expects; the server URL is cut so events read by track name.
                event += " " + String.valueOf(intent.getStringExtra(EXTRA + "ERROR_MESSAGE")).replace(url, "");
            } else {
                for (String extra : "FROM_URI FILE FILENAME STATUS".split(" ")) {
                    // Appends each extra that is present, in this fixed order, with the server URL
                    // removed.
                    event += intent.hasExtra(EXTRA + extra) ? " " + intent.getStringExtra(EXTRA + extra).replace(url, "") : "";
                }
            }
            events.add(event);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            requests.add(name);
            byte[] body = ("bytes of " + name).getBytes();
            // A path starting with "page" is served as HTML and one starting with "missing" as a
            // 404, for the failure cases. The body "bytes of a.mp3" is 14 bytes, the size the
            // progress events report.
            exchange.getResponseHeaders().set("Content-Type", name.startsWith("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(name.startsWith("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        a = url + "a.mp3";
        b = url + "b.mp3";
    }

    @After
    public void stopServer() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    /** A launched new process; the recorder, after the service's receivers, hears what follows. */
    private SystemHost start() throws Exception {
        host = new SystemHost();
        IntentFilter filter = new IntentFilter("com.cytenix.music.FileDownloader.broadcast.PROGRESS");
        for (String action : "STATUS_CHANGE DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED ERROR".split(" ")) {
            filter.addAction("com.cytenix.music.AudioCache.broadcast." + action);
        }
        // An intent's categories must all be in the filter for it to match, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        host.launch();
        cache = host.service(AudioCacheService.class);
        // Drops whatever the launch itself broadcast, so each test sees only its own events.
        events.clear();
        return host;
    }

    /** On the next start each track is cached and its file holds what the server sent. */
    private void assertCachedAfterRestart(String... tracks) throws Exception {
        // A fresh host stands for a new process, so only what the service saved and loads again
        // can pass.
        try (SystemHost host = new SystemHost()) {
            host.launch();
            cache = host.service(AudioCacheService.class);
            for (String track : tracks) {
                assertTrue(cache.isCached(url + track));
                assertEquals("bytes of " + track, Files.readString(new File(cache.getCachePath(url + track)).toPath()));
            }
        }
    }

    private void send(String action, String track, boolean onlyIfChanged) {
        // The action reaches the service as a started intent, with the track as FROM_URI; settle()
        // then runs the work, so events are in before the caller checks.
        host.app.startService(new Intent("com.cytenix.music.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url + track).putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged));
        host.settle();
    }

    @Test
    public void downloadsTwoTracks() throws Exception {
        try (SystemHost host = start()) {
            assertTrue(cache.downloadSimple(a) && cache.downloadSimple(b));
            host.settle();
            // Progress events are removed by value first, so the order check covers only status
            // and result events: the downloads run one at a time, and a single save follows the
            // last one.
            assertTrue(events.remove("NOTIFY a.mp3 14/14") && events.remove("NOTIFY b.mp3 14/14"));
            assertEquals("[STATUS_CHANGE a.mp3 QUEUED, STATUS_CHANGE b.mp3 QUEUED, STATUS_CHANGE a.mp3 DOWNLOADING, STATUS_CHANGE a.mp3 DOWNLOADED,"
                    + " DOWNLOADED a.mp3, STATUS_CHANGE b.mp3 DOWNLOADING, STATUS_CHANGE b.mp3 DOWNLOADED, DOWNLOADED b.mp3, SAVED audio_cache]", events.toString());
        }
        assertCachedAfterRestart("a.mp3", "b.mp3");
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        try (SystemHost host = start()) {
            cache.downloadSimple(a);
            host.settle();
            File file = new File(cache.getCachePath(a));
            // Clears the download's events so that only the delete's events remain.
            events.clear();
            send("DELETE", "a.mp3", false);
            assertFalse(file.exists() || cache.isCached(a));
            assertEquals("[STATUS_CHANGE a.mp3 READY, DELETED a.mp3]", events.toString());
        }
    }

    @Test
    public void saveCacheOnlyIfChangedAndLoadCache() throws Exception {
        try (SystemHost host = start()) {
            send("SAVE_CACHE", "", true); // no change since the start
            cache.setItemFlag(a, true);
            send("SAVE_CACHE", "", false);
            send("SAVE_CACHE", "", true); // no change since that save
            Thread.sleep(5); // a change in the save's millisecond is not seen
            cache.setItemStatus(b, CacheItem.Status.QUEUED);
            send("SAVE_CACHE", "", true);
            cache.setItemFlag(a, false);
            cache.setCurrentFile("other", false); // its load finds no file
            host.settle();
            host.app.startService(new Intent("com.cytenix.music.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                    .putExtra(EXTRA + "FILENAME", "audio_cache")); // loads a file that is no longer current
            host.settle();
            cache.setCurrentFile("audio_cache", false);
            send("LOAD_CACHE", "", false);
            assertTrue(cache.isCached(a));
            // The flag plus the forced save gives SAVED. The QUEUED change and the next
            // only-if-changed save give STATUS_CHANGE and SAVED. Switching to "other" gives ERROR
            // with no message, and the load of a non-current file adds nothing. The final load
            // gives LOADED and restores a's flag.
            assertEquals("[SAVED audio_cache, STATUS_CHANGE b.mp3 QUEUED, SAVED audio_cache, ERROR null, LOADED audio_cache]", events.toString());
        }
    }

    @Test
    public void mergeAndDeleteLoad() throws Exception {
        try (SystemHost host = start()) {
            cache.setItemFlag(a, true);
            cache.setCurrentFile("other", false);
            cache.setItemFlag(b, true);
            send("SAVE_CACHE", "", false);
            cache.setCurrentFile("audio_cache", false);
            // AudioCacheLoader is started directly with the other file and MERGE_AND_DELETE;
            // afterwards both tracks are flagged in the current cache, and the other file is gone.
            app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
            host.settle();
            assertTrue(cache.isCached(a) && cache.isCached(b) && AudioCacheService.isNotFound(app, "other"));
            assertFalse(app.getFileStreamPath("other").exists());
        }
    }

    @Test
    public void downloadEndsForAnotherCacheFile() throws Exception {
        try (SystemHost host = start()) {
            // The current file switches before settle() runs the download, so the download
            // finishes for a cache that no longer holds a.
            cache.download(a, false, true, PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
            cache.setCurrentFile("other", false);
            host.settle();
            assertTrue(events.contains("DOWNLOADED a.mp3") && !cache.hasItem(a));
            // The PendingIntent's broadcast still went out, even though the item left the current
            // cache.
            assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        }
        // After a restart, a.mp3 is cached with the server's bytes, so the finished download was
        // kept.
        assertCachedAfterRestart("a.mp3");
    }

    @Test
    public void boundServiceCallbacks() throws Exception {
        try (SystemHost host = new SystemHost()) {
            Audio588481 activity = host.launch();
            // The first shipped track's URL, whose row is item 0; only status calls are made on
            // it, so nothing is fetched.
            String track = "http://localhost:8080/morning.wav";
            cache = host.service(AudioCacheService.class);
            assertFalse(cache.hasItem(track));
            cache.setItemFlag(track, true);
            cache.updateProgress(track, 42);
            cache.setItemStatus(track, CacheItem.Status.DOWNLOADED);
            host.settle();
            assertTrue(cache.hasItem(track) && cache.isCached(track) && cache.getCacheItem(track).progress == 42);
            LinearLayout items = activity.findViewById(R.id.items);
            assertEquals("Morning\nDOWNLOADED (cached)", "" + ((TextView) ((FlipperItem) items.getChildAt(0)).getCurrentView()).getText());
        }
    }

    @Test
    public void refusalsAndFailures() throws Exception {
        try (SystemHost host = start()) {
            // missing.mp3 gets a 404 and page.mp3 an HTML type; both end as ERROR with no file
            // kept.
            for (String track : "a.mp3 b.mp3 missing.mp3 page.mp3".split(" ")) {
                send("DOWNLOAD", track, false);
            }
            for (String track : "missing.mp3 page.mp3".split(" ")) {
                assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url + track).status);
                assertFalse(cache.isCached(url + track) || new File(cache.getCachePath(url + track)).exists());
            }
            assertTrue(events.contains("ERROR missing.mp3: HTTP 404 Not Found"));
            events.clear();
            // a.mp3 is already cached, so this returns true without a request, giving READY and
            // ALREADY_IN_CACHE.
            assertTrue(cache.downloadSimple(a));
            // b's file is removed by hand first, yet deleteCached(b) below still returns true.
            assertTrue(new File(cache.getCachePath(b)).delete());
            assertTrue(cache.deleteCached(b) && !cache.isCached(b)); // flags clear at once
            // With no active network, both calls are refused and return false.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            assertFalse(cache.downloadSimple(url + "c.mp3") || cache.deleteCached(a));
            host.settle();
            // neither leaves a download notification up
            assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
            // The request log ends the string: it holds four requests, so neither a second fetch
            // of a.mp3 nor c.mp3 ever reached the server.
            assertEquals("[STATUS_CHANGE a.mp3 READY, ALREADY_IN_CACHE a.mp3, STATUS_CHANGE b.mp3 READY][a.mp3, b.mp3, missing.mp3, page.mp3]", events.toString() + requests);
        }
    }
}
