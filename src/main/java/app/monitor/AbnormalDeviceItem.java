package app.monitor;

/**
 * One card of a device list: a device on one of its maps, with its status colour and level and
 * whether that map has severe or warning traps for it (1 or 0).
 */
public class AbnormalDeviceItem {
    public String mapId;
    public String mapName;
    public String deviceId;
    public String deviceName;
    public String type;
    public String iconType;
    /**
     * Boxed Integers, so a value left unset is null and unboxing it throws.
     */
    public Integer iconAngle;
    public String status;
    public Integer statusLevel;
    public String color;
    public Integer severe;
    public Integer warning;
}
