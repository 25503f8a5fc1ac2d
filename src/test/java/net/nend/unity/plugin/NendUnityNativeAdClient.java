package net.nend.unity.plugin;

import cache.NativeAdapterDetector;

/** Calls the detector from a class named as one of the adapters it looks for. */
public class NendUnityNativeAdClient {
    /**
     * Its package and class name make the detector answer true when called from here.
     */
    public static boolean detect() {
        return NativeAdapterDetector.isNendAdapterLoaded();
    }
}
