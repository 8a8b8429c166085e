/*
 * Empty marker throwable; because it extends Throwable and not Exception, catch (Exception) blocks
 * do not catch it.
 */
package eu.valtavik.sapporo.rest;

public class TotpCodeRequiredException extends Throwable {
}
