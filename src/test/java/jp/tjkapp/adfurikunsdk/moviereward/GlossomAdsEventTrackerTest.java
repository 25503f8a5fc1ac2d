/*
 * Tests the ad SDK's singleton event tracker against a local HTTP server that records every
 * request and can fail or block it by path. setUp resets the tracker's static queues by
 * reflection, reinitializes it with zero retry sleep and installs a listener that logs start,
 * retry and finish into events. Each test sends events and then polls with await, which also runs
 * Robolectric's main looper, until hits, events and the file-backed queues reach the expected
 * state. The cases cover URL macros, retries, delayed resends, pause and resume, persistence
 * across a restart, default send methods, and the data loader's GET, POST, timeout and offline
 * results.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader.HttpMethod;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlossomAdsEventTrackerTest {
    /**
     * A process-wide singleton, so every test has to start from the state setUp leaves it in.
     */
    static final GlossomAdsEventTracker T = GlossomAdsEventTracker.INSTANCE;
    /**
     * Server threads append while the test thread reads, hence the copy-on-write list.
     */
    final List<String[]> hits = new CopyOnWriteArrayList<>(); // method, path?query, body
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * add returns true only on the first request to a given /once path, which makes only that
     * first request fail.
     */
    final Set<String> failed = ConcurrentHashMap.newKeySet();
    /**
     * Counted down by a test or by tearDown; until then a /hold request waits up to 10 seconds
     * before answering.
     */
    final CountDownLatch hold = new CountDownLatch(1);
    HttpServer server;
    String base;

    // /fail* answers 500, /once* 500 the first time, /hold* waits for the test
    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a blocked /hold request stay open while other requests are still
        // answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            InputStream in = ex.getRequestBody();
            // Compressed bodies are unpacked so tests can compare plain JSON text.
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            hits.add(new String[] {ex.getRequestMethod(), ex.getRequestURI().toString(), new String(in.readAllBytes(), UTF_8)});
            if (p.startsWith("/hold")) try { hold.await(10, SECONDS); } catch (InterruptedException ignored) { }
            // && binds tighter than ||, so /fail paths always get 500 and /once paths only on
            // their first request; the length 2 matches the "ok" written next.
            ex.sendResponseHeaders(p.startsWith("/fail") || p.startsWith("/once") && failed.add(p) ? 500 : 200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        AdfurikunSdk.INSTANCE.setAppContext(RuntimeEnvironment.getApplication());
        set(GlossomAdsFileBasedQueue.class, "queueRegistry", null);
        set(GlossomAdsEventTracker.class, "queue", null);
        set(GlossomAdsEventTracker.class, "retryQueue", null);
        // The static queue fields are nulled just before this, so initialize starts without queues
        // from earlier tests; clear and a null current event follow.
        T.initialize();
        T.clear();
        T.setCurrentEvent(null);
        T.setMaxRetryCount(5);
        // Zero sleep makes retries run at once, keeping the retry test fast.
        T.setRetrySleepTime(0);
        T.setGlossomAdsEventListener(new GlossomAdsEventTracker.GlossomAdsEventListener() {
            public void onStartEvent(String url, String id) { events.add("start"); }
            public void onFinishEvent(String url, boolean ok, String id) { events.add("finish " + ok); }
            public void onRetryEvent(String url, int n, int code, boolean timeout, String id) { events.add("retry " + n + " " + code); }
        });
    }

    @After
    public void tearDown() {
        // Releasing the latch lets any blocked /hold handler finish before the server is stopped.
        hold.countDown();
        T.onPause();
        server.stop(0);
    }

    @Test
    public void sendEventFillsUrlAndBodyAndLeavesQueue() throws Exception {
        // A custom macro; its value "v 1" appears URL-encoded as v+1 in the checked query.
        T.addReplaceParam("__KEY__", "v 1");
        T.sendEvent(base + "/e1?os=__OS__&m=__MODEL__&app=__APP_BUNDLE__&t=__SDK_TIME__&k=__KEY__", new JSONObject("{\"event\":{}}"));
        // The event must be both reported as successful and gone from the event queue, so a sent
        // event has left the queue.
        await(() -> events.contains("finish true") && q("event").isEmpty());
        assertEquals("start", events.get(0));
        assertEquals("POST", hits.get(0)[0]);
        // __OS__, __MODEL__, __APP_BUNDLE__ and __SDK_TIME__ become Android, the Robolectric
        // model, the app's package and a number.
        assertTrue(hits.get(0)[1], hits.get(0)[1].matches("/e1\\?os=Android&m=robolectric&app=jp.prinolio.insectivore&t=\\d+&k=v\\+1"));
        JSONObject ev = new JSONObject(hits.get(0)[2]).getJSONObject("event");
        // The tracker adds status.retry_count (0 on the first send) and statistics.increment_count
        // to the event object of the body.
        assertEquals(0, ev.getJSONObject("status").getInt("retry_count"));
        assertTrue(ev.getJSONObject("statistics").has("increment_count"));
    }

    @Test
    public void failedSendIsRetriedThenGivenUp() throws Exception {
        T.setMaxRetryCount(2);
        // A maximum of 2 retries means three requests in all: each failed request logs start and
        // then a retry with code 500, and the third ends with finish false.
        T.sendEvent(base + "/fail2", "{\"event\":{}}", false, "u2", 0, 0L);
        await(() -> events.contains("finish false") && q("event").isEmpty());
        assertEquals(List.of("start", "retry 1 500", "start", "retry 2 500", "start", "finish false"), events);
        assertEquals(3, hits.size());
        // The third body carries retry_count 2, the number of retries before it.
        assertEquals(2, new JSONObject(hits.get(2)[2]).getJSONObject("event").getJSONObject("status").getInt("retry_count"));
    }

    @Test
    public void failedEventWithIntervalIsResent() throws Exception {
        // After the first 500 this event waits in the retry_event queue instead of being retried
        // at once as in the previous test.
        T.sendEvent(base + "/once3", "{\"event\":{}}", false, "u3", 1, 1000L);
        await(() -> q("retry_event").size() == 1);
        // The blocked /hold3 request keeps the queue busy while await moves the looper clock past
        // the 1000 ms interval, so the resent copy lines up behind it; that copy keeps
        // retry_interval and bodyCompression as strings.
        T.sendEvent(base + "/hold3", new JSONObject()); // in flight while /once3 comes due
        await(() -> q("event").size() == 3);
        JSONObject copy = (JSONObject) q("event").toArray()[2];
        assertEquals("1000", copy.getString("retry_interval"));
        assertEquals("1", copy.getString("bodyCompression"));
        hold.countDown();
        await(() -> hits.size() == 4 && q("event").isEmpty());
        // The resent body carries status.resend_interval, and a further request reports the resend
        // with ext.information_type "resend_event".
        assertTrue(new JSONObject(hits.get(2)[2]).getJSONObject("event").getJSONObject("status").has("resend_interval"));
        JSONObject info = new JSONObject(hits.get(3)[2]).getJSONObject("event");
        assertEquals("resend_event", info.getJSONObject("ext").getString("information_type"));
    }

    @Test
    public void pauseStopsAndResumeSends() throws Exception {
        T.onPause();
        T.sendEvent(base + "/p4", new JSONObject());
        // drain returns only after the tracker's handler has run everything posted before, so no
        // hits at this point shows that a paused tracker sends nothing.
        drain();
        assertEquals(0, hits.size());
        T.onResume();
        await(() -> hits.size() == 1 && q("event").isEmpty());
    }

    @Test
    public void queueSurvivesRestart() throws Exception {
        T.onPause();
        // Twenty events with 600 padding characters each, over 8 KB together, are queued while
        // paused so none of them is sent.
        for (int i = 0; i < 20; i++) T.sendEvent(base + "/r5?" + i, new JSONObject().put("pad", "x".repeat(600))); // > 8 KB
        drain();
        set(GlossomAdsFileBasedQueue.class, "queueRegistry", null);
        // With the registry nulled, the queue is obtained again from its file; 20 entries with the
        // first URL at the head show that contents and order survive.
        GlossomAdsFileBasedQueue back = GlossomAdsFileBasedQueue.Companion.getInstance("event", RuntimeEnvironment.getApplication());
        assertEquals(20, back.size());
        assertEquals(base + "/r5?0", back.peek().getString("url"));
    }

    @Test
    public void firstSendDefaultSendTypesAndGzip() throws Exception {
        T.sendEvent(base + "/hold6", new JSONObject());
        // Waits until /hold6 has reached the server, so the next send happens while it is in
        // flight.
        await(() -> hits.size() == 1); // a queued event in flight
        // This send does not wait behind the blocked queued event: it finishes first, and the
        // event queue still holds only /hold6.
        T.sendEvent(base + "/f6", "{\"a\":1}", true, null, 1, 0L);
        await(() -> events.contains("finish true"));
        assertArrayEquals(new String[] {"POST", "/f6", "{\"a\":1}"}, hits.get(1));
        assertEquals(1, q("event").size());
        hold.countDown();
        // Four events are start and finish for each of the two sends.
        await(() -> events.size() == 4 && q("event").isEmpty());
        // Queued entries below carry only a URL and maybe pramString; the method given to
        // initialize decides how they are sent: POST with pramString as the body, GET with no
        // body.
        T.initialize("POST");
        q("event").add(new JSONObject().put("url", base + "/d6").put("pramString", "{\"b\":2}"));
        T.onResume();
        await(() -> hits.size() == 3 && q("event").isEmpty());
        T.initialize("GET");
        q("event").add(new JSONObject().put("url", base + "/g6"));
        T.onResume();
        await(() -> hits.size() == 4 && q("event").isEmpty());
        assertArrayEquals(new String[] {"POST", "/d6", "{\"b\":2}"}, hits.get(2));
        assertArrayEquals(new String[] {"GET", "/g6", ""}, hits.get(3));
    }

    @Test
    public void loaderGetPostTimeoutOffline() throws Exception {
        // GET parameters are URL-encoded into the query, so "a b" arrives as q=a+b.
        GlossomAdsDataLoader get = new GlossomAdsDataLoader(null, base + "/l7", HttpMethod.GET, 5000, 5000, 0);
        get.setMParams(new HashMap<>(Map.of("q", "a b")));
        GlossomAdsResponse r = load(get);
        assertTrue(r.isSuccess());
        assertArrayEquals(new String[] {"GET", "/l7?q=a+b", ""}, hits.get(0));
        assertEquals(200, load(new GlossomAdsDataLoader(null, base + "/l7", HttpMethod.POST, "{\"x\":1}", 5000, 5000, 0)).getResponseCode());
        assertArrayEquals(new String[] {"POST", "/l7", "{\"x\":1}"}, hits.get(1));
        // The 200 ms timeout is far shorter than the blocked /hold7 answer, so the result is a
        // timeout and not a success; the request still counts as a hit.
        r = load(new GlossomAdsDataLoader(null, base + "/hold7", HttpMethod.GET, 200, 5000, 0));
        assertTrue(r.isTimeout() && !r.isSuccess());
        Context app = RuntimeEnvironment.getApplication();
        // With no active network the loader answers 503 without any request, so hits stays at 3.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        r = load(new GlossomAdsDataLoader(null, base + "/l7", HttpMethod.GET, 5000, 5000, 0));
        assertEquals(503, r.getResponseCode());
        assertEquals(3, hits.size());
    }

    /**
     * load() must return true, meaning the load started; the result then comes only through the
     * finish listener.
     */
    static GlossomAdsResponse load(GlossomAdsDataLoader loader) {
        List<GlossomAdsResponse> res = new CopyOnWriteArrayList<>();
        loader.setOnLoaderFinishListener(res::add);
        assertTrue(loader.load());
        await(() -> !res.isEmpty());
        return res.get(0);
    }

    static GlossomAdsFileBasedQueue q(String name) {
        // Looks up a queue by name; used only after setUp has initialized the tracker.
        return GlossomAdsFileBasedQueue.Companion.getInstance(name, null);
    }

    // runs the main looper and moves its clock along with real time
    static void await(BooleanSupplier done) {
        // Fails after 10 seconds of real time; each 5 ms pause is matched by 5 ms of looper time,
        // so delayed posts such as resend intervals come due.
        for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); LockSupport.parkNanos(5_000_000)) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    static void drain() throws Exception {
        // The test thread blocks on the latch while the handler runs the countdown, so the handler
        // has to run on a thread other than the test thread.
        Field f = GlossomAdsEventTracker.class.getDeclaredField("handler");
        f.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) f.get(null)).post(done::countDown);
        assertTrue(done.await(10, SECONDS));
    }

    /**
     * Sets a static field, which is why the target object is null.
     */
    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
