/*
 * An empty generic interface with two type parameters and no methods.
 */
package app.transport;

public interface Transformer<T, U> {}
