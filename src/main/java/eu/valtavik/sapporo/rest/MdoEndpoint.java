/*
 * Picks the document-service base URL: a stored "mdo_backend" preference wins, otherwise a host is
 * derived from the Secapp endpoint's base URL, and getUrl refuses to answer until one of these has
 * been set.
 */
package eu.valtavik.sapporo.rest;

import android.content.Context;
import android.text.TextUtils;

import eu.valtavik.sapporo.misc.PreferencesHelper;

public class MdoEndpoint {

    private String mBackend;

    /**
     * A null endpoint or the first fixed main URL maps to the first document host. The second
     * fixed main URL maps to its own host, and any other base URL falls to the third.
     */
    public String getBackendFor(SecappEndpoint endpoint) {
        if (endpoint != null && !"https://main-fi.example/".equals(endpoint.getBaseUrl())) {
            return "https://main-ca.example/".equals(endpoint.getBaseUrl())
                    ? "https://docs-ca.example/mdohub/"
                    : "https://docs-dev.example/mdohub/";
        }
        return "https://docs-fi.example/mdohub/";
    }

    /**
     * An empty or missing preference counts as unset, so the derived backend is used.
     */
    public void loadBackend(Context c, SecappEndpoint endpoint) {
        String backend = new PreferencesHelper().getPreferences(c).getString("mdo_backend", null);
        setBackend(TextUtils.isEmpty(backend) ? getBackendFor(endpoint) : backend);
    }

    public void setBackend(String backend) {
        mBackend = backend;
    }

    public String getName() {
        return "default";
    }

    /**
     * Throws when neither loadBackend nor setBackend has run, which is a precondition for callers
     * building the API.
     */
    public String getUrl() {
        if (mBackend == null) {
            throw new IllegalStateException("Illegal url");
        }
        return mBackend;
    }

}
