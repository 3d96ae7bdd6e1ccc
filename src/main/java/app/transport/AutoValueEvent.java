package app.transport;

import java.util.Objects;

/**
 * Event implementation holding a payload and a priority; its code is always null.
 */
public final class AutoValueEvent<T> extends Event<T> {

  public final T payload;
  public final Priority priority;

  /**
   * Creates an event.
   *
   * @param code Ignored; the code of this event is always null.
   * @param payload Event payload.
   * @param priority Event priority.
   */
  public AutoValueEvent(
      Integer code,
      T payload,
      Priority priority) {
    // Null payloads and priorities are rejected at construction, so equals and hashCode can
    // dereference them without checks.
    this.payload = Objects.requireNonNull(payload, "Null payload");
    this.priority = Objects.requireNonNull(priority, "Null priority");
  }

  /**
   * Returns the event code, which is always null.
   */
  @Override
  public Integer code() {
    return null;
  }

  /**
   * Returns the event payload.
   */
  @Override
  public T payload() {
    return payload;
  }

  /**
   * Returns the event priority.
   */
  @Override
  public Priority priority() {
    return priority;
  }

  /**
   * Returns whether this object equals another object.
   *
   * @return True when the two objects represent the same value.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equality accepts any Event, not only this class, comparing values through the accessors.
    if (o instanceof Event) {
      Event<?> that = (Event<?>) o;
      // A null code on both sides counts as a match.
      return (this.code() == null ? that.code() == null : this.code().equals(that.code()))
           && (this.payload.equals(that.payload()))
           && (this.priority.equals(that.priority()));
    }
    return false;
  }

  /**
   * Returns this object's hash code.
   *
   * @return A stable integer derived from this object's fields.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    // The hash follows the AutoValue pattern: multiply by 1000003 and XOR in each field, with a
    // null code adding 0.
    h$ *= 1000003;
    h$ ^= (code() == null) ? 0 : this.code().hashCode();
    h$ *= 1000003;
    h$ ^= payload.hashCode();
    h$ *= 1000003;
    h$ ^= priority.hashCode();
    return h$;
  }

  /**
   * Returns a readable text representation of this object.
   *
   * @return A human-readable description of this object.
   */
  @Override
  public String toString() {
    return "Event{"
        + "code=" + code() + ", "
        + "payload=" + payload + ", "
        + "priority=" + priority
        + "}";
  }

}
