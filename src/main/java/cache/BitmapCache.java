package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Cache for Bitmap */
public class BitmapCache {

  private static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
  /**
   * One eighth of the heap limit; a 256 MB heap gives 262144 KB, so the cache holds 32768 KB.
   */
  private static final int cacheSizeKb = maxMemoryKb / 8;
  private static LruCache<String, Bitmap> bitmapCache = new BitmapLruCache(cacheSizeKb);

  public static void putBitmap(String url, Bitmap bitmap) {
    // Cache using the url as a key
    Bitmap cache = getBitmap(url);
    // Cache the display image
    if (cache == null || cache.isRecycled()) {
      bitmapCache.put(url, bitmap);
    }
  }

  public static Bitmap getBitmap(String url) {
    // Get the cache bitmap using the url
    Bitmap bitmap = bitmapCache.get(url);
    // A recycled bitmap can no longer be drawn, so it is evicted and reported as a miss.
    if (bitmap != null && bitmap.isRecycled()) {
      bitmapCache.remove(url);
      return null;
    } else {
      return bitmap;
    }
  }
}
