/*
 * Shows a loaded bitmap in the target ImageView, or clears its drawable on failure so no earlier
 * image stays visible.
 */
package ad.nativeview;

import android.graphics.Bitmap;
import android.widget.ImageView;

import net.nend.android.NendAdNative;

class ImageViewCallback implements NendAdNative.Callback {
    final ImageView imageView;

    ImageViewCallback(NativeAdBinder binder, ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onFailure(Exception result) {
        imageView.setImageDrawable(null);
    }

    @Override
    public void onSuccess(Bitmap result) {
        imageView.setImageBitmap(result);
    }
}
