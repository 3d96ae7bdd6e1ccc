/*
 * Toggles one status in the filter dialog: a tap flips its check mark and adds its icon to, or
 * removes it from, the fragment's filterIcons.
 */
package app.monitor;

import android.view.View;
import android.widget.ImageView;

public class FilterToggleListener implements View.OnClickListener {
    public final DevicesFragment fragment;
    public final ImageView checkIcon;
    public final StatusInfo filterItem;

    @Override
    public void onClick(View view) {
        // The icon's visibility holds the toggle state; entries are keyed by the status label.
        if (this.checkIcon.getVisibility() == View.VISIBLE) {
            this.fragment.filterIcons.remove(filterItem.label);
            this.checkIcon.setVisibility(View.GONE);
        } else {
            this.fragment.filterIcons.put(filterItem.label, checkIcon);
            this.checkIcon.setVisibility(View.VISIBLE);
        }
    }

    public FilterToggleListener(DevicesFragment fragment, ImageView checkIcon, StatusInfo filterItem) {
        this.fragment = fragment;
        this.checkIcon = checkIcon;
        this.filterItem = filterItem;
    }
}
