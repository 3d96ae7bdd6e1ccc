/*
 * Robolectric tests of how the app handles push messages, each run against the local server that
 * AppHarness starts before every test and stops after it. `push` hands a RemoteMessage straight to
 * MyFirebaseMessagingService and then drains the main looper, so any dialog or broadcast it causes
 * exists before the test looks. `texts` walks a dialog's view tree to find the strings it shows.
 * The tests cover several cases: the equipment dialog opening DeviceDetailActivity, a message with
 * no notification part sending no broadcast, the dialog's negative button, every screen in
 * `screens()` showing the dialog while in front or after a pause and resume, and token refresh
 * subscribing the empty topic.
 */
package com.selletra.powerpanelenterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.monitor.UiHelper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.selletra.powerpanelenterpriseapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    /**
     * A fresh service is set up on every call. A null title builds a message with no notification
     * part at all, only data, while a non-null title keeps whatever body is given, null included.
     * Idling the main looper runs the work the service posted, so the caller can inspect dialogs
     * and broadcasts right away.
     */
    static void push(String title, String body, Map<String, String> data) {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(title == null ? null : new RemoteMessage.Notification(title, body), data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collection starts at the window's decor view, so the dialog's title, message and button
     * labels all end up in one list, in view-tree order.
     */
    static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View view, List<String> out) {
        // Only visible TextViews count. Buttons are TextView subclasses, so their labels are
        // collected too.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Depth-first recursion over every child, in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void pushShowsEquipmentDialogThatOpensTheDevice() throws Exception {
        // The logged-in tab screen is kept so that the activity started from the dialog can be
        // read from its shadow.
        MainTabActivity tab = AppHarness.login("admin", "admin123");

        // The data keys eqp_sid and map_sid are expected back as the inputDeviceId and inputMapId
        // extras of the started screen.
        push("UPS alarm", "UPS 01 is on battery", Map.of("eqp_sid", "DEV-UPS-01", "map_sid", "MAP-02"));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no equipment dialog", dialog);
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog).contains("UPS alarm"));
        assertTrue(texts(dialog).contains("UPS 01 is on battery"));

        // The positive button is the one that should open the device. The looper is idled so the
        // start request is recorded before it is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(DeviceDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("DEV-UPS-01", next.getStringExtra("inputDeviceId"));
        assertEquals("MAP-02", next.getStringExtra("inputMapId"));
    }

    @Test
    public void pushWithoutNotificationIsDroppedAndWithoutDataHasEmptyIds() {
        List<Intent> got = new ArrayList<>();
        // Records every local broadcast with action "notification" that the service sends.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("notification"));

        // No title means no notification part, so nothing is broadcast even though device and map
        // ids are present in the data.
        push(null, null, Map.of("eqp_sid", "DEV-UPS-01", "map_sid", "MAP-01"));
        assertEquals(0, got.size());

        // Title only, with a null body and null data. The stub RemoteMessage turns null data into
        // an empty map, and the broadcast must carry empty strings, not nulls, for the message and
        // both ids.
        push("Note", null, null);
        assertEquals(1, got.size());
        assertEquals("Note", got.get(0).getStringExtra("title"));
        assertEquals("", got.get(0).getStringExtra("message"));
        assertEquals("", got.get(0).getStringExtra("deviceId"));
        assertEquals("", got.get(0).getStringExtra("mapId"));
    }

    @Test
    public void equipmentDialogOkOnlyCloses() {
        Activity screen = AppHarness.open(LoginActivity.class, new Intent());
        // The dialog is raised directly on a screen that is not logged in, so this test does not
        // depend on any push.
        UiHelper.showEquipmentDialog(screen, screen, "T", "M", "DEV-TMP-01", "MAP-01");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // The negative button must close the dialog without starting any activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Each screen that listens for pushes, with the intent that opens it. */
    static Object[][] screens() {
        // Each row is {activity class, start intent}. The intents carry the extras each screen
        // reads when it opens, and the tests cast both elements back.
        return new Object[][]{
                {MainActivity.class, new Intent()},
                {LoginActivity.class, new Intent()},
                {DeviceDetailActivity.class, new Intent().putExtra("inputMapId", "MAP-01").putExtra("inputDeviceId", "DEV-TMP-01")},
                {RackDetailActivity.class, new Intent().putExtra("inputMapId", "MAP-01").putExtra("inputDeviceId", "RACK-01")},
                {MapDetailActivity.class, new Intent().putExtra("mapSid", "MAP-01")},
                {MapEventsActivity.class, new Intent().putExtra("inputMapId", "MAP-01")},
                {PortalMapDetailActivity.class, new Intent().putExtra("portalId", "PORTAL-01")},
                {PortalListActivity.class, new Intent()},
                {MainTabActivity.class, new Intent()},
        };
    }

    @Test
    public void everyListeningScreenShowsTheDialogWhileInFront() throws Exception {
        AppHarness.login("admin", "admin123");
        for (Object[] s : screens()) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) s[0];
            // setup() drives the screen through create, start and resume, so it is the screen in
            // front. The push title is the screen's simple name, so the assertion can tell which
            // screen's dialog appeared.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, (Intent) s[1]).setup();
            push(type.getSimpleName(), "m", Map.of("eqp_sid", "DEV-TMP-01", "map_sid", "MAP-01"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(type.getSimpleName() + " showed no dialog",
                    dialog != null && dialog.isShowing() && texts(dialog).contains(type.getSimpleName()));
            // The dialog is dismissed and the screen destroyed before the next row, so no earlier
            // screen is left resumed while the next one is tested.
            dialog.dismiss();
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void aScreenPausedWithoutAStopListensAndRefreshesAgainOnResume() throws Exception {
        AppHarness.login("admin", "admin123");
        // Pauses and stops every screen that login opened, leaving the screen under test as the
        // only resumed one.
        for (ActivityController<? extends Activity> shown : AppHarness.opened) shown.pause().stop();
        for (Object[] s : screens()) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) s[0];
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, (Intent) s[1]).setup();
            // the first load ends before the resume starts the next one
            View bar = screen.get().findViewById(R.id.progressBar);
            // A null bar means the layout has no progress bar, so there is nothing to wait for.
            AppHarness.waitFor(() -> bar == null || bar.getVisibility() != View.VISIBLE);
            // Pause then resume with no stop in between: after this, the screen must still listen
            // for pushes.
            screen.pause().resume();
            push(type.getSimpleName(), "m", Map.of("eqp_sid", "DEV-TMP-01", "map_sid", "MAP-01"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(type.getSimpleName() + " showed no dialog",
                    dialog != null && dialog.isShowing() && texts(dialog).contains(type.getSimpleName()));
            dialog.dismiss();
            try {
                // Reads a public field named refreshTimer by reflection and expects it non-null
                // after the resume. Screens without that field throw NoSuchFieldException, which
                // skips the check.
                assertNotNull(type.getSimpleName() + " stopped refreshing", type.getField("refreshTimer").get(screen.get()));
            } catch (NoSuchFieldException noTimer) {
            }
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void tokenRefreshSubscribesTheEmptyTopic() {
        // Unsubscribing first means the assertion can only pass if onNewToken adds the topic. The
        // FirebaseMessaging stub keeps a single process-wide topic set.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("");
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onNewToken("new-token");
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics().contains(""));
    }
}
