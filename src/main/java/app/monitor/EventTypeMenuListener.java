package app.monitor;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.selletra.powerpanelenterprise.DeviceDetailActivity;
import com.selletra.powerpanelenterpriseapp.R;

/**
 * Changes which event type is shown in the device event list.
 */
public class EventTypeMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final DeviceDetailActivity activity;

    /**
     * Updates the event-type label and refreshes event data for the selected filter.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // The choice is made by menu item order, so the popup needs status at order 0 and trap at
        // order 1.
        switch (item.getOrder()) {
            case 0:
                activity.eventTypeText.setText(R.string.status);
                // EventFetchTask reads this value and sends it as FunType, so it must match what
                // the server expects.
                activity.eventType = "StatusChange";

                // The running refresh is cancelled before a new one starts so that only one
                // refresh is active.
                DeviceDetailActivity.cancelRefresh(activity);
                activity.startRefresh();

                break;
            case 1:
                activity.eventTypeText.setText(R.string.trap);
                activity.eventType = "TrapMsg";

                DeviceDetailActivity.cancelRefresh(activity);
                activity.startRefresh();

                break;
            default:
                break;
        }

        // Returns true even for unknown items, marking the click as handled.
        return true;
    }

    /**
     * Stores the device detail screen whose event list should update.
     */
    public EventTypeMenuListener(DeviceDetailActivity activity) {
        this.activity = activity;
    }

}
