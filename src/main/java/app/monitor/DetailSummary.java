package app.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Rack details shown by RackDetailUpdater; the two count fields are boxed, so they can be null.
 */
public class DetailSummary {
    public String id;
    public String title;
    public String subtitle;
    public String name;
    public String powerUnit;
    public String powerValue;
    public Integer alertCount;
    public Integer warningCount;
    public String label;

    /**
     * Both lists start empty, never null.
     */
    public List<RackDevice> devices = new ArrayList<>();
    public List<RackDevice> alarms = new ArrayList<>();
}
