/*
 * Turns ad taps and video position reports from page script into AdEvent entries on the shared
 * queue, with the position string queued as given.
 */
package ad.nativeview;

import android.webkit.JavascriptInterface;

import java.util.concurrent.BlockingQueue;

public class VideoBridge extends WebBridge {

    public VideoBridge(BlockingQueue<AdEvent> queue, AdEvent.AdSpec spec) {
        super(queue, spec.toString());
    }

    @JavascriptInterface
    public void onClickAd() {
        queue.add(new AdEvent(AdEvent.EventType.CLICK_AD, adInfo));
    }

    @JavascriptInterface
    public void setVideoRect(String position) {
        queue.add(new AdEvent(AdEvent.EventType.VIDEO_RECT, adInfo, position));
    }
}
