/*
 * RecyclerView adapter that shows one card per PortalItem, with the portal name and the size of
 * its deviceIds list. Rows are inflated from portal_list_adapter. Tapping a row's map layout hands
 * the adapter and that item to PortalMapClickListener.
 */
package app.monitor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.List;

public class PortalListAdapter extends RecyclerView.Adapter<PortalListAdapter.PortalViewHolder> {
    public Activity activity;
    public List<PortalItem> items;

    public static class PortalViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mapLayout;
        public TextView nameText;
        public TextView amountText;
        public PortalViewHolder(View view) {
            super(view);
            // The rounded white background is set once, when the holder is built, not on each
            // bind.
            mapLayout = (RelativeLayout) view.findViewById(R.id.portalMapLayout);
            mapLayout.setBackgroundResource(R.drawable.shape_corner_white_bg_gray_bd_5);
            nameText = (TextView) view.findViewById(R.id.portalNameTextView);
            amountText = (TextView) view.findViewById(R.id.mapDeviceAmount);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so changes to it show only after the
     * RecyclerView is notified.
     */
    public PortalListAdapter(final List<PortalItem> items, Context context, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    public int getItemCount() {
        return items.size();
    }

    public PortalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses parent for layout parameters, but with attachToRoot false, because RecyclerView
        // attaches the row view itself.
        View view = AppUtils.inflateView(parent,
                R.layout.portal_list_adapter, parent, false);
        PortalViewHolder viewHolder = new PortalViewHolder(view);
        return viewHolder;
    }

    public void onBindViewHolder(PortalViewHolder viewHolder, int position) {
        final PortalItem item = items.get(position);
        viewHolder.nameText.setText(item.name);
        // Shows the count as plain digits; three ids give "3".
        String amountText = String.valueOf(items.get(position).deviceIds.size());
        viewHolder.amountText.setText(amountText);
        // A new listener on each bind keeps a recycled row pointing at the item it now shows.
        viewHolder.mapLayout.setOnClickListener(new PortalMapClickListener(this, item));
    }
}
