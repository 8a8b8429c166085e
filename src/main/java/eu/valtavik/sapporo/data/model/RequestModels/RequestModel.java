/*
 * Abstract base type with no fields or methods of its own.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public abstract class RequestModel {
}
