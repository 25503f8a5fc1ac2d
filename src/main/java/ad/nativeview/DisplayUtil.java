/*
 * Converts dp values to pixels using the display density and reports the activity's screen size in
 * pixels. On Android R and later it uses window metrics, and on older versions it uses the Display
 * calls. getScreenSize removes navigation bar and cutout insets or uses Display.getSize, while
 * getRealScreenSize keeps the full window bounds or uses Display.getRealSize. Both results then
 * pass through adjustPoint, which leaves them unchanged.
 */
package ad.nativeview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowMetrics;

public class DisplayUtil {

    public static int dpToPx(int dp, Context context) {
        // The product is truncated toward zero: 5 dp at density 1.5 gives 7.5, returned as 7.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    private static float pxToDp(int px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static Point getScreenSize(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            // Insets are read ignoring visibility, so a hidden navigation bar still shrinks the
            // result.
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
            // Both sides are summed so each axis loses its total: a 1080-wide bound with left 0
            // and right 126 yields 954.
            int insetsWidth = insets.right + insets.left;
            int insetsHeight = insets.top + insets.bottom;

            Rect bounds = windowMetrics.getBounds();
            Point size = new Point(bounds.width() - insetsWidth, bounds.height() - insetsHeight);

            adjustPoint(size, activity);
            return size;
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point(0, 0);
            display.getSize(size);

            adjustPoint(size, activity);

            return size;
        }
    }

    public static Point getRealScreenSize(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();

            Point size = new Point(windowMetrics.getBounds().width(), windowMetrics.getBounds().height());

            adjustPoint(size, activity);
            return size;
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point(0, 0);
            display.getRealSize(size);

            adjustPoint(size, activity);

            return size;
        }
    }

    // Currently applies no adjustment.
    private static void adjustPoint(Point p, Activity activity) {
    }
}
