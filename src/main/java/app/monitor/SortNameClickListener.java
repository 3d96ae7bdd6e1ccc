package app.monitor;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.selletra.powerpanelenterpriseapp.R;

public class SortNameClickListener implements View.OnClickListener {
    public final DashboardFragment owner;
    public final TextView statusView;
    public final TextView nameView;

    public SortNameClickListener(DashboardFragment owner, TextView statusView, TextView nameView) {
        this.owner = owner;
        this.statusView = statusView;
        this.nameView = nameView;
    }

    @Override
    public void onClick(View view) {
        // Name sort selects the name button, shown gray with white text, while the status button
        // becomes white with black text, the opposite of status sort.
        SortType sortType = SortType.Name;
        DashboardFragment.applyRoundedBackground(statusView, Color.WHITE, 0, 5, owner.rootView.getContext());
        statusView.setTextColor(Color.BLACK);
        DashboardFragment.applyRoundedBackground(nameView, owner.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 5, owner.rootView.getContext());
        nameView.setTextColor(Color.WHITE);

        // Only the active tab's sort state is updated.
        if (owner.selectedTab == MapViewMode.FloorMap) {
            owner.floorMapSortState.second = sortType;
        } else {
            owner.abnormalSortState.second = sortType;
        }
    }
}
