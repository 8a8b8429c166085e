/*
 * Lets code ask an implementer to request the do-not-disturb permission.
 */
package eu.valtavik.sapporo.interfaces;

public interface DoNotDisturbCallback {
    void requestDNDPermission();
}
