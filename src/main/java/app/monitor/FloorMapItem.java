package app.monitor;

import java.util.ArrayList;
import java.util.List;

public class FloorMapItem {
    public String description;
    public String name;
    public Integer height;
    public Integer width;
    public String url;
    public Integer id;
    public String type;
    public Integer zoom;
    public Integer sortOrder;
    public List<StatusTriggerInfo> items = new ArrayList();

    public FloorMapItem() {
    }
}
