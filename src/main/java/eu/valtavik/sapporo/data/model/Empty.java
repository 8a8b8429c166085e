/*
 * Declares a class with no fields or methods.
 */
package eu.valtavik.sapporo.data.model;

public class Empty {}
