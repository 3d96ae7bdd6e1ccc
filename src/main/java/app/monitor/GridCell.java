package app.monitor;

import android.view.View;

/**
 * Plain holder for a row index, a column index and a label. The anchor view is set separately
 * after construction.
 */
public class GridCell {
    public int rowIndex;
    public int columnIndex;
    public String label;

    public View anchorView;

    public GridCell(int rowIndex, int columnIndex, String label) {
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
        this.label = label;
    }
}
