/*
 * Sort keys for the dashboard lists: by status or by name.
 */
package app.monitor;

public enum SortType {
    Status,
    Name
}
