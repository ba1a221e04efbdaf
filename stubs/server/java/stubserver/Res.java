// Part of the replacement server for the app's backend (a stand-in): one reply. App-level
// outcomes, failures included, are HTTP 200 with JSON (the app reads nothing else).
package stubserver;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Res {

    final int status;
    final String type;
    final byte[] body;

    Res(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    static Res json(JSONObject o) {
        return new Res(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Res html(String html) {
        return new Res(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static Res png(byte[] png) {
        return new Res(200, "image/png", png);
    }

    static Res notFound() {
        return new Res(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }
}
