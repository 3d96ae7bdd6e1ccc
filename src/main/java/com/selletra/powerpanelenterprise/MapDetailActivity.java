/*
 * Shows one map's detail screen with two tabs: a list of the map's devices, two per row, and a map
 * view that draws device markers on the map image and can be pinched and panned. Loading is driven
 * by startRefreshTimer, whose timer starts a thread running MapLoader with this activity every 60
 * seconds; MapImageLoadTask's onPostExecute then sets the map bitmap, calls placeDeviceMarkers and
 * then applyPanAndZoom. Search filters mapInfo.devices into mapInfo.filteredDevices, and the list,
 * the markers and the pan/zoom are rebuilt from that list. placeDeviceMarkers must run before
 * applyPanAndZoom, because the latter resizes the device.view and scaledX/scaledY that the former
 * sets. The timer and both local broadcast receivers are started in onResume and stopped in
 * onPause.
 */
package com.selletra.powerpanelenterprise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

import app.monitor.DeviceMapAdapter;
import app.monitor.DeviceMarker;
import app.monitor.LocaleHelper;
import app.monitor.MapLoader;
import app.monitor.MapModel;
import app.monitor.ObjectPair;
import app.monitor.OpenDetailListener;
import app.monitor.StatusTriggerInfo;
import app.monitor.UiHelper;

import com.selletra.powerpanelenterpriseapp.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state is public so that the static helpers below, the inner classes and the listeners can
 * all work on the same activity instance.
 */
public class MapDetailActivity extends AppCompatActivity {

    /**
     * Status summary entries drawn as icon-and-count chips by updateDeviceList; when empty, no
     * chip rows are drawn.
     */
    public List<StatusTriggerInfo> alerts = new ArrayList<>();
    public String mapId = "";
    public MapModel mapInfo = new MapModel();
    public Toolbar toolbar;
    /**
     * switchTab compares against this flag, so tapping the tab that is already selected does
     * nothing.
     */
    public boolean listTabSelected = true; // default is list tab
    public LinearLayout listContainer, searchLayout, overviewStatusLayout, mapStatusBorder;
    public TextView deviceAmountText, listTabText, mapTabText, mapNameView;
    public RecyclerView deviceList;
    public RelativeLayout mapTabLayout, listTabLayout, mapContainer, zoomLayout, searchBackground;
    public ImageView mapBackground, mapPreviewImage, searchBackButton, searchCancelButton;
    public View listSelectIndicator, mapSelectIndicator;
    public EditText searchInput;
    public String imageUrl;
    /**
     * mapInfo.devices and mapInfo.filteredDevices hold the devices this class itself uses.
     */
    public ArrayList<DeviceMarker> devices = new ArrayList<>();
    public BroadcastReceiver notificationReceiver, httpReceiver;

    public ScaleGestureDetector scaleDetector;
    /**
     * Kept between 1 and 4 by ZoomGestureListener and reset to 1 after a configuration change;
     * markers are sized by its inverse.
     */
    public float zoomScale = 1f;
    /**
     * Absolute X/Y given to zoomLayout, clamped by applyPanAndZoom so the scaled map does not
     * leave its container.
     */
    public float panX = 0, panY = 0;
    public float lastTouchX, lastTouchY;
    /**
     * Pointer whose movement drives panning; switched to the remaining finger on
     * ACTION_POINTER_UP.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    public ProgressBar progressBar;
    /**
     * Null whenever no refresh is scheduled; startRefreshTimer and stopRefreshTimer rely on this
     * to avoid running two timers.
     */
    public Timer refreshTimer;

    /**
     * Marker size in dp, turned into pixels in onCreate.
     */
    public int deviceIconWidth = 30, deviceIconHeight = 30;
    public int deviceIconWidthPx = 0, deviceIconHeightPx = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LocaleHelper.applyLanguage(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map_detail);

        // Uses the system display density; for example, 30 dp at density 3.0 gives 90 px.
        deviceIconWidthPx = (int) (deviceIconWidth * Resources.getSystem().getDisplayMetrics().density);
        deviceIconHeightPx = (int) (deviceIconHeight * Resources.getSystem().getDisplayMetrics().density);

        // The launching intent must carry a "mapSid" string extra; it is later passed to
        // MapEventsActivity as "inputMapId".
        mapId = getIntent().getExtras().getString("mapSid");
        mapInfo.shownImageUrl = "";
        // The lists start out empty so that searching or building the list before the first load
        // loops over nothing instead of failing.
        mapInfo.alarms = new ArrayList<>();
        mapInfo.devices = new ArrayList<>();
        mapInfo.filteredDevices = new ArrayList<>();

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(R.string.map_detail);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(navigationClickListener);
        toolbar.setOnMenuItemClickListener(menuItemListener);

        // setup the tab button
        listContainer = findViewById(R.id.listLayout);

        mapStatusBorder = findViewById(R.id.mapStatusBorder);
        // Gray border until MapImageLoadTask repaints it in the map's backgroundColor.
        UiHelper.setRoundedBackground(mapStatusBorder, getColor(R.color.common_background_gray), 0, 10, this);

        mapPreviewImage = findViewById(R.id.mapImage);
        mapNameView = findViewById(R.id.mapNameTextView);
        overviewStatusLayout = findViewById(R.id.mapOverviewStatusLayout);
        deviceAmountText = findViewById(R.id.deviceAmount);
        deviceList = findViewById(R.id.listView);

        listTabLayout = findViewById(R.id.listTab);
        listTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTab(MapDetailActivity.this, true);
            }
        });

        mapTabLayout = findViewById(R.id.mapTab);
        mapTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTab(MapDetailActivity.this, false);
            }
        });

        listTabText = findViewById(R.id.listText);
        mapTabText = findViewById(R.id.mapText);
        listSelectIndicator = findViewById(R.id.listSelect);
        mapSelectIndicator = findViewById(R.id.mapSelect);

        // setup search bar
        searchLayout = findViewById(R.id.searchLayout);
        searchBackButton = findViewById(R.id.searchBack);
        searchBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiHelper.hideKeyboard(MapDetailActivity.this);
                // Only the bar is hidden; the search text, and the filter it applied, stay in
                // place.
                searchLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);
            }
        });

        searchBackground = findViewById(R.id.searchBackground);
        UiHelper.setRoundedBackground(searchBackground, getResources().getColor(R.color.searchBarBackground), 0, 10, this);

        searchInput = findViewById(R.id.searchText);
        searchInput.addTextChangedListener(searchTextWatcher);
        searchInput.setFocusableInTouchMode(true);

        searchCancelButton = findViewById(R.id.searchCancel);
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires searchTextWatcher with an empty string, which restores
                // every device.
                searchInput.getText().clear();
            }
        });

        progressBar = findViewById(R.id.progressBar);

        // setup the map view
        mapContainer = findViewById(R.id.mapLayout);

        zoomLayout = findViewById(R.id.zoomView);
        mapBackground = findViewById(R.id.mapImageView);

        // set for default orientation
        setScreenOrientation(true, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // setup the receivers registered in onResume
        notificationReceiver = notificationActionReceiver;
        // Kept in fields so that onPause unregisters the same instances that onResume registered.
        httpReceiver = httpResultReceiver;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the timer first stops new loader threads from starting while the screen is
        // not visible.
        stopRefreshTimer();
        // Both receivers registered in onResume are unregistered here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(httpReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first loader run starts at once, so returning to the screen refreshes immediately.
        startRefreshTimer();
        // Both receivers are registered on every resume and unregistered in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("notification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(httpReceiver, new IntentFilter("httpResult"));
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Measured sizes only match the new orientation after the next layout pass, so the reset
        // waits for it.
        zoomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                zoomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this); // Remove the listener to avoid multiple calls

                // Pan is not reset here, but the reload started below ends in applyPanAndZoom,
                // which clamps it; at scale 1 the fitted map has no overhang, so pan becomes 0.
                zoomScale = 1f;
                zoomLayout.setScaleX(zoomScale);
                zoomLayout.setScaleY(zoomScale);

                // Stopping and starting forces an immediate reload, so markers are placed again
                // for the new container size.
                stopRefreshTimer();
                startRefreshTimer();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_detail_menu, menu);
        return true;
    }

    public Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Item ids not handled below are still reported as consumed.
            switch (item.getItemId()) {
                case R.id.map_search:
                    toolbar.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.VISIBLE);
                    searchInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the keyboard open, since the search field only just became visible.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    break;
                case R.id.map_event:
                    Intent mapEventIntent = new Intent();
                    mapEventIntent.putExtra("inputMapId", mapId);
                    mapEventIntent.setClass(MapDetailActivity.this, MapEventsActivity.class);
                    startActivity(mapEventIntent);
                    break;
            }
            return true;
        }
    };

    public View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    public TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // The old list is emptied first; if an exception ends the update early,
                // filteredDevices is left empty.
                mapInfo.filteredDevices.clear();
                ArrayList<DeviceMarker> filteredList = new ArrayList<>();

                // Empty text restores every device; otherwise the match is a case-insensitive
                // substring, so "cam" matches "Camera 1".
                if (s.toString().isEmpty()) {
                    for (DeviceMarker device : mapInfo.devices) {
                        filteredList.add(device);
                    }
                } else {
                    for (DeviceMarker device : mapInfo.devices) {
                        if (device.deviceName.toLowerCase().contains(s.toString().toLowerCase())) {
                            filteredList.add(device);
                        }
                    }
                }

                mapInfo.filteredDevices = filteredList;

                // The order matters: markers are placed from the new filtered list before
                // applyPanAndZoom resizes the views stored in each device.view.
                updateDeviceList(MapDetailActivity.this);
                placeDeviceMarkers(MapDetailActivity.this);
                applyPanAndZoom();
            } catch (Exception ex) {

            }
        }
    };

    public BroadcastReceiver httpResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing alertType reads as -1 and is ignored, as is any value other than 0 and 1.
            int checkAlertType = intent.getExtras().getInt("alertType", -1);

            if (checkAlertType != -1) {
                switch (checkAlertType) {
                    case 0:
                        // Type 0 logs the user out and shows the login-failed dialog.
                        UiHelper.logout(context);
                        UiHelper.showLoginFailedDialog(MapDetailActivity.this, MapDetailActivity.this);
                        break;
                    case 1:
                        // Type 1 restarts the timer, which reloads the map at once.
                        stopRefreshTimer();
                        startRefreshTimer();
                        break;
                }
            }
        }
    };

    public BroadcastReceiver notificationActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each missing extra is passed on as an empty string.
            UiHelper.showEquipmentDialog(MapDetailActivity.this, MapDetailActivity.this, intent.getExtras().getString("title", ""), intent.getExtras().getString("message", ""), intent.getExtras().getString("deviceId", ""), intent.getExtras().getString("mapId", ""));
        }
    };

    public final void startRefreshTimer() {
        // Does nothing if a timer is already running; callers that want an immediate reload call
        // stopRefreshTimer first.
        if (refreshTimer == null) {
            progressBar.setVisibility(View.VISIBLE);

            // Keeps child 0 of zoomLayout and removes every view after it, so old markers
            // disappear while the progress bar shows.
            zoomLayout.removeViews(1, zoomLayout.getChildCount() - 1);
            refreshTimer = new Timer();
            // Runs at once, then every 60000 ms; each tick starts a separate thread running
            // MapLoader with this activity.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    new Thread(new MapLoader(MapDetailActivity.this)).start();
                }
            }, 0, 60000);
        }
    }

    public final void stopRefreshTimer() {
        if (refreshTimer != null) {
            // A cancelled Timer cannot be reused, so the field is cleared and the next start
            // creates a new one.
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * With auto on, a given orientation is used as is; a null orientation keeps the current
     * landscape or portrait family but lets the sensor flip within it. With auto off, the window
     * is made touchable again and rotation follows the user setting.
     */
    public void setScreenOrientation(boolean isAutoOrientation, Integer orientation) {
        if (isAutoOrientation) {
            if (orientation != null) {
                setRequestedOrientation(orientation);
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        }
    }

    /**
     * Converts dp to pixels with the context's density and truncates; for example, 15 dp at
     * density 2.0 gives 30 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Fills the list tab: it writes the map name, lays out the status chips in wrapped rows,
     * writes the filtered device count, and gives the RecyclerView a new adapter over device
     * pairs.
     */
    public static void updateDeviceList(MapDetailActivity activity) {
        activity.mapNameView.setText(activity.mapInfo.name);

        int rowWidth = 0;
        int maxRowWithDp = 100;

        // The rows of an earlier update are cleared, also when there are no alerts now.
        activity.overviewStatusLayout.removeAllViews();
        if (activity.alerts.size() > 0) {
            // build the status overview rows, wrapping when a row gets too wide

            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            float density = activity.getApplicationContext().getResources().getDisplayMetrics().density;
            int widthPx = metrics.widthPixels;
            // Available row width in dp; for example, 1080 px at density 2.75 is 392 dp, and 392 -
            // 100 - 50 - 15 - 15 = 212 dp.
            int maxWidth = (int) (widthPx / density) - maxRowWithDp - 50 - 15 - 15;

            LinearLayout rowLayout = new LinearLayout(activity.getApplicationContext());
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLayout.setLayoutParams(rowParams);
            rowWidth = 0;

            for (StatusTriggerInfo status : activity.alerts) {
                LinearLayout statusLayout = new LinearLayout(activity.getApplicationContext());
                LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                statusLayout.setLayoutParams(statusParams);

                // create an image view for the status
                ImageView statusIcon = new ImageView(activity.getApplicationContext());
                // The two trap units use fixed icons; any other unit is parsed as a color and
                // shown behind a mask icon, and a unit that does not parse leaves the icon with no
                // background color.
                if (status.unit.equals("TrapSevere")) {
                    statusIcon.setImageResource(R.drawable.icon_tableview_trap_critcal);
                } else if (status.unit.equals("TrapWarning")) {
                    statusIcon.setImageResource(R.drawable.icon_tableview_trap_warning);
                } else {
                    statusIcon.setImageResource(R.drawable.icon_detail_status_mask);
                    try {
                        statusIcon.setBackgroundColor(Color.parseColor(status.unit));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dpToPx(activity.getApplicationContext(), 15), dpToPx(activity.getApplicationContext(), 15));
                imageParams.gravity = Gravity.CENTER_VERTICAL;

                // Only chips after the first in a row get the 9 dp start gap.
                if (rowLayout.getChildCount() > 0) {
                    imageParams.setMarginStart(dpToPx(activity.getApplicationContext(), 9));
                }
                statusIcon.setLayoutParams(imageParams);

                // create a text view for the amount
                TextView amount = new TextView(activity.getApplicationContext());
                amount.setTextColor(Color.parseColor("#993c3c43"));
                amount.setTextSize(15);
                amount.setText(Integer.toString(status.value));

                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textParams.setMarginStart(dpToPx(activity.getApplicationContext(), 2));

                amount.setLayoutParams(textParams);

                statusLayout.addView(statusIcon);
                statusLayout.addView(amount);

                // measure(0, 0) measures without limits, giving the chip's natural width, which is
                // then turned back into dp to match maxWidth.
                statusLayout.measure(0, 0);
                int currentWidth = (int) (statusLayout.getMeasuredWidth() / activity.getApplicationContext().getResources().getDisplayMetrics().density);
                rowWidth = rowWidth + currentWidth;

                // Wrapping example with maxWidth 212 and chips 60 dp wide: the totals are 60, 120,
                // 180, then 240, so the fourth chip starts a new row and rowWidth restarts at 60.
                if (rowWidth > maxWidth) {
                    activity.overviewStatusLayout.addView(rowLayout);

                    // New params drop the 9 dp start gap, because the chip is now first in its
                    // row.
                    imageParams = new LinearLayout.LayoutParams(dpToPx(activity.getApplicationContext(), 15), dpToPx(activity.getApplicationContext(), 15));
                    imageParams.gravity = Gravity.CENTER_VERTICAL;
                    statusIcon.setLayoutParams(imageParams);

                    rowLayout = new LinearLayout(activity.getApplicationContext());
                    rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowLayout.setLayoutParams(rowParams);
                    rowLayout.addView(statusLayout);

                    rowWidth = currentWidth;

                } else {
                    rowLayout.addView(statusLayout);
                }
            }

            // The last row, partly filled or not, is added after the loop.
            activity.overviewStatusLayout.addView(rowLayout);
        }

        activity.deviceAmountText.setText(activity.getString(R.string.devices) + " (" + String.valueOf(activity.mapInfo.filteredDevices.size()) + ")");

        // group the devices two per list row
        ArrayList<ObjectPair> pairs = new ArrayList<>();
        ObjectPair pair = new ObjectPair();

        // Pairs devices in order; with five devices this gives [1,2], [3,4], [5,null], and with
        // none the list is empty.
        for (DeviceMarker marker : activity.mapInfo.filteredDevices) {
            if (pair.first == null) {
                pair.first = marker;
            } else {
                pair.second = marker;
                pairs.add(pair);

                pair = new ObjectPair();
            }
        }

        if (pair.first != null) {
            pairs.add(pair);
        }

        // new adapter
        DeviceMapAdapter adapter = new DeviceMapAdapter(pairs, activity, activity);
        // A new adapter and layout manager are set on every call, so the list always reflects the
        // current filteredDevices.
        activity.deviceList.setAdapter(adapter);
        activity.deviceList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Positions one marker per filtered device over the map image. The bitmap is fitted inside
     * zoomLayout and centered, and each device's bitmap-pixel x/y is scaled into container pixels.
     * The result is stored in scaledX/scaledY and view for applyPanAndZoom.
     */
    public static void placeDeviceMarkers(MapDetailActivity activity) {
        try {
            // get the map size for position calculation
            int containerWidth = activity.zoomLayout.getMeasuredWidth();
            int containerHeight = activity.zoomLayout.getMeasuredHeight();

            // If the image is not yet a BitmapDrawable, the cast fails, the exception is caught
            // below, and no markers are placed.
            int mapWidth = ((BitmapDrawable) activity.mapBackground.getDrawable()).getBitmap().getWidth();
            int mapHeight = ((BitmapDrawable) activity.mapBackground.getDrawable()).getBitmap().getHeight();

            float widthRatio = (float) containerWidth / (float) mapWidth;
            float heightRatio = (float) containerHeight / (float) mapHeight;
            // Fit example: a 1000x800 container and a 2000x1000 bitmap give ratios 0.5 and 0.8;
            // the smaller one, 0.5, keeps the whole map visible.
            float finalRatio = widthRatio < heightRatio ? widthRatio : heightRatio;

            int resizedMapWidth = Math.round(mapWidth * finalRatio);
            int resizedMapHeight = Math.round(mapHeight * finalRatio);

            // Continuing the example, the map is resized to 1000x500, so xOffSet is 0 and yOffSet
            // is (800 - 500) / 2 = 150.
            int xOffSet = (int) Math.round((containerWidth - resizedMapWidth) * 0.5);
            int yOffSet = (int) Math.round((containerHeight - resizedMapHeight) * 0.5);

            // Removes the previous markers while keeping child 0.
            activity.zoomLayout.removeViews(1, activity.zoomLayout.getChildCount() - 1);

            for (DeviceMarker device : activity.mapInfo.filteredDevices) {
                RelativeLayout markerLayout;

                // A device at (400, 200) maps to (400 * 0.5 + 0, 200 * 0.5 + 150) = (200, 250).
                device.scaledX = Math.round((device.x * finalRatio) + xOffSet);
                device.scaledY = Math.round((device.y * finalRatio) + yOffSet);

                Context context = activity.getApplicationContext();
                markerLayout = new RelativeLayout(context);
                try {
                    // The corner radius is divided by the zoom, like the size, so it looks the
                    // same on screen at any scale.
                    UiHelper.setRoundedBackground(markerLayout, Color.parseColor(device.statusColor), 0, ((1.0f / activity.zoomScale) * 5), activity);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // zoomLayout itself is scaled by zoomScale, so markers are built at 1/zoomScale
                // size; for example, at zoom 2 a 90 px icon is laid out at 45 px and shows as 90
                // px.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        Math.round((1.0f / activity.zoomScale) * activity.deviceIconWidthPx),
                        Math.round((1.0f / activity.zoomScale) * activity.deviceIconHeightPx));

                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.setMargins((int) device.scaledX, (int) device.scaledY, 0, 0);
                markerLayout.setLayoutParams(params);

                markerLayout.setOnClickListener(new OpenDetailListener(activity, device));

                // put icon in the layout
                context = activity.getApplicationContext();
                ImageView icon = new ImageView(context);
                icon.setImageResource(LocaleHelper.getDeviceIcon(device.deviceType, device.iconType));

                // Only the two camera icon types are rotated by iconAngle; a null iconType is left
                // unrotated.
                if (device.iconType != null && device.iconType.equals("Camera")) {
                    icon.setRotation(device.iconAngle);
                } else if (device.iconType != null && device.iconType.equals("Camera2")) {
                    icon.setRotation(device.iconAngle);
                }

                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                icon.setLayoutParams(iconParams);
                markerLayout.addView(icon);

                // Kept on the device so that applyPanAndZoom can resize this view without
                // rebuilding it.
                device.view = markerLayout;
                activity.zoomLayout.addView(markerLayout);
            }

        } catch (Exception ex) {

        }


    }

    /**
     * Switches tabs only when the selection changes. The list tab locks the screen to sensor
     * portrait and drops the scale detector, so touches stop panning. The map tab unlocks
     * rotation, creates the detector and reloads at once.
     */
    public static void switchTab(MapDetailActivity activity, boolean listTabSelected) {
        if (activity.listTabSelected != listTabSelected) {
            activity.listTabText.setTextColor(activity.getColor(listTabSelected ? R.color.subTabSelectedTextColor : R.color.subTabUnSelectedTextColor));
            activity.mapTabText.setTextColor(activity.getColor(listTabSelected ? R.color.subTabUnSelectedTextColor : R.color.subTabSelectedTextColor));
            activity.listSelectIndicator.setVisibility(listTabSelected ? View.VISIBLE : View.GONE);
            activity.mapSelectIndicator.setVisibility(listTabSelected ? View.GONE : View.VISIBLE);
            activity.listContainer.setVisibility(listTabSelected ? View.VISIBLE : View.GONE);
            activity.mapContainer.setVisibility(listTabSelected ? View.GONE : View.VISIBLE);

            if (listTabSelected) {
                activity.setScreenOrientation(true, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                activity.scaleDetector = null;
            } else {
                activity.setScreenOrientation(false, null);
                activity.scaleDetector = new ScaleGestureDetector(activity, activity.new ZoomGestureListener());
                activity.stopRefreshTimer();
                activity.startRefreshTimer();
            }

            activity.listTabSelected = listTabSelected;
        }
    }

    /**
     * Clamps pan to the zoomed map's overhang and moves zoomLayout, then resizes every marker for
     * the current zoom. It shares the fit calculation with placeDeviceMarkers and must run after
     * it, since it reads each device's scaledX/scaledY and view.
     */
    public final void applyPanAndZoom() {
        try {
            // get the map size for position calculation
            int containerWidth = zoomLayout.getMeasuredWidth();
            int containerHeight = zoomLayout.getMeasuredHeight();

            int mapWidth = ((BitmapDrawable) mapBackground.getDrawable()).getBitmap().getWidth();
            int mapHeight = ((BitmapDrawable) mapBackground.getDrawable()).getBitmap().getHeight();

            float widthRatio = (float) containerWidth / (float) mapWidth;
            float heightRatio = (float) containerHeight / (float) mapHeight;
            float finalRatio = widthRatio < heightRatio ? widthRatio : heightRatio;

            int resizedMapWidth = Math.round(mapWidth * finalRatio);
            int resizedMapHeight = Math.round(mapHeight * finalRatio);

            // clamp the pan so the scaled map does not leave the container
            int widthDif = ((int) (resizedMapWidth * this.zoomScale)) - containerWidth;
            // Scaling happens around the view's center by default, so the map can move half its
            // overhang each way. For example, a 1000 px map at zoom 2 in a 1000 px container gives
            // widthDif 1000, so pan is limited to -500..500; at zoom 1 the limit is 0.
            int maxLeft = widthDif > 0 ? (int) (widthDif * 0.5) : 0;
            int maxRight = maxLeft * -1;

            int heightDif = ((int) (resizedMapHeight * this.zoomScale)) - containerHeight;
            int maxUp = heightDif > 0 ? (int) (heightDif * 0.5) : 0;
            int maxDown = maxUp * -1;

            // For example, panX 700 with maxLeft 500 becomes 500.
            if (this.panX > maxLeft) {
                this.panX = maxLeft;
            }
            if (this.panX < maxRight) {
                this.panX = maxRight;
            }

            if (this.panY > maxUp) {
                this.panY = maxUp;
            }
            if (this.panY < maxDown) {
                this.panY = maxDown;
            }

            this.zoomLayout.setX(this.panX);
            this.zoomLayout.setY(this.panY);

            // Marker sizes, margins and corner radius are recomputed from zoomScale, so markers
            // keep the same on-screen size after each pinch.
            for (DeviceMarker device : mapInfo.filteredDevices) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        Math.round((1.0f / zoomScale) * deviceIconWidthPx),
                        Math.round((1.0f / zoomScale) * deviceIconHeightPx));

                params.setMargins((int) device.scaledX, (int) device.scaledY, 0, 0);

                try {
                    UiHelper.setRoundedBackground(device.view, Color.parseColor(device.statusColor), 0, ((1.0f / zoomScale) * 5), this);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                device.view.setLayoutParams(params);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Created only while the map tab is shown; each scale step updates zoomScale, scales
     * zoomLayout and then clamps the pan.
     */
    public class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Clamped to [1, 4]; for example, 3.5 * 1.2 = 4.2 becomes 4.0, and zooming out below 1
            // stays at 1.
            zoomScale = Math.max(1.0f, Math.min(zoomScale * detector.getScaleFactor(), 4.0f));
            zoomLayout.setScaleX(zoomScale);
            zoomLayout.setScaleY(zoomScale);
            applyPanAndZoom();
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Forward touch events to the scale detector
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(ev);
        }

        // Handle panning if not currently scaling
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();

                // Save the touch position and pointer ID
                lastTouchX = x;
                lastTouchY = y;
                activePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = ev.findPointerIndex(activePointerId);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                // The last position is updated below even during a pinch, so panning resumes
                // without a jump once the pinch ends.
                if (scaleDetector != null && !scaleDetector.isInProgress()) {
                    // Calculate the movement
                    final float dx = x - lastTouchX;
                    final float dy = y - lastTouchY;

                    // Update the pan position
                    panX += dx;
                    panY += dy;

                    // Apply the panning to the map view
                    applyPanAndZoom();
                }

                // Save the position for the next move event
                lastTouchX = x;
                lastTouchY = y;
                break;
            }

            case MotionEvent.ACTION_UP: {
                activePointerId = MotionEvent.INVALID_POINTER_ID;

                if (scaleDetector != null && !scaleDetector.isInProgress()) {
                    applyPanAndZoom();
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Extracts which pointer went up from the packed action value.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // Select a new pointer to be the active pointer after the current one is removed
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = ev.getX(newPointerIndex);
                    lastTouchY = ev.getY(newPointerIndex);
                    activePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }

        return true;
    }

    /**
     * Downloads the map image off the main thread and then shows it, or a blank map, on both image
     * views before placing markers.
     */
    public class MapImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        public ImageView imageView;

        public MapImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap bitmap = null;
            // The stream is closed by try-with-resources; any failure is logged and yields null.
            try (InputStream in = new URL(urlDisplay).openStream()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Turns off density scaling, so the bitmap keeps the image's own pixel size,
                // against which placeDeviceMarkers scales the device coordinates.
                options.inScaled = false;
                bitmap = BitmapFactory.decodeStream(in, null, options);

            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            if (result != null) {
                this.imageView.setImageBitmap(result);
                mapPreviewImage.setImageBitmap(result);
                try {
                    UiHelper.setRoundedBackground(mapStatusBorder, Color.parseColor(mapInfo.backgroundColor), 0, 10, MapDetailActivity.this.getApplicationContext());
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else {
                // When the download fails, a white bitmap of the map's declared width and height
                // is used instead, so marker placement still has dimensions to scale against.
                Bitmap defaultMap = Bitmap.createBitmap((int) mapInfo.width, (int) mapInfo.height, Bitmap.Config.ARGB_8888);
                defaultMap.eraseColor(Color.WHITE);
                this.imageView.setImageBitmap(defaultMap);
                mapPreviewImage.setImageBitmap(defaultMap);
                try {
                    UiHelper.setRoundedBackground(mapStatusBorder, Color.parseColor(mapInfo.backgroundColor), 0, 10, MapDetailActivity.this.getApplicationContext());
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }

            // Runs for both outcomes: markers are placed first, pan and zoom are applied next, and
            // the progress bar shown by startRefreshTimer is then hidden.
            placeDeviceMarkers(MapDetailActivity.this);
            applyPanAndZoom();
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
