package app.monitor;

import java.util.List;

/**
 * Display state of one portal: its name, the image URL shown, its size and its map markers.
 */
public class EventSummary {
    public String shownImageUrl;

    public String name;

    /**
     * Both lists hold DeviceIconInfo elements.
     */
    public List<DeviceIconInfo> items;

    public List<DeviceIconInfo> selectedItems;

    public float width;

    public float height;
}
