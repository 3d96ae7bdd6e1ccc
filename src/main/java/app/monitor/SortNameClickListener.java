package app.monitor;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.selletra.powerpanelenterpriseapp.R;

public class SortNameClickListener implements View.OnClickListener {
    public final DashboardFragment owner;
    public final TextView nameView;
    public final TextView statusView;

    public SortNameClickListener(DashboardFragment owner, TextView nameView, TextView statusView) {
        this.owner = owner;
        this.nameView = nameView;
        this.statusView = statusView;
    }

    @Override
    public void onClick(View view) {
        // Name sort selects the name button, shown white with black text, while the status button
        // becomes gray with white text, the opposite of status sort.
        SortType sortType = SortType.Name;
        DashboardFragment.applyRoundedBackground(nameView, Color.WHITE, 0, 5, owner.rootView.getContext());
        nameView.setTextColor(Color.BLACK);
        DashboardFragment.applyRoundedBackground(statusView, owner.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 5, owner.rootView.getContext());
        statusView.setTextColor(Color.WHITE);

        // Only the active tab's sort state is updated.
        if (owner.selectedTab == MapViewMode.FloorMap) {
            owner.floorMapSortState.second = sortType;
        } else {
            owner.abnormalSortState.second = sortType;
        }
    }
}
