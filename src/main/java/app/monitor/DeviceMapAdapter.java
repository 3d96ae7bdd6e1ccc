/*
 * RecyclerView adapter that shows devices two to a row. Each row is an ObjectPair: first fills the
 * left cell, and second, which may be null, fills the right cell. Creation gives both cells a grey
 * rounded border and a white rounded body. Binding sets each cell's status colour, name, icon,
 * rotation, critical and warning badges and click handler. A left-cell tap goes to
 * DeviceClickListener and a right-cell tap to DeviceDetailClickListener; both read this adapter's
 * context and activity. When second is null, the right cell is hidden but keeps its place.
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

import com.selletra.powerpanelenterpriseapp.R;

import java.util.List;

import app.util.AppUtils;

public class DeviceMapAdapter extends RecyclerView.Adapter<DeviceMapAdapter.DeviceViewHolder> {
    /**
     * One entry per row, not per device. Binding reads pair.first without a null check, so it must
     * be set.
     */
    public List<ObjectPair> items;
    public Context context;
    public Activity activity;

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = AppUtils.inflateView(parent, R.layout.device_in_map_adapter, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(view);

        // These backgrounds do not depend on the row, so they are drawn once per holder and
        // survive recycling.
        UiHelper.setRoundedBackground(holder.deviceBorder1, context.getColor(R.color.borderGray), 0, 5, context);
        UiHelper.setRoundedBackground(holder.deviceLayout1, context.getColor(R.color.white), 0, 5, context);

        UiHelper.setRoundedBackground(holder.deviceBorder2, context.getColor(R.color.borderGray), 0, 5, context);
        UiHelper.setRoundedBackground(holder.deviceLayout2, context.getColor(R.color.white), 0, 5, context);

        return holder;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // A position beyond the list binds nothing and leaves the holder's earlier content. For
        // example, with 3 items, position 3 is skipped.
        if(items.size() > position) {
            ObjectPair pair = items.get(position);

            try
            {
                // parseColor throws on a null or malformed colour. The cell then shows no status
                // colour, as a new row does, rather than one left from an earlier binding.
                UiHelper.setRoundedBackground(holder.statusImageLayout1, Color.parseColor(pair.first.statusColor), 0, 5, context);
            }
            catch (Exception ee)
            {
                ee.getStackTrace();
                holder.statusImageLayout1.setBackground(null);
            }

            // Every per-cell property is set on each bind, because a recycled holder still shows
            // the previous row's values.
            holder.deviceName1.setText(pair.first.deviceName);

            // The icon resource is chosen from both the device type and the icon type.
            holder.typeImage1.setImageResource(LocaleHelper.getDeviceIcon(pair.first.deviceType, pair.first.iconType));

            // Only the camera models take the stored rotation. Others are set upright, since this
            // view may be recycled from a rotated camera.
            if(pair.first.iconType != null && pair.first.iconType.equals("Camera")) {
                holder.typeImage1.setRotation(pair.first.iconAngle);
            }
            else if(pair.first.iconType != null && pair.first.iconType.equals("Camera2")) {
                holder.typeImage1.setRotation(pair.first.iconAngle);
            }
            else {
                holder.typeImage1.setRotation(0);
            }

            // A badge shows only when its flag is exactly 1. A value of 0, or any other value such
            // as 2, hides it with GONE.
            holder.criticalImage1.setVisibility(pair.first.severe == 1 ? View.VISIBLE : View.GONE);
            holder.warningImage1.setVisibility(pair.first.warning == 1 ? View.VISIBLE : View.GONE);

            // A new listener per bind, so the tap acts on the pair now shown.
            holder.deviceBorder1.setOnClickListener(new DeviceClickListener(this, pair));

            if(pair.second != null) {
                // Made visible again explicitly, because a recycled holder may have been hidden by
                // the null branch below.
                holder.deviceBorder2.setVisibility(View.VISIBLE);
                try
                {
                    // Same fallback as the left cell: a bad or null colour clears the background
                    // instead of keeping a stale one.
                    UiHelper.setRoundedBackground(holder.statusImageLayout2, Color.parseColor(pair.second.statusColor), 0, 5, context);
                }
                catch (Exception ee)
                {
                    ee.getStackTrace();
                    holder.statusImageLayout2.setBackground(null);
                }

                holder.deviceName2.setText(pair.second.deviceName);
                holder.typeImage2.setImageResource(LocaleHelper.getDeviceIcon(pair.second.deviceType, pair.second.iconType));

                if(pair.second.iconType != null && pair.second.iconType.equals("Camera")) {
                    // As in the left cell, only "Camera" and "Camera2" keep their stored angle,
                    // and everything else is reset to 0.
                    holder.typeImage2.setRotation(pair.second.iconAngle);
                }
                else if(pair.second.iconType != null && pair.second.iconType.equals("Camera2")) {
                    holder.typeImage2.setRotation(pair.second.iconAngle);
                }
                else {
                    holder.typeImage2.setRotation(0);
                }

                holder.criticalImage2.setVisibility(pair.second.severe == 1 ? View.VISIBLE : View.GONE);
                holder.warningImage2.setVisibility(pair.second.warning == 1 ? View.VISIBLE : View.GONE);

                // The right cell uses the detail listener, unlike the left cell.
                holder.deviceBorder2.setOnClickListener(new DeviceDetailClickListener(this, pair));
            }
            else {
                // INVISIBLE rather than GONE, so the empty cell still takes up its space in the
                // row.
                holder.deviceBorder2.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts rows, so two devices per pair make one item.
        return items.size();
    }

    public DeviceMapAdapter(List<ObjectPair> items, Context context, Activity activity) {
        this.items = items;
        this.context = context;
        this.activity = activity;
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        // Views ending in 1 belong to the left cell (pair.first) and those ending in 2 to the right
        // cell (pair.second), as their layout ids do.
        public RelativeLayout deviceBorder1;
        public RelativeLayout deviceLayout1;
        public RelativeLayout statusImageLayout1;
        public ImageView typeImage1;
        public TextView deviceName1;
        public ImageView criticalImage1;
        public ImageView warningImage1;

        public RelativeLayout deviceBorder2;
        public RelativeLayout deviceLayout2;
        public RelativeLayout statusImageLayout2;
        public ImageView typeImage2;
        public TextView deviceName2;
        public ImageView criticalImage2;
        public ImageView warningImage2;

        /**
         * The lookups run once per holder, so binding needs no findViewById calls.
         */
        public DeviceViewHolder(View itemView) {
            super(itemView);

            deviceBorder1 = itemView.findViewById(R.id.deviceBorder1);
            deviceLayout1 = itemView.findViewById(R.id.deviceLayout1);
            statusImageLayout1 = itemView.findViewById(R.id.statusImageLayout1);
            typeImage1 = itemView.findViewById(R.id.typeImage1);
            deviceName1 = itemView.findViewById(R.id.deviceName1);
            criticalImage1 = itemView.findViewById(R.id.criticalImage1);
            warningImage1 = itemView.findViewById(R.id.warningImage1);

            deviceBorder2 = itemView.findViewById(R.id.deviceBorder2);
            deviceLayout2 = itemView.findViewById(R.id.deviceLayout2);
            statusImageLayout2 = itemView.findViewById(R.id.statusImageLayout2);
            typeImage2 = itemView.findViewById(R.id.typeImage2);
            deviceName2 = itemView.findViewById(R.id.deviceName2);
            criticalImage2 = itemView.findViewById(R.id.criticalImage2);
            warningImage2 = itemView.findViewById(R.id.warningImage2);
        }
    }
}
