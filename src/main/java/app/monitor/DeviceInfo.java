/*
 * Holds one device's descriptive fields plus its event traps, both as one list and keyed by map
 * id; both collections start empty.
 */
package app.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceInfo {
    public String deviceId;
    public String name;
    public String type;
    public String iconType;
    public Integer iconAngle;
    public String status;

    public List<String> eventTraps = new ArrayList<>();
    public Map<String, List<String>> mapEventTraps = new HashMap<>();
}
