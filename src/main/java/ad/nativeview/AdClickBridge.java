/*
 * Turns ad, close and information taps from page script into AdEvent entries on the shared queue;
 * only the ad tap builds a new event with this bridge's ad info.
 */
package ad.nativeview;

import android.webkit.JavascriptInterface;

import java.util.concurrent.BlockingQueue;

public class AdClickBridge extends WebBridge {

    /**
     * The spec is reduced to its toString() once, and that string is stored as adInfo.
     */
    public AdClickBridge(BlockingQueue<AdEvent> queue, AdEvent.AdSpec spec) {
        super(queue, spec.toString());
    }

    @JavascriptInterface
    public void onClickAd() {
        queue.add(new AdEvent(AdEvent.EventType.CLICK_AD, adInfo));
    }

    @JavascriptInterface
    public void onClickClose() {
        queue.add(AdEvent.CLICK_CLOSE);
    }

    @JavascriptInterface
    public void onClickInformation() {
        queue.add(AdEvent.CLICK_INFORMATION);
    }
}
