/*
 * Base for the script bridges. It holds the shared event queue and ad info string, and it queues a
 * VIEW_SOURCE event with whatever page source string the script passes.
 */
package ad.nativeview;

import android.webkit.JavascriptInterface;

import java.util.concurrent.BlockingQueue;

public class WebBridge {
    final BlockingQueue<AdEvent> queue;
    final String adInfo;

    WebBridge(BlockingQueue<AdEvent> queue, String adInfo) {
        this.queue = queue;
        this.adInfo = adInfo;
    }

    @JavascriptInterface
    public void viewSource(String viewSource) {
        queue.add(new AdEvent(AdEvent.EventType.VIEW_SOURCE, adInfo, viewSource));
    }
}
