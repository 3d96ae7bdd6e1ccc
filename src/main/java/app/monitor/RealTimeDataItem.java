package app.monitor;

/**
 * A plain record of four strings. It has no behaviour.
 */
public class RealTimeDataItem {
	public String id;
	public String label;
	public String kind;
	public String detail;
}
