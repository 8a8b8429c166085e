/*
 * Holds one topic's text, read back only through getText.
 */
package eu.valtavik.sapporo.data.model;

public class Topic {
    private String text;

    public String getText() {
        return text;
    }
}
