/*
 * Shows events grouped under date headings. Each row binds one MapGroup: the group's title goes
 * into the heading, and its items fill a nested RecyclerView through a DayEventListAdapter. The
 * expanded flag is passed unchanged to every nested adapter. The three-argument constructor leaves
 * it true.
 */
package app.monitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventListHolder> {

    public List<MapGroup> items;
    public Context context;
    public Activity activity;
    /**
     * Passed to each DayEventListAdapter; the four-argument constructor can override it.
     */
    public boolean expanded = true;

    public EventListAdapter(List<MapGroup> data, Context context, Activity activity) {
        this.items = data;
        this.context = context;
        this.activity = activity;
    }

    public EventListAdapter(List<MapGroup> data, Context context, Activity activity, boolean inputExpanded) {
        this.items = data;
        this.context = context;
        this.activity = activity;
        this.expanded = inputExpanded;
    }

    @Override
    public EventListAdapter.EventListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = AppUtils.inflateView(parent, R.layout.event_list_adapter, parent, false);
        EventListAdapter.EventListHolder holder = new EventListAdapter.EventListHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(EventListAdapter.EventListHolder holder, int position) {
        MapGroup object = items.get(position);
        holder.dateText.setText(object.title);
        RecyclerView eventList = holder.eventList;
        float cornerRadius = 10f;
        // The nested list gets a white rounded background with a corner radius of 10.
        UiHelper.setRoundedBackground(eventList, Color.WHITE, 0, cornerRadius, context);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(context);
        // Dividers are inset 40 on the left and run to the right edge.
        itemDecoration.setLeftInset(40f);
        itemDecoration.setRightInset(0f);
        eventList.addItemDecoration(itemDecoration);
        // Each bind builds a new nested adapter and layout manager over the group's own items, so
        // a recycled row shows only its current group.
        DayEventListAdapter adapter = new DayEventListAdapter(object.items, context, activity, expanded);
        eventList.setAdapter(adapter);
        eventList.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public static class EventListHolder extends RecyclerView.ViewHolder {

        public RecyclerView eventList;
        public TextView dateText;

        /**
         * The nested list and the heading are looked up once per created row and reused on each
         * bind.
         */
        public EventListHolder(View view) {
            super(view);
            eventList = view.findViewById(R.id.listView);
            dateText = view.findViewById(R.id.dateText);
        }
    }
}
