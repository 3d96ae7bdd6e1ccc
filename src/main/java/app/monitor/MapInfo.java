/*
 * Holds one map's ID, display name and the IDs of its devices.
 */
package app.monitor;

import java.util.ArrayList;
import java.util.List;

public class MapInfo {
    public String mapId;
    public String mapName;
    public List<String> deviceIds = new ArrayList<>();
}
