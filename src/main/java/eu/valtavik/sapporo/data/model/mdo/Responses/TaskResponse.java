/*
 * Response envelope carrying one Task, which getTask returns as received.
 */
package eu.valtavik.sapporo.data.model.mdo.Responses;

import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data.model.mdo.Task;

public class TaskResponse extends ResponseModel {
    private Task task;

    public Task getTask() {
        return task;
    }
}
