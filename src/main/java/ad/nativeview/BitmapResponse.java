/*
 * Decodes downloaded bytes into a Bitmap for the async loader and supplies the URL it should
 * fetch.
 */
package ad.nativeview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import util.AdLog;
import ad.util.AsyncLoader;
import net.nend.android.internal.utilities.c_2;

class BitmapResponse implements AsyncLoader.ResponseParser<Bitmap> {
    final String url;

    BitmapResponse(NativeAdBinder binder, String url) {
        this.url = url;
    }

    @Override
    public Bitmap makeResponse(byte[] data) {
        Bitmap bitmap = null;
        // Null data skips decoding and yields a null bitmap, which the result callback reports as
        // a failure.
        if (data != null) {
            try {
                // The binder's static lock makes decodes from every instance run one at a time.
                synchronized (NativeAdBinder.decodeLock) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            } catch (OutOfMemoryError e) {
                System.gc();
                AdLog.error(c_2.ERR_HTTP_REQUEST, e);
            } catch (IllegalStateException e) {
                AdLog.error(c_2.ERR_HTTP_REQUEST, e);
            }
        }
        return bitmap;
    }

    @Override
    public String getRequestUrl() {
        return url;
    }
}
