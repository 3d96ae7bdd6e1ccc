/*
 * Lists the devices mounted in one rack. Each row shows a status-coloured badge, the name with its
 * side, critical and warning icons, and the rack position. Tapping a row opens the device through
 * an OpenDeviceListener, which receives this adapter. Status colours come from
 * AppState.statusInfoById.
 */
package app.monitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.List;

public class RackDeviceAdapter extends RecyclerView.Adapter<RackDeviceAdapter.RackDeviceHolder> {

    public List<RackDevice> devices;
    public Context context;
    public Activity activity;
    /**
     * Not read by the binding code in this class.
     */
    public String mapId;

    public RackDeviceAdapter(String mapId, List<RackDevice> list, Context context, Activity activity) {
        this.mapId = mapId;
        this.devices = list;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public RackDeviceAdapter.RackDeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = AppUtils.inflateView(parent, R.layout.device_in_rack_adapter, parent, false);
        RackDeviceAdapter.RackDeviceHolder holder = new RackDeviceAdapter.RackDeviceHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RackDeviceAdapter.RackDeviceHolder holder, int position) {
        RackDevice object = devices.get(position);
        // The row takes its status's colour; an unknown status leaves the
        // background as it was, and a bad colour is ignored.
        if (AppState.statusInfoById.containsKey(object.status)) {
            String deviceStatus = AppState.statusInfoById.get(object.status).color;
            try {
                // The badge has a corner radius of 5. Color.parseColor throws on a malformed
                // colour string, and the catch keeps that from stopping the bind.
                UiHelper.setRoundedBackground(holder.statusLayout, Color.parseColor(deviceStatus), 0, 5f, context);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        // Shows the name followed by the side in brackets, e.g. "UPS1(Front)".
        holder.deviceNameText.setText(object.name + "(" + object.side + ")");
        // An icon shows only when its flag is exactly 1. Any other value hides it with GONE, so it
        // takes no space.
        holder.criticalImage.setVisibility(object.critical == 1 ? View.VISIBLE : View.GONE);
        holder.warningImage.setVisibility(object.warning == 1 ? View.VISIBLE : View.GONE);
        holder.rackNoText.setText(object.uPosition);
        // A new listener is attached on every bind so a recycled row opens the device it now
        // shows.
        holder.rowLayout.setOnClickListener(new OpenDeviceListener(this, object));
    }

    @Override
    public int getItemCount() {
        return this.devices.size();
    }

    public static class RackDeviceHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rowLayout, statusLayout;
        public TextView deviceNameText, rackNoText;
        public ImageView criticalImage, warningImage;

        /**
         * Row views are looked up once per created row and reused on every bind.
         */
        public RackDeviceHolder(View view) {
            super(view);
            rowLayout = view.findViewById(R.id.listLayout);
            statusLayout = view.findViewById(R.id.statusImageLayout);
            deviceNameText = view.findViewById(R.id.deviceName);
            criticalImage = view.findViewById(R.id.criticalImage);
            warningImage = view.findViewById(R.id.warningImage);
            rackNoText = view.findViewById(R.id.rackNo);
        }
    }
}
