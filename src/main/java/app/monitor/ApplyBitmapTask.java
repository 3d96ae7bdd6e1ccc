/*
 * Shows a finished map bitmap in the portal activity's image view, then lays out the markers,
 * updates the map layout and hides the progress bar. LoadPortalTask posts it with runOnUiThread.
 */
package app.monitor;

import android.graphics.Bitmap;
import android.view.View;

import com.selletra.powerpanelenterprise.PortalMapDetailActivity;

public class ApplyBitmapTask implements Runnable {
    public final PortalMapDetailActivity activity;
    public final Bitmap bitmap;
    public ApplyBitmapTask(PortalMapDetailActivity a, Bitmap b) {
        activity = a;
        bitmap = b;
    }
    @Override
    public void run() {

        activity.mapImageView.setImageBitmap(bitmap);
        PortalMapDetailActivity.layoutMarkers(activity);
        activity.updateMapLayout();
        activity.progressBar.setVisibility(View.INVISIBLE);
    }
}
