/*
 * Callback interface with a single no-argument update method.
 */
package eu.valtavik.sapporo.data.model.mdo;

public interface UIUpdater {
    void update();
}
