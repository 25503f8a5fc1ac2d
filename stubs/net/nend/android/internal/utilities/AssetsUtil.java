// Stand-in for the ad network's SDK class net.nend.android.internal.utilities.AssetsUtil (the SDK
// is not served here): copies a file of the app's assets to a file path.
package net.nend.android.internal.utilities;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtil {

    public static void copyAssetsFile(Context context, String name, String dest) {
        try (InputStream in = context.getAssets().open(name);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e("AssetsUtil", "Failed to copy " + name + " to " + dest, e);
        }
    }
}
