/*
 * Each test launches a fresh Insectivore through a full setup, with ShadowInsectivore recording
 * the calls the app makes. The test then drives the app's static entry points and checks the
 * intents, alarms, notifications, billing answers and recorded calls they produce.
 */
package jp.prinolio.insectivore;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsectivore.class, instrumentedPackages = "jp.prinolio.insectivore")
public class InsectivoreTest {
    private ActivityController<Insectivore> controller;
    private Insectivore activity;

    @Before
    public void launch() {
        // The static frame is cleared so this launch does not find one left by an earlier test.
        ReflectionHelpers.setStaticField(Insectivore.class, "_framelayout", null);
        // calls is static too; clearing it leaves each test only its own records.
        ShadowInsectivore.calls.clear();
        // setup runs the whole launch through create, start and resume.
        controller = Robolectric.buildActivity(Insectivore.class).setup();
        activity = controller.get();
    }

    @Test
    public void launchAddsFrameAndBillingThatDestroyEnds() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout frame = (FrameLayout) content.getChildAt(0);
        // The frame added on launch has a transparent background.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) frame.getBackground()).getColor());
        BillingClient client = ReflectionHelpers.getField(activity, "billingClient");
        Insectivore.purchase(Insectivore.PRODUCT_1);
        shadowOf(getMainLooper()).idle();
        // After a purchase and a full pause, resume, stop and destroy cycle, the billing client
        // must answer SERVICE_DISCONNECTED, so destroy ended its connection.
        controller.pause().resume().pause().stop().destroy();
        BillingFlowParams params = BillingFlowParams.newBuilder().build();
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                client.launchBillingFlow(activity, params).getResponseCode());
    }

    @Test
    public void backKeyFinishesTheApp() {
        // Back is consumed, and the only recorded call is appFinished.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Collections.singletonList("appFinished"), ShadowInsectivore.calls);
    }

    @Test
    public void purchaseGivesProductsOnlyWhenPaid() {
        // Traced: a purchase with no outcome set and one set to PENDING give nothing; PURCHASED
        // for PRODUCT_1 records product 1, and for PRODUCT_2 records product 5.
        Insectivore.purchase(Insectivore.PRODUCT_1);
        shadowOf(getMainLooper()).idle();
        BillingClient.completeNextFlowForTest(Purchase.PurchaseState.PENDING);
        Insectivore.purchase(Insectivore.PRODUCT_1);
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowInsectivore.calls.isEmpty());
        BillingClient.completeNextFlowForTest(Purchase.PurchaseState.PURCHASED);
        Insectivore.purchase(Insectivore.PRODUCT_1);
        shadowOf(getMainLooper()).idle();
        BillingClient.completeNextFlowForTest(Purchase.PurchaseState.PURCHASED);
        Insectivore.purchase(Insectivore.PRODUCT_2);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("product 1", "product 5"), ShadowInsectivore.calls);
    }

    @Test
    public void twitterPostGivesBonusOnce() {
        ShadowActivity shadow = shadowOf(activity);
        // The message is percent-encoded, a space becoming %20, into the URL of the started
        // activity.
        Insectivore.twitter("hello world", true, 0);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals("twitter://post?message=hello%20world", started.intent.getDataString());
        // Two RESULT_OK results for one post give the social bonus only once, and a later post
        // passed false gives none.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        Insectivore.twitter("again", false, 0);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList("social"), ShadowInsectivore.calls);
    }

    @Test
    public void lineOpensOnlyWhenInstalled() {
        // Nothing starts until the package jp.naver.line.android is installed.
        Insectivore.line("a b*-");
        assertNull(shadowOf(activity).getNextStartedActivity());
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.applicationInfo = new ApplicationInfo();
        line.applicationInfo.packageName = line.packageName;
        shadowOf(activity.getPackageManager()).installPackage(line);
        Insectivore.line("a b*-");
        // Encoded, a b*- becomes a+b%2a%2d: the space turns into +, and * and - into lowercase hex
        // escapes.
        assertEquals("line://msg/text/a+b%2a%2d", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void launchUrlViewsTheUrl() {
        // The URL is opened with ACTION_VIEW as given.
        Insectivore.launchUrl("https://example.com/page");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/page", started.getDataString());
    }

    @Test
    public void localNotificationIsShownWhenItsAlarmFires() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        long before = ShadowSystem.currentTimeMillis();
        // Delay 60 puts the alarm at least 60,000 ms ahead; 7 is the notification id.
        Insectivore.showLocalNotification("Come back!", 60, 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000);
        // Firing the alarm's PendingIntent and idling the main looper shows notification 7 with
        // the message in its android.text extra.
        alarm.operation.send();
        shadowOf(getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Come back!", shadowOf(nm).getNotification(7).extras.getString("android.text"));
        // Cancelling id 7 removes the scheduled alarm.
        Insectivore.cancelLocalNotification(7);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void deviceFacts() {
        // Density must match the display metrics exactly, with a delta of 0.
        assertEquals(activity.getResources().getDisplayMetrics().density, Insectivore.getDeviceDensity(), 0f);
        assertEquals("1.0", Insectivore.getVersionNnmber());
        assertTrue(Insectivore.isConnected(activity));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Insectivore.isConnected(activity));
        // Both getters hand back the launched activity.
        assertEquals(activity, Insectivore.getActivity());
        assertEquals(activity, Insectivore.getContext());
    }
}
