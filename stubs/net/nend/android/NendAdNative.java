// Stand-in for the ad network's SDK class net.nend.android.NendAdNative (the SDK is not served
// here): one native ad read from the ad server's JSON, with the members the project calls.
package net.nend.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import cache.BitmapCache;

public class NendAdNative {

    /** How a bitmap of the ad reaches its caller. */
    public interface Callback {
        void onSuccess(Bitmap bitmap);

        void onFailure(Exception e);
    }

    private static final String TAG = "NendAdNative";

    private final String titleText;
    private final String contentText;
    private final String promotionUrl;
    private final String promotionName;
    private final String actionText;
    private final String adImageUrl;
    private final String logoImageUrl;
    private final String clickUrl;
    private final String informationUrl;
    private boolean sentImpression;

    public NendAdNative(JSONObject json) {
        titleText = json.optString("title");
        contentText = json.optString("content");
        promotionUrl = json.optString("promotionUrl");
        promotionName = json.optString("promotionName");
        actionText = json.optString("actionText");
        adImageUrl = json.optString("adImageUrl");
        logoImageUrl = json.optString("logoImageUrl");
        clickUrl = json.optString("clickUrl");
        informationUrl = json.optString("informationUrl");
    }

    public String getTitleText() {
        return titleText;
    }

    public String getContentText() {
        return contentText;
    }

    public String getPromotionUrl() {
        return promotionUrl;
    }

    public String getPromotionName() {
        return promotionName;
    }

    public String getActionText() {
        return actionText;
    }

    public String getAdImageUrl() {
        return adImageUrl;
    }

    public String getLogoImageUrl() {
        return logoImageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    /** The ad's images are kept in the app's bitmap cache, under their url. */
    public Bitmap getCache(String url) {
        return BitmapCache.getBitmap(url);
    }

    public void setCache(String url, Bitmap bitmap) {
        BitmapCache.putBitmap(url, bitmap);
    }

    public boolean isSentImpression() {
        return sentImpression;
    }

    public void onImpression() {
        if (!sentImpression) {
            sentImpression = true;
            Log.i(TAG, "impression: " + titleText);
        }
    }

    public void onClick() {
        Log.i(TAG, "click: " + clickUrl);
    }

    /** Opens the ad's information page. */
    public void onClickInformation(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(informationUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
