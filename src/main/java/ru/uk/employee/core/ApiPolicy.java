package ru.uk.employee.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Which server origins the app may call, and the text that names one account on one server. Only
 * https is accepted, plain http only in development, and an address may carry no user, path,
 * query or fragment.
 */
public final class ApiPolicy {
    /** The normalized origin, or the trimmed text when it is no usable address, then "#" and the id. */
    public static String scope(String server, long employeeId) {
        String origin;
        try { origin = normalize(server, true); } catch (IllegalArgumentException invalid) { origin = server == null ? "" : server.trim(); }
        return origin + "#" + employeeId;
    }

    /** Returns scheme://host[:port] in lower case, or throws IllegalArgumentException. */
    public static String normalize(String value, boolean development) {
        URI uri;
        try { uri = new URI(value == null ? "" : value.trim()); } catch (URISyntaxException invalid) { throw new IllegalArgumentException("Некорректный адрес сервера"); }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT), path = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (!(scheme.equals("https") || development && scheme.equals("http")) || uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null || !(path.isEmpty() || path.equals("/")))
            throw new IllegalArgumentException("Некорректный адрес сервера");
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
    }

    private ApiPolicy() {}
}
