package ad.nativeview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call of a web bridge: what happened, for which ad (adInfo) and with what argument (payload).
 */
public class AdEvent {

    public enum EventType {
        CLICK_AD,
        CLICK_CLOSE,
        CLICK_INFORMATION,
        MRAID_CLOSE,
        MRAID_EXPAND,
        MRAID_OPEN,
        MRAID_PLAY_VIDEO,
        MRAID_RESIZE,
        MRAID_SET_ORIENTATION_PROPERTIES,
        MRAID_USE_CUSTOM_CLOSE,
        VIEW_SOURCE,
        VIDEO_RECT
    }

    /**
     * Shared instances for events that carry no ad info and no payload.
     */
    public static final AdEvent CLICK_CLOSE = new AdEvent(EventType.CLICK_CLOSE, null);
    public static final AdEvent CLICK_INFORMATION = new AdEvent(EventType.CLICK_INFORMATION, null);

    public final EventType type;
    public final String adInfo;
    public final String payload;

    /**
     * An event with no payload.
     */
    public AdEvent(EventType type, String adInfo) {
        this(type, adInfo, null);
    }

    public AdEvent(EventType type, String adInfo, String payload) {
        this.type = type;
        this.adInfo = adInfo;
        this.payload = payload;
    }

    /**
     * The ad a bridge reports for; its toString() is the adInfo of the bridge's events.
     */
    public static class AdSpec {
        public final int spotId;
        public final String adId;

        public AdSpec(int spotId, String adId) {
            this.spotId = spotId;
            this.adId = adId;
        }

        @Override
        public String toString() {
            try {
                // Example: spot 5 and ad "a1" give {"spotId":5,"adId":"a1"}. A null adId leaves
                // that key out.
                return new JSONObject().put("spotId", spotId).put("adId", adId).toString();
            } catch (JSONException e) {
                // put throws only on a null key or a non-finite number, and neither occurs here.
                throw new IllegalStateException(e);
            }
        }
    }
}
