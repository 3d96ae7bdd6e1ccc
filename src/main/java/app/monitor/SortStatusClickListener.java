/*
 * Selects status sorting: the status button turns gray with white text and the name button white
 * with black text, then SortType.Status is stored as the second value of the current tab's sort
 * state.
 */
package app.monitor;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.selletra.powerpanelenterpriseapp.R;

public class SortStatusClickListener implements View.OnClickListener {
    public final DashboardFragment owner;
    public final TextView statusView;
    public final TextView nameView;

    public SortStatusClickListener(DashboardFragment owner, TextView statusView, TextView nameView) {
        this.owner = owner;
        this.statusView = statusView;
        this.nameView = nameView;
    }

    @Override
    public void onClick(View view) {
        SortType sortType = SortType.Status;
        DashboardFragment.applyRoundedBackground(statusView, owner.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 5, owner.rootView.getContext());
        statusView.setTextColor(Color.WHITE);
        DashboardFragment.applyRoundedBackground(nameView, Color.WHITE, 0, 5, owner.rootView.getContext());
        nameView.setTextColor(Color.BLACK);

        // Any tab other than FloorMap uses abnormalSortState; only the choice is recorded here,
        // and nothing in this handler re-sorts a list.
        if (owner.selectedTab == MapViewMode.FloorMap) {
            owner.floorMapSortState.second = sortType;
        } else {
            owner.abnormalSortState.second = sortType;
        }
    }
}
