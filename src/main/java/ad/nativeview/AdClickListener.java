/*
 * Handles a tap on the ad view by opening the bound ad's click URL with the tapped view's context,
 * then reporting the click to the ad.
 */
package ad.nativeview;

import android.view.View;

import ad.util.UrlOpener;

class AdClickListener implements View.OnClickListener {
    final NativeAdBinder binder;

    AdClickListener(NativeAdBinder binder) {
        this.binder = binder;
    }

    @Override
    public void onClick(final View v) {
        UrlOpener.open(v.getContext(), binder.ad.getClickUrl());
        binder.ad.onClick();
    }
}
