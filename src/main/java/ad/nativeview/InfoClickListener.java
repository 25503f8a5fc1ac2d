/*
 * Forwards a tap on the information view to the bound ad, passing along the tapped view's context.
 */
package ad.nativeview;

import android.view.View;

class InfoClickListener implements View.OnClickListener {
    final NativeAdBinder binder;

    InfoClickListener(NativeAdBinder binder) {
        this.binder = binder;
    }

    @Override
    public void onClick(View v) {
        binder.ad.onClickInformation(v.getContext());
    }
}
