/*
 * Extends the marker contract with a setAnchor call taking two float coordinates, U and V.
 */
package eu.valtavik.sapporo.maps.interfaces;

public interface AnchorableMarker extends IMarker {
    void setAnchor(float anchorU, float anchorV);
}
