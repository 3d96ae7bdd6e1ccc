/*
 * Opens the detail screen for the first device of a row: RackDetailActivity for type "Rack",
 * DeviceDetailActivity otherwise, with the map and device ids as extras.
 */
package app.monitor;

import android.content.Intent;
import android.view.View;

import com.selletra.powerpanelenterprise.DeviceDetailActivity;
import com.selletra.powerpanelenterprise.RackDetailActivity;

public class LeftDeviceClickListener implements View.OnClickListener {
    public final DevicePair pair;
    public final DeviceListAdapter adapter;
    public LeftDeviceClickListener(DeviceListAdapter a, DevicePair p) {
        adapter = a;
        pair = p;
    }
    @Override
    public void onClick(View v) {
        // Without a hosting activity the click does nothing.
        if (adapter.activity != null) {

            Intent i = new Intent();
            // The type check is exact and case-sensitive.
            if (pair.first.type.equals("Rack"))
                i.setClass(adapter.context, RackDetailActivity.class);
            else
                i.setClass(adapter.context, DeviceDetailActivity.class);

            i.putExtra("inputMapId", pair.first.mapId);
            i.putExtra("inputDeviceId", pair.first.deviceId);
            adapter.activity.startActivity(i);
        }
    }
}
