/*
 * Holds two SortType values together, named first and second.
 */
package app.monitor;

public class NodePair {
    public SortType first;
    public SortType second;
}
