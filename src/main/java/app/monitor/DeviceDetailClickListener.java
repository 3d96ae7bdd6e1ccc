/*
 * Click handler for the right-hand cell of a device-map row. It opens the rack detail screen when
 * the second device's type is "Rack" and the device detail screen otherwise, passing the map id
 * and device id as extras. It does nothing while the adapter's activity is null.
 */
package app.monitor;

import android.content.Intent;
import android.view.View;

import com.selletra.powerpanelenterprise.DeviceDetailActivity;
import com.selletra.powerpanelenterprise.RackDetailActivity;

public class DeviceDetailClickListener implements View.OnClickListener {
    public final DeviceMapAdapter adapter;
    public final ObjectPair pair;

    public DeviceDetailClickListener(DeviceMapAdapter adapter, ObjectPair pair) {
        this.adapter = adapter;
        this.pair = pair;
    }

    @Override
    public void onClick(View v) {
        if (adapter.activity != null) {
            Intent intent = new Intent();
            // The match is exact and case-sensitive, so "rack" opens the device detail screen.
            if(pair.second.deviceType.equals("Rack")) {
                intent.setClass(adapter.context, RackDetailActivity.class);
            }
            else {
                intent.setClass(adapter.context, DeviceDetailActivity.class);
            }
            // The detail screens read these two extras by key, so the names must stay in step with
            // them.
            intent.putExtra("inputMapId", pair.second.mapId);
            intent.putExtra("inputDeviceId", pair.second.deviceId);
            adapter.activity.startActivity(intent);
        }
    }
}
