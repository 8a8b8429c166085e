/*
 * Button template data: a button name plus per-language Translation entries. Each entry bundles a
 * language code with a title, description and directions. No lookup by language happens in this
 * class.
 */
package eu.valtavik.sapporo.data.model;

import java.util.List;

/**
 * Button template with its texts per language ("def" is the fallback).
 */
public class SosButton {
    private String button_name;
    private List<Translation> languages;

    public String getButton_name() {
        return button_name;
    }

    public List<Translation> getLanguages() {
        return languages;
    }

    /**
     * Static nested type, so it can be created without an enclosing SosButton.
     */
    public static class Translation {
        private String language;
        private String title;
        private String description;
        private String directions;

        public String getLanguage() {
            return language;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getDirections() {
            return directions;
        }
    }
}
