/*
 * Lets a caller ask an implementer to show a response dialog for an Alarm.
 */
package eu.valtavik.sapporo.interfaces;

import eu.valtavik.sapporo.data.Alarm;

public interface ChangeResponseInterface {
    void showResponseDialog(Alarm alarm);
}
