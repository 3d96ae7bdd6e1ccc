package app.monitor;

/**
 * Holds two DeviceMarker references as a plain pair.
 */
public class ObjectPair {
    public DeviceMarker first;
    public DeviceMarker second;
}
