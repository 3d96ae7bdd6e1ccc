/*
 * Hosts the main screen, where a bottom navigation bar swaps one of five tab fragments into
 * frameLayout, each under a string tag, and the toolbar's title and menu items follow the chosen
 * tab. The devices tab's fragment is found by its "DEVICE" tag from the search bar. The search
 * text becomes that fragment's filterText, followed by refreshList. Local broadcasts for push
 * notifications and server results are received only between onStart and onStop. onCreate also
 * starts the shared RefreshTimer with the application context.
 */
package com.selletra.powerpanelenterprise;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import app.monitor.DashboardFragment;
import app.monitor.DevicesFragment;
import app.monitor.FilterDialogListener;
import app.monitor.LocaleHelper;
import app.monitor.RefreshTimer;
import app.monitor.SettingsFragment;
import app.monitor.UiHelper;

import com.selletra.powerpanelenterpriseapp.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainTabActivity extends AppCompatActivity {

    public BottomNavigationView bottomNavigation;

    public Toolbar toolbar;

    /**
     * searchBack and the search menu item toggle searchLayout and toolbar in opposite directions,
     * so one replaces the other on screen.
     */
    public RelativeLayout searchBackground;
    public EditText searchText;
    public ImageView searchCancel;
    public LinearLayout searchLayout;
    public ImageView searchBack;

    public BroadcastReceiver registeredNotificationReceiver;
    public BroadcastReceiver registeredAlertReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the layout and strings below are
        // loaded after the language setting is applied.
        LocaleHelper.applyLanguage(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main_tab);

        this.toolbar = (androidx.appcompat.widget.Toolbar) this.findViewById(R.id.my_toolbar);
        this.toolbar.setOnMenuItemClickListener(this.menuListener);
        // Menu item 0 stays hidden on the dashboard shown at startup; the navigation listener
        // below makes it visible only for the devices tab.
        this.toolbar.getMenu().getItem(0).setVisible(false);

        // The receivers are copied into separate fields so onStart and onStop register and
        // unregister the same instances.
        this.registeredNotificationReceiver = this.notificationReceiver;
        this.registeredAlertReceiver = this.alertReceiver;

        this.bottomNavigation = (BottomNavigationView) this.findViewById(R.id.bottom_navigation);

        // Returning true lets the bottom bar mark the item as selected. Each selection builds a
        // new fragment instance, so a tab starts fresh on every switch; for example, picking the
        // devices tab replaces whatever is in frameLayout with a new DevicesFragment tagged
        // "DEVICE".
        this.bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // For an item id not in the switch, the tag keeps this initial value, no fragment
                // is replaced, menu item 0 is left as it was and the filter item is hidden.
                String tag = "";
                switch (item.getItemId()) {
                    case R.id.menu_dashboard:
                        tag = "DASHBOARD";
                        toolbar.getMenu().getItem(0).setVisible(false);
                        break;
                    case R.id.menu_room:
                        tag = "ROOM";
                        toolbar.getMenu().getItem(0).setVisible(false);
                        break;
                    case R.id.menu_device:
                        tag = "DEVICE";
                        toolbar.getMenu().getItem(0).setVisible(true);
                        break;
                    case R.id.menu_portal_map:
                        tag = "PORTAL_MAP";
                        toolbar.getMenu().getItem(0).setVisible(false);
                        break;
                    case R.id.menu_setting:
                        tag = "SETTINGS";
                        toolbar.getMenu().getItem(0).setVisible(false);
                        break;
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The tags passed here are what findFragmentByTag uses later; only "DEVICE" is
                // looked up in this class.
                switch (item.getItemId()) {
                    case R.id.menu_dashboard:
                        fragmentTransaction.replace(R.id.frameLayout, new DashboardFragment(), tag);
                        break;
                    case R.id.menu_room:
                        fragmentTransaction.replace(R.id.frameLayout, new RoomsFragment(), tag);
                        break;
                    case R.id.menu_device:
                        fragmentTransaction.replace(R.id.frameLayout, new DevicesFragment(), tag);
                        break;
                    case R.id.menu_portal_map:
                        fragmentTransaction.replace(R.id.frameLayout, new PortalTabFragment(), tag);
                        break;
                    case R.id.menu_setting:
                        fragmentTransaction.replace(R.id.frameLayout, new SettingsFragment(), tag);
                        break;
                }
                // commit() schedules the transaction rather than running it at once, so the new
                // fragment is attached after this listener returns.
                fragmentTransaction.commit();
                // The filter item is shown only on the devices tab, alongside menu item 0 set in
                // the first switch.
                toolbar.getMenu().findItem(R.id.device_filter).setVisible(tag.equals("DEVICE"));
                toolbar.setTitle(item.getTitle());
                return true;
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The startup dashboard is added with a null tag, so unlike a dashboard chosen from the
        // bottom bar it cannot be found by the tag "DASHBOARD".
        fragmentTransaction.replace(R.id.frameLayout, new DashboardFragment(), null);
        fragmentTransaction.commit();
        toolbar.setTitle(getString(R.string.dashboard));

        this.searchLayout = findViewById(R.id.searchLayout);
        this.searchBack = findViewById(R.id.searchBack);
        // Leaving search hides the keyboard and the bar but keeps the typed text and the devices
        // list's current filter.
        this.searchBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiHelper.hideKeyboard(MainTabActivity.this);
                searchLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);
            }
        });
        this.searchBackground = (RelativeLayout) findViewById(R.id.searchBackground);
        UiHelper.setRoundedBackground(this.searchBackground, getResources().getColor(R.color.searchBarBackground), 0, 10, this);
        this.searchText = (EditText) findViewById(R.id.searchText);
        this.searchText.addTextChangedListener(this.searchWatcher);
        this.searchText.setFocusableInTouchMode(true);
        this.searchCancel = findViewById(R.id.searchCancel);
        // Clears both the devices fragment's filter and the field. When the field held text,
        // clearing it also fires searchWatcher, which sets filterText to the now empty text and
        // refreshes the list a second time.
        this.searchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DevicesFragment deviceFragment = null;
                // The cast sits inside try, so a fragment of another type under the "DEVICE" tag
                // leaves deviceFragment null instead of throwing ClassCastException.
                try {
                    deviceFragment = (DevicesFragment) getSupportFragmentManager().findFragmentByTag("DEVICE");
                }catch (Exception e) {
                    e.getStackTrace();
                }
                if (deviceFragment != null) {
                    // refreshList is skipped when no filter is set, so an empty filter causes no
                    // reload here.
                    if (null != deviceFragment.filterText && !deviceFragment.filterText.isEmpty()) {
                        deviceFragment.filterText = null;
                        deviceFragment.refreshList();
                    }
                }
                searchText.getText().clear();
            }
        });

        // The flag is set before the timer starts. getApplicationContext gives the timer a context
        // that outlives this activity rather than the activity itself.
        RefreshTimer.refreshEnabled = true;
        RefreshTimer.startRefreshTimer(getApplicationContext());
    }

    /**
     * The search item swaps the toolbar for the search bar and forces the soft keyboard open; the
     * filter item opens the devices tab's status filter dialog. Every click returns true as
     * handled.
     */
    public Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.device_search) {
                toolbar.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                searchText.requestFocus();
                // SHOW_FORCED opens the keyboard even though focus was requested from code rather
                // than a touch. The field was made focusable in touch mode in onCreate so that
                // requestFocus can take effect.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else if (menuItem.getItemId() == R.id.device_filter) {
                // The toolbar stands in as the clicked view, and TabHandler carries this activity
                // to the listener.
                new FilterDialogListener(new TabHandler(MainTabActivity.this)).onClick(toolbar);
            }
            return true;
        }
    };

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and the activities beneath it in the task that share
        // its affinity, so back leaves the app's screens instead of returning to an earlier one.
        finishAffinity();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Fragments get false while stopped and true again in onRestart.
        for (androidx.fragment.app.Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.setUserVisibleHint(false);
        }
        // Receivers are removed in onStop and added back in onStart.
        LocalBroadcastManager.getInstance(MainTabActivity.this).unregisterReceiver(registeredNotificationReceiver);
        LocalBroadcastManager.getInstance(MainTabActivity.this).unregisterReceiver(registeredAlertReceiver);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onRestart runs only after onStop, so this undoes the hint cleared there; fragments on
        // the very first start keep their default hint.
        for (androidx.fragment.app.Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.setUserVisibleHint(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // These registrations pair with the removals in onStop. The "notification" action is the
        // one MyFirebaseMessagingService sends.
        LocalBroadcastManager.getInstance(MainTabActivity.this).registerReceiver(registeredNotificationReceiver, new IntentFilter("notification"));
        LocalBroadcastManager.getInstance(MainTabActivity.this).registerReceiver(registeredAlertReceiver, new IntentFilter("httpResult"));
    }

    public BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {     
            // Only 0 is acted on; any other value, including the -1 default for a missing extra,
            // is ignored.
            int alertType = intent.getExtras().getInt("alertType", -1);   //alertType
            switch (alertType) {
                case 0:     //Login failed
                    UiHelper.logout(context);
                    UiHelper.showLoginFailedDialog(MainTabActivity.this, MainTabActivity.this);
                    break;
            }
        }
    };

    public BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras fall back to empty strings before reaching the equipment dialog.
            UiHelper.showEquipmentDialog(MainTabActivity.this, MainTabActivity.this, intent.getExtras().getString("title", ""), intent.getExtras().getString("message", ""), intent.getExtras().getString("deviceId",""), intent.getExtras().getString("mapId",""));
        }
    };

    /**
     * Only afterTextChanged acts. Every edit, whether typed or caused by searchCancel, pushes the
     * whole field text into the devices fragment's filterText and reloads its list. While another
     * tab is shown, the tag lookup returns null and the edit reaches no list.
     */
    public TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            DevicesFragment deviceFragment = null;
            try {
                deviceFragment = (DevicesFragment) getSupportFragmentManager().findFragmentByTag("DEVICE");
            }catch (Exception e) {
                e.getStackTrace();
            }
            if (deviceFragment != null) {
                // The filter is always the full current text; typing "ab" sets "a" and then "ab",
                // each followed by a refresh.
                deviceFragment.filterText = editable.toString();
                deviceFragment.refreshList();
            }
        }
    };

    /**
     * Hands this activity on to the devices tab's status filter dialog.
     */
    public static class TabHandler {
        public final MainTabActivity owner;

        public TabHandler(MainTabActivity owner) {
            this.owner = owner;
        }
    }
}
