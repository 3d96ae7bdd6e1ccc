/*
 * Shows one device's detail screen with a real-time tab and an event tab, and reloads its data on
 * a timer while the screen is in front. onCreate binds views and click handlers and reads the map
 * and device ids from the launching intent. onResume starts the refresh and registers two local
 * broadcast receivers; onPause cancels the timer and unregisters both. Each timer tick resets
 * three volatile load flags, starts three loader threads, waits up to about ten seconds for all
 * flags to become non-null, then posts a DeviceDetailUpdater to the UI thread. Loaders, listeners
 * and the updater are handed the activity itself and work through its public fields.
 */
package com.selletra.powerpanelenterprise;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.monitor.ClearSeverityListener;
import app.monitor.DeviceBasicInfoLoader;
import app.monitor.DeviceDetailUpdater;
import app.monitor.DeviceInfo;
import app.monitor.RealTimeDataItem;
import app.monitor.DeviceRealtimeLoader;
import app.monitor.DividerItemDecoration;
import app.monitor.EventFetchTask;
import app.monitor.EventTypeMenuListener;
import app.monitor.AppState;
import app.monitor.LocaleHelper;
import app.monitor.MapGroup;
import app.monitor.NoOpDialogClickListener;
import app.monitor.PortalInfo;
import app.monitor.UiHelper;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceDetailActivity extends AppCompatActivity {

    //sub tab
    public boolean isRealTimeSelected = true;
    /**
     * Used as the item id of the status entry in the filter popup menu.
     */
    public static final int defaultMenuIndex = 0;
    
    public TextView deviceNameText;
    public TextView mapNameText;

    public LinearLayout statusLayout;
    public LinearLayout filterLayout;
    
    public RecyclerView realTimeList;
    public RecyclerView listView;
    
    public RelativeLayout realTimeTab;
    public RelativeLayout eventTab;
    public TextView realTimeText;
    public TextView eventText;
    public View realTimeSelect;
    public View eventSelect;
    
    public LinearLayout realTimeLayout;
    public LinearLayout eventLayout;
    
    public TextView ipText;
    public TextView categoryText;
    public TextView locationText;
    public TextView ownerText;
    public RelativeLayout noDataLayout;

    public TextView clearTrapsText;
    public TextView eventTypeText;
    public ProgressBar progressBar;
    public Toolbar toolbar;

    public RelativeLayout statusImageLayout;
    public ImageView typeImage;

    public LinearLayout basicInfoLayout;
    
    public DeviceInfo device;
    public String deviceId;
    public String mapId;

    public BroadcastReceiver receiver;
    
    /**
     * Tri-state per refresh cycle: null means this cycle's basic-info load has not reported yet.
     * It is volatile because it is written and read on different background threads.
     */
    public volatile Boolean basicInfoLoaded = null;
    
    public List<RealTimeDataItem> realTimeItems = new ArrayList<>();
    public volatile Boolean realTimeLoaded = null;

    /**
     * Starts as "StatusChange"; the event-type popup menu listener receives this activity and can
     * work with it.
     */
    public String eventType = "StatusChange";
    public List<MapGroup> eventItems = new ArrayList<>();
    public volatile Boolean eventsLoaded = null;

    /**
     * Guards startRefresh so a second timer is not created while one is running; it is cleared
     * only where the timer is cancelled.
     */
    public boolean isRefreshing = false;
    public Timer refreshTimer;
    /**
     * Reset to true at the start of every refresh cycle, before the loaders start.
     */
    public boolean noTrapEvents = true;

    public PortalInfo basicInfo = new PortalInfo();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever it changes is in place before
        // the layout is inflated.
        LocaleHelper.applyLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);

        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle(R.string.device_detail);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        statusImageLayout = (RelativeLayout)findViewById(R.id.statusImageLayout);
        typeImage = (ImageView)findViewById(R.id.typeImage);
        
        deviceNameText = (TextView) findViewById(R.id.deviceName);
        mapNameText = (TextView)findViewById(R.id.mapName);
        statusLayout = (LinearLayout)findViewById(R.id.statusLayout);
        
        filterLayout = (LinearLayout)findViewById(R.id.filterLayout);
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceDetailActivity activity = DeviceDetailActivity.this;
                // The popup is anchored to the filter row and aligned to its right edge.
                PopupMenu popupMenu = new PopupMenu(v.getContext(), v, Gravity.RIGHT);
                // Item id defaultMenuIndex with order 0 puts the status entry first; the trap
                // entry has order 1.
                popupMenu.getMenu().add(0, defaultMenuIndex, 0, R.string.status);
                popupMenu.getMenu().add(0, 0, 1, R.string.trap);
                popupMenu.setOnMenuItemClickListener(new EventTypeMenuListener(activity));
                popupMenu.inflate(R.menu.empty_menu);
                popupMenu.show();
            }
        });

        basicInfoLayout = (LinearLayout)findViewById(R.id.basicInfoLayout);
        UiHelper.setRoundedBackground(basicInfoLayout, Color.WHITE, 0, 10, this);
        
        realTimeList = (RecyclerView)findViewById(R.id.realTimeListView);
        UiHelper.setRoundedBackground(realTimeList, Color.WHITE, 0, 10, this);

        DividerItemDecoration realTimeDivider = new DividerItemDecoration(this);
        // Divider lines are inset 16 on the left and not at all on the right.
        realTimeDivider.setLeftInset(16f);
        realTimeDivider.setRightInset(0f);
        realTimeList.addItemDecoration(realTimeDivider);

        listView = (RecyclerView)findViewById(R.id.listView);

        realTimeTab = (RelativeLayout)findViewById(R.id.realTimeTab);
        realTimeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectTab returns at once if the real-time tab is already selected.
                selectTab(DeviceDetailActivity.this, true);
            }
        });

        eventTab = (RelativeLayout)findViewById(R.id.eventTab);
        eventTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(DeviceDetailActivity.this, false);
            }
        });
        realTimeText = (TextView)findViewById(R.id.realTimeText);
        eventText = (TextView)findViewById(R.id.eventText);
        
        realTimeSelect = (View)findViewById(R.id.realTimeSelect);
        eventSelect = (View)findViewById(R.id.eventSelect);
        realTimeLayout = (LinearLayout)findViewById(R.id.realTimeLayout);

        eventLayout = (LinearLayout)findViewById(R.id.eventLayout);
        
        ipText = (TextView)findViewById(R.id.ipText);
        categoryText = (TextView)findViewById(R.id.categoryText);
        locationText = (TextView)findViewById(R.id.locationText);
        ownerText = (TextView)findViewById(R.id.ownerText);
        noDataLayout = (RelativeLayout)findViewById(R.id.noDataLayout);
        
        clearTrapsText = (TextView)findViewById(R.id.clearTraps);
        clearTrapsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceDetailActivity activity = DeviceDetailActivity.this;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialog);
                // message and title are set directly on the builder's parameters
                builder.setMessage(activity.getResources().getString(R.string.clear_traps_alert_content));
                builder.setTitle(activity.getResources().getString(R.string.clear_traps_alert_title));
                // OK hands the activity to ClearSeverityListener; Cancel goes to
                // NoOpDialogClickListener.
                builder.setPositiveButton(activity.getResources().getString(R.string.OK), new ClearSeverityListener(activity));
                builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new NoOpDialogClickListener(activity));
                Dialog dialog =builder.create();
                // Touching outside the dialog does not dismiss it, so the user has to pick a
                // button.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });

        eventTypeText = (TextView)findViewById(R.id.eventTypeText);
        
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Get deviceId && mapId from previous page
        mapId = getIntent().getExtras().getString("inputMapId");
        // The launching intent must carry extras, or getExtras() is null and this throws. A
        // missing key just yields a null id.
        deviceId = getIntent().getExtras().getString("inputDeviceId");
        // If the id is not in AppState.deviceInfoById, device is left null.
        if(AppState.deviceInfoById.containsKey(deviceId)) {
            device = AppState.deviceInfoById.get(deviceId);
        }
        
        // use messageReceiver as the registered receiver
        receiver = messageReceiver;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same steps as cancelRefresh: resetting isRefreshing lets the next onResume create a
        // fresh timer instead of returning early.
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
            isRefreshing = false;
        }
        
        // Unregisters the receiver registered in onResume, keeping register and unregister calls
        // paired across the lifecycle.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Both receivers are unregistered here because onResume registers both; registering again
        // without this would add a duplicate registration.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh starts on every onResume and is stopped in onPause, so polling only runs while
        // the screen is in front.
        startRefresh();
        // receiver (messageReceiver) listens for "notification" and alertReceiver for
        // "httpResult"; both only receive while the screen is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("notification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("httpResult"));
    }

    public final void startRefresh() {
        // A second call while a timer is running does nothing, so at most one timer belongs to
        // this activity at a time.
        if (isRefreshing) return;
        progressBar.setVisibility(View.VISIBLE);
        isRefreshing = true;
        refreshTimer = new Timer();
        // With delay 0 and period 60000 ms the first tick runs at once and then every minute. Each
        // tick starts its own thread, so the wait loop below never holds up the Timer's single
        // thread.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceDetailActivity activity = DeviceDetailActivity.this;

                        // The flags are set back to null before the loaders start, so the wait
                        // loop waits for this cycle's results and not the previous cycle's values.
                        activity.basicInfoLoaded = null;
                        activity.eventsLoaded = null;
                        activity.realTimeLoaded = null;
                        activity.noTrapEvents = true;

                        // 并发拉取数据
                        new Thread(new DeviceBasicInfoLoader(DeviceDetailActivity.this)).start();
                        new Thread(new DeviceRealtimeLoader(DeviceDetailActivity.this)).start();
                        new Thread(new EventFetchTask(DeviceDetailActivity.this)).start();

                        // 等待至多 10 秒
                        int wait = 0;
                        // The flags are checked before each one-second sleep. Example: if the last
                        // flag turns non-null 2.5 s in, the checks at 0, 1 and 2 s fail and the
                        // one after the third sleep passes, so the UI updates about 3 s in. After
                        // ten sleeps the update runs even if some flag is still null.
                        while (wait < 10 && (activity.basicInfoLoaded == null || activity.eventsLoaded == null || activity.realTimeLoaded == null)) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException ex) {
                                ex.getStackTrace();
                            }
                            // The counter advances even when a sleep is interrupted, so an
                            // interrupt cuts that second short and brings the end of the wait
                            // forward.
                            wait++;
                        }

                        // 回到主线程更新 UI
                        activity.runOnUiThread(new DeviceDetailUpdater(activity));
                    }
                }).start();
            }
        }, 0L, 60_000L);
    }

    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The toolbar back arrow behaves like the system back action.
            onBackPressed();
        }
    };

    /**
     * Static and handed the activity, so the tab listeners can call it. Example: with real time
     * selected, tapping the event tab turns the event label to the selected colour, shows its
     * indicator and layout and hides the real-time ones; tapping real time again reverses that.
     */
    public static void selectTab(DeviceDetailActivity activity, boolean isRealTime) {
        if(activity.isRealTimeSelected == isRealTime) return;
        activity.realTimeText.setTextColor(activity.getColor(isRealTime ? R.color.subTabSelectedTextColor
                : R.color.subTabUnSelectedTextColor));
        activity.eventText.setTextColor(activity.getColor(!isRealTime ? R.color.subTabSelectedTextColor
                : R.color.subTabUnSelectedTextColor));
        activity.realTimeSelect.setVisibility(isRealTime ? View.VISIBLE : View.GONE);
        activity.eventSelect.setVisibility(isRealTime ? View.GONE : View.VISIBLE);
        activity.realTimeLayout.setVisibility(isRealTime ? View.VISIBLE : View.GONE);
        activity.eventLayout.setVisibility(isRealTime ? View.GONE : View.VISIBLE);
        // The flag is stored last, after the views match the new tab, so the early return at the
        // top stays correct.
        activity.isRealTimeSelected = isRealTime;
    }

    public BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing alertType gives -1, which falls to the empty default branch; an intent
            // without extras throws here.
            switch(intent.getExtras().getInt("alertType", -1)) {
                case 0: //Need to Login
                    // Logs out through the broadcast's context, then shows the login-failed dialog
                    // on this activity.
                    UiHelper.logout(context);
                    UiHelper.showLoginFailedDialog(DeviceDetailActivity.this, DeviceDetailActivity.this);
                    break;
                case 1: //Need to refresh
                    // Cancelling first clears isRefreshing, so startRefresh is not skipped; the
                    // new timer ticks at once.
                    cancelRefresh(DeviceDetailActivity.this);
                    startRefresh();
                    break;
                default:
            }
        }
    };

    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each missing extra becomes an empty string, so the dialog always gets non-null text
            // and ids.
            String title = intent.getExtras().getString("title", "");
            String message = intent.getExtras().getString("message", "");
            String messageDeviceId = intent.getExtras().getString("deviceId", "");
            String messageMapId = intent.getExtras().getString("mapId", "");
            UiHelper.showEquipmentDialog(DeviceDetailActivity.this, DeviceDetailActivity.this, title, message, messageDeviceId, messageMapId);
        }
    };

    /**
     * Does nothing when no timer exists, so it can be called repeatedly. Cancelling stops future
     * ticks only; a tick thread already started still finishes its wait and posts its UI update.
     */
    public static void cancelRefresh(DeviceDetailActivity activity) {
        if(activity.refreshTimer != null) {
            activity.refreshTimer.cancel();
            activity.refreshTimer = null;
            activity.isRefreshing = false;
        }
    }
}
