/*
 * Single-method sink: takes one value and returns nothing.
 */
package jp.co.cyberagent.base.async;

public interface Consumer<T> {
    void consume(T t);
}
