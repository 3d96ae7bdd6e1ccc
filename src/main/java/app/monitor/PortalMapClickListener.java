package app.monitor;

import android.content.Intent;
import android.view.View;

import com.selletra.powerpanelenterprise.PortalMapDetailActivity;

/**
 * Opens the portal map detail screen from the portal list.
 */
public class PortalMapClickListener implements View.OnClickListener {
    public final PortalListAdapter adapter;
    public final PortalItem item;

    /**
     * Starts the portal map screen for the selected portal.
     */
    @Override
    public void onClick(View view) {
        Intent myIntent = new Intent();

        myIntent.setClass(view.getContext(), PortalMapDetailActivity.class);
        // The detail screen reads the portal id under the "portalId" key.
        myIntent.putExtra("portalId", item.sid);
        // Starting from the adapter's activity gives the launch a real activity context.
        adapter.activity.startActivity(myIntent);
    }

    /**
     * Stores the portal row dependencies needed to launch the portal map.
     */
    public PortalMapClickListener(PortalListAdapter portalListAdapter, PortalItem i) {
        this.adapter = portalListAdapter;
        this.item = i;
    }
}
