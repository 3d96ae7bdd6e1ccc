/*
 * Click handler for rows that are not status changes. It shows the event's message and description
 * in a dialog through MessageDialogTask, run on the adapter's activity; nothing happens if the
 * adapter has no activity.
 */
package app.monitor;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class EventClickListener implements View.OnClickListener {
    public final DayEventListAdapter adapter;
    public final EventRecord event;

    public EventClickListener(DayEventListAdapter adapter, EventRecord event) {
        this.adapter = adapter;
        this.event = event;
    }

    @Override
    public void onClick(View v) {

        // Read at click time, so a tap after the adapter's activity is cleared shows nothing.
        final Activity activity = adapter.activity;
        final Context context = adapter.context;
        final EventRecord event = this.event;

        if(activity != null) {
            activity.runOnUiThread(new MessageDialogTask(context, event.message, event.description));
        }
    }
}
