/*
 * Opens a bottom-anchored filter dialog for the device list, with one colored cell per status in
 * AppState.statusInfoById. onClick finds the fragment tagged "DEVICE" and rebuilds its filterIcons
 * from the statuses that already have chips in filterLayouts. It then lays the cells out in rows
 * that wrap to the screen width. Each cell toggles its check mark through FilterToggleListener,
 * which edits filterIcons. The reset, apply and close controls receive the fragment, and the last
 * two also the dialog.
 */
package app.monitor;

import android.app.Dialog;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selletra.powerpanelenterprise.MainTabActivity;
import com.selletra.powerpanelenterpriseapp.R;

import java.util.Map;

public class FilterDialogListener implements View.OnClickListener {
    public final MainTabActivity.TabHandler tab;

    @Override
    public void onClick(View view) {
        // If the lookup throws or no fragment carries the tag, the click does nothing.
        DevicesFragment fragment = null;
        try {
            fragment = (DevicesFragment) this.tab.owner.getSupportFragmentManager().findFragmentByTag("DEVICE");
        } catch (Exception e) {
            e.getStackTrace();
        }
        if (fragment != null) {
            // Cleared first so the selection starts from the chips present now, not from ticks
            // left by an earlier opening of the dialog.
            fragment.filterIcons.clear();

            Dialog filterDialog = new Dialog(fragment.rootView.getContext());
            filterDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            filterDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so the back key and touches outside leave it open; closing has to
            // come from the listeners wired below.
            filterDialog.setCancelable(false);
            filterDialog.setContentView(R.layout.filter_alert_dialog);
            Window window = filterDialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.BOTTOM;
            window.setAttributes(wlp);

            RelativeLayout topLayout = (RelativeLayout) filterDialog.findViewById(R.id.topLayout);
            UiHelper.setRoundedBackground(topLayout, Color.parseColor("#f0f9f9f9"), 3, 10, fragment.rootView.getContext());

            LinearLayout scrollLayout = (LinearLayout) filterDialog.findViewById(R.id.scrollLayout);

            // Usable row width in dp, screen width minus 20 dp on each side. If getActivity() is null it
            // stays 0, and every cell lands on its own row.
            int maxRowWidth = 0;
            if (fragment.getActivity() != null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                float dpWidth = displayMetrics.widthPixels / fragment.getContext().getResources().getDisplayMetrics().density;
                maxRowWidth = (int) dpWidth - 20 - 20;
            }

            int rowWidth = 0;
            LinearLayout linearLayout = new LinearLayout(fragment.getContext());
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            for (Map.Entry<String, StatusInfo> entry : AppState.statusInfoById.entrySet()) {
                int height = 40;
                int width = 40;
                int margin = 8;
                StatusInfo filterItem = entry.getValue();
                String key = entry.getKey();

                ImageView checkIcon = new ImageView(fragment.getContext());
                checkIcon.setImageResource(R.drawable.btn_filter_check);

                // A status that already has a chip starts ticked and is registered in filterIcons
                // under its map key.
                if (fragment.filterLayouts.keySet().contains(key)) {
                    fragment.filterIcons.put(key, checkIcon);
                    checkIcon.setVisibility(View.VISIBLE);
                } else {
                    checkIcon.setVisibility(View.GONE);
                }
                checkIcon.setLayoutParams(new RelativeLayout.LayoutParams(UiHelper.dpToPx(fragment.getContext(), height), UiHelper.dpToPx(fragment.getContext(), width)));

                RelativeLayout statusCell = new RelativeLayout(fragment.getContext());
                statusCell.setOnClickListener(new FilterToggleListener(fragment, checkIcon, filterItem));
                try {
                    UiHelper.setRoundedBackground(statusCell, Color.parseColor(filterItem.color), 0, 5, fragment.getContext());
                } catch (Exception e) {
                    e.getStackTrace();
                }
                RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(UiHelper.dpToPx(fragment.getContext(), width), UiHelper.dpToPx(fragment.getContext(), height));
                // Only cells after the first in a row get the 8 dp start margin.
                if (linearLayout.getChildCount() > 0) {
                    relativeLayoutParams.setMarginStart(UiHelper.dpToPx(fragment.getActivity(), margin));
                }
                statusCell.setLayoutParams(relativeLayoutParams);
                statusCell.addView(checkIcon);

                // wrap onto a new row once the screen width is exceeded
                rowWidth = rowWidth + width + margin;
                // Each cell counts 48 dp (40 wide plus 8 margin). On a 360 dp screen maxRowWidth
                // is 320: the sixth cell brings the row to 288 and the seventh to 336, so the
                // seventh opens a new row. That row restarts at 40 and again holds six cells (40 +
                // 5 × 48 = 280; the next would make 328).
                if (rowWidth > maxRowWidth) {
                    // A row is added only when it is full, or after the loop, so the finished row
                    // goes in before the new one is started.
                    scrollLayout.addView(linearLayout);

                    // Replaces the params with margin-free ones, since this cell is now first in
                    // its row.
                    statusCell.setLayoutParams(new RelativeLayout.LayoutParams(UiHelper.dpToPx(fragment.getContext(), width), UiHelper.dpToPx(fragment.getContext(), height)));

                    linearLayout = new LinearLayout(fragment.getContext());
                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Rows after the first sit 10 dp below the previous one.
                    linearLayoutParams.setMargins(0, UiHelper.dpToPx(fragment.getContext(), 10), 0, 0);
                    linearLayout.setLayoutParams(linearLayoutParams);
                    linearLayout.addView(statusCell);

                    rowWidth = width;
                    continue;
                }
                linearLayout.addView(statusCell);
            }
            // Adds the last, partly filled row, which the loop never adds itself.
            scrollLayout.addView(linearLayout);

            TextView resetButton = (TextView) filterDialog.findViewById(R.id.resetButton);
            resetButton.setOnClickListener(new ClearTagsListener(fragment));

            TextView applyButton = (TextView) filterDialog.findViewById(R.id.applyButton);
            applyButton.setOnClickListener(new ApplyFilterListener(fragment, filterDialog));

            ImageView closeImage = (ImageView) filterDialog.findViewById(R.id.closeImage);
            closeImage.setOnClickListener(new DismissDialogListener(fragment, filterDialog));
            filterDialog.show();
        }
    }

    public FilterDialogListener(MainTabActivity.TabHandler tab) {
        this.tab = tab;
    }
}
