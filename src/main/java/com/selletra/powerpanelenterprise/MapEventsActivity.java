/*
 * A repeating Timer drives the reload. Each tick starts a worker thread, which clears loadResult
 * and runs MapEventsLoader on a further thread. The worker then polls loadResult for up to ten
 * seconds and posts MapEventsUpdater to the UI thread, both given this activity. The timer runs
 * between onResume and onPause, and switching sub-tab or an alertType 1 broadcast restarts it for
 * an immediate reload. statusSelected and eventType record the chosen sub-tab, and both receivers
 * are registered only while resumed.
 */
package com.selletra.powerpanelenterprise;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.monitor.LocaleHelper;
import app.monitor.MapEventsLoader;
import app.monitor.MapEventsUpdater;
import app.monitor.MapGroup;
import app.monitor.UiHelper;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists events for one map under two sub-tabs, status changes and trap messages, reloaded every
 * minute while the activity is in front.
 */
public class MapEventsActivity extends AppCompatActivity {

    public static final int DEFAULT_INDEX = 0;

    public Toolbar toolbar;

    /**
     * Starts true to match the initial eventType, so tapping the status tab first changes nothing.
     */
    public boolean statusSelected = true;

    public RelativeLayout statusTab;
    public RelativeLayout trapTab;

    public TextView statusText;
    public TextView trapText;

    public View statusSelect;
    public View trapSelect;

    public RecyclerView recyclerView;
    public RelativeLayout noDataLayout;
    public ProgressBar progressBar;

    public Timer refreshTimer;

    /**
     * Guards startRefresh against a second timer; it is set and cleared together with
     * refreshTimer.
     */
    public boolean refreshing = false;
    /**
     * Reset to null before each load and polled by the tick's worker thread. volatile makes a
     * value written on another thread visible to the polling loop.
     */
    public volatile Boolean loadResult = null;

    public String mapId;
    public String eventType = "StatusChange";  //StatusChange: Status change, TrapMsg: Trap Message

    public List<MapGroup> events = new ArrayList<>();

    public BroadcastReceiver registeredNotificationReceiver;
    public BroadcastReceiver registeredHttpReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LocaleHelper.applyLanguage(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_map_events);

        this.toolbar = (Toolbar) this.findViewById(R.id.my_toolbar);
        this.toolbar.setTitle(R.string.map_events);
        setSupportActionBar(this.toolbar);
        this.toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        this.toolbar.setNavigationOnClickListener(this.backClickListener);

        this.statusTab = (RelativeLayout) findViewById(R.id.statusTab);
        this.statusTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(MapEventsActivity.this, true);
            }
        });

        this.trapTab = (RelativeLayout) findViewById(R.id.trapTab);
        this.trapTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(MapEventsActivity.this, false);
            }
        });

        this.statusText = (TextView) findViewById(R.id.statusText);
        this.trapText = (TextView) findViewById(R.id.trapText);
        this.statusSelect = findViewById(R.id.statusSelect);
        this.trapSelect = findViewById(R.id.trapSelect);

        this.recyclerView = (RecyclerView) findViewById(R.id.listView);
        this.noDataLayout = (RelativeLayout) findViewById(R.id.noDataLayout);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);

        this.mapId = getIntent().getExtras().getString("inputMapId");

        // Kept in fields so onPause unregisters exactly the objects onResume registered.
        this.registeredNotificationReceiver = this.notificationReceiver;
        this.registeredHttpReceiver = this.alertReceiver;
    }

    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The timer stopped here starts again in onResume.
        this.stopRefresh();
        LocalBroadcastManager.getInstance(MapEventsActivity.this).unregisterReceiver(this.registeredNotificationReceiver);
        LocalBroadcastManager.getInstance(MapEventsActivity.this).unregisterReceiver(this.registeredHttpReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first load starts at once because the timer's initial delay is zero.
        this.startRefresh();
        LocalBroadcastManager.getInstance(MapEventsActivity.this).registerReceiver(this.registeredNotificationReceiver, new IntentFilter("notification"));
        LocalBroadcastManager.getInstance(MapEventsActivity.this).registerReceiver(this.registeredHttpReceiver, new IntentFilter("httpResult"));
    }

    public final void startRefresh() {
        // A call while a timer exists is ignored, so callers wanting a fresh load run stopRefresh
        // first.
        if (this.refreshing == false) {
            progressBar.setVisibility(View.VISIBLE);
            this.refreshing = true;
            this.refreshTimer = new Timer();
            // Delay 0 and period 60000 ms mean the first load runs immediately, then one per
            // minute. Each tick hands its work to a new thread, so the Timer's own thread is not
            // held through the wait.
            this.refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        public void run() {
                            loadResult = null;
                            new Thread(new MapEventsLoader(MapEventsActivity.this)).start();
                            // Wait up to ten seconds for the loader to deliver a result
                            for (int i = 0; i < 10; i++) {
                                if (loadResult == null) {
                                    try {
                                        // An interrupt is caught and the loop keeps counting, so
                                        // the wait still ends after at most ten rounds.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.getStackTrace();
                                    }
                                } else {
                                    break;
                                }
                            }
                            // Posted whether or not loadResult was set, so after a ten-second
                            // timeout the updater still runs with loadResult null.
                            runOnUiThread(new MapEventsUpdater(MapEventsActivity.this));
                        }
                    }).start();
                }
            }, 0, 60000);
        }
    }

    /**
     * Cancelling stops future ticks, but a worker thread already started keeps waiting and still
     * posts its updater. Called with no timer, it changes nothing.
     */
    public final void stopRefresh() {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
            this.refreshing = false;
        }
    }

    /**
     * A click on the already selected tab returns without any change. Otherwise, with status false
     * for example, the trap text gets the selected color, trapSelect shows, eventType becomes
     * "TrapMsg" and the refresh restarts, so a load runs at once.
     */
    public static void selectTab(MapEventsActivity activity, boolean status) {
        if (activity.statusSelected != status) {
            activity.statusText.setTextColor(activity.getColor(status ? R.color.subTabSelectedTextColor : R.color.subTabUnSelectedTextColor));
            activity.trapText.setTextColor(activity.getColor(status ? R.color.subTabUnSelectedTextColor : R.color.subTabSelectedTextColor));

            activity.statusSelect.setVisibility(status ? View.VISIBLE : View.GONE);
            activity.trapSelect.setVisibility(status ? View.GONE : View.VISIBLE);

            activity.statusSelected = status;
            activity.eventType = status ? "StatusChange" : "TrapMsg";

            activity.stopRefresh();
            activity.startRefresh();
        }
    }

    public BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any value other than 0 or 1, including the -1 default for a missing extra, is
            // ignored.
            int alertType = intent.getExtras().getInt("alertType", -1);   //alertType
            switch (alertType) {
                case 0:     //Login failed
                    UiHelper.logout(context);
                    UiHelper.showLoginFailedDialog(MapEventsActivity.this, MapEventsActivity.this);
                    break;
                case 1:     //Refresh data
                    // Stop comes first because startRefresh alone is skipped while a timer runs;
                    // the restart loads at once.
                    stopRefresh();
                    startRefresh();
                    break;
            }
        }
    };

    public BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras become empty strings.
            UiHelper.showEquipmentDialog(MapEventsActivity.this, MapEventsActivity.this, intent.getExtras().getString("title", ""), intent.getExtras().getString("message", ""), intent.getExtras().getString("deviceId",""), intent.getExtras().getString("mapId",""));
        }
    };
}
