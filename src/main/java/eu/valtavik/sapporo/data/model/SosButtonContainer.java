/*
 * Groups three SOS buttons, named major, minor and ended.
 */
package eu.valtavik.sapporo.data.model;

public class SosButtonContainer {

    public SosButton major;
    public SosButton minor;
    public SosButton ended;

}
