/*
 * Plain holder for one reading, with all four fields kept as strings.
 */
package app.monitor;

public class RealTimeDataItem {
	public String name;
	public String unit;
	public String value;
	public String statusId;
}
