package app.monitor;

import android.widget.RelativeLayout;

/**
 * Screen placement of one device marker on a map; coordinates are floats.
 */
public class DeviceIconInfo {
    public String deviceId;
    public String name;
    public String type;
    public RelativeLayout layout;
    public float x;
    public float y;
    public float width;
    public float height;
}
