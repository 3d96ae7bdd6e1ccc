/*
 * Binds a list of DevicePair rows to a RecyclerView, each row showing up to two devices side by
 * side in a left and a right slot. onCreateViewHolder inflates the row and gives both slots their
 * fixed gray border and white body once per holder. onBindViewHolder then fills each slot from the
 * pair's first and second device and resets every data-driven property, so a recycled row carries
 * nothing over. A tap on a slot goes to LeftDeviceClickListener or RightDeviceClickListener, which
 * receive the adapter and the whole pair.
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

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
    /**
     * Stored by reference, not copied; getItemCount reads its size, so changes to this list show
     * once the adapter is notified.
     */
    public List<DevicePair> devices;
    /**
     * Supplies colors and rounded backgrounds during both creation and binding.
     */
    public Context context;
    public Activity activity;

    /**
     * Caches the views of both slots of one row; fields ending in 1 belong to the left slot and
     * those ending in 2 to the right.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout deviceBorder1;
        public RelativeLayout deviceLayout1;
        public RelativeLayout statusImageLayout1;
        public ImageView typeImage1;
        public TextView deviceName1;
        public TextView mapName1;
        public ImageView criticalImage1;
        public ImageView warningImage1;

        public RelativeLayout deviceBorder2;
        public RelativeLayout deviceLayout2;
        public RelativeLayout statusImageLayout2;
        public ImageView typeImage2;
        public TextView deviceName2;
        public TextView mapName2;
        public ImageView criticalImage2;
        public ImageView warningImage2;

        public DeviceViewHolder(View v) {
            super(v);
            deviceBorder1 = (RelativeLayout) v.findViewById(R.id.deviceBorder1);
            deviceLayout1 = (RelativeLayout) v.findViewById(R.id.deviceLayout1);
            statusImageLayout1 = (RelativeLayout) v.findViewById(R.id.statusImageLayout1);
            typeImage1 = (ImageView) v.findViewById(R.id.typeImage1);
            deviceName1 = (TextView) v.findViewById(R.id.deviceName1);
            mapName1 = (TextView) v.findViewById(R.id.mapName1);
            criticalImage1 = (ImageView) v.findViewById(R.id.criticalImage1);
            warningImage1 = (ImageView) v.findViewById(R.id.warningImage1);

            deviceBorder2 = (RelativeLayout) v.findViewById(R.id.deviceBorder2);
            deviceLayout2 = (RelativeLayout) v.findViewById(R.id.deviceLayout2);
            statusImageLayout2 = (RelativeLayout) v.findViewById(R.id.statusImageLayout2);
            typeImage2 = (ImageView) v.findViewById(R.id.typeImage2);
            deviceName2 = (TextView) v.findViewById(R.id.deviceName2);
            mapName2 = (TextView) v.findViewById(R.id.mapName2);
            criticalImage2 = (ImageView) v.findViewById(R.id.criticalImage2);
            warningImage2 = (ImageView) v.findViewById(R.id.warningImage2);
        }
    }

    public DeviceListAdapter(List<DevicePair> devices, Context c, Activity a) {
        this.devices = devices;
        this.context = c;
        this.activity = a;
    }

    /**
     * Counts pairs rather than devices, so three pairs holding five devices give three rows.
     */
    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int p) {
        // A position past the end of the list leaves the holder as it was instead of throwing.
        if (devices.size() > p) {
            DevicePair pair = devices.get(p);

            // The color string comes from the device data; if it does not parse, the status badge
            // shows no colour, as in a new row, rather than one left from an earlier binding.
            try {
                UiHelper.setRoundedBackground(holder.statusImageLayout1, Color.parseColor(pair.first.color), 0, 5, context);
            } catch (Exception e) {
                e.getStackTrace();
                holder.statusImageLayout1.setBackground(null);
            }

            holder.deviceName1.setText(pair.first.deviceName);
            holder.mapName1.setText(pair.first.mapName);
            holder.typeImage1.setImageResource(LocaleHelper.getDeviceIcon(pair.first.type, pair.first.iconType));

            // Only "Camera" and "Camera2" icons take the device's iconAngle; other types are set
            // upright, since a recycled row may still hold a camera's rotation.
            if (pair.first.type != null && pair.first.type.equals("Camera")) {
                holder.typeImage1.setRotation(pair.first.iconAngle);
            } else if (pair.first.type != null && pair.first.type.equals("Camera2")) {
                holder.typeImage1.setRotation(pair.first.iconAngle);
            } else {
                holder.typeImage1.setRotation(0);
            }

            // Only a value of exactly 1 shows the badge; 0 or any other number, such as 2, hides
            // it with GONE.
            holder.criticalImage1.setVisibility((pair.first.severe == 1) ? View.VISIBLE : View.GONE);
            holder.warningImage1.setVisibility((pair.first.warning == 1) ? View.VISIBLE : View.GONE);
            // A new listener is set on every bind, so a recycled row never reacts with an earlier
            // pair.
            holder.deviceBorder1.setOnClickListener(new LeftDeviceClickListener(DeviceListAdapter.this, pair));

            // The right slot repeats the left slot's steps for the second device, with the same
            // color fallback and camera rotation rules.
            if (pair.second != null) {
                // Set back to VISIBLE here because a recycled row may have had its right slot
                // hidden by an earlier binding.
                holder.deviceBorder2.setVisibility(View.VISIBLE);

                try {
                    UiHelper.setRoundedBackground(holder.statusImageLayout2, Color.parseColor(pair.second.color), 0, 5, context);
                } catch (Exception e) {
                    e.getStackTrace();
                    holder.statusImageLayout2.setBackground(null);
                }

                holder.deviceName2.setText(pair.second.deviceName);
                holder.mapName2.setText(pair.second.mapName);
                holder.typeImage2.setImageResource(LocaleHelper.getDeviceIcon(pair.second.type, pair.second.iconType));

                if (pair.second.type != null && pair.second.type.equals("Camera")) {
                    holder.typeImage2.setRotation(pair.second.iconAngle);
                } else if (pair.second.type != null && pair.second.type.equals("Camera2")) {
                    holder.typeImage2.setRotation(pair.second.iconAngle);
                } else {
                    holder.typeImage2.setRotation(0);
                }

                holder.criticalImage2.setVisibility((pair.second.severe == 1) ? View.VISIBLE : View.GONE);
                holder.warningImage2.setVisibility((pair.second.warning == 1) ? View.VISIBLE : View.GONE);
                holder.deviceBorder2.setOnClickListener(new RightDeviceClickListener(DeviceListAdapter.this, pair));
            } else {
                // INVISIBLE rather than GONE keeps the empty slot's space, so a lone left device
                // keeps the same width as in full rows.
                holder.deviceBorder2.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup vg, int i) {
        // Inflated without attaching to vg, because the RecyclerView adds the row itself.
        View v = AppUtils.inflateView(vg, R.layout.dashboard_abnormal_devices_list_adapter, vg, false);
        DeviceViewHolder holder = new DeviceViewHolder(v);

        // These colors do not depend on the device, so they are set once per holder here rather
        // than on each bind.
        UiHelper.setRoundedBackground(holder.deviceBorder1, context.getColor(R.color.borderGray), 0, 5, context);
        UiHelper.setRoundedBackground(holder.deviceLayout1, context.getColor(R.color.white), 0, 5, context);
        UiHelper.setRoundedBackground(holder.deviceBorder2, context.getColor(R.color.borderGray), 0, 5, context);
        UiHelper.setRoundedBackground(holder.deviceLayout2, context.getColor(R.color.white), 0, 5, context);

        return holder;
    }
}
