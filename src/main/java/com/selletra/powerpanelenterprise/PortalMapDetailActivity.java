/*
 * Shows one portal's map image in a view that can be pinched to zoom and dragged to pan, with a
 * marker over each selected device. onResume starts a timer that runs LoadPortalTask at once and
 * then every minute, and it registers two local broadcast receivers; onPause cancels the timer and
 * unregisters them. When ImageLoadTask runs, it downloads the bitmap and then calls layoutMarkers,
 * which rebuilds the marker views, and then updateMapLayout, which clamps the pan and resizes the
 * markers. Typing in the search bar filters mapData.items into mapData.selectedItems and rebuilds
 * the markers. Touch and scale handlers change panX, panY and zoomScale, and every redraw reads
 * those fields.
 */
package com.selletra.powerpanelenterprise;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import app.monitor.DeviceIconInfo;
import app.monitor.EventSummary;
import app.monitor.LoadPortalTask;
import app.monitor.LocaleHelper;
import app.monitor.MapClickListener;
import app.monitor.UiHelper;

import com.selletra.powerpanelenterpriseapp.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PortalMapDetailActivity extends AppCompatActivity {

    public static final int ZERO_INDEX = 0;
    /**
     * Read from the launching intent's "portalId" extra in onCreate.
     */
    public String portalId = "";
    public ImageView mapImageView;

    public Toolbar toolbar;
    public RelativeLayout zoomView;
    /**
     * items holds every device of the portal and selectedItems holds those drawn as markers; width
     * and height give the size of the blank fallback bitmap.
     */
    public EventSummary mapData = new EventSummary();

    public BroadcastReceiver notificationReceiver;
    public BroadcastReceiver httpResultReceiver;
    public Timer refreshTimer;
    public ProgressBar progressBar;
    public LinearLayout searchLayout;
    public ImageView searchBackButton;
    public ImageView searchCancelButton;
    public EditText searchText;
    /**
     * The dp size becomes pixels in onCreate and is divided by zoomScale wherever markers are
     * sized, so markers keep their on-screen size. For example, at density 2 this gives 60 px; at
     * zoom 2 the layout size is 30 px, which the zoomView scale brings back to 60 px.
     */
    public int markerWidthDp = 30;
    public int markerHeightDp = 30;
    public int markerWidthPx = 0;
    public int markerHeightPx = 0;
    public RelativeLayout searchBackground;

    // Current pan offset of the zoomable map view
    public float panX;
    public float panY;
    /**
     * Id of the pointer that drives dragging, or INVALID_POINTER_ID when no finger is down.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public ScaleGestureDetector scaleDetector;
    public String imageUrl;
    
    // Scale factor
    public float zoomScale = 1f;
    /**
     * Position of the previous touch event, used to compute the drag delta.
     */
    public float lastTouchX;
    public float lastTouchY;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        LocaleHelper.applyLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portal_map_detail);
        
        // Uses the system display density, and the cast to int truncates any fraction.
        markerWidthPx = (int)(markerWidthDp * Resources.getSystem().getDisplayMetrics().density);
        markerHeightPx = (int)(markerHeightDp * Resources.getSystem().getDisplayMetrics().density);

        Intent intent = getIntent();

        // The intent must carry extras, or getExtras returns null and this line throws.
        portalId = intent.getExtras().getString("portalId");
        // Empty lists let search and layout run safely before the first load fills them.
        mapData.shownImageUrl = "";
        mapData.items = new ArrayList<>();
        mapData.selectedItems = new ArrayList<>();

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(navigationClickListener);
        toolbar.setOnMenuItemClickListener(menuItemListener);

        searchLayout = findViewById(R.id.searchLayout);
        searchBackButton = findViewById(R.id.searchBack);
        // Closes the search bar and brings the toolbar back; the current filter is kept.
        searchBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UiHelper.hideKeyboard(PortalMapDetailActivity.this);
                searchLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);
            }
        });

        searchBackground = findViewById(R.id.searchBackground);
        UiHelper.setRoundedBackground(searchBackground, getResources().getColor(R.color.searchBarBackground),
                0, 10, this);
        searchText = findViewById(R.id.searchText);
        searchText.addTextChangedListener(searchTextWatcher);
        searchText.setFocusableInTouchMode(true);
        searchCancelButton = findViewById(R.id.searchCancel);
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the text fires searchTextWatcher with an empty string, which selects
                // all items again.
                searchText.getText().clear();
            }
        });

        progressBar = findViewById(R.id.progressBar);
        zoomView = findViewById(R.id.zoomView);
        mapImageView = findViewById(R.id.mapImageView);
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        // The same receiver instances are registered in onResume and unregistered in onPause.
        notificationReceiver = this.notificationShowReceiver;
        httpResultReceiver = this.alertReceiver;
    }

    /**
     * Fits the bitmap inside zoomView, keeping its aspect ratio and centering it, then places a
     * marker at each selected item's image coordinates. For example, with a 1000x800 view and a
     * 2000x1000 image, scale = min(0.5, 0.8) = 0.5, the fitted size is 1000x500, left is 0 and top
     * is 150; an item at (400, 200) lands at (200, 250).
     */
    public static void layoutMarkers(PortalMapDetailActivity mapActivity) {
        try {
            int viewWidth = mapActivity.zoomView.getMeasuredWidth();
            int viewHeight = mapActivity.zoomView.getMeasuredHeight();

            int origImageWidth = ((BitmapDrawable) mapActivity.mapImageView.getDrawable()).getBitmap().getWidth();
            int origImageHeight = ((BitmapDrawable) mapActivity.mapImageView.getDrawable()).getBitmap().getHeight();

            float scale = Math.min((float) viewWidth / origImageWidth, (float) viewHeight / origImageHeight);
            int width = Math.round(origImageWidth * scale);
            int height = Math.round(origImageHeight * scale);
            int left = (int) Math.round((viewWidth - width) * .5);
            int top = (int) Math.round((viewHeight - height) * .5);
            // Keeps the first two children and removes all markers added by an earlier call, so
            // repeated calls never stack duplicates.
            mapActivity.zoomView.removeViews(2, mapActivity.zoomView.getChildCount()-2);
            for (DeviceIconInfo item : mapActivity.mapData.selectedItems) {
                // The map coordinates are scaled and shifted by the letterbox offset.
                item.scaledX = Math.round(item.x * scale + left);
                item.scaledY = Math.round(item.y * scale + top);

                Context context = mapActivity.getApplicationContext();
                RelativeLayout markerLayout = new RelativeLayout(context);

                try {
                    // Dividing the corner radius by zoomScale keeps the rounded corners the same
                    // size on screen after zoomView is scaled.
                    UiHelper.setRoundedBackground(markerLayout, Color.parseColor(item.statusColor), 0, (5.0f * (1.0f/mapActivity.zoomScale)), mapActivity);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                RelativeLayout.LayoutParams markerParams =  new RelativeLayout.LayoutParams(Math.round(mapActivity.markerWidthPx * (1.0f/mapActivity.zoomScale)), Math.round(mapActivity.markerHeightPx * (1.0f/mapActivity.zoomScale)));
                markerParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // The margins put the marker's top-left corner at the scaled point; scaledX and
                // scaledY are stored so updateMapLayout can reuse them.
                markerParams.setMargins((int) item.scaledX,(int) item.scaledY,0,0);
                markerLayout.setLayoutParams(markerParams);
                MapClickListener mapClickListener = new MapClickListener(mapActivity, item);
                markerLayout.setOnClickListener(mapClickListener);
                context = mapActivity.getApplicationContext();
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.icon_map);
                RelativeLayout.LayoutParams imgParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                imgParams.addRule(RelativeLayout.CENTER_VERTICAL);
                imageView.setLayoutParams(imgParams);
                markerLayout.addView(imageView);

                // The view is kept on the item so updateMapLayout can resize it without rebuilding
                // it.
                item.layout = markerLayout;
                mapActivity.zoomView.addView(markerLayout);
            }
        } catch (Exception ignored) {

        }
    }
    /**
     * Downloads a bitmap off the UI thread; onPostExecute then shows it and lays out the markers
     * on the UI thread.
     */
    public class ImageLoadTask extends AsyncTask {
        public ImageView imageView;
        public ImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public Object doInBackground(Object... urls) {
            // The parameter array itself must be a String[], for example execute(new
            // String[]{url}); only the first entry is used.
            String urlStr = ((String[]) urls)[0];
            Bitmap bitmap = null;
            try (InputStream in = new java.net.URL(urlStr).openStream()) {
                BitmapFactory.Options options=new BitmapFactory.Options();
                // Turning off density scaling keeps the bitmap's pixel size equal to the source
                // image, so item.x and item.y line up with the pixels.
                options.inScaled = false;
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (Exception e) {
                // Any network or decode failure leaves bitmap null, which onPostExecute handles.
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        public void onPostExecute(Object bitmap) {
            if (bitmap == null) {
                // When the download fails, a blank white bitmap of the portal's size is used
                // instead. This keeps marker layout working on a plain background.
                bitmap = Bitmap.createBitmap((int) mapData.width, (int) mapData.height, Bitmap.Config.ARGB_8888);
                ((Bitmap)bitmap).eraseColor(Color.WHITE);
            }

            imageView.setImageBitmap((Bitmap)bitmap);
            // Markers are rebuilt for the new bitmap size before the current pan and zoom are
            // applied again.
            layoutMarkers(PortalMapDetailActivity.this);
            updateMapLayout();


            // Hides the spinner shown by startRefreshTimer.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener(){
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Swaps the toolbar for the search bar and forces the soft keyboard open.
            if (item.getItemId() == R.id.map_search) {
                toolbar.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                searchText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
            }
            // Every menu item counts as handled, including ones other than search.
            return true;
        }
    };

    public View.OnClickListener navigationClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Force return to portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Asks for portrait orientation before leaving the screen.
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

        // Case-insensitive substring match on item.name; for example "ups" matches "Main UPS", and
        // an empty string selects every item. An exception, such as from a null name, is swallowed
        // after selectedItems was cleared, so no markers are shown.
        @Override
        public void afterTextChanged(Editable s) {
            try {
                mapData.selectedItems.clear();
                ArrayList<DeviceIconInfo> matches = new ArrayList<>();

                if (s.toString().isEmpty()) {
                    for (DeviceIconInfo item : mapData.items) {
                        matches.add(item);
                    }
                }
                else {
                    for (DeviceIconInfo item : mapData.items) {
                        if (item.name.toLowerCase().contains(s.toString().toLowerCase())) {
                            matches.add(item);
                        }
                    }
                }

                // Assigned before layoutMarkers, which reads selectedItems to build the markers.
                mapData.selectedItems = matches;
                layoutMarkers(PortalMapDetailActivity.this);
                updateMapLayout();
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The timer is stopped while paused and recreated in onResume.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        // Unregisters the receivers that are registered in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(httpResultReceiver);
    }

    /**
     * Clamps the pan so the zoomed map can't be dragged past its edges, then resizes the markers
     * for the current zoom. The limit is half the amount the zoomed image is larger than the view,
     * because zoomView scales about its center. For example, with a 1000 px view, 1000 px fitted
     * width and zoom 2, the overflow is 1000, so panX stays within -500..500. When the zoomed
     * image fits, both limits are 0 and the pan snaps back to 0.
     */
    public final void updateMapLayout() {
        try {
            int viewWidth = zoomView.getMeasuredWidth();
            int viewHeight = zoomView.getMeasuredHeight();
            int origImageWidth = ((BitmapDrawable) mapImageView.getDrawable()).getBitmap().getWidth();
            int origImageHeight = ((BitmapDrawable) mapImageView.getDrawable()).getBitmap().getHeight();

            float scale = Math.min((float) viewWidth / origImageWidth, (float) viewHeight / origImageHeight);
            int width = Math.round(origImageWidth * scale);
            int height = Math.round(origImageHeight * scale);

            int centerOffsetX = ((int)(width * zoomScale) - viewWidth);
            int maxPanX = 0;
            if (centerOffsetX > 0) {
                maxPanX = (int)(centerOffsetX * 0.5);
            }
            int minPanX = -maxPanX;

            int centerOffsetY = ((int)(height * zoomScale) - viewHeight);
            int maxPanY = 0;
            if (centerOffsetY > 0) {
                maxPanY = (int)(centerOffsetY * 0.5);
            }
            int minPanY = -maxPanY;

            if (panX > maxPanX) {
                panX = maxPanX;
            }
            if (panX < minPanX) {
                panX = minPanX;
            }
            if ((panY > maxPanY)) {
                panY = maxPanY;
            }
            if ((panY < minPanY)) {
                panY = minPanY;
            }

            // Moves the whole zoomView, so the image and markers shift together.
            zoomView.setX(panX);
            zoomView.setY(panY);

            for (DeviceIconInfo item : mapData.selectedItems) {
                // Only the size changes with zoom; the margins reuse the unscaled positions from
                // layoutMarkers.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Math.round(markerWidthPx * (1.0f/zoomScale)),  Math.round(markerHeightPx * (1.0f/zoomScale)));
                layoutParams.setMargins((int) item.scaledX,(int) item.scaledY,0,0);
                try {
                    UiHelper.setRoundedBackground(item.layout, Color.parseColor(item.statusColor), 0, (5.0f * (1.0f/zoomScale)), this);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                item.layout.setLayoutParams(layoutParams);
            }
        } catch (Exception ignored) {

        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Waits for the next layout pass so the measured sizes match the new configuration; the
        // listener removes itself so it runs once. Zoom is reset to 1, and the pan is clamped
        // again by updateMapLayout.
        zoomView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                zoomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                zoomScale = 1f;
                zoomView.setScaleX(zoomScale);
                zoomView.setScaleY(zoomScale);
                layoutMarkers(PortalMapDetailActivity.this);
                if (!scaleDetector.isInProgress()) {
                    updateMapLayout();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.portal_map_detail_menu, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefreshTimer();
        // Receives the local broadcasts "notification" and "httpResult" while the screen is
        // resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("notification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(httpResultReceiver, new IntentFilter("httpResult"));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Type 0 logs out and shows the login-failed dialog. Type 1 replaces the timer, whose
            // first run has no delay, so the portal reloads at once. A missing value (-1) or any
            // other value does nothing.
            int alertType = intent.getExtras().getInt("alertType", -1);
            switch (alertType) {
                case 0: {
                    UiHelper.logout(context);
                    UiHelper.showLoginFailedDialog(PortalMapDetailActivity.this, PortalMapDetailActivity.this);
                    break;
                }
                case 1: {
                    if (refreshTimer != null) {
                        refreshTimer.cancel();
                        refreshTimer = null;
                    }
                    startRefreshTimer();
                    break;
                }
            }
        }
    };

    public BroadcastReceiver notificationShowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to empty strings.
            UiHelper.showEquipmentDialog(PortalMapDetailActivity.this, PortalMapDetailActivity.this, intent.getExtras().getString("title", ""), intent.getExtras().getString("message", ""), intent.getExtras().getString("deviceId", ""), intent.getExtras().getString("mapId", ""));
        }
    };

    /**
     * Gives each event to scaleDetector first, then handles one-finger dragging; while a pinch is
     * in progress, the pan is left unchanged. Returning true consumes every event.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);

        int action = ev.getAction();
        int pointerIndex;
        float x, y;
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN: {
                x = ev.getX();
                y = ev.getY();

                // Remember where we started (for dragging)
                lastTouchX = x;
                lastTouchY = y;
                // Save the ID of this pointer (in case of dragging)
                activePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                pointerIndex = ev.findPointerIndex(activePointerId);
                x = ev.getX(pointerIndex);
                y = ev.getY(pointerIndex);

                if (!scaleDetector.isInProgress()) {
                    float dx = x - lastTouchX;
                    float dy = y - lastTouchY;

                    // For example, a finger moving from x=100 to x=130 adds 30 to panX, which
                    // updateMapLayout then clamps.
                    panX += dx;
                    panY += dy;

                    updateMapLayout();
                }

                // Updated even during a pinch, so dragging resumes after it without a jump.
                lastTouchX = x;
                lastTouchY = y;

                break;
            }

            case MotionEvent.ACTION_UP: {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                if (!scaleDetector.isInProgress()) {
                    updateMapLayout();
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Takes the index of the lifted pointer from the action bits. If the lifted
                // pointer was the active one, dragging moves to the other finger (index 1 if 0
                // lifted, otherwise 0), and lastTouch is reset to that finger to avoid a jump.
                pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = ev.getX(newPointerIndex);
                    lastTouchY = ev.getY(newPointerIndex);

                    // Save the ID of this pointer (in case of dragging)
                    activePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }
        }

        return true;
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies by this frame's scale factor and clamps to 1..4; for example, 3.5 × 1.2 =
            // 4.2 becomes 4.
            zoomScale *= detector.getScaleFactor();
            zoomScale = Math.max(1.0f, Math.min(zoomScale, 4.0f));
            zoomView.setScaleX(zoomScale);
            zoomView.setScaleY(zoomScale);
            updateMapLayout();
            return true;
        }
    }

    /**
     * Does nothing while a timer exists, so a timer is never started twice. The first load runs at
     * once with the spinner shown, then repeats every 60000 ms.
     */
    public final void startRefreshTimer() {
        if (refreshTimer == null) {
            progressBar.setVisibility(View.VISIBLE);
            refreshTimer = new Timer();
            refreshTimer.schedule(new RefreshTimerTask(), 0, 60000);
        }
    }

    class RefreshTimerTask extends TimerTask {
        public void run() {
            // Each tick starts a new thread for LoadPortalTask, so the Timer thread isn't held by
            // the load.
            new Thread(new LoadPortalTask(PortalMapDetailActivity.this)).start();
        }
    }
}
