/*
 * Checks before each draw whether at least half of the bound ad view's area is visible. Once it
 * is, it reports an impression and unregisters itself from the view tree and from the binder's
 * shared listener map.
 */
package ad.nativeview;

import android.view.View;
import android.view.ViewTreeObserver;

class ImpressionListener implements ViewTreeObserver.OnPreDrawListener {
    final NativeAdBinder binder;

    ImpressionListener(NativeAdBinder binder) {
        this.binder = binder;
    }

    @Override
    public boolean onPreDraw() {
        final View root = binder.adView.getRootView();
        if (NativeAdBinder.isViewVisible(root, binder.adView, 50)) {
            binder.ad.onImpression();
            if (binder.adView.getViewTreeObserver().isAlive()) {
                binder.adView.getViewTreeObserver().removeOnPreDrawListener(this);
                NativeAdBinder.preDrawListeners.remove(binder.adView);
            }
        }
        // Returning true lets every draw go ahead whether or not the check passed.
        return true;
    }
}
