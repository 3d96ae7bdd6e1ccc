/*
 * Turns the filter dialog's selection into removable chips and applies it. On click it empties the
 * owner's chip map and container. For each selected key in owner.filterIcons that
 * AppState.statusInfoById knows, it builds a gray rounded chip holding the status label and a
 * clear icon wired to ChipRemoveListener. It then shows or hides the filter bar, refreshes the
 * owner's list and dismisses the dialog.
 */
package app.monitor;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selletra.powerpanelenterpriseapp.R;

import java.util.Iterator;

public class ApplyFilterListener implements View.OnClickListener {
    public final DevicesFragment owner;
    public final Dialog dialog;

    public ApplyFilterListener(DevicesFragment owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Both are cleared first so that pressing apply again rebuilds the chips from the
        // selection instead of adding duplicates.
        owner.filterLayouts.clear();
        owner.filterContent.removeAllViews();

        Iterator<String> keySetIterator = owner.filterIcons.keySet().iterator();
        while (keySetIterator.hasNext()) {
            String key = keySetIterator.next();
            // Keys with no status info get no chip, yet they stay selected in filterIcons.
            if (AppState.statusInfoById.containsKey(key)) {
                StatusInfo deviceStatusInfo = AppState.statusInfoById.get(key);
                LinearLayout layout = new LinearLayout(owner.getContext());
                UiHelper.setRoundedBackground(layout, owner.getResources().getColor(R.color.sortTypeBtnBackgroundGray), 0, 14, owner.getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiHelper.dpToPx(owner.getContext(), 28));
                // Only chips after the first get the 10dp start gap, so the row starts flush.
                if (owner.filterContent.getChildCount() > 0) {
                    layoutParams.setMarginStart(UiHelper.dpToPx(owner.getContext(), 10));
                }
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layout.setLayoutParams(layoutParams);

                TextView text = new TextView(owner.getContext());
                text.setTextColor(Color.WHITE);
                text.setTextSize(15);
                text.setText(deviceStatusInfo.label);
                LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textViewParams.setMarginStart(UiHelper.dpToPx(owner.getContext(), 10));
                textViewParams.gravity = Gravity.CENTER_VERTICAL;
                text.setLayoutParams(textViewParams);

                layout.addView(text);

                ImageView imageView = new ImageView(owner.getContext());
                imageView.setImageResource(R.drawable.btn_tag_clear);
                imageView.setOnClickListener(new ChipRemoveListener(owner, layout, key));
                // Reassigning the variable leaves the chip's own params, already set on layout,
                // unchanged; these new params are for the 17dp clear icon.
                layoutParams = new LinearLayout.LayoutParams(UiHelper.dpToPx(owner.getContext(), 17), UiHelper.dpToPx(owner.getContext(), 17));
                layoutParams.setMarginStart(UiHelper.dpToPx(owner.getContext(), 3));
                layoutParams.setMarginEnd(UiHelper.dpToPx(owner.getContext(), 10));
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                imageView.setLayoutParams(layoutParams);

                layout.addView(imageView);
                // Chips are stored by their label, not by their status key.
                owner.filterLayouts.put(deviceStatusInfo.label, layout);
                owner.filterContent.addView(layout);
            }
        }

        // With no chips, as after an empty selection, the whole filter bar is hidden.
        owner.filterLayout.setVisibility(owner.filterContent.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        owner.refreshList();
        dialog.dismiss();
    }
}
