package eu.valtavik.sapporo.interfaces;

/**
 * Has one abstract method, so a lambda can implement it.
 */
public interface TypedCallback<T> {

    /**
     * Call the callback with the data.
     *
     * @param data Callback data
     */
    void call(T data);
}
