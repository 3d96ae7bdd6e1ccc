/*
 * Holds one rack's summary as plain fields; the two device lists start empty rather than null,
 * while the boxed alert and warning counts can be null.
 */
package app.monitor;

import java.util.ArrayList;
import java.util.List;

public class DetailSummary {
    public String statusId;
    public String rackName;
    public String totalU;
    public String mapName;
    public String powerUnit;
    public String powerValue;
    public Integer alertCount;
    public Integer warningCount;
    public String mapId;

    public List<RackDevice> frontDevices = new ArrayList<>();
    public List<RackDevice> rearDevices = new ArrayList<>();
}
