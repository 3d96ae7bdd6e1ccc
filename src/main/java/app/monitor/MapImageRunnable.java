/*
 * Shows a loaded map bitmap on both the background and preview images, and tints the status border
 * with the map's colour unless that colour fails to parse. It then places the device markers,
 * applies pan and zoom and hides the progress bar. Because it touches views, it must run on the UI
 * thread.
 */
package app.monitor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.selletra.powerpanelenterprise.MapDetailActivity;

public class MapImageRunnable implements Runnable {
    public final MapDetailActivity activity;
    public final Bitmap bitmap;

    public MapImageRunnable(MapDetailActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        activity.mapBackground.setImageBitmap(bitmap);
        activity.mapPreviewImage.setImageBitmap(bitmap);
        try {
            UiHelper.setRoundedBackground(activity.mapStatusBorder, Color.parseColor(activity.mapInfo.backgroundColor), 0, 10, activity.getApplicationContext());
        } catch (Exception e) {
            e.getStackTrace();
        }
        MapDetailActivity.placeDeviceMarkers(activity);
        activity.applyPanAndZoom();
        activity.progressBar.setVisibility(View.INVISIBLE);
    }
}
