/*
 * Opens the detail screen for a tapped map marker: RackDetailActivity when deviceType is exactly
 * "Rack", DeviceDetailActivity otherwise, passing the marker's map and device ids as the
 * inputMapId and inputDeviceId extras.
 */
package app.monitor;

import android.content.Intent;
import android.view.View;

import com.selletra.powerpanelenterprise.DeviceDetailActivity;
import com.selletra.powerpanelenterprise.MapDetailActivity;
import com.selletra.powerpanelenterprise.RackDetailActivity;

public class OpenDetailListener implements View.OnClickListener {
    public final MapDetailActivity activity;
    public final DeviceMarker item;

    public OpenDetailListener(MapDetailActivity activity, DeviceMarker item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        Intent intent= new Intent();

        // The match is case-sensitive, so any other spelling falls through to the device screen.
        if (item.deviceType.equals("Rack")) {
            intent.setClass(activity, RackDetailActivity.class);
        }
        else {
            intent.setClass(activity, DeviceDetailActivity.class);
        }
        // 设置要传递的数据
        intent.putExtra("inputMapId", item.mapId);
        intent.putExtra("inputDeviceId", item.deviceId);

        // 启动另一个Activity
        activity.startActivity(intent);
    }
}
