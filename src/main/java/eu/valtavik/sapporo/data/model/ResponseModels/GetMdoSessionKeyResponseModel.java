/*
 * Response carrying a single session_key string.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

public class GetMdoSessionKeyResponseModel extends ResponseModel {

    private String session_key;

    public String getSession_key() {
        // Replaces null with an empty string and stores it, so later calls return the same value.
        if (session_key == null) session_key = "";
        return session_key;
    }

    public void setSession_key(String session_key) {
        this.session_key = session_key;
    }
}
