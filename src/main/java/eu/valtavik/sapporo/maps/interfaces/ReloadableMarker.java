/*
 * Extends the marker contract with a single reload operation.
 */
package eu.valtavik.sapporo.maps.interfaces;

public interface ReloadableMarker extends IMarker {
    void reload();
}
