package app.monitor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.selletra.powerpanelenterprise.PortalMapDetailActivity;

/**
 * Redraws the map screen; must run on the UI thread since it touches views.
 */
public class MapDetailRefreshTask implements Runnable {
    public final PortalMapDetailActivity activity;

    public void run() {
        // With no image URL, a white placeholder of the portal's width by height, at least one pixel
        // each, is shown.
        if (activity.mapData.shownImageUrl.isEmpty()) {
            Bitmap mapBitmap = Bitmap.createBitmap(Math.max(1, (int) activity.mapData.width), Math.max(1, (int) activity.mapData.height), Bitmap.Config.ARGB_8888);
            mapBitmap.eraseColor(Color.WHITE);
            activity.mapImageView.setImageBitmap(mapBitmap);
        }

        // Markers are placed before the layout update so it sees their positions.
        PortalMapDetailActivity.layoutMarkers(activity);
        activity.updateMapLayout();
        activity.progressBar.setVisibility(View.INVISIBLE);
    }

    public MapDetailRefreshTask(PortalMapDetailActivity activity) {
        this.activity = activity;
    }
}
