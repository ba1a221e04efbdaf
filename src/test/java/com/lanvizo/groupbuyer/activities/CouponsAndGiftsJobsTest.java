/*
 * Tests coupons and gifts end to end under Robolectric against the replacement server. Tests add
 * rows such as ENDING_COUPON, log the member in through AppManager and start the app, then reach
 * the list or detail through the helpers. They check the texts shown, the HTML the coupon WebView
 * loads, the JavaScript calls recorded by the RecordingWebView shadow, server tables, alarms and
 * notifications. openCoupon builds on openMyCoupons, which builds on startAsMember;
 * contentController carries the content screen between these helpers.
 */
package com.lanvizo.groupbuyer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.CouponAlarmReceiver;

import java.io.File;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

/**
 * Coupons and gifts: a member's coupons by filter, a coupon's detail with its barcode,
 * sending a coupon, the coupon reminder, the e-coupon notice of a merchant beacon, and the gifts.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp", shadows = DealsJobsTest.RecordingWebView.class)
public class CouponsAndGiftsJobsTest {

    /** A coupon of alice for the dim sum deal that ends tomorrow. */
    private static final String ENDING_COUPON = "{\"id\": 610, \"member_id\": 1, \"deal_id\": 105, \"sel_ids\": [],"
            + " \"address_id\": 306, \"coupon_code\": \"GB105-0610\", \"coupon_qty\": 1, \"coupon_status\": \"available\","
            + " \"coupon_is_download\": \"Y\", \"coupon_is_used\": \"N\", \"coupon_bought_date\": \"@-20d\","
            + " \"coupon_start_date\": \"@-30d:date\", \"coupon_end_date\": \"@+1d:date\", \"payment\": \"groupdollar\"}";

    private Application app;
    /**
     * The content screen's controller from startAsMember, kept so that openMyCoupons can pause and
     * stop it.
     */
    private ActivityController<ContentActivity> contentController;

    @Before
    public void setUp() throws Exception {
        app = Device.prepare();
    }

    @Test
    public void myCouponsListTheServersCouponsByTheAppsFilters() throws Exception {
        // The coupon that ends tomorrow joins the server's coupons; the list must show all four
        // topics in the asserted order.
        ReplacementServer.addRow("coupons", ENDING_COUPON);
        View list = openMyCoupons().findViewById(R.id.coupons_list_view);
        Device.waitFor(() -> Device.texts(list).contains("Dinner for two (zh)"));
        assertEquals(List.of("Dim sum lunch (zh)", "Spa day (zh)", "Coffee and cake (zh)", "Dinner for two (zh)"),
                shortTopics(list));
        // The text right after the coffee coupon's topic in its row is expected to be "Download".
        assertEquals("Download", Device.texts(list).get(Device.texts(list).indexOf("Coffee and cake (zh)") + 1));

        // The expire filter is expected to keep only the coupon ending tomorrow. The test waits
        // for the spa coupon to vanish, since the list changes only after the reload.
        list.getRootView().findViewById(R.id.coupons_button_expire).performClick();
        Device.waitFor(() -> !Device.texts(list).contains("Spa day (zh)"));
        assertEquals(List.of("Dim sum lunch (zh)"), shortTopics(list));
    }

    @Test
    public void aCouponsDetailShowsItsBarcodeFromTheServer() throws Exception {
        WebView page = openCoupon("Dinner for two (zh)");
        // The detail arrives as HTML data; the coupon code, menu choice, address and the deal's
        // notes must all appear in it.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        for (String shown : List.of("GB101-0601", "Menu (zh) : Set A: steak (zh)", "1 Queen's Road Central, Central (zh)",
                "Book one day ahead.")) {
            assertTrue(shown, html.contains(shown));
        }

        // Calling the interface as the page's script would, htmlInited must end in showImage with
        // a relative path. The image file itself is saved under files/coupon, named by deal id and
        // code.
        javascript(page).onBzEvent("htmlInited");
        List<String> calls = Shadow.<DealsJobsTest.RecordingWebView>extract(page).loaded;
        Device.waitFor(() -> calls.contains("javascript:showImage(\"coupon_code_image\", \"../coupon/101_GB101-0601.jpg\")"));
        assertTrue(new File(app.getFilesDir(), "coupon/101_GB101-0601.jpg").length() > 0);
    }

    @Test
    public void aCouponOfADealWithoutDescriptionShowsItsDetail() throws Exception {
        // A copy of deal 105 with a new id, no description and its own topic, plus a coupon for it
        // made by swapping the ids in ENDING_COUPON, checks the detail of a deal without a
        // description.
        ReplacementServer.addRow("deals", new JSONObject(ReplacementServer.row("deals", "id", "105"))
                .put("id", 107).put("deal_have_description", "N").put("deal_url", "tea-set")
                .put("deal_short_topic", new JSONObject().put("zh", "Tea set (zh)").put("en", "Tea set")).toString());
        ReplacementServer.addRow("coupons", ENDING_COUPON.replace("610", "611").replace("105", "107"));
        WebView page = openCoupon("Tea set (zh)");
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("GB107-0611") && html.contains("Tea set (zh)"));
    }

    @Test
    public void sendingACouponMailsItToTheMember() throws Exception {
        WebView page = openCoupon("Dinner for two (zh)");
        // emailCoupon, sent as the page would send it, must end in the sent toast and a new outbox
        // row. The last row is checked for the member's address and coupon 601.
        javascript(page).onBzEvent("emailCoupon");
        Device.waitFor(() -> "The coupon has been sent.".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray outbox = new JSONArray(ReplacementServer.table("outbox"));
        JSONObject mail = outbox.getJSONObject(outbox.length() - 1);
        assertEquals("alice@example.com", mail.getString("to"));
        assertEquals(601, mail.getInt("coupon_id"));
    }

    @Test
    public void theCouponReminderAlarmNotifiesACouponThatEndsTomorrow() throws Exception {
        ReplacementServer.addRow("coupons", ENDING_COUPON);
        View list = openMyCoupons().findViewById(R.id.coupons_list_view);
        Device.waitFor(() -> Device.texts(list).contains("Dim sum lunch (zh)"));

        // the member leaves the app: the launcher is on top when the alarm goes off
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(launcher));
        // Only alarms whose pending intent targets CouponAlarmReceiver are fired, by sending that
        // pending intent directly instead of moving the clock.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (CouponAlarmReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarm.operation.send();
            }
        }

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Device.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification reminder = shadowOf(notifications).getNotification(30001);
        // the app's language is Chinese, whose plural rules have one form: the "other" one
        assertEquals("You have 1 coupons that will expire within 1 days.",
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aMerchantBeaconInRangeOpensItsECouponNotice() throws Exception {
        // Only after the e-coupons and deals have arrived, and no deal update is running, can the
        // beacon's notice appear.
        startAsMember();
        // the merchants' e-coupons and beacons and the deals have arrived (no popup shows during a deal update)
        Device.waitFor(() -> DataManager.getInstance(app).getECouponById(62) != null
                && AppManager.getInstance(app).getDealDetailById(101) != null
                && !AppManager.getInstance(app).isDealDataUpdating());

        // the beacon at the door of the juice bar (merchant 13) comes in range
        Beacon door = new Beacon.Builder().setId1("e2c56db5-dffb-48d2-b060-d0f5a71096e0").setId2("1").setId3("3").build();
        ((MyApplication) app).didRangeBeaconsInRegion(List.of(door), new Region(app.getPackageName(), null, null, null));

        // The beacon with the juice bar's ids, passed to the Application's ranging callback, opens
        // this notice. Confirming it starts MainActivity with extras naming the e-coupon option
        // and merchant 13.
        ECouponNotificationActivity notice = Device.next(ECouponNotificationActivity.class);
        assertEquals("You got a new e-coupon: Second juice half price (zh)",
                ((TextView) notice.findViewById(R.id.ecoupon_notification_text_message)).getText().toString());
        notice.findViewById(R.id.ecoupon_notification_button_confirm).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("launchOptionShowECoupon", details.getStringExtra("intentLaunchOption"));
        assertEquals(13, details.getIntExtra("intentMerhcnatId", 0));

        // the app, started for those details, opens the merchant on its e-coupon
        Robolectric.buildActivity(MainActivity.class, details).setup();
        // Started with those extras, the app passes through the content screen and opens the
        // merchant's details showing its e-coupon.
        Device.next(ContentActivity.class);
        View coupon = Device.next(MerchantDetailsActivity.class).findViewById(R.id.fragment_container);
        Device.waitFor(() -> Device.texts(coupon).contains("Second juice half price (zh)"));
    }

    @Test
    public void giftsShowTheServersGiftsWithPointsAndDatesAndADetail() throws Exception {
        ContentActivity content = startAsMember();
        Device.tapSideMenu(content, "Gifts");
        // The gifts list is a fragment inside the content screen, so the test waits for its view
        // to exist before reading it.
        Device.waitFor(() -> content.findViewById(R.id.gifts_list_view) != null);
        ListView list = content.findViewById(R.id.gifts_list_view);
        Device.waitFor(() -> Device.texts(list).contains("Umbrella (zh)"));
        assertEquals("120", ((TextView) content.findViewById(R.id.gifts_text_user_point)).getText().toString());
        // The first row of the server's gifts table supplies the expected dates, so no dates are
        // written into the test.
        JSONObject movie = new JSONArray(ReplacementServer.table("gifts")).getJSONObject(0);
        List<String> shown = Device.texts(list);
        int row = shown.indexOf("Movie ticket (zh)");
        // A gift row's seven texts in order: topic, value, points label and number, left label and
        // count, then the date range.
        assertEquals(List.of("Movie ticket (zh)", "Value: HK$90.00", "Points: ", "100", "Left: ", "38",
                movie.getString("start_date") + " to " + movie.getString("end_date")), shown.subList(row, row + 7));

        // Position 2 is the third row, whose detail must show "All redeemed" on the redeem button.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Device.waitFor(() -> content.findViewById(R.id.gift_detail_button_redeem) != null);
        View detail = content.findViewById(R.id.gift_detail_button_redeem).getRootView();
        Device.waitFor(() -> Device.texts(detail).contains("One gift per member. (zh)"));
        assertTrue(Device.texts(detail).contains("Counter, 1 Queen's Road Central (zh)"));
        assertEquals("All redeemed", ((TextView) content.findViewById(R.id.gift_detail_button_redeem)).getText().toString());
    }

    // ---- helpers

    /** Logs alice in as the login screen does, then starts the app, which opens a member's content. */
    private ContentActivity startAsMember() {
        AppManager.getInstance(app).memberLogin("alice@example.com", "alice123");
        // The login completes in the background, so the test waits until the login check is true
        // before starting the app.
        Device.waitFor(() -> AppManager.getInstance(app).checkMemberLogin());
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The started intent is taken off the queue and the content screen is built from it, so
        // the test holds that screen's controller.
        contentController = Robolectric.buildActivity(ContentActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return contentController.get();
    }

    /** The side menu's "My coupons", a screen of its own over the content. */
    private FragmentContainerActivity openMyCoupons() {
        Device.tapSideMenu(startAsMember(), "My coupons");
        FragmentContainerActivity coupons = Device.next(FragmentContainerActivity.class);
        // Pausing and stopping the content screen follows what Android does to a screen that
        // another covers.
        contentController.pause().stop();
        return coupons;
    }

    private WebView openCoupon(String shortTopic) {
        ListView list = openMyCoupons().findViewById(R.id.coupons_list_view);
        Device.waitFor(() -> Device.texts(list).contains(shortTopic));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every visible row whose texts include the topic is clicked.
            if (Device.texts(list.getChildAt(i)).contains(shortTopic)) {
                list.performItemClick(list.getChildAt(i), i, 0);
            }
        }
        Device.waitFor(() -> list.getRootView().findViewById(R.id.coupon_detail_webview) != null);
        WebView page = list.getRootView().findViewById(R.id.coupon_detail_webview);
        // The HTML loads some time after the fragment appears, so the test waits for it.
        Device.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        return page;
    }

    private static List<String> shortTopics(View list) {
        // Only Chinese topics end with " (zh)", so filtering leaves the topics in list order.
        return Device.texts(list).stream().filter(t -> t.endsWith(" (zh)")).toList();
    }

    private static CouponDetailFragment.JavaScriptInterface javascript(WebView page) {
        // The object the page exposes to JavaScript as "Android", so tests can call it as the
        // page's script would.
        return (CouponDetailFragment.JavaScriptInterface) shadowOf(page).getJavascriptInterface("Android");
    }
}
