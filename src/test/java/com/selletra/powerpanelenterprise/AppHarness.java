package com.selletra.powerpanelenterprise;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.monitor.ApiClient;
import app.monitor.AppState;
import app.monitor.RefreshTimer;

import com.google.firebase.messaging.FirebaseMessaging;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.server.MonitorServer;

/**
 * Runs the server stand-in on 127.0.0.1 for a test, drives the app's own screens, and clears the
 * app's static state between tests.
 */
public final class AppHarness {
    /**
     * There is one server per test, started in setUp and stopped in tearDown.
     */
    public static MonitorServer server;
    static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    public static MonitorServer startServer() throws Exception {
        reset();
        // Port 0 lets the system choose a free port, and loginForm reads it back through port().
        server = MonitorServer.start(0);
        return server;
    }

    public static void stopServer() {
        // Pausing stops the screens' own refresh timers; reset below drops every receiver.
        for (ActivityController<? extends Activity> screen : opened) {
            // A screen may already be finished or destroyed, so a failed pause is ignored.
            try {
                screen.pause();
            } catch (RuntimeException alreadyGone) {
            }
        }
        opened.clear();
        reset();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    static void reset() {
        // LocalBroadcastManager keeps its first context and receivers for the whole run.
        try {
            // mInstance is a private field, and if it is renamed every test fails here with
            // IllegalStateException.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Refresh is turned off and both timers are cancelled, so a run left from one test cannot
        // write into the next test's state.
        RefreshTimer.refreshEnabled = false;
        if (RefreshTimer.refreshTimer != null) {
            RefreshTimer.refreshTimer.cancel();
            RefreshTimer.refreshTimer = null;
        }
        if (ApiClient.timer != null) {
            ApiClient.timer.cancel();
            ApiClient.timer = null;
        }
        ApiClient.timerStarted = false;
        ApiClient.ctx = null;
        // New collections rather than clear(), so the next load starts from empty ones.
        AppState.statusInfoById = new HashMap<>();
        AppState.portals = new ArrayList<>();
        AppState.groups = new HashMap<>();
        AppState.deviceInfoById = new HashMap<>();
        AppState.devicesByMap = new HashMap<>();
        AppState.loaded = false;
        AppState.serverIp = null;
        AppState.serverPort = null;
        AppState.account = null;
        AppState.password = null;
        AppState.topics = new ArrayList<>();
        // Topic subscriptions would otherwise carry over into the next test.
        for (String topic : FirebaseMessaging.getInstance().subscribedTopics()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
    }

    /** Idles the main looper until the condition holds or about 40 s pass; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 800 rounds of 50 ms is about 40 s, plus the time spent idling.
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The next activity the app starts, from any thread, or null after about 40 s. */
    public static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call yields a later start.
        // The one-element array lets the lambda hand that intent back.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the app from its launcher, MainActivity, and returns the screen it opens. */
    public static Intent launch() throws InterruptedException {
        // The launcher screen is not added to opened, so stopServer does not pause it.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = nextStarted();
        assertNotNull("the launcher opened no screen", next);
        return next;
    }

    /** Lays the list out on a 1080 by 5000 pixel screen, so that its rows have view holders. */
    public static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
    }

    /** Row {@code position} of a list, laid out. */
    public static View row(RecyclerView list, int position) {
        layout(list);
        // Throws NullPointerException if the position is not laid out within the 5000 pixels.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    /** Opens the login screen and fills its form with this server's address. */
    public static LoginActivity loginForm(String account, String password) {
        LoginActivity login = open(LoginActivity.class, new Intent());
        login.ipInput.setText("127.0.0.1");
        // The port the server actually bound to.
        login.portInput.setText(String.valueOf(server.port()));
        login.accountInput.setText(account);
        login.passwordInput.setText(password);
        return login;
    }

    /** Logs in through the login screen and opens the tabs it goes to. */
    public static MainTabActivity login(String account, String password) throws InterruptedException {
        LoginActivity login = loginForm(account, password);
        login.loginButton.performClick();
        Intent next = nextStarted();
        // The failure message lists the fail view state and each login step's result.
        assertNotNull("login opened no screen; fail view shown: " + (login.failView.getVisibility() == View.VISIBLE)
                + ", results: " + login.serverCheckResult + " " + login.authResult + " " + login.deviceResult + " " + login.userResult, next);
        return open(MainTabActivity.class, next);
    }
}
