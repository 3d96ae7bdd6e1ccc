/*
 * Fills the rack detail screen from activity.rackData: it hides the progress bar, shows the rack
 * image, tints the status badge, writes the name, map, size and power texts, shows or hides the
 * critical and warning counters, and ends with updateDevices. Because it touches views, it must
 * run on the UI thread.
 */
package app.monitor;

import android.graphics.Color;
import android.view.View;

import com.selletra.powerpanelenterprise.RackDetailActivity;
import com.selletra.powerpanelenterpriseapp.R;

public class RackDetailUpdater implements Runnable {
    public final RackDetailActivity activity;

    public RackDetailUpdater(RackDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.progressBar.setVisibility(View.GONE);
        activity.rackImage.setVisibility(View.VISIBLE);
        // An unknown status id, or a colour that fails to parse, leaves the badge background as it
        // was.
        if (AppState.statusInfoById.containsKey(activity.rackData.statusId)) {
            StatusInfo info = AppState.statusInfoById.get(activity.rackData.statusId);
            String statusColor= info.color;
            try {
                UiHelper.setRoundedBackground(activity.statusImageLayout, Color.parseColor(statusColor), 0, 10, activity);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        activity.rackNameText.setText(activity.rackData.rackName);

        // A count of zero hides both the icon and the number, e.g. 0 alerts shows nothing while 3
        // shows "3".
        if (activity.rackData.alertCount > 0) {
            activity.criticalIcon.setVisibility(View.VISIBLE);
            activity.criticalCountText.setVisibility(View.VISIBLE);
            activity.criticalCountText.setText(Integer.toString(activity.rackData.alertCount));
        }
        else {
            activity.criticalIcon.setVisibility(View.GONE);
            activity.criticalCountText.setVisibility(View.GONE);
        }
        if (activity.rackData.warningCount > 0) {
            activity.warningIcon.setVisibility(View.VISIBLE);
            activity.warningCountText.setVisibility(View.VISIBLE);
            activity.warningCountText.setText(Integer.toString(activity.rackData.warningCount));
        }
        else {
            activity.warningIcon.setVisibility(View.GONE);
            activity.warningCountText.setVisibility(View.GONE);
        }

        activity.mapNameText.setText(activity.rackData.mapName);
        activity.totalText.setText(activity.rackData.totalU);

        // An empty unit falls back to W, so the title reads the total_power string followed by "
        // (W)".
        String unit = "W";
        if (!activity.rackData.powerUnit.isEmpty()) {
            unit = activity.rackData.powerUnit;
        }
        activity.powerTitleText.setText(activity.getResources().getString(R.string.total_power) + " (" + unit + ")");

        activity.powerText.setText(activity.rackData.powerValue);

        // Devices are refreshed last, after every header text is set.
        activity.updateDevices();
    }
}
