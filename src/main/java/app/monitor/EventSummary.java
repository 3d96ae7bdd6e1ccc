package app.monitor;

import java.util.List;

/**
 * Plain data holder with two labels, two coordinates and two device lists.
 */
public class EventSummary {
    public String title;

    public String subtitle;

    /**
     * Both lists hold DeviceIconInfo elements.
     */
    public List<DeviceIconInfo> items;

    public List<DeviceIconInfo> selectedItems;

    public float offsetX;

    public float offsetY;
}
