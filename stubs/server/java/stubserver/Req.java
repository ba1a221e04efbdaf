// Part of the replacement server for the app's backend (a stand-in): one request, with the
// parameters of its query string and of its form body (application/x-www-form-urlencoded, UTF-8).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {

    final String method;
    final String path;
    final String query;
    final Map<String, String> params = new LinkedHashMap<>();
    final String authorization;

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getRawPath();
        query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        parse(query);
        if ("POST".equalsIgnoreCase(method)) {
            try (InputStream in = ex.getRequestBody()) {
                parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        authorization = auth == null ? "" : auth;
    }

    private void parse(String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** A parameter, trimmed, or "" when absent. */
    String s(String name) {
        String v = params.get(name);
        return v == null ? "" : v.trim();
    }

    boolean has(String name) {
        return params.containsKey(name);
    }

    int i(String name, int fallback) {
        try {
            return Integer.parseInt(s(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    double d(String name, double fallback) {
        try {
            return Double.parseDouble(s(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The Bearer token of the Authorization header, or "". */
    String bearer() {
        String a = authorization.trim();
        return a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : a;
    }
}
