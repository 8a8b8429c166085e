/*
 * Single shared store of PinClass objects, held by the one enum constant, with lookups by full
 * name, root and type. Pins are kept in insertion order and never deduplicated, so each search
 * scans the whole list and returns the first match. Every list-returning method builds a new list,
 * except getAllPinClasses.
 */
package eu.valtavik.sapporo.map;

import java.util.ArrayList;
import java.util.List;

public enum PinHolder {

    INSTANCE;

    /**
     * Type codes stored in PinClass; unknown codes passed to setType become DEFAULT_TYPE.
     */
    public static final int ONLINE_TYPE = 0;
    public static final int OFFLINE_TYPE = 1;
    public static final int UNSORTED_TYPE = 2;

    public static final int DEFAULT_TYPE = OFFLINE_TYPE;

    private List<PinClass> pins;

    PinHolder() {
        pins = new ArrayList<>();
    }

    public void addPin(PinClass newPin) {
        pins.add(newPin);
    }

    /**
     * Matches on the dotted full name, so a rooted pin is found as "root.name", not by its short
     * name; returns null when nothing matches.
     */
    public PinClass getPin(String pinName) {
        for (PinClass pin : pins) {
            if (pin.getFullPinName().equals(pinName))
                return pin;
        }

        return null;
    }

    /**
     * Like getPin, but the type must match too, so a pin with the right name and another type
     * gives null.
     */
    public PinClass getPin(String pinName, int type) {
        for (PinClass pin : pins) {
            if (pin.getFullPinName().equals(pinName) && pin.getType() == type)
                return pin;
        }

        return null;
    }

    /**
     * Returns whole pins whose root equals the argument exactly; each stored pin's root is the
     * receiver of equals, so it must not be null here.
     */
    public List<PinClass> getPinsWithRoot(String pinName) {

        List<PinClass> tagsWithPin = new ArrayList<>();
        for (PinClass pin : pins) {
            if (pin.getRootName().equals(pinName))
                tagsWithPin.add(pin);
        }
        return tagsWithPin;
    }

    /**
     * Returns the live list, so changes made by the caller change the store.
     */
    public List<PinClass> getAllPinClasses() {
        return pins;
    }

    /**
     * Short names only, so pins with the same name under different roots appear twice.
     */
    public List<String> getAllPins() {

        List<String> allPins = new ArrayList<>();
        for (PinClass pin : pins)
            allPins.add(pin.getPinName());

        return allPins;
    }

    public List<String> getAllOnlinePins() {

        List<String> allOnlinePins = new ArrayList<>();
        for (PinClass pin : pins) {
            if (pin.isForOnline())
                allOnlinePins.add(pin.getPinName());
        }

        return allOnlinePins;
    }

    public List<String> getAllOfflinePins() {

        List<String> allOfflinePins = new ArrayList<>();
        for (PinClass pin : pins) {
            if (pin.isForOffline())
                allOfflinePins.add(pin.getPinName());
        }

        return allOfflinePins;
    }

    public List<String> getAllUnsortedPins() {

        List<String> allUnsortedPins = new ArrayList<>();

        // Null pins are skipped here.
        if (pins != null) {
            for (PinClass pin : pins) {
                if (pin != null && pin.isUnsortedPin())
                    allUnsortedPins.add(pin.getPinName());
            }
        }

        return allUnsortedPins;
    }

    public List<String> getAllPinsWithFullRootName() {
        List<String> allTagsPins = new ArrayList<>();

        for (PinClass pin : pins) {
            allTagsPins.add(pin.getFullPinName());
        }

        return allTagsPins;
    }

    /**
     * Same exact root match as getPinsWithRoot, but yields short names instead of pins.
     */
    public List<String> getPinsWithCertainRoot(String rootName) {
        List<String> tagsWithName = new ArrayList<>();

        for (PinClass pin : pins) {
            if (pin.getRootName().equals(rootName)) {
                tagsWithName.add(pin.getPinName());
            }
        }

        return tagsWithName;
    }
}
