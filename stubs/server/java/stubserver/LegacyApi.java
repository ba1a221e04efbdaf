// Part of the replacement server for the app's backend (a stand-in): the app's "Class A" calls
// (host + "/api/" + path), answered in the "data" envelope (E1 of api.md): data.result, data.node,
// data.alert, data.timestamp. Member calls carry the member's id and a mem_key handed out at login.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LegacyApi {

    /** The app's static pages: the key of the static-info reply and the file name per language. */
    private static final String[][] STATIC_FILES = {
        {"teachpayment", "payment_tutorial_%s.html"},
        {"aboutus", "about_us_%s.html"},
        {"policy", "policy_%s.html"},
    };
    private static final int CHUNK = 3;

    private final Store s;

    LegacyApi(Store s) {
        this.s = s;
    }

    Res handle(Req r, String path) throws JSONException {
        JSONObject data;
        switch (path) {
            case "global_setting": data = Store.copy(s.settings("global_setting")); break;
            case "static_information": data = staticInformation(r); break;
            case "deal/category": data = node(copies(s.rows("categories"))); break;
            case "deal/sub_category": data = node(copies(s.rows("subcategories"))); break;
            case "deal/location": data = locations(); break;
            case "deal/detail": data = dealDetail(r); break;
            case "deal/description": data = dealDescription(r); break;
            case "deal/selective": data = selectives(r); break;
            case "deal/sequence": data = sequence(); break;
            case "deal/total_purchased": data = r.has("member_id") ? userTotal(r) : dealTotals(r); break;
            case "gift": data = gifts(r); break;
            case "member/login": data = refreshMember(r); break;
            case "member/create": data = updateMember(r); break;
            case "member/logout": data = logout(r); break;
            case "member/forget_password": data = forgetPassword(r); break;
            case "member/change_password": data = changePassword(r); break;
            case "member/coupon": data = coupons(r); break;
            case "member/coupon/set": data = setCoupon(r); break;
            case "member/coupon/send": data = sendCoupon(r); break;
            case "member/delivery_address/set": data = deliveryAddress(r); break;
            case "group_dollar/history": data = groupDollarHistory(r); break;
            case "group_dollar/set": data = recharge(r); break;
            case "facebook/feed": data = "comment".equals(r.s("type")) ? comments(r) : feed(r); break;
            default: return null;
        }
        return Res.json(new JSONObject().put("data", data == null ? JSONObject.NULL : data));
    }

    // ---- helpers

    private static JSONObject node(Object node) throws JSONException {
        return new JSONObject().put("result", "1").put("node", node);
    }

    private static JSONArray copies(List<JSONObject> rows) {
        JSONArray a = new JSONArray();
        for (JSONObject row : rows) {
            a.put(Store.copy(row));
        }
        return a;
    }

    /** A failure: result "0" and the alert text under the key the screen reads. */
    static JSONObject fail(String alertKey, String message) throws JSONException {
        return new JSONObject().put("result", "0").put("alert", new JSONObject().put(alertKey, Store.ml(message)));
    }

    private JSONObject member(Req r) {
        return s.memberByKey(r.s("id"), r.s("mem_key"));
    }

    static JSONObject legacyMember(JSONObject m, String key) throws JSONException {
        return new JSONObject()
                .put("id", m.optInt("id"))
                .put("key", key)
                .put("name", m.optString("name"))
                .put("first_name", m.optString("first_name"))
                .put("last_name", m.optString("last_name"))
                .put("email", m.optString("email"))
                .put("group_dollar", (int) m.optDouble("group_dollar", 0))
                .put("gift_point", m.optInt("gift_point"));
    }

    // ---- settings and static pages

    private JSONObject staticInformation(Req r) throws JSONException {
        // the pages are sent again when they changed after the app's stamp
        boolean changed = r.s("static_timestamp").compareTo(s.text("static_updated")) < 0;
        JSONObject data = new JSONObject();
        for (String[] f : STATIC_FILES) {
            JSONArray list = new JSONArray();
            for (String lang : new String[] {"zh", "en"}) {
                String name = String.format(f[1], lang);
                if (changed && s.settings("static_pages").has(name)) {
                    list.put(new JSONObject()
                            .put("source", ReplacementServer.HTTP_BASE + "/static/" + name)
                            .put("target", "html/" + name));
                }
            }
            data.put(f[0], list);
        }
        return data.put("timestamp", Store.now());
    }

    private JSONObject locations() throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject l : s.rows("locations")) {
            a.put(new JSONObject().put("location", l.get("location")));
        }
        return node(a);
    }

    // ---- deals

    JSONObject deal(Object id) {
        return s.find("deals", "id", id);
    }

    List<JSONObject> dealSelectives(int dealId) {
        return s.where("selectives", "deal_id", dealId);
    }

    static boolean onSale(JSONObject deal) {
        JSONObject date = deal.optJSONObject("date");
        String now = Store.now();
        return deal.optInt("display") == 1 && date != null
                && date.optString("deal_start_date").compareTo(now) <= 0
                && date.optString("deal_end_date").compareTo(now) > 0;
    }

    private JSONObject dealJson(JSONObject deal) throws JSONException {
        JSONObject o = Store.copy(deal);
        for (String internal : new String[] {"category", "subcategories", "location_ids", "addresses", "display_order"}) {
            o.remove(internal);
        }
        String category = deal.optString("category");
        o.put("deal_category", new JSONObject().put("category_code", category));
        JSONArray subNames = new JSONArray();
        JSONArray subCodes = deal.optJSONArray("subcategories");
        for (int i = 0; subCodes != null && i < subCodes.length(); i++) {
            for (JSONObject sub : s.where("subcategories", "code", subCodes.optString(i))) {
                if (sub.optString("cat_code").equals(category)) {
                    subNames.put(sub.get("name"));
                }
            }
        }
        o.put("deal_subcategory", new JSONObject().put("subcategory", subNames));
        JSONArray locNames = new JSONArray();
        JSONArray locIds = deal.optJSONArray("location_ids");
        for (int i = 0; locIds != null && i < locIds.length(); i++) {
            JSONObject loc = s.find("locations", "id", locIds.optInt(i));
            if (loc != null) {
                locNames.put(loc.get("location"));
            }
        }
        o.put("deal_location", new JSONObject().put("location", locNames));
        o.put("deal_address", new JSONObject().put("exchange_address",
                deal.optJSONArray("addresses") == null ? new JSONArray() : deal.optJSONArray("addresses")));
        o.put("deal_have_selective", dealSelectives(deal.optInt("id")).isEmpty() ? "N" : "Y");
        return o;
    }

    private JSONObject dealDetail(Req r) throws JSONException {
        JSONArray node = new JSONArray();
        if ("detail".equals(r.s("type"))) {
            JSONObject deal = deal(r.i("deal_id", 0));
            if (deal != null) {
                node.put(dealJson(deal));
            }
            // no stamp for a single deal, so the app's next full update still sees every change
            return new JSONObject().put("node", node);
        }
        String since = r.s("timestamp");
        for (JSONObject deal : s.rows("deals")) {
            if (deal.optString("last_postdate").compareTo(since) > 0) {
                node.put(dealJson(deal));
            }
        }
        return new JSONObject().put("node", node).put("timestamp", Store.now());
    }

    private JSONObject dealDescription(Req r) throws JSONException {
        JSONObject deal = deal(r.i("deal_id", 0));
        if (deal == null) {
            return null;
        }
        JSONObject d = s.find("descriptions", "deal_id", deal.optInt("id"));
        JSONObject o = new JSONObject()
                .put("deal_topic", deal.opt("deal_topic"))
                .put("deal_short_topic", deal.opt("deal_short_topic"));
        for (String k : new String[] {"deal_selling_point", "deal_description", "deal_rule", "deal_about"}) {
            o.put(k, d == null ? "" : d.opt(k));
        }
        return o;
    }

    private JSONObject selectives(Req r) throws JSONException {
        JSONArray node = new JSONArray();
        for (JSONObject sel : dealSelectives(r.i("deal_id", 0))) {
            JSONObject o = Store.copy(sel);
            o.remove("deal_id");
            node.put(o);
        }
        return node(node);
    }

    private List<JSONObject> displayedDeals() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject deal : s.rows("deals")) {
            if (deal.optInt("display") == 1) {
                list.add(deal);
            }
        }
        list.sort(Comparator.comparingInt(d -> d.optInt("display_order")));
        return list;
    }

    private static JSONArray ids(List<JSONObject> deals) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject d : deals) {
            a.put(new JSONObject().put("id", d.optInt("id")));
        }
        return a;
    }

    /** The display order: the main deal, the index lists ("new", its chunks, each category) and each category by sub-category. */
    private JSONObject sequence() throws JSONException {
        List<JSONObject> deals = displayedDeals();
        List<JSONObject> main = new ArrayList<>();
        Map<String, List<JSONObject>> byCategory = new LinkedHashMap<>();
        Map<String, Map<String, List<JSONObject>>> bySub = new LinkedHashMap<>();
        for (JSONObject d : deals) {
            if ("Y".equals(d.optString("is_main_deal"))) {
                main.add(d);
            }
            String cat = d.optString("category");
            byCategory.computeIfAbsent(cat, k -> new ArrayList<>()).add(d);
            JSONArray subs = d.optJSONArray("subcategories");
            String sub = subs != null && subs.length() > 0 ? subs.optString(0) : "all";
            bySub.computeIfAbsent(cat, k -> new LinkedHashMap<>()).computeIfAbsent(sub, k -> new ArrayList<>()).add(d);
        }
        JSONObject index = new JSONObject();
        index.put("new", new JSONObject().put("all", ids(deals)));
        for (int i = 0; i * CHUNK < deals.size(); i++) {
            index.put("new_" + (i + 1), new JSONObject().put("all",
                    ids(deals.subList(i * CHUNK, Math.min(deals.size(), (i + 1) * CHUNK)))));
        }
        for (Map.Entry<String, List<JSONObject>> e : byCategory.entrySet()) {
            index.put(e.getKey(), new JSONObject().put("all", ids(e.getValue())));
        }
        JSONObject category = new JSONObject();
        category.put("new", new JSONObject().put("all", ids(deals)));
        for (Map.Entry<String, Map<String, List<JSONObject>>> e : bySub.entrySet()) {
            JSONObject subs = new JSONObject();
            for (Map.Entry<String, List<JSONObject>> se : e.getValue().entrySet()) {
                subs.put(se.getKey(), ids(se.getValue()));
            }
            category.put(e.getKey(), subs);
        }
        return new JSONObject()
                .put("main_deal", new JSONObject().put("node", ids(main)))
                .put("index_deal", index)
                .put("category_deal", category);
    }

    private JSONObject dealTotals(Req r) throws JSONException {
        JSONArray node = new JSONArray();
        for (JSONObject deal : s.rows("deals")) {
            if (r.has("deal_id") && deal.optInt("id") != r.i("deal_id", 0)) {
                continue;
            }
            JSONArray sels = new JSONArray();
            for (JSONObject sel : dealSelectives(deal.optInt("id"))) {
                sels.put(new JSONObject().put("selective_id", sel.optInt("id"))
                        .put("deal_selective_total_purchased", sel.optInt("deal_selective_total_purchased")));
            }
            node.put(new JSONObject().put("id", deal.optInt("id")).put("deal_url", deal.optString("deal_url"))
                    .put("deal_total_purchased", deal.optInt("deal_total_purchased"))
                    .put("deal_selective", new JSONObject().put("node", sels)));
        }
        return node(node);
    }

    /** What the member bought of a deal so far (the app limits the quantity with it). */
    private JSONObject userTotal(Req r) throws JSONException {
        JSONObject m = s.memberByKey(r.s("member_id"), r.s("mem_key"));
        JSONObject deal = deal(r.i("deal_id", 0));
        if (m == null) {
            return fail("member", "Please log in again.");
        }
        if (deal == null) {
            return fail("deal", "This deal does not exist.");
        }
        Map<Integer, Integer> bySel = new LinkedHashMap<>();
        int total = boughtBy(m, deal, bySel);
        JSONArray sels = new JSONArray();
        for (Map.Entry<Integer, Integer> e : bySel.entrySet()) {
            sels.put(new JSONObject().put("selective_id", e.getKey()).put("deal_selective_total_purchased", e.getValue()));
        }
        return node(new JSONObject().put("id", deal.optInt("id")).put("deal_url", deal.optString("deal_url"))
                .put("deal_total_purchased", total).put("deal_selective", new JSONObject().put("node", sels)));
    }

    private int boughtBy(JSONObject m, JSONObject deal, Map<Integer, Integer> bySel) {
        int total = 0;
        for (JSONObject c : s.where("coupons", "member_id", m.optInt("id"))) {
            if (c.optInt("deal_id") != deal.optInt("id")) {
                continue;
            }
            int qty = c.optInt("coupon_qty", 1);
            total += qty;
            JSONArray sels = c.optJSONArray("sel_ids");
            for (int i = 0; sels != null && i < sels.length(); i++) {
                bySel.merge(sels.optInt(i), qty, Integer::sum);
            }
        }
        return total;
    }

    // ---- buying (the payment page of Pages uses these)

    /** A purchase as the payment page describes it; error is set when it cannot be made. */
    static final class Order {
        JSONObject deal;
        int qty;
        final List<JSONObject> options = new ArrayList<>();
        JSONObject address;
        double total;
        String error;
    }

    Order order(JSONObject m, Req r) {
        Order o = new Order();
        o.deal = deal(r.i("deal_id", 0));
        if (o.deal == null || !onSale(o.deal)) {
            o.error = "This deal is not on sale.";
            return o;
        }
        JSONObject qtyRule = o.deal.optJSONObject("deal_qty");
        int min = Math.max(1, qtyRule.optInt("target_person_allow_min_buy"));
        int max = qtyRule.optInt("target_person_allow_max_buy");
        int stock = qtyRule.optInt("deal_total_qty");
        o.qty = r.i("qty", 0);
        int bought = boughtBy(m, o.deal, new LinkedHashMap<>());
        List<JSONObject> all = dealSelectives(o.deal.optInt("id"));
        if (!r.s("sel_id").isEmpty()) {
            for (String id : r.s("sel_id").split(":")) {
                JSONObject sel = null;
                for (JSONObject x : all) {
                    if (String.valueOf(x.optInt("id")).equals(id.trim())) {
                        sel = x;
                    }
                }
                if (sel == null) {
                    o.error = "The chosen option does not exist.";
                    return o;
                }
                o.options.add(sel);
            }
        }
        if (o.qty < min) {
            o.error = "Please buy at least " + min + ".";
        } else if (max > 0 && bought + o.qty > max) {
            o.error = "You can buy at most " + max + " of this deal.";
        } else if (stock == -1 || (stock > 0 && o.deal.optInt("deal_total_purchased") + o.qty > stock)) {
            o.error = "This deal is sold out.";
        } else if (!all.isEmpty() && o.options.isEmpty()) {
            o.error = "Please choose an option.";
        }
        for (JSONObject sel : o.options) {
            int selStock = sel.optJSONObject("deal_selective_qty").optInt("deal_selective_total_qty");
            if (o.error == null && (selStock == -1
                    || (selStock > 0 && sel.optInt("deal_selective_total_purchased") + o.qty > selStock))) {
                o.error = "The chosen option is sold out.";
            }
        }
        JSONArray addresses = o.deal.optJSONArray("addresses");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            JSONObject a = addresses.optJSONObject(i);
            if (i == 0 || a.optInt("address_id") == r.i("address_id", 0)) {
                o.address = a;
            }
        }
        JSONObject pack = o.deal.optJSONObject("package");
        boolean isPackage = pack != null && pack.optInt("deal_num_package") > 0;
        double unit = isPackage ? pack.optDouble("deal_package_price", 0)
                : o.deal.optJSONObject("price").optDouble("deal_final_price", 0);
        for (JSONObject sel : o.options) {
            unit += Math.max(0, sel.optDouble("deal_selective_price", 0));
        }
        o.total = unit * o.qty;
        return o;
    }

    /** Makes the purchase: the member's coupons, the deal's and options' totals, and the group-dollar debit. */
    List<JSONObject> buy(JSONObject m, Order o, boolean groupDollar) throws JSONException {
        if (groupDollar) {
            m.put("group_dollar", m.optDouble("group_dollar", 0) - o.total);
            addGroupDollarRecord(m, -o.total, Store.ml("Deal purchase"), o.deal.opt("deal_short_topic"));
        }
        boolean perUnit = "1".equals(o.deal.optJSONObject("other").optString("is_support_multiple_coupon_code"));
        boolean chooseLater = "Y".equals(o.deal.optJSONObject("other").optString("download_coupon_calendar_mode"));
        JSONObject dates = o.deal.optJSONObject("date");
        List<JSONObject> made = new ArrayList<>();
        for (int n = 0; n < (perUnit ? o.qty : 1); n++) {
            int id = s.nextId("coupons");
            JSONArray selIds = new JSONArray();
            for (JSONObject sel : o.options) {
                selIds.put(sel.optInt("id"));
            }
            JSONObject c = new JSONObject()
                    .put("id", id)
                    .put("member_id", m.optInt("id"))
                    .put("deal_id", o.deal.optInt("id"))
                    .put("sel_ids", selIds)
                    .put("address_id", o.address == null ? 0 : o.address.optInt("address_id"))
                    .put("coupon_code", String.format("GB%d-%04d", o.deal.optInt("id"), id))
                    .put("coupon_qty", perUnit ? 1 : o.qty)
                    .put("coupon_status", "available")
                    .put("coupon_is_download", chooseLater ? "N" : "Y")
                    .put("coupon_is_used", "N")
                    .put("coupon_bought_date", Store.now())
                    .put("coupon_start_date", datePart(dates.optString("deal_coupon_start_date")))
                    .put("coupon_end_date", datePart(dates.optString("deal_coupon_end_date")))
                    .put("payment", groupDollar ? "groupdollar" : "payment");
            made.add(s.add("coupons", c));
        }
        o.deal.put("deal_total_purchased", o.deal.optInt("deal_total_purchased") + o.qty);
        for (JSONObject sel : o.options) {
            sel.put("deal_selective_total_purchased", sel.optInt("deal_selective_total_purchased") + o.qty);
        }
        return made;
    }

    private static String datePart(String dateTime) {
        return dateTime.length() >= 10 ? dateTime.substring(0, 10) : dateTime;
    }

    // ---- gifts

    private JSONObject gifts(Req r) throws JSONException {
        JSONArray node = new JSONArray();
        if ("detail".equals(r.s("type"))) {
            JSONObject g = s.find("gifts", "id", r.i("gift_id", 0));
            if (g != null) {
                node.put(Store.copy(g));
            }
            return new JSONObject().put("node", node);
        }
        String since = r.s("timestamp");
        for (JSONObject g : s.rows("gifts")) {
            if (g.optString("postdate").compareTo(since) > 0) {
                node.put(Store.copy(g));
            }
        }
        return new JSONObject().put("node", node).put("timestamp", Store.now());
    }

    // ---- members

    private JSONObject refreshMember(Req r) throws JSONException {
        JSONObject m = member(r);
        if (m == null) {
            return fail("member", "Please log in again.");
        }
        return new JSONObject().put("result", "1").put("member", legacyMember(m, r.s("mem_key")));
    }

    private JSONObject updateMember(Req r) throws JSONException {
        JSONObject m = member(r);
        if (!"update".equals(r.s("type"))) {
            return fail("member", "Unknown request.");
        }
        if (m == null) {
            return fail("member", "Please log in again.");
        }
        m.put("name", r.s("name")).put("first_name", r.s("first_name")).put("last_name", r.s("last_name"));
        return new JSONObject().put("result", "1").put("member", legacyMember(m, r.s("mem_key")));
    }

    private JSONObject logout(Req r) throws JSONException {
        JSONObject m = member(r);
        if (m == null) {
            return fail("member", "Please log in again.");
        }
        for (JSONObject session : s.where("sessions", "mem_key", r.s("mem_key"))) {
            s.remove("sessions", session);
        }
        return new JSONObject().put("result", "1");
    }

    private JSONObject forgetPassword(Req r) throws JSONException {
        String email = r.s("email");
        if (email.isEmpty()) {
            return fail("member", "Please enter your e-mail address.");
        }
        JSONObject m = s.memberByEmail(email);
        if (m == null) {
            return fail("member", "This e-mail address is not registered.");
        }
        s.add("outbox", new JSONObject().put("to", m.optString("email")).put("subject", "Reset your password")
                .put("at", Store.now()));
        return new JSONObject().put("result", "1").put("member", new JSONObject()
                .put("id", m.optInt("id")).put("email", r.params.get("email")));
    }

    private JSONObject changePassword(Req r) throws JSONException {
        JSONObject m = s.memberByKey(r.s("member_id"), r.s("mem_key"));
        if (m == null) {
            return fail("member", "Please log in again.");
        }
        if (!m.optString("password").equals(r.params.get("password"))) {
            return fail("member", "The current password is not correct.");
        }
        String newPassword = r.s("new_password");
        if (newPassword.isEmpty()) {
            return fail("member", "Please enter a new password.");
        }
        m.put("password", newPassword);
        return new JSONObject().put("result", "1").put("member", new JSONObject().put("id", m.optInt("id")));
    }

    // ---- coupons

    JSONObject couponJson(JSONObject c) throws JSONException {
        JSONObject deal = deal(c.optInt("deal_id"));
        JSONArray names = new JSONArray();
        JSONArray types = new JSONArray();
        JSONArray selIds = c.optJSONArray("sel_ids");
        for (int i = 0; selIds != null && i < selIds.length(); i++) {
            JSONObject sel = s.find("selectives", "id", selIds.optInt(i));
            if (sel != null) {
                names.put(sel.get("deal_selective_name"));
                types.put(sel.get("deal_selective_type_name"));
            }
        }
        String exchange = "";
        JSONArray addresses = deal == null ? null : deal.optJSONArray("addresses");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            JSONObject a = addresses.optJSONObject(i);
            if (exchange.isEmpty() || a.optInt("address_id") == c.optInt("address_id")) {
                exchange = new JSONObject().put("address", a.opt("deal_address")).put("phone", a.optString("phone"))
                        .put("google_map", a.optString("google_map")).toString();
            }
        }
        JSONObject delivery = c.optJSONObject("delivery");
        return new JSONObject()
                .put("id", c.optInt("id"))
                .put("deal_id", c.optInt("deal_id"))
                .put("deal_short_topic", deal == null ? "" : deal.opt("deal_short_topic"))
                .put("image", new JSONObject().put("thumbnail", deal == null ? "" : deal.optJSONObject("image").optString("thumbnail")))
                .put("coupon_code", c.optString("coupon_code"))
                .put("coupon_qty", c.optInt("coupon_qty"))
                .put("coupon_status", c.optString("coupon_status"))
                .put("coupon_is_download", c.optString("coupon_is_download"))
                .put("coupon_is_used", c.optString("coupon_is_used"))
                .put("coupon_bought_date", c.optString("coupon_bought_date"))
                .put("coupon_start_date", c.optString("coupon_start_date"))
                .put("coupon_end_date", c.optString("coupon_end_date"))
                .put("deal_selective", new JSONObject().put("deal_selective_name", names)
                        .put("deal_selective_type_name", types).toString())
                .put("coupon_exchange_address", exchange)
                .put("coupon_delivery_address", delivery == null ? "" : delivery.toString())
                .put("other", new JSONObject().put("download_coupon_calendar_mode",
                        deal == null ? "N" : deal.optJSONObject("other").optString("download_coupon_calendar_mode")));
    }

    private JSONObject memberCoupon(JSONObject m, int couponId) {
        JSONObject c = s.find("coupons", "id", couponId);
        return c != null && m != null && c.optInt("member_id") == m.optInt("id") ? c : null;
    }

    private JSONObject coupons(Req r) throws JSONException {
        JSONObject m = member(r);
        if (m == null) {
            return fail("member", "Please log in again.");
        }
        if ("detail".equals(r.s("type"))) {
            JSONObject c = memberCoupon(m, r.i("coupon_id", 0));
            if (c == null) {
                return fail("coupon", "This coupon does not exist.");
            }
            c.put("coupon_is_download", "Y");
            return node(couponJson(c));
        }
        List<JSONObject> list = s.where("coupons", "member_id", m.optInt("id"));
        list.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        int before = r.i("coupon_id", Integer.MAX_VALUE);
        int limit = Math.max(1, s.settings("global_setting").optInt("deal_show_coupon", 10));
        JSONArray node = new JSONArray();
        for (JSONObject c : list) {
            if (c.optInt("id") < before && node.length() < limit) {
                node.put(couponJson(c));
            }
        }
        return node(node);
    }

    private JSONObject setCoupon(Req r) throws JSONException {
        JSONObject m = member(r);
        if (m == null) {
            return fail("member", "Please log in again.");
        }
        JSONObject c = memberCoupon(m, r.i("coupon_id", 0));
        if (c == null || c.optInt("deal_id") != r.i("deal_id", 0)) {
            return fail("coupon", "This coupon does not exist.");
        }
        int selId = r.i("sel_id", 0);
        if (selId > 0) {
            JSONObject sel = s.find("selectives", "id", selId);
            if (sel == null || sel.optInt("deal_id") != c.optInt("deal_id")) {
                return fail("coupon", "The chosen option does not exist.");
            }
            c.put("sel_ids", new JSONArray().put(selId));
        }
        if (r.i("address_id", 0) > 0) {
            c.put("address_id", r.i("address_id", 0));
        }
        c.put("coupon_is_download", "Y");
        return node(couponJson(c));
    }

    private JSONObject deliveryAddress(Req r) throws JSONException {
        JSONObject m = s.memberByKey(null, r.s("mem_key"));
        if (m == null) {
            return fail("member", "Please log in again.");
        }
        JSONObject c = memberCoupon(m, r.i("coupon_id", 0));
        if (c == null || c.optInt("deal_id") != r.i("deal_id", 0)) {
            return fail("coupon", "This coupon does not exist.");
        }
        if (r.s("d_address").isEmpty() || r.s("d_consignee").isEmpty()) {
            return fail("coupon", "Please enter the delivery address and the consignee.");
        }
        c.put("delivery", new JSONObject()
                .put("delivery_date", r.s("d_date"))
                .put("delivery_address", r.s("d_address"))
                .put("delivery_consignee", r.s("d_consignee"))
                .put("delivery_buyer_email", r.s("d_email"))
                .put("delivery_consignee_telephone", r.s("d_consignee_tel")));
        return node(couponJson(c));
    }

    private JSONObject sendCoupon(Req r) throws JSONException {
        JSONObject m = member(r);
        if (m == null) {
            return fail("member", "Please log in again.");
        }
        JSONObject c = memberCoupon(m, r.i("coupon_id", 0));
        if (c == null) {
            return fail("coupon", "This coupon does not exist.");
        }
        s.add("outbox", new JSONObject().put("to", m.optString("email"))
                .put("subject", "Your coupon " + c.optString("coupon_code")).put("coupon_id", c.optInt("id"))
                .put("at", Store.now()));
        return new JSONObject().put("result", "1");
    }

    // ---- group dollar

    void addGroupDollarRecord(JSONObject m, double amount, Object action, Object content) throws JSONException {
        s.add("groupdollar_history", new JSONObject()
                .put("id", s.nextId("groupdollar_history"))
                .put("member_id", m.optInt("id"))
                .put("date", Store.now())
                .put("groupdollar", amount)
                .put("action", action)
                .put("content", content));
    }

    private JSONObject groupDollarHistory(Req r) throws JSONException {
        JSONObject m = member(r);
        if (m == null) {
            return fail("member", "Please log in again.");
        }
        List<JSONObject> list = s.where("groupdollar_history", "member_id", m.optInt("id"));
        list.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        int before = r.i("groupdollar_id", Integer.MAX_VALUE);
        JSONArray node = new JSONArray();
        for (JSONObject h : list) {
            if (h.optInt("id") < before && node.length() < 10) {
                JSONObject o = Store.copy(h);
                o.remove("member_id");
                node.put(o);
            }
        }
        return node(node);
    }

    private JSONObject recharge(Req r) throws JSONException {
        JSONObject m = member(r);
        JSONObject data = new JSONObject().put("result", "0");
        String code = r.s("groupdollar_code");
        JSONObject row = code.isEmpty() ? null : s.find("groupdollar_codes", "code", code);
        if (m == null) {
            return data.put("event", Store.ml("Please log in again."));
        } else if (code.isEmpty()) {
            return data.put("event", Store.ml("Please enter a group dollar code."));
        } else if (row == null) {
            return data.put("event", Store.ml("This group dollar code is not valid."));
        } else if (row.optInt("used_by") != 0) {
            return data.put("event", Store.ml("This group dollar code has already been used."));
        }
        double amount = row.optDouble("amount", 0);
        row.put("used_by", m.optInt("id")).put("used_at", Store.now());
        m.put("group_dollar", m.optDouble("group_dollar", 0) + amount);
        addGroupDollarRecord(m, amount, Store.ml("Recharge"), Store.ml("Code " + code));
        return new JSONObject().put("result", "1")
                .put("event", Store.ml("HK$" + Store.num(amount) + " has been added to your group dollar."));
    }

    // ---- facebook page feed

    private JSONObject feed(Req r) throws JSONException {
        long until = r.d("until", 0) > 0 ? (long) r.d("until", 0) : Long.MAX_VALUE;
        int limit = Math.max(1, r.i("limit", 10));
        List<JSONObject> posts = s.rows("fb_posts");
        posts.sort((a, b) -> b.optString("created_time").compareTo(a.optString("created_time")));
        JSONArray node = new JSONArray();
        for (JSONObject p : posts) {
            if (Store.seconds(p.optString("created_time")) < until && node.length() < limit) {
                JSONObject o = Store.copy(p);
                o.put("comment_count", s.where("fb_comments", "feed_id", p.optString("id")).size());
                node.put(o);
            }
        }
        return node(node);
    }

    private JSONObject comments(Req r) throws JSONException {
        List<JSONObject> all = s.where("fb_comments", "feed_id", r.s("feed_id"));
        all.sort(Comparator.comparing(c -> c.optString("created_time")));
        int limit = Math.max(1, r.i("limit", 10));
        String after = r.s("after");
        int start = 0;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).optString("id").equals(after)) {
                start = i + 1;
            }
        }
        JSONArray node = new JSONArray();
        for (int i = start; i < all.size() && node.length() < limit; i++) {
            JSONObject o = Store.copy(all.get(i));
            o.remove("feed_id");
            node.put(o);
        }
        JSONObject data = node(node).put("total_count", all.size());
        if (start + node.length() < all.size()) {
            data.put("next", all.get(start + node.length() - 1).optString("id"));
        }
        return data;
    }
}
