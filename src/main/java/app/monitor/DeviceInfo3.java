package app.monitor;

/**
 * Plain holder for a label, description and sort order.
 */
public class DeviceInfo3 {
    public String label;
    public String description;
    public Integer sortOrder;
}
