/*
 * Receives the result of an asynchronous bitmap load and hands it to a native ad callback, caching
 * each successful bitmap on the ad under the given key.
 */
package ad.nativeview;

import android.graphics.Bitmap;

import exception.AdException;
import ad.util.AsyncLoader;
import net.nend.android.NendAdNative;
import net.nend.android.internal.utilities.c_2;

class BitmapLoadCallback implements AsyncLoader.ResultCallback<Bitmap> {
    final NendAdNative.Callback callback;
    final NendAdNative nendAd;
    final String cacheKey;

    BitmapLoadCallback(NativeAdBinder binder, NendAdNative.Callback callback, NendAdNative nendAd, String cacheKey) {
        this.callback = callback;
        this.nendAd = nendAd;
        this.cacheKey = cacheKey;
    }

    @Override
    public void onResult(Bitmap result, Exception exception) {
        // A null bitmap is the only failure signal checked, because the exception argument is
        // never read, so every failure reaches the callback as the same unexpected-error
        // AdException.
        if (result != null) {
            callback.onSuccess(result);
            nendAd.setCache(cacheKey, result);
        } else {
            callback.onFailure(new AdException(c_2.ERR_UNEXPECTED));
        }
    }
}
