/*
 * Plain holder for one floor map's name, id, counts, status and per-status trigger list.
 */
package app.monitor;

import java.util.ArrayList;
import java.util.List;

public class FloorMapItem {
    public String statusColor;
    public String mapId;
    public Integer deviceCount;
    public Integer memberCount;
    public String mapName;
    public Integer warningTrapCount;
    public String statusName;
    public Integer statusOrder;
    public Integer severeTrapCount;
    /**
     * Starts empty, so callers can add to it without a null check.
     */
    public List<StatusTriggerInfo> statusCounts = new ArrayList();

    public FloorMapItem() {
    }
}
