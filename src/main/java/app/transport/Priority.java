package app.transport;

/**
 * How urgently an event is to be delivered.
 */
public enum Priority {
  /**
   * Declaration order fixes ordinal and compareTo: DEFAULT, then VERY_LOW, then HIGHEST.
   */
  DEFAULT,
  VERY_LOW,
  HIGHEST
}
