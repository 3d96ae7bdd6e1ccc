/*
 * Opens DeviceDetailActivity for a tapped rack device, sending the adapter's map id, which is the
 * same for every row, along with the item's device id; the intent's class comes from the adapter's
 * context, and the adapter's activity starts it.
 */
package app.monitor;

import android.content.Intent;
import android.view.View;

import com.selletra.powerpanelenterprise.DeviceDetailActivity;

public class OpenDeviceListener implements View.OnClickListener {
    public final RackDeviceAdapter adapter;
    public final RackDevice item;

    public OpenDeviceListener(RackDeviceAdapter adapter, RackDevice item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        Intent intent= new Intent();
        // 设置要传递的数据
        intent.putExtra("inputMapId", adapter.mapId);
        intent.putExtra("inputDeviceId", item.deviceId);

        intent.setClass(adapter.context, DeviceDetailActivity.class);
        // 启动另一个Activity
        adapter.activity.startActivity(intent);
    }
}
