/*
 * Shows one rack's detail screen: a header with name, map, alert counts and power, and a device
 * list split between front and rear tabs. The rack comes from AppState.deviceInfoById, looked up
 * by the device id in the launching intent. While the activity is resumed, loadData keeps a Timer
 * that fires at once and then every minute. Each tick resets the shared rackData, starts
 * RackSummaryTask and RackDevicesLoadTask in their own threads, polls summaryLoaded and
 * devicesLoaded, and then posts RackDetailUpdater to the UI thread. onPause cancels the timer and
 * unregisters the two local broadcast receivers that onResume registers.
 */
package com.selletra.powerpanelenterprise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.monitor.AppState;
import app.monitor.DetailSummary;
import app.monitor.DeviceInfo;
import app.monitor.DividerItemDecoration;
import app.monitor.LocaleHelper;
import app.monitor.RackDetailUpdater;
import app.monitor.RackDeviceAdapter;
import app.monitor.RackDevice;
import app.monitor.RackDevicesLoadTask;
import app.monitor.RackSummaryTask;
import app.monitor.UiHelper;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RackDetailActivity extends AppCompatActivity {
    public BroadcastReceiver notificationReceiver;
    public BroadcastReceiver httpResultReceiver;
    public TextView rackNameText;
    public ImageView criticalIcon;
    public TextView criticalCountText;
    public ImageView warningIcon;
    public TextView warningCountText;
    public ImageView rackImage;
    public TextView mapNameText;
    public TextView totalText;
    public TextView powerTitleText;
    public TextView powerText;
    public TextView deviceCountText;
    public String mapId;
    public String deviceId;
    /**
     * Three-state result flags for the two load tasks: null means no result yet. Each load sets
     * them back to null. They are volatile so the polling loop in loadData sees values written by
     * other threads.
     */
    public volatile Boolean summaryLoaded = null;
    public volatile Boolean devicesLoaded = null;
    /**
     * Set when loadData schedules a Timer and cleared only when that timer is cancelled, in
     * onPause or by an httpResult reload. While it is true, loadData returns without scheduling a
     * second timer.
     */
    public boolean refreshing = false;
    public Timer refreshTimer;
    public ProgressBar progressBar;
    public RelativeLayout statusImageLayout;
    public LinearLayout basicInfoLayout;
    public RecyclerView deviceList;
    public RelativeLayout frontTab;
    public RelativeLayout rearTab;
    public TextView frontTabText;
    public TextView rearTabText;
    public View frontSelectIndicator;
    public View rearSelectIndicator;
    public DeviceInfo rack;
    /**
     * Refers to whichever of rackData.frontDevices or rackData.rearDevices the selected tab shows;
     * updateDevices reassigns the reference rather than copying the list.
     */
    public List<RackDevice> devices = new ArrayList<RackDevice>();
    public  DetailSummary rackData = new DetailSummary();
    public boolean frontSelected = true;
    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LocaleHelper.applyLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rack_detail);
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(R.string.rack_detail);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);
        statusImageLayout = findViewById(R.id.statusImageLayout);
        basicInfoLayout = findViewById(R.id.basicInfoLayout);
        UiHelper.setRoundedBackground(basicInfoLayout, Color.WHITE, 0, 10, this);
        deviceList = findViewById(R.id.listView);
        UiHelper.setRoundedBackground(deviceList, Color.WHITE, 0, 10, this);
        DividerItemDecoration dec = new DividerItemDecoration(this);
        dec.setLeftInset(55);
        dec.setRightInset(0);
        deviceList.addItemDecoration(dec);

        frontTab =  findViewById(R.id.frontTab);
        frontTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectTab(RackDetailActivity.this, true);
            }
        });
        rearTab =  findViewById(R.id.rearTab);
        rearTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectTab(RackDetailActivity.this, false);
            }
        });
        frontTabText =  findViewById(R.id.frontText);
        rearTabText =  findViewById(R.id.rearText);
        frontSelectIndicator =  findViewById(R.id.frontSelect);
        rearSelectIndicator =  findViewById(R.id.rearSelect);

        rackNameText =  findViewById(R.id.rackName);
        criticalIcon =  findViewById(R.id.criticalImage);

        criticalCountText =  findViewById(R.id.criticalAmount);
        warningIcon =  findViewById(R.id.warningImage);

        warningCountText =  findViewById(R.id.warningAmount);
        rackImage =  findViewById(R.id.rackImage);

        mapNameText =  findViewById(R.id.mapName);
        totalText =  findViewById(R.id.totalText);
        powerTitleText =  findViewById(R.id.powerTitle);
        powerText =  findViewById(R.id.powerText);
        deviceCountText =  findViewById(R.id.deviceAmount);
        progressBar =  findViewById(R.id.progressBar);

        // Both ids are read from the launching intent's extras. If deviceId is not in
        // AppState.deviceInfoById, rack stays null and every load tick only hides the progress
        // bar.
        mapId = this.getIntent().getExtras().getString("inputMapId");
        deviceId = this.getIntent().getExtras().getString("inputDeviceId");

        if (AppState.deviceInfoById.containsKey(deviceId)) {
            rack =  AppState.deviceInfoById.get(deviceId);
        }
        // Held in separate fields so onResume and onPause register and unregister the same receiver
        // objects.
        notificationReceiver = messageReceiver;
        httpResultReceiver = alertReceiver;
    }

    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Receives the activity as a parameter. It acts only when the tab actually changes: it swaps
     * the text colours and indicator visibility, records the choice, and rebuilds the list through
     * updateDevices. A tap on the tab already selected does nothing, and because frontSelected
     * starts true, the front tab is ignored until the rear tab has been chosen.
     */
    public static void selectTab(RackDetailActivity activity, boolean front) {
        if (activity.frontSelected != front) {
            activity.frontTabText.setTextColor(activity.getColor(front ? R.color.subTabSelectedTextColor : R.color.subTabUnSelectedTextColor));
            activity.rearTabText.setTextColor(activity.getColor(front ? R.color.subTabUnSelectedTextColor : R.color.subTabSelectedTextColor));
            activity.frontSelectIndicator.setVisibility(front ? View.VISIBLE : View.GONE);
            activity.rearSelectIndicator.setVisibility(front ? View.GONE : View.VISIBLE);
            activity.frontSelected = front;
            activity.updateDevices();
        }
    }

    /**
     * Stopping the timer and clearing refreshing lets the next onResume schedule a fresh refresh
     * through loadData.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
            refreshing = false;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(httpResultReceiver);

    }

    /**
     * Turns each "notification" broadcast into an equipment dialog; a missing extra becomes an
     * empty string through the getString default.
     */
    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title = (String) intent.getExtras().getString("title", "");
            String message = (String) intent.getExtras().getString("message", "");
            String device_id = (String) intent.getExtras().getString("deviceId", "");
            String map_id = (String) intent.getExtras().getString("mapId", "");
            UiHelper.showEquipmentDialog(RackDetailActivity.this, RackDetailActivity.this, title, message, device_id, map_id);
        }
    };
    /**
     * Acts on "httpResult" broadcasts by alertType: 0 logs out and shows the login-failed dialog,
     * and 1 forces a reload. Any other value, including the -1 default when the extra is missing,
     * is ignored.
     */
    public BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int messageType = (int) intent.getExtras().getInt("alertType", -1);
            switch (messageType) {
                case 0:
                    UiHelper.logout(context);
                    UiHelper.showLoginFailedDialog(RackDetailActivity.this, RackDetailActivity.this);
                    break;
                case 1: {
                    // The timer is cancelled and refreshing cleared first, because otherwise
                    // loadData would see refreshing still true and return without reloading.
                    if (refreshTimer != null) {
                        refreshTimer.cancel();
                        refreshTimer = null;
                        refreshing = false;
                    }
                    loadData();
                    break;
                }
            }
        }
    };

    /**
     * The front tab lists rackData.frontDevices, the rear tab rackData.rearDevices. The count label
     * shows the size of whichever list is active, for example "Devices (3)".
     */
    public final void updateDevices() {
        devices = frontSelected ? rackData.frontDevices : rackData.rearDevices;
        deviceCountText.setText(getResources().getString(R.string.devices) + " (" + devices.size()
                + ")");
        // A new adapter and layout manager are built on every call, so a tab switch replaces the
        // whole list.
        RackDeviceAdapter mAdapter = new RackDeviceAdapter(mapId,devices,this,this);
        deviceList.setAdapter(mAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        deviceList.setLayoutManager(llm);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause cancels this load's timer and unregisters the same two receiver objects that are
        // registered below.
        loadData();
        LocalBroadcastManager.getInstance(this).registerReceiver
                (notificationReceiver, new IntentFilter("notification"));
        LocalBroadcastManager.getInstance(this).registerReceiver
                (httpResultReceiver, new IntentFilter("httpResult"));

    }

    /**
     * The refreshing guard keeps at most one Timer. The schedule has no initial delay and a 60000
     * ms period, so ticks fire at 0 s, 60 s, 120 s and so on while the activity stays resumed.
     * Each tick starts a new thread, so the one-second sleeps below run there and not on the
     * Timer's thread.
     */
    public final void loadData() {
        if (refreshing)
            return;
        progressBar.setVisibility(View.VISIBLE);
        refreshing = true;
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    public void run () {
                        // With no device id or no rack, the tick only hides the progress bar.
                        // refreshing stays true and the timer keeps firing.
                        if (deviceId == null || rack == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            return;
                        }
                        // rackData is reset to the rack's name and status, zero counts, empty
                        // strings and new empty device lists before the tasks start. The only
                        // value that can carry over from an earlier tick is mapName, which changes
                        // only when the map id is in AppState.groups.
                        rackData.mapId = mapId;
                        if (AppState.groups.containsKey(rackData.mapId)) {
                            rackData.mapName = AppState.groups.get(rackData.mapId).mapName;
                        }
                        rackData.rackName = rack.name;
                        rackData.statusId = rack.status;
                        rackData.alertCount = 0;
                        rackData.warningCount = 0;
                        rackData.totalU = "";
                        rackData.powerValue = "";
                        rackData.powerUnit = "";
                        rackData.frontDevices = new ArrayList<RackDevice>();
                        rackData.rearDevices = new ArrayList<RackDevice>();
                        summaryLoaded = null;
                        devicesLoaded = null;

                        Thread summaryTask = new Thread(new RackSummaryTask(RackDetailActivity.this));
                        summaryTask.start();

                        Thread devicesTask = new Thread(new RackDevicesLoadTask(RackDetailActivity.this));
                        devicesTask.start();

                        // wait up to ten seconds for both tasks to report a result
                        for (int i = 0; i < 10; i++) {
                            // The flags are checked before each sleep, so the loop exits without
                            // sleeping if both are already set, and it sleeps at most ten times.
                            if (summaryLoaded != null && devicesLoaded != null)
                                break;
                            try {
                                Thread.sleep(1000); //1000 milliseconds
                            } catch (InterruptedException e) {
                                e.getStackTrace();
                            }
                        }
                        // Posted whether or not both flags were set, so the updater also runs
                        // after a timeout with one or both flags still null.
                        runOnUiThread(new RackDetailUpdater(RackDetailActivity.this));
                    }
                }).start();
            }
        }, 0, 60000);
    }

}
