/*
 * Lists real-time readings as rows of name, unit and value, colouring each value by its status. A
 * null, empty or unknown status id uses the fixed fallback colour string. When Color.parseColor
 * rejects the colour, the value keeps its current text colour.
 */
package app.monitor;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.List;

public class RealTimeDataAdapter extends RecyclerView.Adapter<RealTimeDataAdapter.RealTimeDataHolder> {

    public List<RealTimeDataItem> items;

    /**
     * The context is accepted but not kept.
     */
    public RealTimeDataAdapter(List<RealTimeDataItem> data, Context context) {
        this.items = data;
    }

    @Override
    public RealTimeDataAdapter.RealTimeDataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = AppUtils.inflateView(parent, R.layout.real_time_data_adapter, parent, false);
        RealTimeDataAdapter.RealTimeDataHolder holder = new RealTimeDataAdapter.RealTimeDataHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RealTimeDataAdapter.RealTimeDataHolder holder, int position) {
        RealTimeDataItem object = items.get(position);
        String realtimeStatus = object.statusId;
        if ( realtimeStatus == null || (realtimeStatus.isEmpty()) || !AppState.statusInfoById.containsKey(object.statusId)) {
            // Fallback colour used when no status colour can be looked up.
            realtimeStatus = "#993c3c43";
        } else {
            realtimeStatus = AppState.statusInfoById.get(object.statusId).color;
        }
        String unitSuffix;
        // A null unit is treated as empty.
        unitSuffix = object.unit == null ? "" : object.unit;
        // A non-empty unit is shown in brackets after the name, e.g. "Voltage(V)"; an empty unit
        // adds nothing.
        if (!unitSuffix.isEmpty()) {
            unitSuffix = "(" + (object.unit == null ? "" : object.unit) + ")";
        }
        holder.titleText.setText(object.name + unitSuffix);
        holder.valueText.setText(object.value);
        try {
            holder.valueText.setTextColor(Color.parseColor(realtimeStatus));
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public static class RealTimeDataHolder extends RecyclerView.ViewHolder {

        public TextView titleText;
        public TextView valueText;

        public RealTimeDataHolder(View view) {
            super(view);
            LinearLayout rowLayout = view.findViewById(R.id.listLayout);
            titleText = view.findViewById(R.id.titleText);
            valueText = view.findViewById(R.id.valueText);
        }
    }
}
