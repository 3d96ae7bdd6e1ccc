/*
 * Opens the detail screen for the second device of a row, RackDetailActivity for type "Rack" and
 * DeviceDetailActivity otherwise, passing its map and device ids.
 */
package app.monitor;

import android.content.Intent;
import android.view.View;

import com.selletra.powerpanelenterprise.DeviceDetailActivity;
import com.selletra.powerpanelenterprise.RackDetailActivity;

public class RightDeviceClickListener implements View.OnClickListener {
    public final DevicePair pair;
    public final DeviceListAdapter adapter;
    public RightDeviceClickListener(DeviceListAdapter a, DevicePair p) {
        adapter = a;
        pair = p;
    }
    @Override
    public void onClick(View v) {
        // Nothing happens when the adapter has no activity.
        if (adapter.activity != null) {

            Intent i = new Intent();
            if (pair.second.type.equals("Rack"))
                i.setClass(adapter.context, RackDetailActivity.class);
            else
                i.setClass(adapter.context, DeviceDetailActivity.class);

            // The extra keys match the left-hand listener, so both sides of a row open their
            // screens the same way.
            i.putExtra("inputMapId", pair.second.mapId);
            i.putExtra("inputDeviceId", pair.second.deviceId);
            adapter.activity.startActivity(i);
        }
    }
}
