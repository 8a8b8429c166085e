/*
 * Declares an empty final class with no members.
 */
package eu.valtavik.sapporo.misc.utils;

public final class StringUtils$$ExternalSyntheticBackport0 {
}
