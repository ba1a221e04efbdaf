package com.lanvizo.groupbuyer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.ReplacementServer;

/**
 * Deals: the lists by category, the search, pull-to-refresh, nearby deals, a deal's page
 * and buying a deal, each driven from the app's start with the replacement server answering.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp", shadows = DealsJobsTest.RecordingWebView.class)
public class DealsJobsTest {

    private static final List<String> SHORT_TOPICS = List.of("Dinner for two (zh)", "Coffee and cake (zh)",
            "City Hotel stay (zh)", "Spa day (zh)", "Dim sum lunch (zh)", "Island tour (zh)");

    private Application app;
    private ActivityController<ContentActivity> contentController;

    @Before
    public void setUp() throws Exception {
        app = Device.prepare();
    }

    @Test
    public void categoryListShowsTheServersDealsInOrderWithPriceAndSoldCount() {
        ContentActivity content = startAsGuest();
        View deals = content.findViewById(R.id.content_main_fragment_container);
        content.findViewById(R.id.main_menu_button_deal).performClick();
        Device.waitFor(() -> Device.texts(deals).contains("Dinner for two (zh)"));

        content.findViewById(R.id.cat_menu_food).performClick();
        Device.waitFor(() -> Device.texts(deals).contains("Dim sum lunch (zh)"));
        List<String> shown = Device.texts(deals);
        // the server's food sequence: restaurants (101, 105), then cafes (102)
        assertEquals(shown.toString(), List.of("Dinner for two (zh)", "Dim sum lunch (zh)", "Coffee and cake (zh)"),
                shown.stream().filter(SHORT_TOPICS::contains).toList());
        int coffee = shown.indexOf("Coffee and cake (zh)");
        assertEquals(List.of("Coffee and cake set (zh)", "HK$80.00", "HK$38.00", "340"), shown.subList(coffee + 1, coffee + 5));

        // the filter offers the server's sub-categories of the category
        content.findViewById(R.id.deals_button_sub_category).performClick();
        assertEquals(List.of("All types", "Restaurants (zh)", "Cafes (zh)"), dialogItems());
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 0);
        Device.waitFor(() -> !Device.texts(deals).contains("Dim sum lunch (zh)"));
        assertTrue(Device.texts(deals).contains("Coffee and cake (zh)"));

        // no cafe deal in Central: the list says that nothing matched
        content.findViewById(R.id.deals_button_location).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
        Device.waitFor(() -> !Device.texts(deals).contains("Coffee and cake (zh)"));
        assertTrue(Device.texts(deals).toString(), Device.texts(deals).contains("No deals match your search."));
    }

    @Test
    public void aDealTabShownAgainListsItsDealsAgain() throws Exception {
        ReplacementServer.addRow("deals", new JSONObject(ReplacementServer.row("deals", "id", "102"))
                .put("id", 107).put("display_order", 7).put("deal_url", "tea-set").put("category", "hot")
                .put("deal_short_topic", new JSONObject().put("zh", "Tea set (zh)").put("en", "Tea set")).toString());
        ContentActivity content = startAsGuest();
        View deals = content.findViewById(R.id.content_main_fragment_container);
        content.findViewById(R.id.main_menu_button_deal).performClick();
        Device.waitFor(() -> Device.texts(deals).contains("Dinner for two (zh)"));

        // the hot tab's list comes back with a new view of its own
        TabLayout tabs = content.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        Device.waitFor(() -> Device.texts(deals).contains("Tea set (zh)"));
        tabs.getTabAt(2).select();
        content.getFragmentManager().executePendingTransactions();
        tabs.getTabAt(1).select();
        content.getFragmentManager().executePendingTransactions();
        Device.waitFor(() -> Device.texts(deals).contains("Tea set (zh)"));
    }

    @Test
    public void theNewTabListsTheLatestDeals() {
        ContentActivity content = startAsGuest();
        View deals = content.findViewById(R.id.content_main_fragment_container);
        content.findViewById(R.id.main_menu_button_deal).performClick();
        Device.waitFor(() -> Device.texts(deals).contains("Dinner for two (zh)"));

        ((TabLayout) content.findViewById(R.id.tabs)).getTabAt(2).select();
        content.getFragmentManager().executePendingTransactions();
        Device.waitFor(() -> Device.texts(deals).contains("Island tour (zh)"));
    }

    @Test
    public void headerSearchFindsDealsByText() {
        ContentActivity content = startAsGuest();
        View deals = content.findViewById(R.id.content_main_fragment_container);
        content.findViewById(R.id.main_menu_button_deal).performClick();
        Device.waitFor(() -> Device.texts(deals).contains("Dinner for two (zh)"));

        EditText search = content.findViewById(R.id.side_menu_text_search);
        search.setText("dim sum");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Device.waitFor(() -> Device.texts(deals).contains("Dim sum lunch (zh)"));
        assertEquals(List.of("Dim sum lunch (zh)"), Device.texts(deals).stream().filter(SHORT_TOPICS::contains).toList());
    }

    @Test
    public void pullToRefreshShowsADealAddedOnTheServer() throws Exception {
        ContentActivity content = startAsGuest();
        View deals = content.findViewById(R.id.content_main_fragment_container);
        content.findViewById(R.id.main_menu_button_deal).performClick();
        Device.waitFor(() -> Device.texts(deals).contains("Dinner for two (zh)"));
        content.findViewById(R.id.cat_menu_food).performClick();
        Device.waitFor(() -> Device.texts(deals).contains("Coffee and cake (zh)"));

        JSONObject tea = new JSONArray(ReplacementServer.table("deals")).getJSONObject(1)
                .put("id", 107).put("display_order", 7).put("deal_url", "tea-set").put("last_postdate", "@+1m")
                .put("deal_short_topic", new JSONObject().put("zh", "Tea set (zh)").put("en", "Tea set"));
        ReplacementServer.addRow("deals", tea.toString());
        // six minutes on (the device clock, which Robolectric leaves real): the app's five-minute
        // throttle lets the display order be fetched again
        String sixMinutesAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - 6 * 60 * 1000));
        app.getSharedPreferences("app_prefs", 0).edit().putString("DealSequenceUpdateStamp", sixMinutesAgo).commit();

        pullDown(content.findViewById(R.id.deals_list_view));
        Device.waitFor(() -> Device.texts(deals).contains("Tea set (zh)"));
        List<String> shown = Device.texts(deals);
        assertTrue(shown.toString(), shown.indexOf("Tea set (zh)") > shown.indexOf("Coffee and cake (zh)"));
    }

    @Test
    public void nearbyDealsAreListedByDistanceFromTheLocationFix() {
        ContentActivity content = startAsGuest();
        WebView map = openNearbyMap(content);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Device.waitFor(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        shadowOf(locationManager).simulateLocation(location(22.2810, 114.1580));

        content.findViewById(R.id.deals_nearby_button_mode).performClick();
        View list = content.findViewById(R.id.deals_nearby_list_view);
        Device.waitFor(() -> Device.texts(list).contains("Island tour (zh)"));
        List<String> shown = Device.texts(list);
        assertEquals(shown.toString(), List.of("Dinner for two (zh)", "Spa day (zh)", "Island tour (zh)"),
                shown.stream().filter(SHORT_TOPICS::contains).toList());
        assertEquals("0m", shown.get(shown.indexOf("Dinner for two (zh)") + 1));
        assertTrue(shadowOf(map).getLastLoadedUrl().startsWith("javascript:updateUserLocation(22.281000, 114.158000)"));
    }

    @Test
    public void nearbyDealsWithLocationOffShowTheAppsMessage() {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ContentActivity content = startAsGuest();
        openNearbyMap(content);

        // no fix comes: the app gives up after its own 15 seconds
        TextView error = content.findViewById(R.id.deals_nearby_text_network_error);
        waitLonger(() -> error.isShown());
        assertEquals("Your location could not be found.", error.getText().toString());
    }

    @Test
    public void dealPageShowsTheServersDescriptionPicturesAndAddressesAndSharesItsLink() throws Exception {
        ContentActivity content = startAsGuest();
        WebView page = openDeal(content, "Dinner for two (zh)");
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        for (String shown : List.of("Harbour view dinner for two (zh)", "What you get: sea view and a three-course menu.",
                "Book one day ahead.", "HK$400.00", "HK$268.00", "6% off", "120")) {
            assertTrue(shown, html.contains(shown));
        }

        // the page tells the app it is ready, as its script does on load
        javascript(page).onBzEvent("htmlInited");
        List<String> calls = Shadow.<RecordingWebView>extract(page).loaded;
        Device.waitFor(() -> calls.stream().anyMatch(c -> c.startsWith("javascript:showImage(\"deal_main_image\"")));
        assertTrue(calls.toString(), calls.contains("javascript:addExchangeAddress(\"1 Queen\\u0027s Road Central, Central "
                + "\\u0028zh\\u0029\", \"21000001\", \"22.2810\", \"114.1580\")"));
        assertTrue(new File(app.getFilesDir(), "deal/101/deal_101_main.png").length() > 0);

        // share: the device has an app that takes text
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
        text.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, text);
        javascript(page).onBzEvent("shareDeal");
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(mail, share.getComponent());
        assertEquals("Check out this deal: Dinner for two (zh) http://127.0.0.1:18080/deal/harbour-dinner",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void guestLogsInOnTheWayAndPaysADealWithGroupDollar() throws Exception {
        ContentActivity content = startAsGuest();
        openDeal(content, "Dinner for two (zh)");
        chooseOptionAndPay(content, "Set B: lobster (zh)");

        // a guest is sent to log in first, then on to the payment page
        LoginActivity login = over(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_email)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("alice123");
        login.findViewById(R.id.login_button).performClick();
        Device.waitFor(login::isFinishing);
        back(login);
        PaymentActivity payment = over(PaymentActivity.class);
        payment.findViewById(R.id.payment_button_group_dollar).performClick();
        WebView page = payment.findViewById(R.id.payment_webview);
        String order = get(shadowOf(page).getLastLoadedUrl());
        assertTrue(order, order.contains("Set B: lobster (zh)") && order.contains("HK$<span id=\"total\">318</span>"));

        confirmPaymentPage(page);
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Payment succeeded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(payment::isFinishing);
        back(payment);

        // the result ends in the member's coupons, with the new one from the server first
        FragmentContainerActivity coupons = Device.next(FragmentContainerActivity.class);
        View list = coupons.findViewById(R.id.coupons_list_view);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Device.waitFor(() -> Device.texts(list).size() > 2);
        List<String> newest = Device.texts(list).subList(0, 3);
        assertEquals("Dinner for two (zh)", newest.get(0));
        assertTrue(newest.toString(), newest.get(2).startsWith(today));
        JSONObject coupon = last(ReplacementServer.table("coupons"));
        assertEquals(1, coupon.getInt("member_id"));
        assertEquals(101, coupon.getInt("deal_id"));
        assertEquals(202, coupon.getJSONArray("sel_ids").getInt(0));
        assertEquals(500 - 318, new JSONArray(ReplacementServer.table("members")).getJSONObject(0).getDouble("group_dollar"), 0.001);
    }

    @Test
    public void onlinePaymentIsUnpaidAndMakesNoCoupon() throws Exception {
        ContentActivity content = startAsMember();
        openDeal(content, "Dinner for two (zh)");
        chooseOptionAndPay(content, "Set A: steak (zh)");
        PaymentActivity payment = over(PaymentActivity.class);
        int coupons = new JSONArray(ReplacementServer.table("coupons")).length();

        payment.findViewById(R.id.payment_button_paypal).performClick();
        confirmPaymentPage(payment.findViewById(R.id.payment_webview));
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Payment failed: Online payment is not available.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(coupons, new JSONArray(ReplacementServer.table("coupons")).length());
    }

    @Test
    public void aQuantityOverTheMembersRemainingLimitIsRefused() {
        // the limit of deal 101 is 5 a member; alice has bought 1
        ContentActivity content = startAsMember();
        openDeal(content, "Dinner for two (zh)");
        chooseOption(content, "Set A: steak (zh)");
        EditText qty = content.findViewById(R.id.deal_sel_quantity_text_qty);
        qty.setText("5");
        content.findViewById(R.id.deal_sel_button_pay).performClick();

        assertEquals("You can buy at most 4.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        for (int i = 0; i < 6; i++) {
            content.findViewById(R.id.deal_sel_quantity_button_add).performClick();
        }
        assertEquals("4", qty.getText().toString());
    }

    // ---- helpers

    private ContentActivity startAsGuest() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.next(SplashActivity.class).findViewById(R.id.txt_skip).performClick();
        return startContent();
    }

    /** Logs alice in as the login screen does, then starts the app, which opens a member's content. */
    private ContentActivity startAsMember() {
        AppManager.getInstance(app).memberLogin("alice@example.com", "alice123");
        Device.waitFor(() -> AppManager.getInstance(app).checkMemberLogin());
        Robolectric.buildActivity(MainActivity.class).setup();
        return startContent();
    }

    private ContentActivity startContent() {
        Device.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        contentController = Robolectric.buildActivity(ContentActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return contentController.get();
    }

    /** Runs the activity the content started, which meanwhile stops as it would under another one. */
    private <T extends Activity> T over(Class<T> type) {
        T top = Device.next(type);
        contentController.pause().stop();
        return top;
    }

    /** The finished activity on top hands its result back to the content, which comes to the front again. */
    private void back(Activity top) {
        contentController.restart();
        shadowOf(contentController.get()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(),
                shadowOf(top).getResultIntent());
        contentController.resume();
    }

    /** Home, the deal's category, then the deal itself: its page once the server's description arrived. */
    private static WebView openDeal(ContentActivity content, String shortTopic) {
        View deals = content.findViewById(R.id.content_main_fragment_container);
        content.findViewById(R.id.main_menu_button_deal).performClick();
        Device.waitFor(() -> Device.texts(deals).contains(shortTopic));
        content.findViewById(R.id.cat_menu_food).performClick();
        Device.waitFor(() -> content.findViewById(R.id.deals_list_view) instanceof PullToRefreshListView
                && Device.texts(deals).contains(shortTopic));
        ListView list = ((PullToRefreshListView) content.findViewById(R.id.deals_list_view)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Device.texts(row).contains(shortTopic)) {
                list.performItemClick(row, list.getPositionForView(row), 0);
            }
        }
        Device.waitFor(() -> content.findViewById(R.id.deal_desc_webview) != null);
        WebView page = content.findViewById(R.id.deal_desc_webview);
        Device.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        return page;
    }

    private static void chooseOption(ContentActivity content, String option) {
        content.findViewById(R.id.deal_desc_button_purchase).performClick();
        Device.waitFor(() -> content.findViewById(R.id.deal_sel_layout_option_list) != null
                && Device.texts(content.findViewById(R.id.deal_sel_layout_option_list)).contains(option));
        ViewGroup options = content.findViewById(R.id.deal_sel_layout_option_list);
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            if (Device.texts(row).contains(option)) {
                long t = SystemClock.uptimeMillis();
                row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
                row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            }
        }
        Device.waitFor(() -> content.findViewById(R.id.deal_sel_button_pay).isShown());
    }

    private static void chooseOptionAndPay(ContentActivity content, String option) {
        chooseOption(content, option);
        content.findViewById(R.id.deal_sel_button_pay).performClick();
    }

    /** What the payment page's confirm link does: the server's answer is a groupbuyer: link for the app's client. */
    private static void confirmPaymentPage(WebView page) throws Exception {
        String result = get(shadowOf(page).getLastLoadedUrl().replace("/api/payment?", "/api/payment/confirm?"));
        Matcher link = Pattern.compile("href=\"(groupbuyer:[^\"]*)\"").matcher(result);
        assertTrue(result, link.find());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1).replace("&amp;", "&"));
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JSONObject last(String rows) throws Exception {
        JSONArray array = new JSONArray(rows);
        return array.getJSONObject(array.length() - 1);
    }

    private static DealDescriptionFragment.JavaScriptInterface javascript(WebView page) {
        return (DealDescriptionFragment.JavaScriptInterface) shadowOf(page).getJavascriptInterface("Android");
    }

    /** A WebView that keeps every URL the app hands it, as the page would run each javascript: call. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> loaded = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    /** Opens nearby deals from the side menu and lets its map page finish loading, as the WebView would. */
    private WebView openNearbyMap(ContentActivity content) {
        content.findViewById(R.id.main_menu_button_deal).performClick();
        View deals = content.findViewById(R.id.content_main_fragment_container);
        Device.waitFor(() -> Device.texts(deals).contains("Dinner for two (zh)"));
        Device.tapSideMenu(content, "Deals nearby");
        Device.waitFor(() -> content.findViewById(R.id.deals_nearby_webview) != null);
        WebView map = content.findViewById(R.id.deals_nearby_webview);
        Device.waitFor(() -> shadowOf(map).getLastLoadDataWithBaseURL() != null);
        shadowOf(map).getWebViewClient().onPageFinished(map, shadowOf(map).getLastLoadDataWithBaseURL().baseUrl);
        return map;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Device.waitFor for what the app waits for on its own timers: up to 30 seconds. */
    private static void waitLonger(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A finger pulling the list down from its top and letting go. */
    private static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 900; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 900, 0));
    }

    private static List<String> dialogItems() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }
}
