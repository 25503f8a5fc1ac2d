/*
 * Replaces the three static native callbacks of Insectivore with code that appends a label to
 * calls, so tests can check which callbacks ran and, for products, with what count. The list is
 * static and is not cleared here.
 */
package jp.prinolio.insectivore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the game's native library: records each native call. */
@Implements(Insectivore.class)
public class ShadowInsectivore extends ShadowActivity {
    static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void nativeAppFinished() {
        calls.add("appFinished");
    }

    @Implementation
    protected static void nativeProductFinished(int count) {
        calls.add("product " + count);
    }

    @Implementation
    protected static void nativeSocialFinished() {
        calls.add("social");
    }
}
