/*
 * Plain data holder for one device placed on a map: its ids, name, type and icon, status colour,
 * severe and warning flags, sort key, raw and scaled position, and its view.
 */
package app.monitor;

import android.widget.RelativeLayout;

public class DeviceMarker {
    public String mapId;
    public String deviceId;
    public String deviceName;
    public String deviceType;
    public float x, y;
    public String iconType;
    public Integer iconAngle;
    public String status;
    public String statusColor;
    public Integer severe;
    public Integer warning;
    public Integer sortOrder;
    public RelativeLayout view;
    public float scaledX;
    public float scaledY;

}
