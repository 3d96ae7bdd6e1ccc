/*
 * Removes one filter chip when tapped: the chip view leaves the fragment's filter row, its key
 * leaves filterLayouts, and the device list is refreshed.
 */
package app.monitor;

import android.view.View;
import android.widget.LinearLayout;

public class ChipRemoveListener implements View.OnClickListener {
    public final DevicesFragment fragment;
    public final LinearLayout chipLayout;
    public final String key;

    @Override
    public void onClick(View view) {
        this.fragment.filterContent.removeView(chipLayout);
        // Hides the filter bar once its last chip is gone, so this must come after the removal
        // above.
        this.fragment.filterLayout.setVisibility(fragment.filterContent.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        this.fragment.filterLayouts.remove(key);
        this.fragment.refreshList();
    }

    public ChipRemoveListener(DevicesFragment fragment, LinearLayout chipLayout, String key) {
        this.fragment = fragment;
        this.chipLayout = chipLayout;
        this.key = key;
    }
}
