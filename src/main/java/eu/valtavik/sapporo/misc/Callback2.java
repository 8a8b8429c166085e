/*
 * Single-method generic callback that delivers two values, typed T and U, together.
 */
package eu.valtavik.sapporo.misc;

public interface Callback2<T, U> {
    void call(T t, U u);
}
