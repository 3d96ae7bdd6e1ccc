package app.monitor;

/**
 * One status-change or trap event of an event list; the trigger fields are empty for traps and
 * the message is empty for status changes.
 */
public class EventRecord {
    /**
     * "StatusChange" marks a status change. The adapter treats any other value as a trap.
     */
    public String type;
    public String status;
    public String description;
    public String time;
    public String deviceName;
    public String triggerValue;
    public String itemId;
    public String conditionCode;
    public String message;
}
