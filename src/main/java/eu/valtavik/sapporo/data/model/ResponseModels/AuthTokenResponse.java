/*
 * Adds a token string on top of the base response status fields.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

public class AuthTokenResponse extends ResponseModel {
    private String token;

    public String getToken() {
        return token;
    }
}
