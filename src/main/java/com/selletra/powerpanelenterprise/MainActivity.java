/*
 * Launch screen that decides where to go on start. A background thread restores the server
 * details, account and push topics from shared preferences into AppState. When a saved cookie,
 * login flag, address, port and account are all present, it rebuilds the cookie into ApiClient's
 * shared HTTP context, starts four loader tasks with this activity and polls the four volatile
 * result fields for up to 10 seconds. It then opens MainTabActivity if every result is true, and
 * LoginActivity otherwise. While started, it shows an equipment dialog for each push intent with
 * the "notification" action.
 */
package com.selletra.powerpanelenterprise;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.monitor.ApiClient;
import app.monitor.AppState;
import app.monitor.DeviceLoadTask;
import app.monitor.LaunchMapsTask;
import app.monitor.LaunchPortalsTask;
import app.monitor.FetchStatusTask;
import app.monitor.LocaleHelper;
import app.monitor.StringListToken;
import app.monitor.UiHelper;

import com.selletra.powerpanelenterpriseapp.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;

public class MainActivity extends AppCompatActivity {
    /**
     * Same preferences file that LoginActivity writes after a successful login.
     */
    public SharedPreferences prefs;

    public BroadcastReceiver notificationReceiver;

    /**
     * null means not yet reported. They are reset before the loaders start and read by the wait
     * loop in onStart.
     */
    public volatile Boolean serverCheckResult = null;
    public volatile Boolean authResult = null;
    public volatile Boolean deviceResult = null;
    public volatile Boolean userResult = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("com.selletra.powerpanelenterpriseapp", MODE_PRIVATE);

        notificationReceiver = pushReceiver;

        LocaleHelper.applyLanguage(this);

        // Maps each type key to its icon drawable, then publishes the map through LocaleHelper's
        // static field.
        HashMap<String, Integer> iconResources = new HashMap<>();
        iconResources.put("Rack", R.drawable.icon_rack);
        iconResources.put("EQP", R.drawable.icon_device);
        iconResources.put("General", R.drawable.icon_sensor_general);
        iconResources.put("Temperature", R.drawable.icon_sensor_temperature);
        iconResources.put("Humidity", R.drawable.icon_sensor_humidity);
        iconResources.put("Door", R.drawable.icon_sensor_door);
        iconResources.put("Smoke", R.drawable.icon_sensor_smoke);
        iconResources.put("Airflow", R.drawable.icon_sensor_airflow);
        iconResources.put("TempHumidity", R.drawable.icon_sensor_temphumidity);
        iconResources.put("Motion", R.drawable.icon_sensor_motion);
        iconResources.put("Light", R.drawable.icon_sensor_light);
        iconResources.put("LeakingWater", R.drawable.icon_sensor_leakingwater);
        iconResources.put("CO2", R.drawable.icon_sensor_co2);
        iconResources.put("Camera", R.drawable.icon_camera);
        iconResources.put("Camera2", R.drawable.icon_camera2);
        iconResources.put("Camera360", R.drawable.icon_camera_360);
        LocaleHelper.iconResources = iconResources;
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean loginAvailable = false;
                Intent i = new Intent();
                // Missing keys read as "", which the check below treats as absent.
                String cookie = prefs.getString("http.context.store", "");
                String login = prefs.getString("login.store", "");
                String ip = prefs.getString("server.ip.store", "");
                String port = prefs.getString("server.port.store", "");
                String account = prefs.getString("account.store", "");

                AppState.serverIp = ip;
                AppState.serverPort = port;
                AppState.account = account;
                // Gson returns null for the empty default string, so the fallback below gives an
                // empty list when no topics were saved.
                AppState.topics = new Gson().fromJson(prefs.getString("topics.store", ""), new StringListToken(MainActivity.this).getType());
                if (AppState.topics == null) {
                    AppState.topics = new ArrayList<>();
                }

                if (!cookie.isEmpty() && login.equals("true") && !ip.isEmpty() && !port.isEmpty() && !account.isEmpty()) {
                    // Rebuilds the cookie saved as Gson JSON of a BasicClientCookie and adds it to
                    // ApiClient's static cookie store, which is then set on the shared context.
                    BasicClientCookie cookie2 = new Gson().fromJson(prefs.getString("http.context.store", ""), BasicClientCookie.class);
                    // The store and context are created together only when no context exists yet;
                    // otherwise the cookie is added to the existing store.
                    if (ApiClient.ctx == null) {
                        ApiClient.cookieStore = new BasicCookieStore();
                        ApiClient.ctx = new BasicHttpContext();
                    }
                    ApiClient.cookieStore.addCookie(cookie2);
                    ApiClient.ctx.setAttribute("http.cookie-store", ApiClient.cookieStore);

                    serverCheckResult = null;
                    authResult = null;
                    deviceResult = null;
                    userResult = null;

                    new Thread(new FetchStatusTask(MainActivity.this, ip, port)).start();
                    new Thread(new LaunchPortalsTask(MainActivity.this, account, ip, port)).start();
                    new Thread(new LaunchMapsTask(MainActivity.this, account, ip, port)).start();
                    new Thread(new DeviceLoadTask(MainActivity.this, account, ip, port)).start();

                    // Wait up to 10 seconds for the loader threads to report their results
                    int timer = 0;
                    // Up to ten 1-second sleeps, ending early once all four results are non-null.
                    while (timer < 10 && (MainActivity.this.serverCheckResult == null || MainActivity.this.authResult == null || MainActivity.this.deviceResult == null || MainActivity.this.userResult == null)) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.getStackTrace();
                        }
                        timer++;
                    }
                    // True only when all four results are present and true. For example, if
                    // authResult comes back false and the others true, the loop exits early, this
                    // is false and LoginActivity opens.
                    loginAvailable = MainActivity.this.serverCheckResult != null && MainActivity.this.authResult != null && MainActivity.this.deviceResult != null && MainActivity.this.userResult != null && MainActivity.this.serverCheckResult.booleanValue() && MainActivity.this.authResult.booleanValue() && MainActivity.this.deviceResult.booleanValue() && MainActivity.this.userResult.booleanValue();
                }

                if (loginAvailable) {
                    AppState.loaded = true;
                    i.setClass(getApplicationContext(), MainTabActivity.class);
                } else {
                    i.setClass(getApplicationContext(), LoginActivity.class);
                }
                // Started from the worker thread, with the application context as the class source
                // for the intent.
                startActivity(i);
            }
        }).start();

        // The registration happens immediately, before the thread finishes, and it is removed
        // again in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("notification"));
    }

    /**
     * Same dialog handling as LoginActivity's receiver, with each extra defaulting to "".
     */
    public BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            MainActivity mainActivity = MainActivity.this;
            UiHelper.showEquipmentDialog(mainActivity, mainActivity, intent.getExtras().getString("title", ""), intent
                    .getExtras().getString("message", ""), intent.getExtras().getString("deviceId", ""), intent
                    .getExtras().getString("mapId", ""));
        }
    };
}
