package app.monitor;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.selletra.powerpanelenterpriseapp.R;

/**
 * Cancel or reset action for the dashboard's sort dialog. It discards any pending choice by
 * copying the active sort (first) back into the pending one (second). It repaints the Status and
 * Name buttons so the active sort is highlighted, then closes the dialog. ModeSelectListener does
 * the opposite copy, from second into first.
 */
public class SortToggleListener implements View.OnClickListener {

    public final DashboardFragment owner;
    public final TextView statusButton;
    public final TextView nameButton;
    public final android.app.Dialog dialog;

    public SortToggleListener(final DashboardFragment owner, TextView statusButton, TextView nameButton, Dialog dialog) {
        this.owner = owner;
        this.statusButton = statusButton;
        this.nameButton = nameButton;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The FloorMap tab uses floorMapSortState; every other tab uses abnormalSortState.
        if (owner.selectedTab == MapViewMode.FloorMap) {
            owner.floorMapSortState.second = owner.floorMapSortState.first;
            // The highlighted button (grey background, white text) marks the active sort.
            if (owner.floorMapSortState.second != SortType.Status) {
                // Any sort other than Status, which is Name, shows Status plain white with black
                // text and Name highlighted.
                DashboardFragment.applyRoundedBackground(statusButton, Color.WHITE, 0, 5f, owner.rootView.getContext());
                statusButton.setTextColor(Color.BLACK);
                DashboardFragment.applyRoundedBackground(nameButton, owner.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 5f, owner.rootView.getContext());
                nameButton.setTextColor(Color.WHITE);
            } else {
                // A Status sort shows Status highlighted and Name plain.
                DashboardFragment.applyRoundedBackground(statusButton, owner.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 5f, owner.rootView.getContext());
                statusButton.setTextColor(Color.WHITE);
                DashboardFragment.applyRoundedBackground(nameButton, Color.WHITE, 0, 5f, owner.rootView.getContext());
                nameButton.setTextColor(Color.BLACK);
            }
        } else {
            // The same repaint, driven by the abnormal-device tab's sort state.
            owner.abnormalSortState.second = owner.abnormalSortState.first;
            if (owner.abnormalSortState.second != SortType.Status) {
                DashboardFragment.applyRoundedBackground(statusButton, Color.WHITE, 0, 5f, owner.rootView.getContext());
                statusButton.setTextColor(Color.BLACK);
                DashboardFragment.applyRoundedBackground(nameButton, owner.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 5f, owner.rootView.getContext());
                nameButton.setTextColor(Color.WHITE);
            } else {
                DashboardFragment.applyRoundedBackground(statusButton, owner.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 5f, owner.rootView.getContext());
                statusButton.setTextColor(Color.WHITE);
                DashboardFragment.applyRoundedBackground(nameButton, Color.WHITE, 0, 5f, owner.rootView.getContext());
                nameButton.setTextColor(Color.BLACK);
            }
        }
        // No list is repopulated here, because the active sort has not changed.
        dialog.dismiss();
    }

}
