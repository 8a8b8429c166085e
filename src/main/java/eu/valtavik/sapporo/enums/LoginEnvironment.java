/*
 * Defines the two login regions, each with a display-name string resource, a server base URL and a
 * regex of endpoint identifiers; getInstanceById maps a stored id back to a constant.
 */
package eu.valtavik.sapporo.enums;

import android.content.Context;

import eu.valtavik.sapporo.R;

import java.util.regex.Pattern;

public enum LoginEnvironment {
    EUROPE(R.string.europe, "https://eu.server.example/", "secapp"),
    CANADA(R.string.canada, "https://ca.server.example/", "ca|can");

    private final int nameResource;
    public final String serverUrl;
    private final Pattern pattern;
    public static LoginEnvironment getInstanceById(final String id)
    {
        // Any id but exactly "CANADA", null included, yields EUROPE.
        if (CANADA.name().equals(id)) return CANADA;
        else return EUROPE;
    }


    LoginEnvironment(int nameResource, String serverUrl, String endpointIdentifier) {
        this.nameResource = nameResource;
        this.serverUrl = serverUrl;
        this.pattern = Pattern.compile(endpointIdentifier);
    }

    public boolean endpointIdentifierMatchesIn(final String url) {
        String[] segments =  url.split("/");
        // split drops trailing empty strings, so "ca" alone gives one segment and fails, while
        // "x/ca/" gives [x, ca] and matches CANADA on its last segment.
        if (segments.length < 2) return false;
        return pattern.matcher(segments[0]).matches() || pattern.matcher(segments[segments.length - 1]).matches();
    }

    public String name(Context context) {
        return context.getString(nameResource);
    }

    @Override
    public String toString() {
        return name();
    }

}
