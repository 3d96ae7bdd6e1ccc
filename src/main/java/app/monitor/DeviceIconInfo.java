package app.monitor;

import android.widget.RelativeLayout;

/**
 * One map's marker on a portal; x and y are portal coordinates and scaledX and scaledY their
 * on-screen values.
 */
public class DeviceIconInfo {
    public String mapId;
    public String name;
    public String statusColor;
    public RelativeLayout layout;
    public float x;
    public float y;
    public float scaledX;
    public float scaledY;
}
