package app.monitor;

/**
 * The two devices of one list row: first is the left cell, second the right cell (null when the
 * row has only one device).
 */
public class ObjectPair {
    public DeviceMarker first;
    public DeviceMarker second;
}
