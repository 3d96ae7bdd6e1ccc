package app.monitor;

import android.view.View;

/**
 * Plain holder for a colour, a count and a label. The anchor view is set separately after
 * construction.
 */
public class GridCell {
    public int color;
    public int count;
    public String label;

    public View anchorView;

    public GridCell(int color, int count, String label) {
        this.color = color;
        this.count = count;
        this.label = label;
    }
}
