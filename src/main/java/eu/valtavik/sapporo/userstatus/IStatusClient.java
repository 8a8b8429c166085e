package eu.valtavik.sapporo.userstatus;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Interface declaring methods required for accessing user statuses.
 */
public interface IStatusClient {

    /**
     * Gets the user status for given 'companyId'.
     *
     * @param forCompanyId  which to get the status for
     * @return the user status within that company
     */
    UserStatus getStatus(long forCompanyId);

    /**
     * Gets locally cached status with given 'id'.
     *
     * @param id of the status to find
     * @return the status
     */
    UserStatus getCachedStatusById(long id);

    /**
     * Asynchronously retrieves a user status by its unique identifier.
     *
     * <p>
     * This method returns a {@link CompletableFuture} that will be completed with the
     * {@link UserStatus} corresponding to the given ID, or an exception if the status
     * could not be retrieved (for example, if it does not exist or a network error occurs).
     * </p>
     *
     * <p><b>Note:</b> This method does not perform the network operation on the calling thread.
     * The {@code CompletableFuture} may simply return the {@code UserStatus} object.</p>
     *
     * @param id the unique identifier of the user status to retrieve
     * @return a {@link CompletableFuture} that will be completed with the
     *         {@link UserStatus} for the given ID, or an exception if retrieval fails
     */
    CompletableFuture<UserStatus> getStatusById(long id);

    /**
     * Sets the status to be the current.
     *
     * @param status to set
     */
    CompletableFuture<Void> setStatus(UserStatus status);

    /**
     * Gets status available to be set for the current user.
     *
     * @return the list of statuses
     */
    CompletableFuture<List<UserStatus>> getStatuses();

    /**
     * Gets user statuses for the main company.
     *
     * @return the list of statuses
     */
    CompletableFuture<List<UserStatus>> getMainCompanyStatuses();

    /**
     * Registers callback called when the status changes.
     *
     * @param listener to register
     */
    void registerOnStatusChangedListener(OnStatusChangedListener listener);

    /**
     * Unregisters callback.
     *
     * @param listener to unregister
     */
    void unregisterOnStatusChangedListener(OnStatusChangedListener listener);

}
