/*
 * Launches Insectivore with ShadowInsectivore in place and prints what it holds after resume:
 * version, density, connection, the content view's children, two private fields and the reward
 * bridge field. Nothing is asserted.
 */
package jp.prinolio.insectivore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import android.view.ViewGroup;

/** Starts the app in Robolectric, the host here: create, start and resume, then what it holds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsectivore.class, instrumentedPackages = "jp.prinolio.insectivore")
public class AppLauncher {
    @Test
    public void launch() {
        Insectivore activity = Robolectric.buildActivity(Insectivore.class).create().start().resume().get();
        // The first child of the activity's content frame is printed along with the count.
        ViewGroup content = activity.findViewById(android.R.id.content);
        // ReflectionHelpers reads the private fields by their exact names, so renaming them breaks
        // this output.
        System.out.println("Insectivore started: version " + Insectivore.getVersionNnmber()
                + ", density " + Insectivore.getDeviceDensity()
                + ", connected " + Insectivore.isConnected(activity)
                + ", content views " + content.getChildCount() + " (" + content.getChildAt(0) + ")"
                + ", products " + ReflectionHelpers.getField(activity, "_produltlist")
                + ", billing client " + ReflectionHelpers.getField(activity, "billingClient")
                + ", reward bridge " + activity.mAdfurikunBridge);
    }
}
