/*
 * Plain holder of a portal's descriptive strings, with no behavior.
 */
package app.monitor;

public class PortalInfo {
    public String sid;
    public String name;
    public String type;
    public String status;
    public String ip;
    public String category;
    public String location;
    public String owner;
}
