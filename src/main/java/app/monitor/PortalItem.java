/*
 * Holds a portal's id, its name and the ids FetchPortalsTask gathers from itemList.
 */
package app.monitor;

import java.util.ArrayList;
import java.util.List;

public class PortalItem {
    public String sid;
    public String name;
    public List<String> deviceIds = new ArrayList<>();
}
