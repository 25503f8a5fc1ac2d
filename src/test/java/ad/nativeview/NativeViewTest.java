package ad.nativeview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xxhdpi")
public class NativeViewTest {
    HttpServer server;
    String base;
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
            ex.sendResponseHeaders(ok ? 200 : 404, ok ? png.size() : -1);
            if (ok) ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity.setContentView(root);
    }

    @After
    public void stop() {
        server.stop(0);
    }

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
        assertEquals("T|old||P|PR", h.titleTextView.getText() + "|" + h.contentTextView.getText() + "|"
                + h.actionTextView.getText() + "|" + h.promotionNameTextView.getText() + "|" + h.prTextView.getText());
        await(() -> h.adImageView.getDrawable() != null && h.logoImageView.getDrawable() == null);
        assertEquals(4, ((BitmapDrawable) h.adImageView.getDrawable()).getBitmap().getWidth());

        Bitmap cached = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        NendAdNative ad2 = ad("{adImageUrl:'$/cached.png'}");
        ad2.setCache(base + "/cached.png", cached);
        NendAdNativeViewHolder h2 = holder(0);
        new NativeAdBinder().bind(h2, ad2);
        assertSame(cached, ((BitmapDrawable) h2.adImageView.getDrawable()).getBitmap());
        assertEquals(Arrays.asList("/ad.png", "/gone.png"), new ArrayList<>(new TreeSet<>(hits)));
    }

    @Test
    public void clicksAndImpressions() throws Exception {
        NendAdNativeViewHolder h = holder(0);
        new NativeAdBinder().bind(h, ad("{clickUrl:'$/click',informationUrl:'$/info'}"));
        h.itemView.performClick();
        assertEquals(base + "/click", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, clicks);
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
        NendAdNative ad3 = ad("{}");
        new NativeAdBinder().bind(off, ad3);
        off.itemView.setTranslationX(900);
        off.itemView.getViewTreeObserver().dispatchOnPreDraw();
        assertTrue(ad3.isSentImpression());
        assertFalse(ad2.isSentImpression());
    }
}
