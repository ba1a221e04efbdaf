// Part of the replacement server for the app's backend (a stand-in): the app's "Class B" calls
// (full URLs http://127.0.0.1:18080/bz/...): device login, merchant and location-notification
// sync, stamps, merchant gifts and missions. Flat replies (E2 of api.md): a failure carries
// "error":{"code","message"}, the message a {"zh","en"} JSON text.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BzApi {

    private static final String[] MERCHANT_TABLES = {
        "merchants", "stores", "beacons", "campaigns", "merchant_gifts", "ecoupons", "missions"};
    private static final String[] MERCHANT_KEYS = {
        "merchants", "stores", "beacons", "campaigns", "gifts", "coupons", "missions"};

    private final Store s;

    BzApi(Store s) {
        this.s = s;
    }

    Res handle(Req r, String path) throws JSONException {
        switch (path) {
            case "login": return Res.json(login(r));
            case "register_device": return Res.json(registerDevice(r));
            case "merchant/update": return Res.json(merchantUpdate(r));
            case "stamp/sync": return Res.json(syncStamps(r));
            case "stamp/redeem2": return Res.json(redeemStamps(r));
            case "stamp/void2": return Res.json(voidStamps(r));
            case "gift/redeem": return Res.json(redeemGift(r));
            case "mission/check_progress": return Res.json(missionProgress(r));
            case "mission/apply_award": return Res.json(applyAward(r));
            case "customer/update": return Res.json(updateCustomer(r));
            case "location_notification/update": return Res.json(locationUpdate(r));
            case "location_notification/request": return Res.json(requestNotification(r));
            case "location/update": return Res.json(reportLocation(r));
            default: return null;
        }
    }

    static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code)
                .put("message", Store.ml(message).toString()));
    }

    private JSONObject user(Req r) {
        return r.i("user_id", 0) == 0 ? null : s.member(r.i("user_id", 0));
    }

    private static String stamp(Req r) {
        String t = r.s("time_stamp");
        return t.isEmpty() ? "0000-00-00 00:00:00" : t;
    }

    private static JSONObject clean(JSONObject row, String... internal) {
        JSONObject o = Store.copy(row);
        for (String k : internal) {
            o.remove(k);
        }
        return o;
    }

    // ---- device

    private JSONObject device(String deviceId) throws JSONException {
        JSONObject d = s.find("devices", "device_id", deviceId);
        if (d == null) {
            d = s.add("devices", new JSONObject().put("id", s.nextId("devices")).put("device_id", deviceId)
                    .put("created_at", Store.now()));
        }
        return d;
    }

    private JSONObject login(Req r) throws JSONException {
        if (r.s("deviceId").isEmpty()) {
            return new JSONObject().put("results", new JSONObject().put("error", "deviceId is missing"));
        }
        JSONObject d = device(r.s("deviceId"));
        d.put("app_key", r.s("appKey")).put("app_version", r.s("appVersion")).put("model", r.s("deviceModel"))
                .put("os", r.s("osVersion")).put("language", r.s("language")).put("last_login", Store.now());
        return new JSONObject().put("results", new JSONObject()
                .put("appStatus", "1")
                .put("preferences", new JSONArray())
                .put("bz_device_id", d.optInt("id")));
    }

    private JSONObject registerDevice(Req r) throws JSONException {
        if (r.s("device_id").isEmpty()) {
            return new JSONObject().put("data", LegacyApi.fail("device", "device_id is missing"));
        }
        JSONObject d = device(r.s("device_id"));
        d.put("push_token", r.s("token")).put("platform", r.s("device_platform")).put("os", r.s("device_os"))
                .put("model", r.s("device_model")).put("receive_notification", r.s("is_receive_notification"))
                .put("member_id", r.i("member_id", 0));
        return new JSONObject().put("data", new JSONObject().put("result", "1"));
    }

    // ---- sync

    private JSONObject merchantUpdate(Req r) throws JSONException {
        String since = stamp(r);
        JSONObject o = new JSONObject();
        for (int t = 0; t < MERCHANT_TABLES.length; t++) {
            JSONArray a = new JSONArray();
            for (JSONObject row : s.rows(MERCHANT_TABLES[t])) {
                if (row.optString("update_time").compareTo(since) >= 0) {
                    a.put(clean(row, "display_order"));
                }
            }
            o.put(MERCHANT_KEYS[t], a);
            if (t == 1) {
                // the app joins a sequence to a store by its id; a store takes its merchant's order
                JSONArray seq = new JSONArray();
                for (JSONObject st : s.rows("stores")) {
                    JSONObject m = s.find("merchants", "id", st.optInt("user_id"));
                    seq.put(new JSONObject().put("id", st.optInt("id")).put("display_order", m == null ? 0 : m.optInt("display_order")));
                }
                o.put("sequences", seq);
            }
        }
        return o.put("time_stamp", Store.now());
    }

    private JSONObject locationUpdate(Req r) throws JSONException {
        String since = stamp(r);
        JSONArray shops = new JSONArray();
        for (JSONObject row : s.rows("ln_shops")) {
            if (row.optString("update_time").compareTo(since) >= 0) {
                shops.put(Store.copy(row));
            }
        }
        JSONArray notes = new JSONArray();
        for (JSONObject row : s.rows("ln_notifications")) {
            if (row.optString("update_time").compareTo(since) >= 0) {
                notes.put(Store.copy(row));
            }
        }
        return new JSONObject().put("shops", shops).put("notifications", notes).put("time_stamp", Store.now());
    }

    private JSONObject syncStamps(Req r) throws JSONException {
        JSONObject m = user(r);
        if (m == null) {
            return error(1001, "Please log in first.");
        }
        String since = stamp(r);
        int id = m.optInt("id");
        JSONArray stamps = new JSONArray();
        for (JSONObject row : s.where("stamps", "user_id", id)) {
            if (row.optString("update_time").compareTo(since) >= 0) {
                stamps.put(Store.copy(row));
            }
        }
        JSONArray gifts = new JSONArray();
        for (JSONObject row : s.where("gift_redeems", "user_id", id)) {
            if (row.optString("creation_time").compareTo(since) >= 0) {
                gifts.put(Store.copy(row));
            }
        }
        JSONArray applications = new JSONArray();
        for (JSONObject row : s.where("applications", "user_id", id)) {
            if (row.optString("creation_time").compareTo(since) >= 0) {
                applications.put(clean(row, "name", "phone", "address"));
            }
        }
        JSONArray completed = new JSONArray();
        for (JSONObject mission : s.rows("missions")) {
            if (progress(m, mission).optBoolean("completed")) {
                completed.put(mission.optInt("id"));
            }
        }
        JSONObject settings = new JSONObject()
                .put("receive_stamp_notification", m.optInt("receive_stamp_notification", 1))
                .put("age_group", m.optInt("age_group"))
                .put("gender", m.optInt("gender"))
                .put("stamp_remind_day", m.optInt("stamp_remind_day", 10));
        return new JSONObject().put("stamps", stamps).put("gifts", gifts).put("applications", applications)
                .put("completed_missions", completed).put("settings", settings).put("time_stamp", Store.now());
    }

    private JSONObject updateCustomer(Req r) throws JSONException {
        JSONObject m = user(r);
        if (m == null) {
            return new JSONObject().put("success", false);
        }
        m.put("gender", r.i("gender", m.optInt("gender")))
                .put("age_group", r.i("age_group", m.optInt("age_group")))
                .put("receive_stamp_notification", r.i("receive_stamp_notification", 1))
                .put("stamp_remind_day", r.i("stamp_remind_day", 10));
        return new JSONObject().put("success", true);
    }

    // ---- stamps and merchant gifts

    /** The beacon the app names, when its id, uuid, major and minor all match an active beacon. */
    private JSONObject beacon(Req r) {
        JSONObject b = s.find("beacons", "id", r.i("beacon_id", 0));
        if (b == null || b.optInt("active") != 1 || !b.optString("uuid").equalsIgnoreCase(r.s("uuid"))
                || b.optInt("major") != r.i("major", -1) || b.optInt("minor") != r.i("minor", -1)) {
            return null;
        }
        return b;
    }

    private JSONObject runningCampaign(int merchantId) {
        String now = Store.now();
        for (JSONObject c : s.where("campaigns", "merchant_id", merchantId)) {
            if (c.optInt("active") == 1 && c.optString("start_date").compareTo(now) <= 0
                    && c.optString("end_date").compareTo(now) > 0) {
                return c;
            }
        }
        return null;
    }

    /** The member's stamps of a campaign with the given status, oldest first. */
    private List<JSONObject> stamps(JSONObject m, int campaignId, int status) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject st : s.where("stamps", "user_id", m.optInt("id"))) {
            if (st.optInt("campaign_id") == campaignId && st.optInt("status") == status) {
                list.add(st);
            }
        }
        list.sort((a, b) -> a.optInt("id") - b.optInt("id"));
        return list;
    }

    private JSONObject redeemStamps(Req r) throws JSONException {
        JSONObject m = user(r);
        JSONObject b = beacon(r);
        JSONObject c = b == null ? null : runningCampaign(b.optInt("merchant_id"));
        int count = r.i("count", 1);
        JSONObject fail = null;
        if (m == null) {
            fail = error(1001, "Please log in first.");
        } else if (b == null) {
            fail = error(1002, "This beacon is not known.");
        } else if (c == null) {
            fail = error(1003, "This merchant has no running stamp campaign.");
        } else if (count < 1 || count > 50) {
            fail = error(1004, "The number of stamps must be 1 to 50.");
        }
        if (fail != null) {
            // the app reads the error of the first record, so one (empty) record goes with it
            return fail.put("record", new JSONArray().put(new JSONObject()));
        }
        JSONArray records = new JSONArray();
        String now = Store.now();
        for (int i = 0; i < count; i++) {
            JSONObject st = new JSONObject().put("creation_time", now).put("update_time", now)
                    .put("id", s.nextId("stamps")).put("campaign_id", c.optInt("id"))
                    .put("user_id", m.optInt("id")).put("status", 1).put("beacon_id", b.optInt("id"));
            records.put(Store.copy(s.add("stamps", st)));
        }
        return new JSONObject().put("merchant_id", b.optInt("merchant_id")).put("record", records);
    }

    private JSONObject voidStamps(Req r) throws JSONException {
        JSONObject m = user(r);
        JSONObject b = beacon(r);
        if (m == null) {
            return error(1001, "Please log in first.");
        }
        if (b == null) {
            return error(1002, "This beacon is not known.");
        }
        JSONObject target = s.find("stamps", "id", r.i("stamp_id", 0));
        if (r.i("stamp_id", 0) == 0) {
            JSONObject c = runningCampaign(b.optInt("merchant_id"));
            List<JSONObject> list = c == null ? new ArrayList<>() : stamps(m, c.optInt("id"), 1);
            target = list.isEmpty() ? null : list.get(list.size() - 1);
        }
        if (target == null || target.optInt("user_id") != m.optInt("id") || target.optInt("status") != 1) {
            return error(1005, "This stamp cannot be cancelled.");
        }
        JSONObject campaign = s.find("campaigns", "id", target.optInt("campaign_id"));
        if (campaign == null || campaign.optInt("merchant_id") != b.optInt("merchant_id")) {
            return error(1006, "This stamp belongs to another merchant.");
        }
        String now = Store.now();
        target.put("status", -1).put("update_time", now);
        List<JSONObject> others = stamps(m, campaign.optInt("id"), 1);
        for (int i = 1; i < r.i("count", 1) && !others.isEmpty(); i++) {
            others.remove(others.size() - 1).put("status", -1).put("update_time", now);
        }
        return new JSONObject().put("merchant_id", b.optInt("merchant_id")).put("record", Store.copy(target));
    }

    private JSONObject redeemGift(Req r) throws JSONException {
        JSONObject m = user(r);
        JSONObject b = beacon(r);
        JSONObject gift = s.find("merchant_gifts", "id", r.i("gift_id", 0));
        JSONObject c = gift == null ? null : s.find("campaigns", "id", gift.optInt("campaign_id"));
        if (m == null) {
            return error(1001, "Please log in first.");
        } else if (b == null) {
            return error(1002, "This beacon is not known.");
        } else if (gift == null || gift.optInt("active") != 1 || c == null) {
            return error(1007, "This gift is not available.");
        } else if (c.optInt("merchant_id") != b.optInt("merchant_id")) {
            return error(1008, "This gift is redeemed at another merchant.");
        }
        int quantity = gift.optInt("quantity");
        if (quantity > 0 && s.where("gift_redeems", "gift_id", gift.optInt("id")).size() >= quantity) {
            return error(1009, "This gift has run out.");
        }
        List<JSONObject> available = stamps(m, c.optInt("id"), 1);
        int required = gift.optInt("stamp_required");
        if (available.size() < required) {
            return error(1010, "Not enough stamps: " + required + " needed, " + available.size() + " collected.");
        }
        String now = Store.now();
        JSONArray used = new JSONArray();
        for (int i = 0; i < required; i++) {
            used.put(Store.copy(available.get(i).put("status", 0).put("update_time", now)));
        }
        JSONObject record = new JSONObject().put("creation_time", now).put("id", s.nextId("gift_redeems"))
                .put("gift_id", gift.optInt("id")).put("user_id", m.optInt("id"));
        s.add("gift_redeems", record);
        return new JSONObject().put("record", Store.copy(record)).put("stamps", used);
    }

    // ---- missions

    /** The member's stamps (not cancelled) during the mission, by merchant id. */
    private Map<Integer, Integer> stampsByMerchant(int userId, JSONObject mission) {
        Map<Integer, Integer> counts = new HashMap<>();
        for (JSONObject st : s.where("stamps", "user_id", userId)) {
            JSONObject c = s.find("campaigns", "id", st.optInt("campaign_id"));
            String t = st.optString("creation_time");
            if (c != null && st.optInt("status") != -1 && t.compareTo(mission.optString("start_date")) >= 0
                    && t.compareTo(mission.optString("end_date")) <= 0) {
                counts.merge(c.optInt("merchant_id"), 1, Integer::sum);
            }
        }
        return counts;
    }

    /** Rank 1 is the member with the most (stamps or merchants); 0 when the member has none. */
    private int rank(JSONObject m, JSONObject mission, boolean byMerchants) {
        Map<Integer, Integer> score = new HashMap<>();
        for (JSONObject other : s.rows("members")) {
            Map<Integer, Integer> counts = stampsByMerchant(other.optInt("id"), mission);
            int total = 0;
            for (int n : counts.values()) {
                total += byMerchants ? 1 : n;
            }
            score.put(other.optInt("id"), total);
        }
        int mine = score.getOrDefault(m.optInt("id"), 0);
        if (mine == 0) {
            return 0;
        }
        int rank = 1;
        for (int other : score.values()) {
            if (other > mine) {
                rank++;
            }
        }
        return rank;
    }

    private JSONObject progress(JSONObject m, JSONObject mission) throws JSONException {
        Map<Integer, Integer> counts = stampsByMerchant(m.optInt("id"), mission);
        Object params = mission.opt("params");
        int winners = mission.optInt("winner_count");
        // the ranking missions are decided when they end
        boolean ended = mission.optString("end_date").compareTo(Store.now()) < 0;
        Object progress;
        boolean completed;
        switch (mission.optInt("type")) {
            case 1: {
                JSONObject p = (JSONObject) params;
                JSONArray ids = p.optJSONArray("merchant_id");
                JSONArray got = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    if (counts.containsKey(ids.optInt(i))) {
                        got.put(ids.optInt(i));
                    }
                }
                progress = new JSONObject().put("merchant_id", got);
                completed = got.length() >= p.optInt("merchant_required");
                break;
            }
            case 2: {
                JSONArray p = (JSONArray) params;
                JSONArray list = new JSONArray();
                completed = p.length() > 0;
                for (int i = 0; i < p.length(); i++) {
                    int merchant = p.optJSONObject(i).optInt("merchant_id");
                    int count = counts.getOrDefault(merchant, 0);
                    list.put(new JSONObject().put("merchant_id", merchant).put("stamp_count", count));
                    completed &= count >= p.optJSONObject(i).optInt("stamp_required");
                }
                progress = list;
                break;
            }
            case 3: {
                int rank = rank(m, mission, false);
                progress = new JSONObject().put("rank", rank).put("out_of_rank", winners);
                completed = ended && rank > 0 && rank <= winners;
                break;
            }
            default: {
                int rank = rank(m, mission, true);
                Set<Integer> merchants = new LinkedHashSet<>(counts.keySet());
                progress = new JSONObject().put("merchant_id", new JSONArray(merchants)).put("rank", rank)
                        .put("out_of_rank", winners);
                completed = ended && rank > 0 && rank <= winners;
                break;
            }
        }
        return new JSONObject().put("progress", progress).put("completed", completed);
    }

    private boolean applied(JSONObject m, JSONObject mission) {
        for (JSONObject a : s.where("applications", "user_id", m.optInt("id"))) {
            if (a.optInt("mission_id") == mission.optInt("id")) {
                return true;
            }
        }
        return false;
    }

    private JSONObject missionProgress(Req r) throws JSONException {
        JSONObject mission = s.find("missions", "id", r.i("mission_id", 0));
        if (mission == null) {
            return error(1011, "This mission does not exist.");
        }
        JSONObject m = user(r);
        if (m == null) {
            // the app shows its "log in to check" text for user 0
            return new JSONObject().put("user_id", 0).put("mission_id", mission.optInt("id"))
                    .put("progress", "").put("completed", false).put("applied", false);
        }
        JSONObject p = progress(m, mission);
        return new JSONObject().put("user_id", m.optInt("id")).put("mission_id", mission.optInt("id"))
                .put("progress", p.get("progress").toString()).put("completed", p.optBoolean("completed"))
                .put("applied", applied(m, mission));
    }

    private JSONObject applyAward(Req r) throws JSONException {
        JSONObject m = user(r);
        JSONObject mission = s.find("missions", "id", r.i("mission_id", 0));
        if (m == null) {
            return error(1001, "Please log in first.");
        } else if (mission == null) {
            return error(1011, "This mission does not exist.");
        } else if (r.s("name").isEmpty() || r.s("phone").isEmpty() || r.s("address").isEmpty()) {
            return error(1012, "Please fill in the name, phone and address.");
        } else if (!progress(m, mission).optBoolean("completed")) {
            return error(1013, "This mission is not completed yet.");
        } else if (applied(m, mission)) {
            return error(1014, "You have already applied for this award.");
        }
        JSONObject a = new JSONObject().put("creation_time", Store.now()).put("id", s.nextId("applications"))
                .put("mission_id", mission.optInt("id")).put("user_id", m.optInt("id"))
                .put("name", r.s("name")).put("phone", r.s("phone")).put("address", r.s("address"));
        s.add("applications", a);
        return new JSONObject().put("application_id", a.optInt("id")).put("user_id", m.optInt("id"))
                .put("mission_id", mission.optInt("id")).put("applied", true);
    }

    // ---- location notifications

    private JSONObject requestNotification(Req r) throws JSONException {
        JSONObject n = s.find("ln_notifications", "id", r.i("notification_id", 0));
        if (n == null || n.optInt("active") != 1) {
            return new JSONObject().put("success", false).put("show_popup", false);
        }
        String today = Store.today();
        for (JSONObject q : s.where("ln_requests", "notification_id", n.optInt("id"))) {
            if (q.optString("device_id").equals(r.s("device_id")) && q.optString("creation_time").startsWith(today)) {
                // asked already today: the record again, no second popup
                return new JSONObject().put("success", true).put("show_popup", false).put("record", clean(q, "device_id", "gps"));
            }
        }
        int quota = n.optInt("quota");
        if (quota > 0 && s.where("ln_requests", "notification_id", n.optInt("id")).size() >= quota) {
            return new JSONObject().put("success", false).put("show_popup", false);
        }
        JSONObject q = new JSONObject().put("creation_time", Store.now()).put("id", s.nextId("ln_requests"))
                .put("notification_id", n.optInt("id")).put("device_id", r.s("device_id")).put("gps", r.s("gps"));
        s.add("ln_requests", q);
        return new JSONObject().put("success", true).put("show_popup", true).put("record", clean(q, "device_id", "gps"));
    }

    private JSONObject reportLocation(Req r) throws JSONException {
        if (!r.s("device_id").isEmpty()) {
            device(r.s("device_id")).put("gps", r.s("gps")).put("gps_at", Store.now());
        }
        return new JSONObject().put("success", true);
    }
}
