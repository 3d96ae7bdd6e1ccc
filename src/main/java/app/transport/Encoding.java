package app.transport;

import java.util.Objects;

/**
 * Names a data encoding.
 */
public final class Encoding {
  public final String name;

  /**
   * Creates an encoding with the given name.
   *
   * @param name Encoding name to store.
   */
  public Encoding(String name) {
    // A null name is rejected here, so equals and hashCode never need null checks.
    Objects.requireNonNull(name, "name is null");
    this.name = name;
  }

  /**
   * Returns whether this object equals another object.
   *
   * @return True when the two objects represent the same value.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Encoding)) {
      return false;
    }
    Encoding that = (Encoding) o;
    // Names are compared case-sensitively, so "UTF-8" and "utf-8" are different encodings.
    return this.name.equals(that.name);
  }

  /**
   * Returns this object's hash code.
   *
   * @return A stable integer derived from this object's fields.
   */
  @Override
  public int hashCode() {
    int result = 1;
    // With result starting at 1 this equals 1000003 XOR the name's hash, since * binds tighter
    // than ^.
    result = 1000003 * result ^ this.name.hashCode();
    return result;
  }

  /**
   * Returns a readable text representation of this object.
   *
   * @return A human-readable description of this object.
   */
  @Override
  public String toString() {
    return "Encoding{name=\"" + name + "\"}";
  }
}
