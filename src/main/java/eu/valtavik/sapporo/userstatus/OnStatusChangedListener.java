package eu.valtavik.sapporo.userstatus;

/**
 * Callback notified when the user status changes.
 */
public interface OnStatusChangedListener {

    /**
     * Callback sending the new status.
     *
     * @param status newly set status.
     */
    void onStatusChanged(UserStatus status);

}
