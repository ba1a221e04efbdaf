// Part of the replacement server for the app's backend (a stand-in): the v2 calls under
// /v2/public/api/ on the fixed https hosts the app names (member login and sign-up, initial
// setting, shops, cards, transactions, rebates, friends). Replies carry "from" and "status"
// (E3 of api.md); failures carry "error":{"code","msg":{"zh","en"}} (or "alert" where the app
// reads one). Calls that name a member need the Bearer token handed out at login or sign-up.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the app's v2 calls from the shared Store: handle picks a handler by path and returns null
 * for a path it does not know, and each handler answers with an envelope built by ok, err or
 * noToken. Handlers read and change the Store's rows in place, so sign-up, cards, payments and
 * friend answers show up in later calls and in LegacyApi, which gets a group dollar record when a
 * payment uses some. Shop calls, friend search and the Facebook list answer without a token; the
 * others return noToken when the Bearer token matches no session.
 */
final class MobileApi {

    private static final String NO_TOKEN = "401001";
    private static final int SHOPS_PER_PAGE = 10;
    private static final int ROWS_PER_PAGE = 10;
    private static final int FRIENDS_PER_PAGE = 20;

    private final Store s;
    private final LegacyApi legacy;

    MobileApi(Store s, LegacyApi legacy) {
        this.s = s;
        this.legacy = legacy;
    }

    Res handle(Req r, String path) throws JSONException {
        JSONObject o;
        switch (path) {
            case "member/signup": o = signup(r); break;
            case "member/login": o = login(r); break;
            case "initial/setting": o = ok("initialSetting", Store.copy(s.settings("initial_setting"))); break;
            case "stripe/customer/create": o = createCustomer(r); break;
            case "stripe/paymentmethod/size": o = methodSize(r); break;
            case "stripe/paymentmethods/list": o = stripeMethods(r); break;
            case "member/paymentmethod/list": o = memberMethods(r); break;
            case "stripe/paymentmethods/create": o = createMethod(r); break;
            case "stripe/paymentmethod/update/default": o = setDefaultMethod(r); break;
            case "stripe/paymentmethods/delete": o = deleteMethod(r); break;
            case "transaction/detail": o = transactionDetail(r); break;
            case "transaction/process": o = processTransaction(r); break;
            case "transaction/history": o = transactionHistory(r); break;
            case "transaction/list": o = transactionList(r); break;
            case "rebate_transaction/list": o = rebateList(r); break;
            case "rebate_transaction/detail": o = rebateDetail(r); break;
            case "member/profile": o = memberProfile(r); break;
            case "member/payment_pwd/update": o = updatePaymentPassword(r); break;
            case "friends/list": o = friendsList(r); break;
            case "friends/pending": o = friendsPending(r); break;
            case "friends/add": o = addFriend(r); break;
            case "friends/search": o = searchFriend(r); break;
            case "friends/response": o = answerFriend(r); break;
            case "friends/fb/list": o = facebookFriends(r); break;
            case "shop/list": o = shopList(r); break;
            case "shop/search": o = shopSearch(r); break;
            case "shop/detail": o = shopDetail(r); break;
            default: return null;
        }
        return Res.json(o);
    }

    // ---- envelopes

    private static JSONObject ok(String from, Object data) throws JSONException {
        return new JSONObject().put("from", from).put("status", "1").put("data", data);
    }

    private static JSONObject err(String from, String code, String message, Object data) throws JSONException {
        return new JSONObject().put("from", from).put("status", "-1").put("success", "0").put("data", data)
                .put("nextpage", false)
                .put("error", new JSONObject().put("code", code).put("msg", Store.ml(message)));
    }

    private static JSONObject alert(String message) throws JSONException {
        return new JSONObject().put("code", "0").put("msg", Store.ml(message));
    }

    /** The member whose token the call carries, or null (missing or unknown token). */
    private JSONObject caller(Req r) {
        return s.memberByToken(r.bearer());
    }

    private static JSONObject noToken(String from, Object data) throws JSONException {
        return err(from, NO_TOKEN, "Please log in again.", data);
    }

    private static String lang(Req r) {
        return "2".equals(r.s("lang")) ? "en" : "zh";
    }

    /** One page (from 1; 0 and 1 are the first page, -1 is everything) of a list, and whether more follow. */
    private static <T> List<T> page(List<T> all, int page, int size, boolean[] more) {
        if (page < 0) {
            more[0] = false;
            return all;
        }
        int from = Math.max(0, page - 1) * size;
        int to = Math.min(all.size(), from + size);
        more[0] = to < all.size();
        return from >= all.size() ? new ArrayList<>() : all.subList(from, to);
    }

    // ---- members

    private JSONObject memberData(JSONObject m, JSONObject session, boolean signup) throws JSONException {
        return new JSONObject()
                .put("mem_mail", m.optString("email"))
                .put("mem_name", m.optString("name"))
                .put("mem_fname", m.optString("first_name"))
                .put("mem_lname", m.optString("last_name"))
                .put("mem_key", session.optString("mem_key"))
                .put("mem_id", String.valueOf(m.optInt("id")))
                .put("mem_gbp", Store.num(m.optDouble("group_dollar", 0)))
                .put("mem_facebook_id", m.optString("facebook_id"))
                .put("mem_facebook_token", m.optString("facebook_token"))
                .put("mem_device_id", "")
                .put("mem_device_platform", "android")
                .put("mem_device_os", "")
                .put("mem_affiliation_id", m.optString("affiliation_id"))
                .put("mem_affiliation_link", m.optString("affiliation_link"))
                .put("mem_token", "")
                .put("is_receive_notification", m.optString("receive_notification", "Y"))
                .put("braintree_customer_id", JSONObject.NULL)
                .put("braintree_client_token", "")
                .put("stripe_customer_id", m.optString("stripe_customer_id"))
                .put("auth_user_id", String.valueOf(m.optInt("id")))
                .put("access_token", session.optString("access_token"))
                .put("mem_profile_pic", m.optString("profile_pic"))
                .put("has_payment_pwd", m.optString("payment_pwd").isEmpty() ? "0" : "1")
                .put("is_signup", signup ? "1" : "0")
                .put("result", "1")
                .put("member", LegacyApi.legacyMember(m, session.optString("mem_key")));
    }

    private JSONObject signup(Req r) throws JSONException {
        String from = "memberSignup";
        String email = r.s("email");
        if ("facebook".equals(r.s("account_type"))) {
            // Facebook sign-in is not rebuilt here
            return err(from, "010110", "Sign-up with Facebook is not available.", "");
        }
        if (email.isEmpty() || r.s("password").isEmpty()) {
            return err(from, "010101", "Please enter your e-mail address and a password.", "");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return err(from, "010102", "Please enter a valid e-mail address.", "");
        }
        if (s.memberByEmail(email) != null) {
            return err(from, "010103", "This e-mail address is already registered.", "");
        }
        int id = s.nextId("members");
        String name = r.s("name").isEmpty() ? email.substring(0, email.indexOf('@')) : r.s("name");
        JSONObject m = new JSONObject()
                .put("id", id).put("email", email).put("password", r.s("password"))
                .put("name", name).put("first_name", "").put("last_name", "")
                .put("group_dollar", 0).put("gift_point", 0)
                .put("facebook_id", "").put("facebook_token", "")
                .put("affiliation_id", "AFF" + id)
                .put("affiliation_link", ReplacementServer.HTTP_BASE + "/invite/AFF" + id)
                .put("payment_pwd", "").put("stripe_customer_id", "").put("tel", "")
                .put("gender", 0).put("age_group", 0).put("receive_notification", "Y")
                .put("profile_pic", ReplacementServer.HTTP_BASE + "/images/member_" + id + ".png")
                .put("created_at", Store.now());
        s.add("members", m);
        return ok(from, memberData(m, s.newSession(m), true));
    }

    private JSONObject login(Req r) throws JSONException {
        String from = "memberLogin";
        if ("facebook".equals(r.s("type"))) {
            // Facebook sign-in is not rebuilt here: no account is linked to a Facebook login
            return new JSONObject().put("from", from).put("status", "0").put("data", "")
                    .put("alert", new JSONObject().put("code", "010201")
                            .put("msg", Store.ml("No account is linked to this Facebook login. Please sign up.")));
        }
        if (r.s("email").isEmpty() || r.s("password").isEmpty()) {
            return err(from, "010200", "Please enter your e-mail address and password.", "");
        }
        JSONObject m = s.memberByEmail(r.s("email"));
        if (m == null) {
            return new JSONObject().put("from", from).put("status", "0").put("data", "")
                    .put("alert", new JSONObject().put("code", "010201")
                            .put("msg", Store.ml("This e-mail address is not registered. Please sign up.")));
        }
        if (!m.optString("password").equals(r.params.get("password").trim())) {
            return err(from, "010202", "The password is not correct.", "");
        }
        return ok(from, memberData(m, s.newSession(m), false));
    }

    private JSONObject memberProfile(Req r) throws JSONException {
        String from = "memberprofile";
        if (caller(r) == null) {
            return noToken(from, "");
        }
        JSONObject m = s.member(r.i("mem_id", 0));
        if (m == null) {
            return new JSONObject().put("from", from).put("status", "-1").put("data", "-1");
        }
        int id = m.optInt("id");
        double paid = 0;
        for (JSONObject t : s.where("transactions", "member_id", id)) {
            paid += t.optInt("status") == 1 ? t.optDouble("amount", 0) : 0;
        }
        double rebated = 0;
        for (JSONObject x : s.where("rebates", "mem_id", id)) {
            rebated += x.optDouble("amount", 0);
        }
        int coupons = 0;
        for (JSONObject c : s.where("coupons", "member_id", id)) {
            coupons += "available".equals(c.optString("coupon_status")) && "N".equals(c.optString("coupon_is_used")) ? 1 : 0;
        }
        return ok(from, new JSONObject()
                .put("mem_id", String.valueOf(id))
                .put("mem_name", m.optString("name"))
                .put("mem_photo", m.optString("profile_pic"))
                .put("total_friends", String.valueOf(s.where("friends", "mem_id", id).size()))
                .put("total_transaction_amount", Store.num(paid))
                .put("total_rebated", Store.num(rebated))
                .put("total_groupdollar", Store.num(m.optDouble("group_dollar", 0)))
                .put("total_coupons", String.valueOf(coupons)));
    }

    private JSONObject updatePaymentPassword(Req r) throws JSONException {
        String from = "updatePaymentPassword";
        if (caller(r) == null) {
            return noToken(from, "");
        }
        JSONObject m = s.member(r.i("mem_id", 0));
        if (m == null) {
            return err(from, "040401", "Member not found.", "");
        }
        String current = m.optString("payment_pwd");
        if (!current.isEmpty() && !current.equals(r.s("current_mem_payment_pwd"))) {
            return err(from, "040503", "The current payment password is not correct.", "");
        }
        if (!r.s("new_mem_payment_pwd").matches("\\d{6}")) {
            return err(from, "040504", "The payment password must be 6 digits.", "");
        }
        m.put("payment_pwd", r.s("new_mem_payment_pwd"));
        return ok(from, new JSONObject().put("mem_id", String.valueOf(m.optInt("id"))).put("has_payment_pwd", "1"));
    }

    // ---- cards (Stripe customer and payment methods, kept here; no card is charged)

    private JSONObject customer(String custId) {
        return custId.isEmpty() || "null".equals(custId) ? null : s.find("members", "stripe_customer_id", custId);
    }

    private List<JSONObject> cards(String custId) {
        return s.where("cards", "cust_id", custId);
    }

    private static JSONObject cardJson(JSONObject c) throws JSONException {
        return new JSONObject().put("payment_type", c.optString("payment_type", "card"))
                .put("card_id", c.optString("card_id")).put("brand", c.optString("brand"))
                .put("last4", c.optString("last4"));
    }

    private JSONObject createCustomer(Req r) throws JSONException {
        String from = "createStripeCustomerId";
        if (caller(r) == null) {
            return noToken(from, "");
        }
        JSONObject m = s.member(r.i("mem_id", 0));
        if (m == null) {
            return err(from, "040401", "Member not found.", "");
        }
        if (m.optString("stripe_customer_id").isEmpty()) {
            m.put("stripe_customer_id", "cus_" + Store.randomHex(7));
        }
        return ok(from, m.optString("stripe_customer_id")).put("success", "1");
    }

    private JSONObject methodSize(Req r) throws JSONException {
        String from = "getPaymentMethodSize";
        if (caller(r) == null) {
            return noToken(from, "0");
        }
        return ok(from, String.valueOf(customer(r.s("cust_id")) == null ? 0 : cards(r.s("cust_id")).size()));
    }

    private JSONObject stripeMethods(Req r) throws JSONException {
        String from = "getStripePaymentMethodsList";
        if (caller(r) == null) {
            return noToken(from, "");
        }
        JSONArray a = new JSONArray();
        for (JSONObject c : cards(r.s("cust_id"))) {
            a.put(cardJson(c));
        }
        return ok(from, a);
    }

    private JSONObject memberMethods(Req r) throws JSONException {
        String from = "getPaymentMethodsList";
        if (caller(r) == null) {
            return noToken(from, "");
        }
        JSONObject m = s.member(r.i("mem_id", 0));
        List<JSONObject> list = m == null ? new ArrayList<>() : cards(m.optString("stripe_customer_id"));
        if (m == null || m.optString("stripe_customer_id").isEmpty() || list.isEmpty()) {
            return ok(from, "");
        }
        JSONObject data = new JSONObject();
        JSONArray other = new JSONArray();
        for (JSONObject c : list) {
            if (c.optBoolean("default")) {
                data.put("default", cardJson(c));
            } else {
                other.put(cardJson(c));
            }
        }
        if (other.length() > 0) {
            data.put("other", other);
        }
        return ok(from, data);
    }

    private JSONObject createMethod(Req r) throws JSONException {
        String from = "createPaymentMethod";
        if (caller(r) == null) {
            return noToken(from, "");
        }
        String custId = r.s("cust_id");
        String id = r.s("id");
        String prefix = "source".equals(r.s("type")) ? "src_" : "tok_";
        if (customer(custId) == null) {
            return err(from, "040601", "Unknown customer.", "");
        }
        if (!id.startsWith(prefix) || id.length() <= prefix.length()) {
            return err(from, "040602", "The card could not be read.", "");
        }
        // brand and last 4 digits come from the token or source id, e.g. tok_4242_1
        java.util.regex.Matcher digits = java.util.regex.Pattern.compile("(?<!\\d)(\\d{4})(?!\\d)").matcher(id);
        String last4 = digits.find() ? digits.group(1) : "0000";
        String lower = id.toLowerCase(Locale.ROOT);
        String brand = lower.contains("master") || last4.startsWith("5") ? "MasterCard"
                : lower.contains("amex") || last4.startsWith("3") ? "American Express" : "Visa";
        JSONObject card = new JSONObject().put("id", s.nextId("cards")).put("cust_id", custId)
                .put("card_id", "card_" + Store.randomHex(6)).put("source_id", id)
                .put("payment_type", "card").put("brand", brand).put("last4", last4)
                .put("default", cards(custId).isEmpty());
        s.add("cards", card);
        return ok(from, cardJson(card));
    }

    private JSONObject customerCard(Req r) {
        for (JSONObject c : cards(r.s("cust_id"))) {
            if (c.optString("card_id").equals(r.s("card_id"))) {
                return c;
            }
        }
        return null;
    }

    private JSONObject setDefaultMethod(Req r) throws JSONException {
        String from = "updateDefaultPaymentMethod";
        if (caller(r) == null) {
            return noToken(from, "");
        }
        JSONObject card = customerCard(r);
        if (card == null) {
            return err(from, "040603", "This card does not exist.", "");
        }
        for (JSONObject c : cards(r.s("cust_id"))) {
            c.put("default", c == card);
        }
        return ok(from, new JSONObject().put("card_id", card.optString("card_id")).put("default", true));
    }

    private JSONObject deleteMethod(Req r) throws JSONException {
        String from = "deletePaymentMethod";
        if (caller(r) == null) {
            return noToken(from, new JSONObject().put("deleted", false));
        }
        JSONObject card = customerCard(r);
        if (card == null) {
            return err(from, "040603", "This card does not exist.", new JSONObject().put("deleted", false));
        }
        s.remove("cards", card);
        List<JSONObject> rest = cards(r.s("cust_id"));
        if (card.optBoolean("default") && !rest.isEmpty()) {
            rest.get(0).put("default", true);
        }
        return ok(from, new JSONObject().put("deleted", true).put("card_id", card.optString("card_id")));
    }

    // ---- transactions (created by a shop's till; the member pays them after scanning its QR)

    private JSONObject transaction(Req r) {
        for (JSONObject t : s.where("transactions", "transaction_number", r.s("transaction_number"))) {
            if (t.optString("shop_id").equals(r.s("shop_id")) && t.optString("company_id").equals(r.s("company_id"))) {
                return t;
            }
        }
        return null;
    }

    private JSONObject txJson(JSONObject t, String lang) throws JSONException {
        JSONObject shop = s.find("shops", "shop_id", t.optString("shop_id"));
        JSONArray labels = shop == null ? null : shop.optJSONArray("custom_labels");
        JSONArray fields = t.optJSONArray("custom_fields");
        JSONObject o = new JSONObject()
                .put("transaction_number", t.optString("transaction_number"))
                .put("transaction_currency", t.optString("currency", "HKD"))
                .put("transaction_merchant_staff_id", t.optString("staff_id"))
                .put("transaction_merchant_staff_name", t.optString("staff_name"))
                .put("shop_id", t.optString("shop_id"))
                .put("company_id", t.optString("company_id"))
                .put("shop_name", shop == null ? "" : Store.lang(shop.opt("name"), lang))
                .put("shop_address", shop == null ? "" : Store.lang(shop.opt("address"), lang))
                .put("shop_profile_pic", shop == null ? "" : shop.optString("profile_pic"))
                .put("transaction_amount", Store.num(t.optDouble("amount", 0)))
                .put("transaction_cash", Store.num(t.optDouble("cash", 0)))
                .put("transaction_groupdollar", Store.num(t.optDouble("groupdollar", 0)))
                .put("transaction_created_at", t.optString("created_at"))
                .put("transaction_status", String.valueOf(t.optInt("status")));
        for (int i = 0; i < 3; i++) {
            o.put("company_custom_field" + (i + 1) + "_label", labels == null ? "" : labels.optString(i));
            o.put("transaction_custom_field" + (i + 1), fields == null ? "" : fields.optString(i));
        }
        return o;
    }

    private JSONObject transactionDetail(Req r) throws JSONException {
        String from = "transactionDetail";
        if (caller(r) == null) {
            return noToken(from, "");
        }
        JSONObject t = transaction(r);
        if (t == null) {
            return err(from, "040404", "This transaction does not exist.", "");
        }
        if (t.optInt("status") != 0) {
            return err(from, "040409", "This transaction has already been processed.", "");
        }
        return ok(from, txJson(t, lang(r)));
    }

    private JSONObject processTransaction(Req r) throws JSONException {
        String from = "transactionProcess";
        JSONObject m = caller(r);
        if (m == null) {
            return noToken(from, "");
        }
        JSONObject t = transaction(r);
        double gd = t == null ? 0 : t.optDouble("groupdollar", 0);
        if (t == null) {
            return err(from, "040404", "This transaction does not exist.", "");
        } else if (t.optInt("status") != 0) {
            return err(from, "040409", "This transaction has already been processed.", "");
        } else if (m.optString("payment_pwd").isEmpty()) {
            return err(from, "040505", "Please set a payment password first.", "");
        } else if (!m.optString("payment_pwd").equals(r.s("mem_payment_pwd"))) {
            return err(from, "040502", "The payment password is not correct.", "");
        } else if (gd > m.optDouble("group_dollar", 0)) {
            return err(from, "040506", "Not enough group dollar.", "");
        } else if (t.optDouble("cash", 0) > 0 && cards(m.optString("stripe_customer_id")).isEmpty()) {
            return err(from, "040507", "Please add a payment method first.", "");
        }
        String now = Store.now();
        t.put("status", 1).put("member_id", m.optInt("id")).put("paid_at", now);
        for (JSONObject c : cards(m.optString("stripe_customer_id"))) {
            if (c.optBoolean("default")) {
                t.put("card_id", c.optString("card_id"));
            }
        }
        if (gd > 0) {
            m.put("group_dollar", m.optDouble("group_dollar", 0) - gd);
            JSONObject shop = s.find("shops", "shop_id", t.optString("shop_id"));
            legacy.addGroupDollarRecord(m, -gd, Store.ml("Shop payment"),
                    shop == null ? Store.ml(t.optString("transaction_number")) : shop.opt("name"));
        }
        JSONObject tx = txJson(t, lang(r));
        return ok(from, new JSONObject()
                .put("transaction_number", tx.getString("transaction_number"))
                .put("transaction_amount", tx.getString("transaction_amount"))
                .put("shop_name", tx.getString("shop_name"))
                .put("transaction_cash", tx.getString("transaction_cash"))
                .put("transaction_groupdollar", tx.getString("transaction_groupdollar")));
    }

    private JSONObject transactionHistory(Req r) throws JSONException {
        String from = "transactionHistory";
        if (caller(r) == null) {
            return noToken(from, "");
        }
        JSONObject t = transaction(r);
        if (t == null || t.optInt("member_id") != r.i("mem_id", -1)) {
            return new JSONObject().put("from", from).put("status", "-1").put("data", "");
        }
        JSONObject o = txJson(t, lang(r));
        JSONObject v = t.optJSONObject("void");
        if (v != null) {
            o.put("void", Store.copy(v));
        }
        return ok(from, o);
    }

    private JSONObject transactionList(Req r) throws JSONException {
        String from = "transactionList";
        if (caller(r) == null) {
            return noToken(from, "");
        }
        List<JSONObject> all = s.where("transactions", "member_id", r.i("mem_id", -1));
        all.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        boolean[] more = new boolean[1];
        List<JSONObject> rows = page(all, r.i("page", 1), ROWS_PER_PAGE, more);
        if (rows.isEmpty()) {
            return new JSONObject().put("from", from).put("status", "-1").put("data", "").put("nextpage", false);
        }
        JSONArray a = new JSONArray();
        for (JSONObject t : rows) {
            String at = t.optString("created_at");
            a.put(new JSONObject()
                    .put("transaction_number", t.optString("transaction_number"))
                    .put("transaction_date", at.length() >= 10 ? at.substring(0, 10) : at)
                    .put("transaction_time", at.length() > 11 ? at.substring(11) : "")
                    .put("transaction_amount", Store.num(t.optDouble("amount", 0)))
                    .put("shop_name", txJson(t, lang(r)).getString("shop_name"))
                    .put("shop_id", t.optString("shop_id"))
                    .put("company_id", t.optString("company_id"))
                    .put("transaction_status", String.valueOf(t.optInt("status"))));
        }
        return ok(from, a).put("nextpage", more[0]);
    }

    // ---- rebates

    private JSONObject rebateList(Req r) throws JSONException {
        String from = "rebateTransactionList";
        if (caller(r) == null) {
            return noToken(from, "");
        }
        Map<String, Double> byDay = new LinkedHashMap<>();
        List<JSONObject> all = s.where("rebates", "mem_id", r.i("mem_id", -1));
        all.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        for (JSONObject x : all) {
            byDay.merge(x.optString("created_at").substring(0, 10), x.optDouble("amount", 0), Double::sum);
        }
        List<Map.Entry<String, Double>> days = new ArrayList<>(byDay.entrySet());
        boolean[] more = new boolean[1];
        List<Map.Entry<String, Double>> rows = page(days, r.i("page", 1), ROWS_PER_PAGE, more);
        if (rows.isEmpty()) {
            return new JSONObject().put("from", from).put("status", "-1").put("data", "").put("nextpage", false);
        }
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Double> e : rows) {
            a.put(new JSONObject().put("total_amount", Store.num(e.getValue())).put("created_date", e.getKey()));
        }
        return ok(from, a).put("nextpage", more[0]);
    }

    private JSONObject rebateDetail(Req r) throws JSONException {
        String from = "rebateTransactionDetail";
        if (caller(r) == null) {
            return noToken(from, "");
        }
        JSONArray a = new JSONArray();
        for (JSONObject x : s.where("rebates", "mem_id", r.i("mem_id", -1))) {
            if (x.optString("created_at").startsWith(r.s("created_date")) && !r.s("created_date").isEmpty()) {
                a.put(new JSONObject().put("Friend_id", String.valueOf(x.optInt("friend_id")))
                        .put("type", x.optString("type")).put("friend_type", x.optString("friend_type"))
                        .put("amount", Store.num(x.optDouble("amount", 0))).put("created_at", x.optString("created_at"))
                        .put("status", x.optString("status")));
            }
        }
        if (a.length() == 0) {
            return new JSONObject().put("from", from).put("status", "-1").put("data", "");
        }
        return ok(from, a);
    }

    // ---- friends

    private JSONObject friendJson(JSONObject m, String type) throws JSONException {
        return new JSONObject()
                .put("mem_id", String.valueOf(m.optInt("id")))
                .put("mem_name", m.optString("name"))
                .put("mem_fname", m.optString("first_name"))
                .put("mem_lname", m.optString("last_name"))
                .put("mem_gender", String.valueOf(m.optInt("gender")))
                .put("friends_type", type)
                .put("mem_tel", m.optString("tel"));
    }

    private boolean areFriends(int a, int b) {
        for (JSONObject f : s.where("friends", "mem_id", a)) {
            if (f.optInt("friend_id") == b) {
                return true;
            }
        }
        return false;
    }

    private List<JSONObject> pendingRequests(int memberId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject q : s.where("friend_requests", "status", "0")) {
            if (q.optInt("mem_id") == memberId || q.optInt("friend_id") == memberId) {
                list.add(q);
            }
        }
        list.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        return list;
    }

    private JSONObject friendsList(Req r) throws JSONException {
        int type = r.i("type", 0);
        JSONObject o;
        if (caller(r) == null) {
            o = noToken("friendslist", "");
        } else {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject f : s.where("friends", "mem_id", r.i("mem_id", -1))) {
                JSONObject m = s.member(f.optInt("friend_id"));
                if (m != null && (type != 1 || "1".equals(f.optString("type")))) {
                    rows.add(friendJson(m, f.optString("type")));
                }
            }
            rows.sort(Comparator.comparing(f -> f.optString("mem_name").toLowerCase(Locale.ROOT)));
            boolean[] more = new boolean[1];
            List<JSONObject> page = page(rows, r.i("page", 1), FRIENDS_PER_PAGE, more);
            o = ok("friendslist", page.isEmpty() ? "" : new JSONArray(page)).put("nextpage", more[0]);
        }
        return o.put("type", type == 1 ? "1" : "all").put("page", r.has("page") ? r.s("page") : "null");
    }

    private JSONObject friendsPending(Req r) throws JSONException {
        String from = "friendsPending";
        if (caller(r) == null) {
            return noToken(from, "");
        }
        int me = r.i("mem_id", -1);
        JSONArray a = new JSONArray();
        boolean[] more = new boolean[1];
        for (JSONObject q : page(pendingRequests(me), r.i("page", 1), FRIENDS_PER_PAGE, more)) {
            // the other side's name: the one who asked, or the one asked
            JSONObject other = s.member(q.optInt("mem_id") == me ? q.optInt("friend_id") : q.optInt("mem_id"));
            a.put(new JSONObject()
                    .put("friends_request_mem_id", String.valueOf(q.optInt("mem_id")))
                    .put("friends_request_friend_id", String.valueOf(q.optInt("friend_id")))
                    .put("friends_mem_name", other == null ? "" : other.optString("name"))
                    .put("friends_mem_fname", other == null ? "" : other.optString("first_name"))
                    .put("friends_mem_lname", other == null ? "" : other.optString("last_name"))
                    .put("friends_mem_gender", other == null ? "0" : String.valueOf(other.optInt("gender")))
                    .put("friends_request_type", q.optString("type", "1"))
                    .put("friends_request_status", q.optString("status"))
                    .put("friends_request_created_at", q.optString("created_at")));
        }
        return ok(from, a.length() == 0 ? "" : a).put("nextpage", more[0]);
    }

    private JSONObject addFriend(Req r) throws JSONException {
        String from = "friendsAdd";
        if (caller(r) == null) {
            return noToken(from, "");
        }
        JSONObject m = s.member(r.i("mem_id", 0));
        JSONObject f = s.member(r.i("friend_id", 0));
        if (m == null || f == null) {
            return err(from, "050401", "Member not found.", "");
        } else if (m == f) {
            return err(from, "050402", "You cannot add yourself.", "");
        } else if (areFriends(m.optInt("id"), f.optInt("id"))) {
            return err(from, "050403", "You are already friends.", "");
        }
        for (JSONObject q : pendingRequests(m.optInt("id"))) {
            if (q.optInt("mem_id") == f.optInt("id") || q.optInt("friend_id") == f.optInt("id")) {
                return err(from, "050404", "A friend request is already waiting for an answer.", "");
            }
        }
        s.add("friend_requests", new JSONObject().put("id", s.nextId("friend_requests"))
                .put("mem_id", m.optInt("id")).put("friend_id", f.optInt("id")).put("type", "1")
                .put("status", "0").put("created_at", Store.now()));
        return ok(from, "true").put("alert", alert("Your friend request has been sent."));
    }

    private JSONObject searchFriend(Req r) throws JSONException {
        String from = "friendsSearch";
        String q = r.s("search_field").toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            return ok(from, "").put("alert", alert("Please enter an e-mail address or a name."));
        }
        JSONObject me = caller(r);
        for (JSONObject m : s.rows("members")) {
            String full = (m.optString("first_name") + " " + m.optString("last_name")).trim();
            boolean match = m.optString("email").equalsIgnoreCase(q) || m.optString("name").equalsIgnoreCase(q)
                    || full.equalsIgnoreCase(q) || m.optString("first_name").equalsIgnoreCase(q)
                    || m.optString("last_name").equalsIgnoreCase(q);
            if (match && m != me) {
                return ok(from, new JSONObject()
                        .put("mem_id", String.valueOf(m.optInt("id")))
                        .put("mem_name", m.optString("name"))
                        .put("mem_mail", m.optString("email"))
                        .put("mem_fname", m.optString("first_name"))
                        .put("mem_lname", m.optString("last_name"))
                        .put("mem_gender", String.valueOf(m.optInt("gender"))));
            }
        }
        return ok(from, "0");
    }

    /** mem_id is the member who answers, friend_id the one who asked (the app swaps them on purpose). */
    private JSONObject answerFriend(Req r) throws JSONException {
        String from = "friendsResponse";
        if (caller(r) == null) {
            return noToken(from, "");
        }
        int me = r.i("mem_id", -1);
        int asker = r.i("friend_id", -1);
        JSONObject request = null;
        for (JSONObject q : pendingRequests(me)) {
            if (q.optInt("friend_id") == me && q.optInt("mem_id") == asker) {
                request = q;
            }
        }
        if (request == null) {
            return err(from, "050405", "There is no friend request to answer.", "");
        }
        boolean accept = "1".equals(r.s("is_accept"));
        request.put("status", accept ? "1" : "-1").put("answered_at", Store.now());
        if (accept && !areFriends(me, asker)) {
            s.add("friends", new JSONObject().put("mem_id", me).put("friend_id", asker).put("type", "2"));
            s.add("friends", new JSONObject().put("mem_id", asker).put("friend_id", me).put("type", "2"));
        }
        return ok(from, "true").put("alert", alert(accept ? "You are now friends." : "The friend request was declined."));
    }

    private JSONObject facebookFriends(Req r) throws JSONException {
        String from = "facebookList";
        JSONObject me = caller(r);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : s.rows("members")) {
            String fb = m.optString("facebook_id");
            if (!fb.isEmpty() && !fb.equals(r.s("mem_facebook_id"))) {
                rows.add(new JSONObject().put("mem_id", String.valueOf(m.optInt("id")))
                        .put("type", me != null && areFriends(me.optInt("id"), m.optInt("id")) ? "1" : "0")
                        .put("display_name", m.optString("name")).put("facebook_id", fb)
                        .put("profile_pic", m.optString("profile_pic")));
            }
        }
        boolean[] more = new boolean[1];
        return ok(from, new JSONArray(page(rows, r.i("page", 1), FRIENDS_PER_PAGE, more))).put("nextpage", more[0]);
    }

    // ---- shops

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Shops nearest first (by id when the app knows no location), one page of them, as the list rows. */
    private JSONObject shopPage(String from, List<JSONObject> shops, Req r) throws JSONException {
        double lat = r.d("lat", 0);
        double lng = r.d("lng", 0);
        boolean located = lat != 0 || lng != 0;
        if (located) {
            shops.sort(Comparator.comparingDouble(x -> distanceKm(lat, lng, x.optDouble("lat"), x.optDouble("lng"))));
        } else {
            shops.sort(Comparator.comparingInt(x -> x.optInt("shop_id")));
        }
        boolean[] more = new boolean[1];
        JSONArray a = new JSONArray();
        String lang = lang(r);
        for (JSONObject x : page(shops, r.i("page", 1), SHOPS_PER_PAGE, more)) {
            a.put(new JSONObject()
                    .put("shop_id", x.optString("shop_id"))
                    .put("company_id", x.optString("company_id"))
                    .put("shop_information_name", Store.lang(x.opt("name"), lang))
                    .put("shop_information_address", Store.lang(x.opt("address"), lang))
                    .put("shop_map", x.optDouble("lat") + "," + x.optDouble("lng"))
                    .put("distance", located ? String.format(Locale.ROOT, "%.1f km",
                            distanceKm(lat, lng, x.optDouble("lat"), x.optDouble("lng"))) : "")
                    .put("shop_tel", x.optString("tel"))
                    .put("shop_profile_pic", x.optString("profile_pic")));
        }
        return ok(from, a.length() == 0 ? "" : a).put("nextpage", more[0]);
    }

    private List<JSONObject> activeShops() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject x : s.rows("shops")) {
            if (x.optInt("status", 1) == 1) {
                list.add(x);
            }
        }
        return list;
    }

    private JSONObject shopList(Req r) throws JSONException {
        JSONObject o = shopPage("shopList", activeShops(), r);
        if (r.i("page", 1) <= 1 && s.settings("shop_banner") != null) {
            o.put("banner", Store.copy(s.settings("shop_banner")));
        }
        return o;
    }

    private JSONObject shopSearch(Req r) throws JSONException {
        String q = r.s("search_field").toLowerCase(Locale.ROOT);
        List<String> areas = new ArrayList<>();
        for (String a : r.s("area").split(",")) {
            if (!a.trim().isEmpty()) {
                areas.add(a.trim());
            }
        }
        int category = r.i("category", 0);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject x : activeShops()) {
            // a region's id is its areas' first digit and eight zeros (as the app reads them)
            String region = x.optString("area_id").replaceAll("^(\\d).*", "$100000000");
            String text = (Store.lang(x.opt("name"), "zh") + " " + Store.lang(x.opt("name"), "en") + " "
                    + Store.lang(x.opt("address"), "zh") + " " + Store.lang(x.opt("address"), "en")).toLowerCase(Locale.ROOT);
            if ((q.isEmpty() || text.contains(q))
                    && (areas.isEmpty() || areas.contains(x.optString("area_id")) || areas.contains(region))
                    && (category == 0 || x.optInt("category_id") == category)) {
                found.add(x);
            }
        }
        return shopPage("shopSearch", found, r);
    }

    private JSONObject shopDetail(Req r) throws JSONException {
        String from = "shopDetail";
        JSONObject x = s.find("shops", "shop_id", r.s("shop_id"));
        if (x == null) {
            return err(from, "030404", "This shop does not exist.", "");
        }
        String lang = lang(r);
        JSONObject header = new JSONObject()
                .put("shop_information_name", Store.lang(x.opt("name"), lang))
                .put("shop_profile_cover", x.optString("cover_pic"))
                .put("shop_profile_pic", x.optString("profile_pic"));
        JSONObject profile = new JSONObject()
                .put("shop_id", x.optString("shop_id"))
                .put("shop_Company_id", x.optString("company_id"))
                .put("shop_information_address", Store.lang(x.opt("address"), lang))
                .put("shop_map", x.optDouble("lat") + "," + x.optDouble("lng"))
                .put("shop_tel", x.optString("tel"))
                .put("shop_status", String.valueOf(x.optInt("status", 1)))
                .put("company_website", x.optString("website"))
                .put("company_description", Store.lang(x.opt("description"), lang))
                .put("company_description_album", x.optJSONArray("album") == null ? "[]" : x.optJSONArray("album").toString());
        return ok(from, new JSONObject().put("header", header).put("profile", profile));
    }
}
