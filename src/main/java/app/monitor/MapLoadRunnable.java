package app.monitor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.selletra.powerpanelenterprise.MapDetailActivity;

public class MapLoadRunnable implements Runnable {
    public final MapDetailActivity activity;

    public MapLoadRunnable(MapDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // An empty URL means there is no map image, so a blank white bitmap sized to the map's
        // width and height, at least one pixel each as Bitmap.createBitmap needs, is used.
        if (activity.mapInfo.shownImageUrl.isEmpty()) {
            // No map image: use a blank white bitmap of the map's size
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) activity.mapInfo.width), Math.max(1, (int) activity.mapInfo.height), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);

            activity.mapBackground.setImageBitmap(bitmap);
            activity.mapPreviewImage.setImageBitmap(bitmap);
            try {
                // An unparsable background colour is caught, so the marker and zoom steps below
                // still run.
                UiHelper.setRoundedBackground(activity.mapStatusBorder, Color.parseColor(activity.mapInfo.backgroundColor), 0, 10, activity.getApplicationContext());
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        // Markers are placed and pan and zoom applied on every run, after any background has been
        // set.
        MapDetailActivity.placeDeviceMarkers(activity);
        activity.applyPanAndZoom();
        activity.progressBar.setVisibility(View.INVISIBLE);
    }
}
