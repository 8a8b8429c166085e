/*
 * Base response for types exposing their entries through list().
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import java.util.List;

public abstract class ListResponseModel<T> extends ResponseModel {
    abstract public List<T> list();
}
