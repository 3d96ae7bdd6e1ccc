/*
 * Dashboard tabs; the sort listeners store the chosen sort in the selected tab's state.
 */
package app.monitor;

public enum MapViewMode {
    FloorMap,
    AbnormalDevices
}
