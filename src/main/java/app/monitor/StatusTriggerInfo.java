package app.monitor;

public class StatusTriggerInfo {
    public String value;
    public String name;
    public Integer statusId;
    public Integer sortOrder;

    public StatusTriggerInfo() {
    }
}
