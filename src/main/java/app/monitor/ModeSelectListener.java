/*
 * Confirm action of the dashboard's sort dialog. It makes the pending sort choice active for the
 * current tab, repopulates that tab's list, then closes the dialog.
 */
package app.monitor;

import android.app.Dialog;
import android.view.View;

public class ModeSelectListener implements View.OnClickListener {

    public final DashboardFragment owner;
    public final android.app.Dialog dialog;

    public ModeSelectListener(final DashboardFragment owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (owner.selectedTab == MapViewMode.FloorMap) {
            // second is the selection pending in the dialog; it takes effect only on confirmation.
            owner.floorMapSortState.first = owner.floorMapSortState.second;
            owner.populateFloorMapList();
        } else {
            owner.abnormalSortState.first = owner.abnormalSortState.second;
            owner.populateAbnormalDevices();
        }
        dialog.dismiss();
    }
}
