package app.monitor;

/**
 * Plain holder for a label, description and sort order.
 */
public class StatusInfo {
    public String label;
    public String description;
    public Integer sortOrder;
}
