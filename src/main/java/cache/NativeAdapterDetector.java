/*
 * Tells whether the current call comes through one of a fixed set of adapter classes by checking
 * the calling thread's stack. Each private enum joins a package prefix to simple class names. The
 * list below gathers the eleven resulting names when the class loads, and isNendAdapterLoaded
 * matches stack frames against them. The answer depends on the call chain at that moment.
 */
package cache;

import java.util.Arrays;
import java.util.List;

public class NativeAdapterDetector {

  /**
   * Built once when the class loads, so a new enum constant has no effect until its getClassName()
   * is also added here.
   */
  private static final List<String> adapterClassNames =
      Arrays.asList(
          AdMobNendAdapter.NATIVE_AD.getClassName(),
          AdMobNendAdapter.NATIVE_VIDEO_AD.getClassName(),
          AdobeAirAdapter.NATIVE_VIDEO_AD.getClassName(),
          AdobeAirAdapter.NATIVE_AD.getClassName(),
          NendPluginAdapter.NATIVE_AD.getClassName(),
          NendPluginAdapter.NATIVE_VIDEO_AD.getClassName(),
          NendReactAdapter.NATIVE_AD.getClassName(),
          NendReactAdapter.NATIVE_VIDEO_AD.getClassName(),
          NendUnityAdapter.NATIVE_VIDEO_AD.getClassName(),
          NendUnityAdapter.NATIVE_AD.getClassName(),
          NendModuleAdapter.NATIVE_AD.getClassName());

  /**
   * Returns true at the first frame whose class name contains any listed name. It returns false
   * when no frame matches, as for calls made from outside those classes.
   */
  public static boolean isNendAdapterLoaded() {
    StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
    for (StackTraceElement element : stackTraceElements) {
      for (String adapterClassName : adapterClassNames) {
        // This is a substring test rather than equality, so nested and anonymous classes of a
        // listed class also match, e.g. com.google.ads.mediation.nend.NativeAdLoader$1.
        if (element.getClassName().contains(adapterClassName)) {
          return true;
        }
      }
    }
    return false;
  }

  private enum AdMobNendAdapter {
    NATIVE_VIDEO_AD("NativeVideoAdLoader"),
    NATIVE_AD("NativeAdLoader");

    private final String className;

    AdMobNendAdapter(String className) {
      this.className = className;
    }

    public String getClassName() {
      // Yields com.google.ads.mediation.nend.NativeAdLoader for NATIVE_AD. The prefix separates
      // this adapter from the others that use the same simple names.
      return "com.google.ads.mediation.nend." + className;
    }
  }

  private enum AdobeAirAdapter {
    NATIVE_VIDEO_AD("NativeVideoAdLoader"),
    NATIVE_AD("NativeAdLoader");

    private final String className;

    AdobeAirAdapter(String className) {
      this.className = className;
    }

    public String getClassName() {
      return "net.nend.android.adobeair." + className;
    }
  }

  private enum NendPluginAdapter {
    NATIVE_VIDEO_AD("NativeVideoAdLoader"),
    NATIVE_AD("NativeAdLoader");

    private final String className;

    NendPluginAdapter(String className) {
      this.className = className;
    }

    public String getClassName() {
      return "net.nend.nendplugin." + className;
    }
  }

  private enum NendReactAdapter {
    NATIVE_VIDEO_AD("NendVideoNativeAdModule"),
    NATIVE_AD("NendNativeAdModule");

    private final String className;

    NendReactAdapter(String className) {
      this.className = className;
    }

    public String getClassName() {
      return "net.nend.reactmodule." + className;
    }
  }

  private enum NendUnityAdapter {
    NATIVE_VIDEO_AD("NativeVideoAdLoader"),
    NATIVE_AD("NendUnityNativeAdClient");

    private final String className;

    NendUnityAdapter(String className) {
      this.className = className;
    }

    public String getClassName() {
      return "net.nend.unity.plugin." + className;
    }
  }

  private enum NendModuleAdapter {
    NATIVE_AD("NendNativeAdClient");

    private final String className;

    NendModuleAdapter(String className) {
      this.className = className;
    }

    public String getClassName() {
      return "net.nend.NendModule." + className;
    }
  }
}
