/*
 * Draws a divider drawable just below each visible RecyclerView child, on top of the children.
 * Horizontal insets default to the parent's padding; setLeftInset and setRightInset replace them
 * with dp values converted to pixels.
 */
package app.monitor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selletra.powerpanelenterpriseapp.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public Drawable divider;
    public int leftInset, rightInset;
    public Context context;
    public DividerItemDecoration(Context context) {

        divider = context.getResources().getDrawable(R.drawable.device_divider);
        this.context = context;
        // -1 marks an inset as unset, so onDrawOver falls back to the padding.
        leftInset = -1;
        rightInset = -1;
    }
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left, right;
        if (leftInset == -1)
            left = parent.getPaddingLeft();
        else
            left = leftInset;
        // The right inset is measured inward from the parent's right edge.
        if (rightInset == -1)
            right = parent.getWidth() - parent.getPaddingRight();
        else
            right = parent.getWidth() - rightInset;

        // Draw the divider directly below every visible child
        int top;
        int bottom;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height.
            top = child.getBottom() + params.bottomMargin;
            bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }


    }
    public final int dpToPx(float dp) {
        Resources r = context.getResources();
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        int px = (int)(dp * r.getDisplayMetrics().density + 0.5f);
        return px;
    }
    public void setLeftInset(float l) {
        leftInset = dpToPx(l);
    }
    public void setRightInset(float r) {
        rightInset = dpToPx(r);
    }

}
