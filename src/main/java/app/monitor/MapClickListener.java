/*
 * Opens MapDetailActivity for a tapped portal marker, passing the marker's map id as the "mapSid"
 * extra.
 */
package app.monitor;

import android.content.Intent;
import android.view.View;

import com.selletra.powerpanelenterprise.MapDetailActivity;
import com.selletra.powerpanelenterprise.PortalMapDetailActivity;

public class MapClickListener implements View.OnClickListener {
    public final PortalMapDetailActivity activity;
    public final DeviceIconInfo placement;
    public MapClickListener(PortalMapDetailActivity a, DeviceIconInfo p) {
        activity = a;
        placement = p;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        i.setClass(activity.getApplicationContext(), MapDetailActivity.class);

        i.putExtra("mapSid", placement.mapId);

        // Started from the activity rather than the application context, so no new-task flag is
        // needed.
        activity.startActivity(i);
    }
}
