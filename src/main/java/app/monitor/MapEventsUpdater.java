/*
 * Fills the map events screen from the activity's events list: it hides the progress bar, shows
 * either the list or the no-data layout, and sets a fresh adapter holding a copy of the events. It
 * only touches views, so it must run on the UI thread after events has been filled.
 */
package app.monitor;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.selletra.powerpanelenterprise.MapEventsActivity;

import java.util.ArrayList;
import java.util.List;

public class MapEventsUpdater implements Runnable {
    public final MapEventsActivity activity;
    public MapEventsUpdater(MapEventsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        activity.progressBar.setVisibility(View.GONE);
        if (activity.events.size() > 0) {
            activity.recyclerView.setVisibility(View.VISIBLE);
            activity.noDataLayout.setVisibility(View.GONE);
        } else {
            activity.recyclerView.setVisibility(View.GONE);
            activity.noDataLayout.setVisibility(View.VISIBLE);
        }
        List<MapGroup> mapEvents = new ArrayList<>();
        for (MapGroup ms : activity.events) {
            mapEvents.add(ms);
        }
        EventListAdapter adapter = new EventListAdapter(mapEvents, activity, activity, false);
        activity.recyclerView.setAdapter(adapter);
        activity.recyclerView.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false));
    }
}
