/*
 * RecyclerView adapter that lists event records in one of two layouts, chosen by compact. The full
 * layout also shows the device name on a rounded grey background. Status-change events are
 * coloured from AppState.statusInfoById, and tapping their type image opens
 * StatusChangeClickListener. Other events get a severity icon and open EventClickListener instead.
 * Both listeners read this adapter's context and activity fields when they run.
 */
package app.monitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.List;

public class DayEventListAdapter extends RecyclerView.Adapter<DayEventListAdapter.EventViewHolder> {
    /**
     * Must be non-null before the list is laid out, because getItemCount calls size() on it.
     */
    public List<EventRecord> events = null;
    public Context context;
    public Activity activity;
    /**
     * Holders keep the layout they were inflated with, so changing this after views exist leaves
     * older rows in the old layout.
     */
    public boolean compact = true;

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(compact ? R.layout.day_event_list_adapter : R.layout.day_map_event_list_adapter, parent, false);
        EventViewHolder holder = new EventViewHolder(view);

        if(!compact) {
            // Set once per holder at creation rather than on each bind, because this background
            // does not depend on the row.
            UiHelper.setRoundedBackground(holder.deviceText, context.getColor(R.color.login_btn_gray), 0, 3, context);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        // No bounds check is made; position must lie within events.
        EventRecord event = events.get(position);

        if(!compact) {
            holder.deviceText.setText(event.deviceName);
        }
        holder.eventText.setText(event.description);
        holder.dateText.setText(event.time);

        // equals is called on type, so a null type throws. Only the exact value "StatusChange"
        // takes this branch.
        if(event.type.equals("StatusChange")) {
            holder.statusIconMask.setImageResource(R.drawable.icon_tableview_status_mask);
            // The colour is looked up by event.status and parsed with Color.parseColor, for
            // example "#FF0000". A malformed colour throws, and the catch leaves the background
            // unchanged.
            if(AppState.statusInfoById.containsKey(event.status)) {
                try
                {
                    holder.statusIcon.setBackgroundColor(Color.parseColor(AppState.statusInfoById.get(event.status).color));
                }
                catch (Exception ee)
                {
                    ee.getStackTrace();
                }
            }
            else {
                // A status with no entry in statusInfoById shows white.
                holder.statusIcon.setBackgroundColor(Color.WHITE);
            }
            // A new listener is attached on each bind so a tap acts on the event currently shown,
            // not on one from an earlier binding of this recycled view.
            holder.typeImage.setOnClickListener(new StatusChangeClickListener(this, event));
        }
        else {
            // "Severe" takes the critical icon and "Warning" the warning icon. Other values fall
            // back to the plain mask.
            if(event.status.equals("Warning")) {
                holder.statusIconMask.setImageResource(R.drawable.icon_tableview_trap_warning);
            }
            else if(event.status.equals("Severe")) {
                holder.statusIconMask.setImageResource(R.drawable.icon_tableview_trap_critcal);
            }
            else if(event.status.equals("Informational")) {
                // "Informational" gets the normal trap icon. Only values outside these three reach
                // the plain mask below.
                holder.statusIconMask.setImageResource(R.drawable.icon_tableview_trap_normal);
            }
            else {
                holder.statusIconMask.setImageResource(R.drawable.icon_tableview_status_mask);
            }
            // Clears any status colour that a recycled row kept from an earlier status-change
            // binding.
            holder.statusIcon.setBackgroundColor(Color.TRANSPARENT);
            holder.typeImage.setOnClickListener(new EventClickListener(this, event));
        }
    }

    @Override
    public int getItemCount() {
        // Throws if events is null; an empty list shows no rows.
        return events.size();
    }

    public DayEventListAdapter(List<EventRecord> events, Context context, Activity activity, boolean compact) {
        this.events = events;
        this.context = context;
        this.activity = activity;
        this.compact = compact;
    }

    /**
     * In compact mode deviceText is still looked up but is never written by onBindViewHolder.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder {
        public TextView deviceText, eventText, dateText;
        public View statusIcon;
        public ImageView statusIconMask, typeImage;

        public EventViewHolder(View itemView) {
            super(itemView);
            deviceText = itemView.findViewById(R.id.deviceText);
            statusIcon = itemView.findViewById(R.id.statusIcon);
            statusIconMask = itemView.findViewById(R.id.statusIconMask);
            eventText = itemView.findViewById(R.id.eventText);
            dateText = itemView.findViewById(R.id.dateText);
            typeImage = itemView.findViewById(R.id.typeImage);
        }
    }
}
