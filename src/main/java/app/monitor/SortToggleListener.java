package app.monitor;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.selletra.powerpanelenterpriseapp.R;

/**
 * Cancels the dialog: resets the pending sort to the applied one, restores the buttons to match it
 * and closes the dialog.
 */
public class SortToggleListener implements View.OnClickListener {

    public final DashboardFragment owner;
    public final TextView modeButton;
    public final TextView sortButton;
    public final android.app.Dialog dialog;

    public SortToggleListener(final DashboardFragment owner, TextView modeButton, TextView sortButton, Dialog dialog) {
        this.owner = owner;
        this.modeButton = modeButton;
        this.sortButton = sortButton;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (owner.selectedTab == MapViewMode.FloorMap) {
            owner.floorMapSortState.second = owner.floorMapSortState.first;
            // The highlighted button (grey background, white text) marks the active sort;
            // modeButton stands for Status and sortButton for the other choice.
            if (owner.floorMapSortState.second != SortType.Status) {
                DashboardFragment.applyRoundedBackground(modeButton, -1, 0, 5f, owner.rootView.getContext());
                // -16777216 is opaque black and -1 is opaque white as ARGB ints.
                modeButton.setTextColor(-16777216);
                DashboardFragment.applyRoundedBackground(sortButton, owner.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 5f, owner.rootView.getContext());
                sortButton.setTextColor(-1);
            } else {
                DashboardFragment.applyRoundedBackground(modeButton, owner.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 5f, owner.rootView.getContext());
                modeButton.setTextColor(-1);
                DashboardFragment.applyRoundedBackground(sortButton, -1, 0, 5f, owner.rootView.getContext());
                sortButton.setTextColor(-16777216);
            }
        } else {
            owner.abnormalSortState.second = owner.abnormalSortState.first;
            if (owner.abnormalSortState.second != SortType.Status) {
                DashboardFragment.applyRoundedBackground(modeButton, -1, 0, 5f, owner.rootView.getContext());
                modeButton.setTextColor(-16777216);
                DashboardFragment.applyRoundedBackground(sortButton, owner.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 5f, owner.rootView.getContext());
                sortButton.setTextColor(-1);
            } else {
                DashboardFragment.applyRoundedBackground(modeButton, owner.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 5f, owner.rootView.getContext());
                modeButton.setTextColor(-1);
                DashboardFragment.applyRoundedBackground(sortButton, -1, 0, 5f, owner.rootView.getContext());
                sortButton.setTextColor(-16777216);
            }
        }
        dialog.dismiss();
    }

}
