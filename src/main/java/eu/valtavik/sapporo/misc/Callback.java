/*
 * Single-method generic callback that delivers one value of type T.
 */
package eu.valtavik.sapporo.misc;

public interface Callback<T> {
    void call(T t);
}
