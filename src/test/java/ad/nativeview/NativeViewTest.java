/*
 * Checks native ad binding, view fading, the web bridges and display sizes on a 400×800 dp xxhdpi
 * screen, which is 1200×2400 px at density 3. Before each test a local HTTP server starts that
 * answers /ad.png with a 4×3 PNG and any other path with 404, keeping each requested path in hits.
 * Tests wait for images by idling the main looper until the views change, and drive fades with
 * idle, which runs queued tasks and moves the clock.
 */
package ad.nativeview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.SystemClock;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import net.nend.android.NendAdNative;
import net.nend.android.NendAdNativeViewHolder;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xxhdpi")
public class NativeViewTest {
    HttpServer server;
    String base;
    /**
     * Synchronized because the server's handler thread adds to it while the test reads it.
     */
    final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    Activity activity = Robolectric.setupActivity(Activity.class);
    FrameLayout root = new FrameLayout(activity);

    @Before
    public void start() throws Exception {
        BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.add(ex.getRequestURI().getPath());
            boolean ok = ex.getRequestURI().getPath().equals("/ad.png");
            // Any path but /ad.png gets 404; a length of -1 means no body is sent.
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? png.size() : -1);
            if (ok) ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        // Replaces $ in ad JSON, so '$/ad.png' becomes the server's /ad.png URL.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity.setContentView(root);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Tries up to 500 times, 10 ms apart, about five seconds, running main-looper tasks each time,
     * then fails if the condition still does not hold.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    int impressions, clicks;

    NendAdNative ad(String json) throws Exception {
        return new NendAdNative(new JSONObject(json.replace("$", base))) {
            @Override public void onImpression() { impressions++; super.onImpression(); }
            @Override public void onClick() { clicks++; super.onClick(); }
        };
    }

    NendAdNativeViewHolder holder(int left) {
        // Each item is 400×400 px and shifted right by left px, which decides how much of it lies
        // on the 1200 px wide screen.
        FrameLayout item = new FrameLayout(activity);
        root.addView(item, new FrameLayout.LayoutParams(400, 400));
        item.setTranslationX(left);
        NendAdNativeViewHolder h = new NendAdNativeViewHolder(item);
        TextView[] t = new TextView[5];
        for (int i = 0; i < 5; i++) item.addView(t[i] = new TextView(activity));
        h.titleTextView = t[0]; h.contentTextView = t[1]; h.actionTextView = t[2];
        h.promotionNameTextView = t[3]; h.prTextView = t[4];
        item.addView(h.adImageView = new ImageView(activity));
        item.addView(h.logoImageView = new ImageView(activity));
        shadowOf(getMainLooper()).idle();
        return h;
    }

    @Test
    public void bindFillsTextsAndImages() throws Exception {
        NendAdNativeViewHolder h = holder(0);
        h.contentTextView.setText("old");
        h.actionTextView.setVisibility(View.GONE);
        h.logoImageView.setImageDrawable(new ColorDrawable());
        new NativeAdBinder().bind(h, ad("{title:T,content:'',actionText:Go,promotionName:P,"
                + "adImageUrl:'$/ad.png',logoImageUrl:'$/gone.png'}"));
        // The empty content keeps old, the hidden action view gets no text although the JSON has
        // Go, and the PR view reads PR without any JSON field.
        assertEquals("T|old||P|PR", h.titleTextView.getText() + "|" + h.contentTextView.getText() + "|"
                + h.actionTextView.getText() + "|" + h.promotionNameTextView.getText() + "|" + h.prTextView.getText());
        // The ad image arrives from the server, and the logo, whose URL gets 404, ends with no
        // drawable instead of its earlier one.
        await(() -> h.adImageView.getDrawable() != null && h.logoImageView.getDrawable() == null);
        assertEquals(4, ((BitmapDrawable) h.adImageView.getDrawable()).getBitmap().getWidth());

        Bitmap cached = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        NendAdNative ad2 = ad("{adImageUrl:'$/cached.png'}");
        // A bitmap stored in the ad's cache for its image URL must be shown as that same object.
        ad2.setCache(base + "/cached.png", cached);
        NendAdNativeViewHolder h2 = holder(0);
        new NativeAdBinder().bind(h2, ad2);
        assertSame(cached, ((BitmapDrawable) h2.adImageView.getDrawable()).getBitmap());
        // Sorted and without repeats, the requests hold only /ad.png and /gone.png, so the cached
        // image was never fetched.
        assertEquals(Arrays.asList("/ad.png", "/gone.png"), new ArrayList<>(new TreeSet<>(hits)));
    }

    @Test
    public void clicksAndImpressions() throws Exception {
        NendAdNativeViewHolder h = holder(0);
        new NativeAdBinder().bind(h, ad("{clickUrl:'$/click',informationUrl:'$/info'}"));
        // A click on the item opens the click URL and calls onClick once.
        h.itemView.performClick();
        assertEquals(base + "/click", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, clicks);
        // The PR view opens the information URL with ACTION_VIEW instead; two pre-draw passes
        // below count only one impression.
        h.prTextView.performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + base + "/info", info.getAction() + " " + info.getDataString());
        h.itemView.getViewTreeObserver().dispatchOnPreDraw();
        h.itemView.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(1, impressions);

        // 1200 px wide screen: at 1100 only 100 of 400 px show
        NendAdNativeViewHolder off = holder(1100);
        NendAdNative ad2 = ad("{}");
        new NativeAdBinder().bind(off, ad2);
        off.itemView.getViewTreeObserver().dispatchOnPreDraw();
        assertFalse(ad2.isSentImpression());
        // After rebinding to ad3 and moving to 900, where 300 of 400 px show, only ad3 records an
        // impression, so ad2 no longer tracks this view.
        NendAdNative ad3 = ad("{}");
        new NativeAdBinder().bind(off, ad3);
        off.itemView.setTranslationX(900);
        off.itemView.getViewTreeObserver().dispatchOnPreDraw();
        assertTrue(ad3.isSentImpression());
        assertFalse(ad2.isSentImpression());
    }

    @Test
    public void viewFader() {
        View v = new View(activity);
        root.addView(v);
        List<String> seen = new ArrayList<>();
        ViewFader fader = new ViewFader();
        fader.setListener((t, hidden) -> seen.add(t == v ? "v" + hidden : "?"));
        // Traced: 900 ms after fadeOut(1) nothing has changed; by 2100 ms alpha is 0, visibility
        // is GONE (8) and the listener has seen v with false.
        fader.fadeOut(1, v);
        idle(900);
        assertEquals("1.0 0 []", state(v, seen));
        idle(1200);
        assertEquals("0.0 8 [vfalse]", state(v, seen));
        // fadeIn shows the view at once; 1100 ms later alpha is back to 1 and the listener got v
        // with true.
        fader.fadeIn(0, v, true);
        assertEquals(View.VISIBLE, v.getVisibility());
        idle(1100);
        assertEquals("1.0 0 [vfalse, vtrue]", state(v, seen));
        fader.fadeOut(0, v);
        idle(500);
        // show during a running fade-out leaves the view fully shown and visible; only alpha and
        // visibility are compared here.
        fader.show(v);
        idle(1500);
        assertEquals("1.0 0", state(v, seen).substring(0, 5));
        fader.fadeOut(1, v);
        // cancelAll right after fadeOut(1) keeps the view fully shown through the next 2500 ms.
        fader.cancelAll();
        idle(2500);
        assertEquals("1.0 0 [vfalse, vtrue, vfalse]", state(v, seen));
    }

    /**
     * Runs each main-looper task due before now plus ms, one at a time, then moves the clock to
     * exactly that end; at uptime 1000, idle(900) runs tasks up to 1900 and leaves the clock at
     * 1900.
     */
    static void idle(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        ShadowLooper l = shadowOf(getMainLooper());
        while (l.getNextScheduledTaskTime().toMillis() > 0 && l.getNextScheduledTaskTime().toMillis() <= end) {
            l.runOneTask();
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    static String state(View v, List<String> seen) {
        return v.getAlpha() + " " + v.getVisibility() + " " + seen;
    }

    @Test
    public void webBridges() throws Exception {
        LinkedBlockingQueue<AdEvent> q = new LinkedBlockingQueue<>();
        AdEvent.AdSpec spec = new AdEvent.AdSpec(3, "a1");
        AdClickBridge click = new AdClickBridge(q, spec);
        // Every bridge call adds one event to the shared queue in call order, and iterating the
        // queue reads them without removing them.
        click.onClickAd(); click.onClickClose(); click.onClickInformation();
        MraidBridge m = new MraidBridge(q, "m");
        m.close(); m.expand("e"); m.open("o"); m.playVideo("p"); m.resize("r");
        m.setOrientationProperties("s"); m.useCustomClose("true"); m.viewSource("<html>");
        VideoBridge video = new VideoBridge(q, spec);
        video.onClickAd(); video.setVideoRect("0,0,9,9");
        StringBuilder sb = new StringBuilder();
        for (AdEvent e : q) sb.append(e.type).append(' ').append(e.adInfo).append(' ').append(e.payload).append('\n');
        String a = spec.toString();
        // Only the ad clicks and the video rect carry the spec; the close and information clicks
        // carry no ad info, and the MRAID events carry the string m given to MraidBridge.
        assertEquals("CLICK_AD " + a + " null\nCLICK_CLOSE null null\nCLICK_INFORMATION null null\n"
                + "MRAID_CLOSE m null\nMRAID_EXPAND m e\nMRAID_OPEN m o\nMRAID_PLAY_VIDEO m p\nMRAID_RESIZE m r\n"
                + "MRAID_SET_ORIENTATION_PROPERTIES m s\nMRAID_USE_CUSTOM_CLOSE m true\nVIEW_SOURCE m <html>\n"
                + "CLICK_AD " + a + " null\nVIDEO_RECT " + a + " 0,0,9,9\n", sb.toString());

        String valid = "";
        // Only the exact lowercase none, portrait and landscape pass; a capital letter, empty,
        // null or any other word fails.
        for (String o : new String[]{"none", "portrait", "landscape", "Portrait", "", null, "up"})
            valid += MraidBridge.isValidOrientation(o) ? "y" : "n";
        assertEquals("yyynnnn", valid);

        File dest = new File(activity.getFilesDir(), "mraid.js");
        // The MRAID script is copied to the given path, and its text must define window.mraid.
        MraidBridge.copyMraidScript(activity, dest.getPath());
        assertTrue(new String(Files.readAllBytes(dest.toPath())).contains("window.mraid = {"));
    }

    @Test
    public void displaySizes() {
        Point real = DisplayUtil.getRealScreenSize(activity);
        Point usable = DisplayUtil.getScreenSize(activity);
        // Density 3 at xxhdpi turns 400×800 dp into 1200×2400 px and 300 dp into 900 px.
        assertEquals(new Point(1200, 2400), real);
        assertEquals(real, usable); // no navigation bar or cutout here
        assertEquals(900, DisplayUtil.dpToPx(300, activity));
    }
}
