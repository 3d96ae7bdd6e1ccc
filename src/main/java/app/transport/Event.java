package app.transport;

import com.google.auto.value.AutoValue;

/**
 * An event with an optional code, a payload and a priority.
 */
@AutoValue
public abstract class Event<T> {
  /**
   * Returns the event code.
   */
  public abstract Integer code();

  /**
   * Returns the event payload.
   */
  public abstract T payload();

  /**
   * Returns the event priority.
   */
  public abstract Priority priority();
}
