/*
 * Caches bitmaps in an LruCache that measures each entry in whole kilobytes, so maxSize is a
 * kilobyte budget.
 */
package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

class BitmapLruCache extends LruCache<String, Bitmap> {

  BitmapLruCache(int maxSize) {
    super(maxSize);
  }

  @Override
  protected int sizeOf(String key, Bitmap value) {
    return value.getByteCount() / 1024;
  }
}
