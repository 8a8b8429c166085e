/*
 * Wraps one map marker with staged ("pre") values for visibility, title, snippet, position, icon
 * and anchor. The handler can change these freely during a layout pass and then write them to the
 * marker together in updatePresetValues. Plain getters read the live marker and the pre getters
 * read the staged values, so the two differ until the next apply.
 */
package eu.valtavik.sapporo.map;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import eu.valtavik.sapporo.maps.interfaces.AnchorableMarker;
import eu.valtavik.sapporo.maps.interfaces.IMarker;
import eu.valtavik.sapporo.maps.interfaces.ReloadableMarker;

class MyMarker {

    private IMarker marker;

    private boolean isCluster;
    private boolean preVisibility;
    private String preTitle;
    private String preSnippet;
    private LatLng prePosition;
    private Bitmap preIcon;
    private float preAnchorU, preAnchorV;
    /**
     * Number of user markers represented: 1 for a user marker, the members' sum for a cluster.
     */
    int markerCount = 1;

    /**
     * Staged values start as the marker's current state, so applying before any change rewrites
     * what is already shown; a null icon and the -999 anchors mean leave those untouched.
     */
    MyMarker(IMarker marker) {
        this.marker = marker;

        this.isCluster = false;
        this.preVisibility = marker.isVisible();
        this.preTitle = this.marker.getTitle();
        this.preSnippet = this.marker.getSnippet();
        this.prePosition = this.marker.getPosition();
        this.preIcon = null;
        this.preAnchorU = -999f;
        this.preAnchorV = -999f;
    }

    /**
     * Swaps the wrapped marker but keeps the staged values, which the next apply writes to the new
     * one.
     */
    public MyMarker setMarker(IMarker marker) {
        this.marker = marker;
        return this;
    }

    IMarker getMarker() {
        return marker;
    }

    public String getTitle() {
        return marker.getTitle();
    }

    String getSnippet() {
        return marker.getSnippet();
    }

    LatLng getPosition() {
        return marker.getPosition();
    }

    boolean isVisible() {
        return marker.isVisible();
    }

    /**
     * Writes every staged value to the marker in one go. Icon and anchor are skipped while still
     * unset, and anchors only reach markers that are AnchorableMarker. A ReloadableMarker is
     * reloaded last, so it picks up all the changes.
     */
    void updatePresetValues() {

        this.marker.setVisible(this.preVisibility);
        this.marker.setTitle(this.preTitle);
        this.marker.setSnippet(this.preSnippet);
        this.marker.setPosition(this.prePosition);

        if (this.preIcon != null) {
            this.marker.setIcon(this.preIcon);
        }

        if (this.preAnchorU != -999f && this.preAnchorV != -999f) {
            if (this.marker instanceof AnchorableMarker) {
                ((AnchorableMarker) this.marker).setAnchor(this.preAnchorU, this.preAnchorV);
            }
        }

        if (this.marker instanceof ReloadableMarker) {
            ((ReloadableMarker) this.marker).reload();
        }
    }

    MyMarker setPreVisibility(boolean visibility) {
        this.preVisibility = visibility;
        return this;
    }

    boolean isPreVisible() {
        return preVisibility;
    }

    MyMarker setCluster(boolean isCluster) {
        this.isCluster = isCluster;
        return this;
    }

    boolean isCluster() {
        return isCluster;
    }

    MyMarker setPreTitle(String preTitle) {
        this.preTitle = preTitle;
        return this;
    }

    String getPreTitle() {
        return preTitle;
    }

    MyMarker setPreSnippet(String preSnippet) {
        this.preSnippet = preSnippet;
        return this;
    }

    String getPreSnippet() {
        return preSnippet;
    }

    MyMarker setPrePosition(LatLng prePosition) {
        this.prePosition = prePosition;
        return this;
    }

    LatLng getPrePosition() {
        return prePosition;
    }

    MyMarker setPreIcon(Bitmap preIcon) {
        this.preIcon = preIcon;
        return this;
    }

    Bitmap getPreIcon() {
        return preIcon;
    }

    MyMarker setPreAnchor(float preAnchorU, float preAnchorV) {
        this.preAnchorU = preAnchorU;
        this.preAnchorV = preAnchorV;
        return this;
    }
}
