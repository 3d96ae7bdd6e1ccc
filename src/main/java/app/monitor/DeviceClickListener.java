/*
 * Opens a detail screen for a tapped map device. A "Rack" type opens the rack detail screen and
 * any other type opens the device detail screen. Both receive the map id and device id as the
 * extras "inputMapId" and "inputDeviceId".
 */
package app.monitor;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.selletra.powerpanelenterprise.DeviceDetailActivity;
import com.selletra.powerpanelenterprise.RackDetailActivity;

public class DeviceClickListener implements View.OnClickListener {

    public final ObjectPair item;
    public final DeviceMapAdapter adapter;

    public DeviceClickListener(DeviceMapAdapter adapter, ObjectPair item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // A tap does nothing when the adapter holds no activity to start the screen from.
        if (adapter.activity != null) {
            Intent nextScreen = new Intent();
            Context context;
            Class target;
            // The match is exact and case-sensitive, so only "Rack" goes to the rack screen.
            if (item.first.deviceType.equals("Rack")) {
                context = adapter.context;
                target = RackDetailActivity.class;
            } else {
                context = adapter.context;
                target = DeviceDetailActivity.class;
            }
            nextScreen.setClass(context, target);
            nextScreen.putExtra("inputMapId", item.first.mapId);
            nextScreen.putExtra("inputDeviceId", item.first.deviceId);
            adapter.activity.startActivity(nextScreen);
        }
    }
}
