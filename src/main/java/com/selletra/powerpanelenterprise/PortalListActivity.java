/*
 * Shows the portal maps from AppState.portals as a vertical list sorted by name, with
 * PortalListAdapter receiving the list and this activity. While resumed, it also handles the same
 * local "notification" and "httpResult" broadcasts as the other screens. It shows the equipment
 * dialog, or logs out on a failed login.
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

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.monitor.AppState;
import app.monitor.LocaleHelper;
import app.monitor.PortalItem;
import app.monitor.PortalListAdapter;
import app.monitor.UiHelper;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PortalListActivity extends AppCompatActivity {

    public RecyclerView recyclerView;

    /**
     * This empty list is replaced in onCreate by AppState.portals.
     */
    public List<PortalItem> portals = new ArrayList<>();

    public BroadcastReceiver registeredNotificationReceiver;
    public BroadcastReceiver registeredAlertReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LocaleHelper.applyLanguage(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_portal_map_list);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.my_toolbar);
        toolbar.setTitle(R.string.portal_map);
        getDelegate().setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(this.backClickListener);

        this.recyclerView = (RecyclerView) findViewById(R.id.portalMapListView);
        // The field now refers to the same list object as AppState.portals, so the sort below
        // reorders that shared list in place rather than a copy.
        this.portals = AppState.portals;
        // Ascending by each item's name using its compareTo.
        Collections.sort(this.portals, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                PortalItem item1 = (PortalItem) o1;
                PortalItem item2 = (PortalItem) o2;
                return item1.name.compareTo(item2.name);
            }
        });
        // The adapter is built after sorting, so it receives the list already in name order.
        PortalListAdapter adapter = new PortalListAdapter(this.portals, this, this);
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // Kept in fields so onResume and onPause register and unregister the same receiver objects.
        this.registeredNotificationReceiver = this.notificationReceiver;
        this.registeredAlertReceiver = this.alertReceiver;
    }

    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The toolbar's back arrow acts like the system back button.
            onBackPressed();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Registration happens in onResume and is removed in onPause.
        LocalBroadcastManager.getInstance(PortalListActivity.this).unregisterReceiver(this.registeredNotificationReceiver);
        LocalBroadcastManager.getInstance(PortalListActivity.this).unregisterReceiver(this.registeredAlertReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, matching the removals in onPause, so broadcasts reach
        // this screen only while it is in front.
        LocalBroadcastManager.getInstance(PortalListActivity.this).registerReceiver(this.registeredNotificationReceiver, new IntentFilter("notification"));
        LocalBroadcastManager.getInstance(PortalListActivity.this).registerReceiver(this.registeredAlertReceiver, new IntentFilter("httpResult"));
    }

    public BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only 0 is acted on; other values, including the -1 default for a missing extra, are
            // ignored.
            int alertType = intent.getExtras().getInt("alertType", -1);   //alertType
            switch (alertType) {
                case 0:     //Login failed
                    UiHelper.logout(context);
                    UiHelper.showLoginFailedDialog(PortalListActivity.this, PortalListActivity.this);
                    break;
            }
        }
    };

    public BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras become empty strings before reaching the equipment dialog.
            UiHelper.showEquipmentDialog(PortalListActivity.this, PortalListActivity.this, intent.getExtras().getString("title", ""), intent.getExtras().getString("message", ""), intent.getExtras().getString("deviceId",""), intent.getExtras().getString("mapId",""));
        }
    };
}
