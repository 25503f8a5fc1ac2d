/*
 * Turns MRAID commands from page script into AdEvent entries on the shared queue. Each entry is
 * tagged with this bridge's ad info and, where the script gives one, its raw string argument,
 * which is not parsed here. The class also copies the MRAID script asset and checks orientation
 * values.
 */
package ad.nativeview;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.util.concurrent.BlockingQueue;

import net.nend.android.internal.utilities.AssetsUtil;

public class MraidBridge extends WebBridge {

    public static void copyMraidScript(Context context, String dest) {
        // Copies the bundled asset named mraid.js to dest, using the context to reach the app's
        // assets.
        AssetsUtil.copyAssetsFile(context, "mraid.js", dest);
    }

    public static boolean isValidOrientation(String orientation) {
        // Only the exact lowercase values none, portrait and landscape pass; null or empty returns
        // false before equals is reached.
        return !TextUtils.isEmpty(orientation) && (orientation.equals("none")
                || orientation.equals("portrait")
                || orientation.equals("landscape"));
    }

    public MraidBridge(BlockingQueue<AdEvent> queue, String adInfo) {
        super(queue, adInfo);
    }

    /**
     * Page script calls these on a WebView background thread; adding to the blocking queue hands
     * the event to whichever thread drains it.
     */
    @JavascriptInterface
    public void close() {
        queue.add(new AdEvent(AdEvent.EventType.MRAID_CLOSE, adInfo));
    }

    @JavascriptInterface
    public void expand(String url) {
        queue.add(new AdEvent(AdEvent.EventType.MRAID_EXPAND, adInfo, url));
    }

    @JavascriptInterface
    public void open(String url) {
        queue.add(new AdEvent(AdEvent.EventType.MRAID_OPEN, adInfo, url));
    }

    @JavascriptInterface
    public void playVideo(String url) {
        queue.add(new AdEvent(AdEvent.EventType.MRAID_PLAY_VIDEO, adInfo, url));
    }

    @JavascriptInterface
    public void resize(String property) {
        queue.add(new AdEvent(AdEvent.EventType.MRAID_RESIZE, adInfo, property));
    }

    @JavascriptInterface
    public void setOrientationProperties(String property) {
        queue.add(new AdEvent(AdEvent.EventType.MRAID_SET_ORIENTATION_PROPERTIES, adInfo, property));
    }

    @JavascriptInterface
    public void useCustomClose(String customClose) {
        queue.add(new AdEvent(AdEvent.EventType.MRAID_USE_CUSTOM_CLOSE, adInfo, customClose));
    }
}
