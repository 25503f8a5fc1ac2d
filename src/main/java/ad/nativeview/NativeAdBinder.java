/*
 * Fills a native ad view holder with an ad's texts and images and wires it for clicks and
 * impression tracking. bind sets only visible, non-empty fields and loads images from the ad's
 * bitmap cache or the shared AsyncLoader. It then calls activate, which installs the click
 * listeners and a pre-draw impression listener. A static weak map from each view to its pre-draw
 * listener lets a later binding of that view remove an earlier listener, and a static lock
 * serializes bitmap decoding across binders. The listeners read the binder's last activated ad and
 * view.
 */
package ad.nativeview;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.WeakHashMap;

import util.AdLog;
import ad.util.AsyncLoader;
import net.nend.android.NendAdNative;
import net.nend.android.NendAdNativeViewHolder;

public class NativeAdBinder {
    NendAdNative ad;
    View adView;

    private View.OnClickListener clickListener = new AdClickListener(this);
    private View.OnClickListener infoClickListener = new InfoClickListener(this);

    private ViewTreeObserver.OnPreDrawListener impressionListener = new ImpressionListener(this);

    /**
     * Used by BitmapResponse as the monitor that makes bitmap decodes run one at a time.
     */
    static final Object[] decodeLock = new Object[0];

    /**
     * Static, so it spans all binders; weak keys let a discarded view's entry be collected along
     * with the view.
     */
    static WeakHashMap<View, ViewTreeObserver.OnPreDrawListener> preDrawListeners = new WeakHashMap<>();

    private AsyncLoader.RequestHolder<Bitmap> createBitmapRequest(String url) {
        return new AsyncLoader.RequestHolder<>(new BitmapResponse(this, url));
    }

    public void bind(NendAdNativeViewHolder holder, NendAdNative nendAd) {
        if (nendAd == null) return;

        setText(holder.titleTextView, nendAd.getTitleText());
        setText(holder.contentTextView, nendAd.getContentText());
        setText(holder.promotionUrlTextView, nendAd.getPromotionUrl());
        setText(holder.promotionNameTextView, nendAd.getPromotionName());
        // The PR text comes from the holder itself, not from the ad.
        setText(holder.prTextView, holder.prText);
        setText(holder.actionTextView, nendAd.getActionText());

        loadImage(holder.adImageView, nendAd.getAdImageUrl(), nendAd);
        loadImage(holder.logoImageView, nendAd.getLogoImageUrl(), nendAd);
        // Runs right after the image loads are started, without waiting for them, because those
        // loads finish asynchronously.
        activate(holder.itemView, holder.prTextView, nendAd);
    }

    private void setText(TextView target, String text) {
        // Missing or non-visible views and empty text are skipped, so the view keeps whatever text
        // it already had.
        if (target != null && target.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(text)) {
            target.setText(text);
        }
    }

    private void loadImage(ImageView target, String url, NendAdNative nendAd) {
        if (target != null && target.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(url)) {
            loadBitmap(url, nendAd, new ImageViewCallback(this, target));
        }
    }

    public void loadBitmap(final String url, NendAdNative nendAd, NendAdNative.Callback callback) {
        Bitmap bitmap = nendAd.getCache(url);
        // A recycled cached bitmap counts as a miss and is fetched again; a hit calls back at once
        // on the caller's thread.
        if (bitmap != null && !bitmap.isRecycled()) {
            callback.onSuccess(bitmap);
        } else {
            AsyncLoader loader = AsyncLoader.getInstance();
            final BitmapLoadCallback bitmapCallback = new BitmapLoadCallback(this, callback, nendAd, url);
            // On completion BitmapLoadCallback stores the new bitmap in the ad's cache under the
            // url.
            loader.execute(createBitmapRequest(url), bitmapCallback);
        }
    }

    public void activate(View adView, final TextView infoTextView, NendAdNative ad) {
        if (adView == null || infoTextView == null || ad == null) {
            AdLog.debug("Parameter is invalid for activateAd.");
            return;
        }

        // Removes an impression listener left on this view by an earlier binding, so each view
        // keeps at most one registered.
        ViewTreeObserver.OnPreDrawListener listener = preDrawListeners.get(adView);
        if (listener != null) {
            ViewTreeObserver vto = adView.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.removeOnPreDrawListener(listener);
            }
            preDrawListeners.remove(adView);
        }

        this.ad = ad;
        this.adView = adView;
        adView.setOnClickListener(clickListener);
        infoTextView.setOnClickListener(infoClickListener);
        // An ad that has already sent its impression gets no listener, and neither does a view
        // whose observer is dead.
        if (!this.ad.isSentImpression() && adView.getViewTreeObserver().isAlive()) {
            adView.getViewTreeObserver().addOnPreDrawListener(impressionListener);
            preDrawListeners.put(adView, impressionListener);
        }
    }

    public static boolean isViewVisible(View root, View adView, int minPercentage) {
        Rect visibleRect = new Rect();
        // A null or non-visible ad view fails, as does a root view that has no parent.
        if (adView == null || adView.getVisibility() != View.VISIBLE || root != null && root.getParent() == null) {
            return false;
        }
        if (!adView.getGlobalVisibleRect(visibleRect)) {
            return false; // not visible at all
        }
        // Areas are multiplied as longs so the products below cannot overflow int. For a 100x200
        // view with 100x100 visible at 50 percent, 10000*100 >= 20000*50 holds, so exactly half
        // passes.
        long visible = (long) visibleRect.height() * (long) visibleRect.width();
        long measure = (long) adView.getHeight() * (long) adView.getWidth();
        // A zero-area view never passes, even though 0 >= 0 would.
        return measure > 0 && (visible * 100) >= (measure * minPercentage);
    }
}
