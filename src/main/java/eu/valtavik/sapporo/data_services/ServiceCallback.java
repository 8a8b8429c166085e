/*
 * Receives a data service's results: one item, list completion, cancellation or an error.
 */
package eu.valtavik.sapporo.data_services;

public interface ServiceCallback<T> {
    void serviceLoadingFinished(T reference);

    void serviceLoadingFinished(boolean isLocalData);

    void serviceLoadingCancelled();

    void serviceLoadingError(Throwable throwable);
}
