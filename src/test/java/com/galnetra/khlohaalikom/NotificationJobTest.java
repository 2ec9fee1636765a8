/*
 * Robolectric tests that run the two refresh services against a local HTTP server and check what
 * they leave in the caches, in notifications and in MainActivity's list. launch points the two URL
 * keys at the server, builds MainActivity and keeps the service intents it started, since
 * Robolectric records startService calls instead of running them. run then builds a service from
 * its recorded intent, starts it once and waits until it stops itself. Each test sets what the
 * server answers before running a job.
 */
package com.galnetra.khlohaalikom;

import static com.galnetra.khlohaalikom.MainActivityTest.APPS;
import static com.galnetra.khlohaalikom.MainActivityTest.VIDEOS;
import static com.galnetra.khlohaalikom.MainActivityTest.app;
import static com.galnetra.khlohaalikom.MainActivityTest.video;
import static com.galnetra.khlohaalikom.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;

import com.galnetra.khlohaalikom.services.AppNotificationJob;
import com.galnetra.khlohaalikom.services.NotificationJob;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {

    /** What the local server answers on each path: status and body. */
    private final Map<String, Object[]> served = new HashMap<>();
    private HttpServer server;
    private Application context;
    private SharedPreferences prefs;
    private MainActivity activity;
    /**
     * Service intents that MainActivity started in onCreate, keyed by class name.
     */
    private final Map<String, Intent> started = new HashMap<>();

    @Before
    public void launch() throws Exception {
        // Port 0 lets the system pick a free port; base below reads the port that was chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Answers from served by path, so run() must put a job's path there before the job
            // fetches.
            Object[] answer = served.get(exchange.getRequestURI().getPath());
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which the body written below matches exactly.
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        context = RuntimeEnvironment.getApplication();
        MainActivityTest.usePicassoWithoutNetwork(context);
        prefs = context.getSharedPreferences("myappvideoplaylist", Context.MODE_PRIVATE);
        // The tests depend on the jobs fetching from these two keys, which now point at the local
        // server.
        prefs.edit().putString("prefs.url.data", base + "/videos").putString("prefs.url.app", base + "/apps").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the services Robolectric recorded as started, so run() can look each up by class
        // name.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            started.put(intent.getComponent().getClassName(), intent);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the job from the intent MainActivity started it with, as the host would, until it finishes. */
    private void run(Class<? extends Service> job, String path, int status, String body) throws Exception {
        served.put(path, new Object[] {status, body});
        Intent intent = started.get(job.getName());
        assertNotNull(job + " not started by MainActivity", intent);
        // startCommand passes flags 0 and start id 1 to onStartCommand, which starts the job;
        // jobFinished calls stopSelf, so isStoppedBySelf marks the job as done.
        Service service = Robolectric.buildService(job, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // A job still running after waitFor gives up fails here instead of being checked half
        // done.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void videoJobCachesFirstThenNotifiesTheNewVideo() throws Exception {
        // With no earlier cache, the first fetch is stored exactly as sent and raises no
        // notification; the list shows three rows because the write reached MainActivity's
        // preference listener.
        run(NotificationJob.class, "/videos", 200, VIDEOS);
        assertEquals(VIDEOS, prefs.getString("prefs.json.data", null));
        assertEquals(0, notifications().size());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());

        String more = "[" + video(1) + "," + video(2) + "," + video(3) + "," + video(4) + "]";
        // The second body adds only video 4, so one notification names Kucing 4, and its tap
        // intent opens PlayerActivity with v4's extras.
        run(NotificationJob.class, "/videos", 200, more);
        assertEquals(more, prefs.getString("prefs.json.data", null));
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Cek Video kucing lucu terbaru!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kucing 4", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("v4", open.getStringExtra("intent.video.id"));
        assertEquals("Kucing 4", open.getStringExtra("intent.video.title"));
        assertEquals("Lucu 4", open.getStringExtra("intent.video.desc"));
    }

    @Test
    public void eachNewVideoNotificationOpensItsOwnVideo() throws Exception {
        // The cache holds video 1 and the fetch has videos 1 to 3, so two notifications appear;
        // each one's saved intent carries the title shown in its own text.
        prefs.edit().putString("prefs.json.data", "[" + video(1) + "]").commit();
        run(NotificationJob.class, "/videos", 200, VIDEOS);
        assertEquals(2, notifications().size());
        for (Notification notification : notifications()) {
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(notification.extras.getString(Notification.EXTRA_TEXT),
                    open.getStringExtra("intent.video.title"));
        }
    }

    @Test
    public void videoJobWithNotificationsOffStillRewritesTheCache() throws Exception {
        // prefs.notif.video turns notifications off, yet the new body still replaces the cache.
        prefs.edit().putString("prefs.json.data", "[" + video(1) + "]").putBoolean("prefs.notif.video", false).commit();
        run(NotificationJob.class, "/videos", 200, VIDEOS);
        assertEquals(VIDEOS, prefs.getString("prefs.json.data", null));
        assertEquals(0, notifications().size());
    }

    @Test
    public void httpErrorLeavesTheCacheAsItWas() throws Exception {
        String cached = "[" + video(1) + "]";
        prefs.edit().putString("prefs.json.data", cached).commit();
        // A 500 status keeps the old cache and notifies nothing, even though the body is a valid
        // list.
        run(NotificationJob.class, "/videos", 500, VIDEOS);
        assertEquals(cached, prefs.getString("prefs.json.data", null));
        assertEquals(0, notifications().size());
    }

    @Test
    public void anUnparseableBodyIsReplacedByTheNextFetch() throws Exception {
        // A body that is not JSON must not block a later good one: both jobs end with the valid
        // list cached.
        run(NotificationJob.class, "/videos", 200, "oops");
        run(NotificationJob.class, "/videos", 200, VIDEOS);
        assertEquals(VIDEOS, prefs.getString("prefs.json.data", null));
        run(AppNotificationJob.class, "/apps", 200, "oops");
        run(AppNotificationJob.class, "/apps", 200, APPS);
        assertEquals(APPS, prefs.getString("prefs.json.app", null));
    }

    @Test
    public void appJobNotifiesTheNewAppWithItsStorePage() throws Exception {
        // Registers an activity for market links so the app notification's view intent has
        // somewhere to resolve.
        ComponentName store = new ComponentName("com.test.store", "com.test.store.Details");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(store, filter);
        prefs.edit().putString("prefs.json.app", "[" + app(1) + "]").commit();
        run(AppNotificationJob.class, "/apps", 200, APPS);
        assertEquals(APPS, prefs.getString("prefs.json.app", null));
        // The cache had app 1 and the fetch adds app 2, so one notification appears, and its
        // intent opens the store page for packageID com.test.app2.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Cek aplikasi baru kita", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("App 2", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("market://details?id=com.test.app2", open.getDataString());
    }
}
