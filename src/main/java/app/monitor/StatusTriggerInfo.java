/*
 * Plain holder for one status trigger's value, unit, name, status id and sort order.
 */
package app.monitor;

public class StatusTriggerInfo {
    public Integer value;
    public String unit;
    public String name;
    public Integer statusId;
    public Integer sortOrder;

    public StatusTriggerInfo() {
    }
}
