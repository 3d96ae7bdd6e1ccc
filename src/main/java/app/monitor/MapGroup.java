/*
 * A titled group of EventRecord items; the items list starts empty.
 */
package app.monitor;

import java.util.ArrayList;
import java.util.List;

public class MapGroup {
    public String title;
    public List<EventRecord> items = new ArrayList<>();
}
