package app.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Display state for one map; shownImageUrl is the background image URL last loaded.
 */
public class MapModel {
    public String shownImageUrl;
    public String name;
    public String backgroundColor;
    /**
     * Sizes come from the server as integers and are cast back to int for the blank bitmap.
     */
    public float width, height;
    public List<StatusTriggerInfo> alarms = new ArrayList<>();
    public List<DeviceMarker> devices;
    public List<DeviceMarker> filteredDevices;


}
