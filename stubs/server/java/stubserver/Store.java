// Part of the replacement server for the app's backend (a stand-in): the state, kept in memory and
// loaded from the seed file (seed.json beside the code).
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tables of the seed ("members", "deals", ...) are JSON arrays of rows (JSON objects) and are
 * changed in place. Dates in the seed are written relative to the moment the seed is loaded:
 * "@-30d", "@+2h", "@-15m", and "@+60d:date" for a date without time.
 */
final class Store {

    static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern OFFSET = Pattern.compile("@([+-]\\d+)([dhm])(:date)?");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String seedPath;
    private JSONObject db;

    Store(String seedPath) {
        this.seedPath = seedPath;
    }

    synchronized void load() throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        db = (JSONObject) resolve(new JSONObject(text), System.currentTimeMillis());
    }

    static Object resolve(Object value, long now) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext();) {
                keys.add(it.next());
            }
            for (String k : keys) {
                o.put(k, resolve(o.get(k), now));
            }
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++) {
                a.put(i, resolve(a.get(i), now));
            }
        } else if (value instanceof String) {
            Matcher m = OFFSET.matcher((String) value);
            if (m.matches()) {
                long n = Long.parseLong(m.group(1));
                long unit = m.group(2).equals("d") ? 86400000L : m.group(2).equals("h") ? 3600000L : 60000L;
                Date d = new Date(now + n * unit);
                return m.group(3) != null ? format(d, "yyyy-MM-dd") : format(d, DATE_TIME);
            }
        }
        return value;
    }

    // ---- tables

    JSONObject settings(String name) {
        return db.optJSONObject(name);
    }

    String text(String name) {
        return db.optString(name);
    }

    List<JSONObject> rows(String table) {
        JSONArray a = db.optJSONArray(table);
        List<JSONObject> list = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                list.add(a.optJSONObject(i));
            }
        }
        return list;
    }

    /** Rows whose field equals the value, compared as text. */
    List<JSONObject> where(String table, String field, Object value) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject row : rows(table)) {
            if (row.optString(field).equals(String.valueOf(value))) {
                list.add(row);
            }
        }
        return list;
    }

    JSONObject find(String table, String field, Object value) {
        List<JSONObject> list = where(table, field, value);
        return list.isEmpty() ? null : list.get(0);
    }

    JSONObject add(String table, JSONObject row) throws JSONException {
        JSONArray a = db.optJSONArray(table);
        if (a == null) {
            a = new JSONArray();
            db.put(table, a);
        }
        a.put(row);
        return row;
    }

    void remove(String table, JSONObject row) {
        JSONArray a = db.optJSONArray(table);
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) == row) {
                a.remove(i);
                return;
            }
        }
    }

    int nextId(String table) {
        int max = 0;
        for (JSONObject row : rows(table)) {
            max = Math.max(max, row.optInt("id"));
        }
        return max + 1;
    }

    // ---- members and their sessions

    JSONObject member(Object id) {
        return find("members", "id", id);
    }

    JSONObject memberByEmail(String email) {
        for (JSONObject m : rows("members")) {
            if (m.optString("email").equalsIgnoreCase(email.trim())) {
                return m;
            }
        }
        return null;
    }

    /** The member of a legacy call: the id and a mem_key handed out to that member. */
    JSONObject memberByKey(String id, String memKey) {
        for (JSONObject s : where("sessions", "mem_key", memKey)) {
            if (memKey.length() > 0 && (id == null || s.optString("member_id").equals(id))) {
                return member(s.optInt("member_id"));
            }
        }
        return null;
    }

    /** The member of a v2 call: an access token handed out at login or sign-up. */
    JSONObject memberByToken(String token) {
        JSONObject s = token.isEmpty() ? null : find("sessions", "access_token", token);
        return s == null ? null : member(s.optInt("member_id"));
    }

    JSONObject newSession(JSONObject member) throws JSONException {
        JSONObject s = new JSONObject();
        s.put("member_id", member.optInt("id"));
        s.put("mem_key", randomHex(16));
        s.put("access_token", randomHex(24));
        return add("sessions", s);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---- values

    static JSONObject ml(String en) {
        return ml(en, en);
    }

    static JSONObject ml(String en, String zh) {
        JSONObject o = new JSONObject();
        try {
            o.put("zh", zh);
            o.put("en", en);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** The text of a multilingual value for "zh" or "en", or the value itself when plain. */
    static String lang(Object value, String lang) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).optString(lang);
        }
        return value == null ? "" : String.valueOf(value);
    }

    /** A number as the app shows it: 68 rather than 68.0. */
    static String num(double d) {
        return new java.math.BigDecimal(d).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    static String now() {
        return format(new Date(), DATE_TIME);
    }

    static String today() {
        return format(new Date(), "yyyy-MM-dd");
    }

    static String format(Date d, String pattern) {
        return new SimpleDateFormat(pattern).format(d);
    }

    /** Unix seconds of a yyyy-MM-dd HH:mm:ss text, or 0. */
    static long seconds(String text) {
        try {
            return new SimpleDateFormat(DATE_TIME).parse(text).getTime() / 1000L;
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Copy of a row (rows are never handed out for the caller to change). */
    static JSONObject copy(JSONObject row) {
        try {
            return new JSONObject(row.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
