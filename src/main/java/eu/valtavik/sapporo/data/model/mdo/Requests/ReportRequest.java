/*
 * Wraps a single id for a report request, set once at construction.
 */
package eu.valtavik.sapporo.data.model.mdo.Requests;

public class ReportRequest {
    private long id = 0;

    public ReportRequest(long id){
        this.id = id;
    }
}
