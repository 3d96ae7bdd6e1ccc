package app.monitor;

/**
 * A device mounted in a rack: its U size and position, the side it faces ("Front" or another)
 * and whether it has severe or warning traps (1 or 0).
 */
public class RackDevice {
    public String deviceId;
    public String name;
    public String status;
    public Integer critical;
    public Integer warning;
    /**
     * uAmount and uPosition are text. Any arithmetic on them needs parsing first.
     */
    public String uAmount;
    public String uPosition;
    public String side;
}
