/*
 * Holds the backend address set at runtime; getUrl throws IllegalStateException until setBackend
 * has run, while getBaseUrl returns null until then.
 */
package eu.valtavik.sapporo.rest;

public class SecappEndpoint {

    private String mBackend;
    private String mBaseBackend;

    public void setBackend(String backend) {
        // Plain concatenation: backend "b/" gives "b/api/", while "b" gives "bapi/".
        mBackend = backend + "api/";
        mBaseBackend = backend;
    }

    public String getName() {
        return "default";
    }

    public String getUrl() {
        if(mBackend == null)
            throw new IllegalStateException("Illegal url");
        return mBackend;
    }

    public String getBaseUrl() {
        return mBaseBackend;
    }

}
