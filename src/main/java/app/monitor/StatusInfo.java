package app.monitor;

/**
 * Plain holder for a status: its label, colour and sort order.
 */
public class StatusInfo {
    public String label;
    /**
     * Colour text. DayEventListAdapter runs it through Color.parseColor and ignores a parse
     * failure.
     */
    public String color;
    public Integer sortOrder;
}
