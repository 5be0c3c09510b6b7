/*
 * Single-method source: supplies a value on demand, taking no input.
 */
package jp.co.cyberagent.base.async;

public interface Producer<T> {
    T produce();
}
