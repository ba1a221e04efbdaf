// Part of the replacement server for the app's backend (a stand-in): pages and pictures. Static
// HTML pages (about us, policy, payment tutorial, ...), generated placeholder images, the coupon
// barcode, the share pages and the deal payment pages.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

final class Pages {

    private final Store s;
    private final LegacyApi legacy;

    Pages(Store s, LegacyApi legacy) {
        this.s = s;
        this.legacy = legacy;
    }

    Res handle(Req r) throws JSONException, IOException {
        String p = r.path;
        if (p.startsWith("/images/") || p.matches("/facebook/profile/[^/]+/picture")) {
            return Res.png(picture(p, 160, 120));
        }
        switch (p) {
            case "/api/barcode/image": return Res.png(barcode(r.s("barcode")));
            case "/api/payment": return payment(r, false);
            case "/api/payment/confirm": return payment(r, true);
            case "/api/payment/cancel": return finish("result=0&cancel=1", "The payment was cancelled.");
            case "/facebook/like": return page("Like", "<p>" + esc(r.s("href")) + "</p>");
            default: break;
        }
        if (p.startsWith("/static/")) {
            // the seed holds each page's body
            String body = s.settings("static_pages").optString(p.substring("/static/".length()), null);
            return body == null ? null : Res.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                    + "content=\"width=device-width\"></head><body>" + body + "</body></html>");
        }
        if (p.startsWith("/deal/")) {
            JSONObject deal = s.find("deals", "deal_url", p.substring("/deal/".length()));
            return deal == null ? null : page(Store.lang(deal.opt("deal_topic"), "en"),
                    "<p>" + esc(Store.lang(deal.opt("deal_short_topic"), "en")) + "</p><p>HK$"
                    + Store.num(deal.optJSONObject("price").optDouble("deal_final_price", 0)) + "</p>");
        }
        if (p.startsWith("/ecoupon/share/")) {
            JSONObject c = s.find("ecoupons", "id", p.substring("/ecoupon/share/".length()));
            return c == null ? null : page(Store.lang(c.opt("title"), "en"), "<p>" + esc(Store.lang(c.opt("desc"), "en")) + "</p>");
        }
        if (p.startsWith("/invite/")) {
            return page("Join", "<p>Invitation code " + esc(p.substring("/invite/".length())) + "</p>");
        }
        return null;
    }

    // ---- pictures

    /** A plain picture in one colour taken from the name. */
    static byte[] picture(String name, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(img);
    }

    /** Black and white bars drawn from the code's characters (a picture, not a readable barcode). */
    static byte[] barcode(String code) throws IOException {
        BufferedImage img = new BufferedImage(300, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 300, 80);
        g.setColor(Color.BLACK);
        int x = 10;
        for (char c : code.toCharArray()) {
            for (int bit = 0; bit < 8 && x < 290; bit++, x += 3) {
                if (((c >> bit) & 1) == 1) {
                    g.fillRect(x, 8, 2, 64);
                }
            }
        }
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- html

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Res page(String title, String body) {
        return Res.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + esc(title) + "</title></head><body><h3>" + esc(title)
                + "</h3>" + body + "</body></html>");
    }

    /** The page that hands the result to the app: it navigates to groupbuyer:<result>. */
    private static Res finish(String result, String text) {
        String url = "groupbuyer:" + result;
        return Res.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Payment</title></head><body>"
                + "<p>" + esc(text) + "</p><p><a id=\"result\" href=\"" + esc(url) + "\">Continue</a></p>"
                + "<script>window.location.href = '" + url + "';</script></body></html>");
    }

    private static String enc(String text) {
        return java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ---- deal payment (api.md 3.9)

    /*
     * The payment page of a deal: GET http://127.0.0.1:18080/api/payment?<the app's query>
     * (code, type=groupdollar|payment, id, mem_key, deal_id, qty, lang, [sel_id=3:7], [address_id], ...)
     * shows the order with a confirm button and link and a cancel link.
     *
     * Confirm URL: GET http://127.0.0.1:18080/api/payment/confirm?<the same query as the payment page>
     * (the payment page URL with "/api/payment?" replaced by "/api/payment/confirm?"). It checks the
     * member (id + mem_key) and the order again and, for type=groupdollar, pays with the member's group
     * dollar: the member's coupons are made, the deal's and options' totals go up and the balance goes
     * down. It answers with a page that navigates to groupbuyer:result=1, or groupbuyer:result=0&error=...
     * (group dollar short, sold out, ...), or groupbuyer:result=0&require_login=1 when the mem_key is
     * not valid. Cancel URL: GET http://127.0.0.1:18080/api/payment/cancel -> groupbuyer:result=0&cancel=1.
     * type=payment (PayPal, a billing service not rebuilt here) is never paid: its confirm answers
     * groupbuyer:result=0&error=... and makes no coupon.
     */
    private Res payment(Req r, boolean confirm) throws JSONException {
        JSONObject m = s.memberByKey(r.s("id"), r.s("mem_key"));
        if (m == null) {
            return finish("result=0&require_login=1", "Please log in again.");
        }
        LegacyApi.Order o = legacy.order(m, r);
        if (o.error != null) {
            return finish("result=0&error=" + enc(o.error), o.error);
        }
        boolean groupDollar = "groupdollar".equals(r.s("type"));
        double balance = m.optDouble("group_dollar", 0);
        if (!confirm) {
            String lang = "en".equals(r.s("lang")) ? "en" : "zh";
            StringBuilder b = new StringBuilder();
            b.append("<p id=\"deal\">").append(esc(Store.lang(o.deal.opt("deal_short_topic"), lang))).append("</p>");
            for (JSONObject sel : o.options) {
                b.append("<p>").append(esc(Store.lang(sel.opt("deal_selective_type_name"), lang))).append(": ")
                        .append(esc(Store.lang(sel.opt("deal_selective_name"), lang))).append("</p>");
            }
            if (o.address != null) {
                b.append("<p>").append(esc(Store.lang(o.address.opt("deal_address"), lang))).append("</p>");
            }
            b.append("<p>Quantity: <span id=\"qty\">").append(o.qty).append("</span></p>");
            b.append("<p>Total: HK$<span id=\"total\">").append(Store.num(o.total)).append("</span></p>");
            b.append(groupDollar ? "<p>Pay with group dollar (balance HK$" + Store.num(balance) + ")</p>"
                    : "<p>Online payment</p>");
            b.append("<form action=\"/api/payment/confirm\" method=\"get\">");
            for (String k : r.params.keySet()) {
                b.append("<input type=\"hidden\" name=\"").append(esc(k)).append("\" value=\"")
                        .append(esc(r.params.get(k))).append("\">");
            }
            b.append("<button id=\"confirm\" type=\"submit\">Confirm</button></form>");
            b.append("<p><a id=\"confirm-link\" href=\"").append(esc("/api/payment/confirm?" + r.query))
                    .append("\">Confirm</a> <a id=\"cancel\" href=\"/api/payment/cancel\">Cancel</a></p>");
            return page("Payment", b.toString());
        }
        if (!groupDollar) {
            return finish("result=0&error=" + enc("Online payment is not available."), "Online payment is not available.");
        }
        if (balance < o.total) {
            String e = "Not enough group dollar: HK$" + Store.num(o.total) + " needed, HK$" + Store.num(balance) + " left.";
            return finish("result=0&error=" + enc(e), e);
        }
        List<JSONObject> coupons = legacy.buy(m, o, true);
        return finish("result=1", "Thank you. " + coupons.size() + " coupon(s) added.");
    }
}
