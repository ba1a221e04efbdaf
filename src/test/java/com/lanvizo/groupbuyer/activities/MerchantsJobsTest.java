/*
 * Exercises the merchant tab, merchant details with the stamp card, stamps and gifts taken at a
 * merchant's beacon, stamp sync with its reminder alarm, and the e-coupon notice raised by a
 * background beacon scan. Each test starts the app from MainActivity through the splash screen,
 * optionally logs a member in through AppManager, and opens the shops tab with openShops. Beacon
 * proximity is produced by handing a built Beacon to the range notifiers the app registered with
 * the beacon library, after bluetoothOn has set up the adapter. Outcomes are checked both on
 * screen and in the replacement server's JSON tables.
 */
package com.lanvizo.groupbuyer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.StampAlarmReceiver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ReplacementServer;

/**
 * The merchant tab with its list and details, stamps and merchant gifts collected at a
 * merchant's beacon, stamp sync and reminder, and the e-coupon notice of the background beacon scan.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MerchantsJobsTest {

    /**
     * First identifier of every beacon that beacon() builds; between tests only the third
     * identifier, the minor, changes.
     */
    private static final String BEACON_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Resets the server seed for each test, so stamp counts start from the same values: two
        // active stamps for member 1 in campaign 41, as the guest test confirms.
        app = Device.prepare();
    }

    @Test
    public void merchantTabListsTheServerMerchantsInItsOrderAndFiltersByDistrictAndCategory() throws Exception {
        // A null email opens the tab as a guest; rows come in the server's order, each a name and
        // a district joined by a newline.
        ContentActivity content = openShops(null, null);
        View tab = content.findViewById(R.id.content_main_fragment_container);
        assertEquals(List.of("Juice Bar (zh)\nTsim Sha Tsui (zh)", "Tea House (zh)\nCentral (zh)",
                "Book Nook (zh)\nMong Kok (zh)"), merchantRows(tab));

        tab.findViewById(R.id.merchants_button_location).performClick();
        // The filter button opens a list dialog, and choose taps the item whose text matches.
        choose("Mong Kok (zh)");
        assertEquals(List.of("Book Nook (zh)\nMong Kok (zh)"), merchantRows(tab));

        tab.findViewById(R.id.merchants_button_location).performClick();
        // The district filter is reset before a category is chosen, so the last assertion reflects
        // the category filter alone.
        choose("All districts");
        tab.findViewById(R.id.merchants_button_category).performClick();
        choose("Food & Drink (zh)");
        assertEquals(List.of("Juice Bar (zh)\nTsim Sha Tsui (zh)", "Tea House (zh)\nCentral (zh)"), merchantRows(tab));
    }

    @Test
    public void merchantDetailsShowTheStoreAndTheMembersStampCard() throws Exception {
        ContentActivity content = openShops("alice@example.com", "alice123");
        MerchantDetailsActivity details = openMerchant(content, "Tea House (zh)\nCentral (zh)");
        List<String> card = stampCard(details);
        assertTrue(card.toString(), card.contains("Tea stamps (zh)"));
        // The two dated cells are the member's two seeded stamps; stampDates counts only texts
        // that are whole dates.
        assertEquals(card.toString(), 2, stampDates(card));

        ((TabLayout) details.findViewById(R.id.tabs)).getTabAt(0).select();
        // Tab 0 holds the store information; its description appearing shows that the tab has
        // loaded.
        Device.waitFor(() -> Device.texts(details.findViewById(android.R.id.content)).contains("Chinese tea and snacks. (zh)"));
        List<String> about = Device.texts(details.findViewById(android.R.id.content));
        assertTrue(about.toString(), about.contains("Tea House Central (zh)\n3 Stanley Street (zh)\nCentral (zh)"));
    }

    @Test
    public void aMemberAtTheMerchantsBeaconGetsAStampThatTheServerStoresAndTheCardShows() throws Exception {
        ContentActivity content = openShops("alice@example.com", "alice123");
        // Turns on BLE support and the Bluetooth adapter before the redeem screen looks for a
        // beacon.
        bluetoothOn();
        content.findViewById(R.id.merchant_tab_button_get_stamp).performClick();
        StampRedeemActivity redeem = Device.next(StampRedeemActivity.class);
        // The count is confirmed first; the stamp is stored only after inRange reports beacon
        // minor 1.
        confirmCount(redeem, "1");
        inRange(1);
        assertEquals("Stamp added.", Device.dialogMessage());
        // The server count for member 1, campaign 41 and status 1 goes from the seeded 2 to 3.
        assertEquals(3, serverStamps(1, 41, 1));

        clickButton(AlertDialog.BUTTON_NEGATIVE); // back
        // The redeem screen's result is delivered to ContentActivity by hand, with the REDEEM type
        // in the request intent; in response it opens MerchantDetailsActivity, whose card now
        // shows three dates.
        shadowOf(content).receiveResult(new Intent(content, StampRedeemActivity.class)
                .putExtra("IntentRedeemType", StampRedeemActivity.RedeemType.REDEEM),
                shadowOf(redeem).getResultCode(), shadowOf(redeem).getResultIntent());
        List<String> card = stampCard(Device.next(MerchantDetailsActivity.class));
        assertEquals(card.toString(), 3, stampDates(card));
    }

    @Test
    public void voidingAtTheBeaconCancelsTheStampOnTheServerAndTheCard() throws Exception {
        ContentActivity content = openShops("alice@example.com", "alice123");
        bluetoothOn();
        MerchantDetailsActivity details = openMerchant(content, "Tea House (zh)\nCentral (zh)");
        stampCard(details);
        AbsListView grid = details.findViewById(R.id.mer_stamp_grid_view);
        // A long press on the second cell, position 1, starts voiding; the listener is called
        // directly with that cell's view and position.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 0);
        StampRedeemActivity voiding = Device.next(StampRedeemActivity.class);
        confirmCount(voiding, "1");
        inRange(1);
        assertEquals("The stamps have been voided.", Device.dialogMessage());
        // Voiding one of the two seeded stamps leaves one at status 1 and one at status -1 on the
        // server.
        assertEquals(1, serverStamps(1, 41, 1));
        assertEquals(1, serverStamps(1, 41, -1));

        clickButton(AlertDialog.BUTTON_POSITIVE); // back
        // Unlike the collect test, this request intent carries no redeem type; the details screen
        // reloads the card once it gets the result.
        shadowOf(details).receiveResult(new Intent(details, StampRedeemActivity.class),
                shadowOf(voiding).getResultCode(), shadowOf(voiding).getResultIntent());
        View card = details.findViewById(R.id.fragment_container);
        // The voided cell shows Cancelled in place of a date, so only one date remains.
        Device.waitFor(() -> Device.texts(card).contains("Cancelled"));
        assertEquals(Device.texts(card).toString(), 1, stampDates(Device.texts(card)));
    }

    @Test
    public void aStampAttemptWhileLoggedOutAsksTheGuestToLogIn() throws Exception {
        ContentActivity content = openShops(null, null);
        bluetoothOn();
        content.findViewById(R.id.merchant_tab_button_get_stamp).performClick();
        StampRedeemActivity redeem = Device.next(StampRedeemActivity.class);
        // A guest can still confirm a count; the login prompt comes at this step, before any
        // beacon is ranged.
        confirmCount(redeem, "1");
        assertEquals("Please log in to collect stamps.", Device.dialogMessage());
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // The positive button makes the redeem screen start LoginActivity for a result.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(redeem).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The server still holds the two seeded stamps, so nothing was written for the guest.
        assertEquals(2, serverStamps(1, 41, 1));
    }

    @Test
    public void stampSyncBringsTheMembersStampsAndSettings() throws Exception {
        ContentActivity content = openShops("alice@example.com", "alice123");
        // My Stamps narrows the tab to merchants where the member holds stamps, which is one
        // merchant for this member.
        content.findViewById(R.id.merchant_tab_button_my_stamp).performClick();
        View tab = content.findViewById(R.id.content_main_fragment_container);
        Device.waitFor(() -> merchantRows(tab).size() == 1);
        assertEquals(List.of("Tea House (zh)\nCentral (zh)"), merchantRows(tab));
        // The setting is read with 0 as its default, so reading 0 would mean sync never stored it.
        assertEquals("stored one below the server's 10 days", 9,
                AppManager.getInstance(app).getIntPreferenceForKey("APP_SETTING_STAMP_REMINDER_DATE", 0));
    }

    @Test
    public void theStampReminderAlarmNotifiesOfStampsAboutToExpire() throws Exception {
        openShops("bob@example.com", "bob12345");
        // The stored setting shows that sync has finished, and the test then looks for the
        // reminder alarm among the scheduled ones.
        Device.waitFor(() -> AppManager.getInstance(app).getIntPreferenceForKey("APP_SETTING_STAMP_REMINDER_DATE", 0) == 9);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        // The alarm is picked by the receiver class its PendingIntent targets; if several match,
        // the last one scanned is kept.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (StampAlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                reminder = alarm;
            }
        }
        // send fires the PendingIntent as the alarm would, delivering its broadcast to
        // StampAlarmReceiver.
        reminder.operation.send();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Device.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Stamp reminder", shadowOf(notice).getContentTitle().toString());
        // Only the start of the text, which names the merchant, is checked.
        assertTrue(shadowOf(notice).getContentText().toString(),
                shadowOf(notice).getContentText().toString().startsWith("Your stamps at Juice Bar (zh)"));
    }

    @Test
    public void aGiftRedeemedAtTheBeaconWithEnoughStampsIsStoredOnTheServer() throws Exception {
        // Member 3 holds enough stamps for the gift, so the redeem button starts out enabled.
        ContentActivity content = openShops("carol@example.com", "carol123");
        bluetoothOn();
        MerchantDetailsActivity details = openMerchant(content, "Tea House (zh)\nCentral (zh)");
        MerchantGiftRedeemActivity gift = openGiftSlot(details);
        assertTrue(gift.findViewById(R.id.mer_gift_redeem_button_redeem).isEnabled());
        gift.findViewById(R.id.mer_gift_redeem_button_redeem).performClick();
        // As with stamps, redeeming waits for the beacon: minor 1 is reported to every ranging
        // notifier.
        inRange(1);
        assertEquals("The gift has been redeemed.", Device.dialogMessage());
        clickButton(AlertDialog.BUTTON_POSITIVE);
        String redeemed = ((TextView) gift.findViewById(R.id.mer_gift_redeem_text_redeem_date)).getText().toString();
        assertTrue(redeemed, redeemed.startsWith("Redeemed on "));
        assertFalse(gift.findViewById(R.id.mer_gift_redeem_button_redeem).isEnabled());
        JSONArray redeems = new JSONArray(ReplacementServer.table("gift_redeems"));
        assertEquals(1, redeems.length());
        assertEquals(3, redeems.optJSONObject(0).optInt("user_id"));
        assertEquals(51, redeems.optJSONObject(0).optInt("gift_id"));
        // The three stamps the gift needs are now at status 0 on the server, next to one
        // gift_redeems row for member 3 and gift 51.
        assertEquals(3, serverStamps(3, 41, 0));
    }

    @Test
    public void aGiftWithTooFewStampsShowsHowManyAreCollected() throws Exception {
        ContentActivity content = openShops("alice@example.com", "alice123");
        MerchantDetailsActivity details = openMerchant(content, "Tea House (zh)\nCentral (zh)");
        MerchantGiftRedeemActivity gift = openGiftSlot(details);
        // Member 1 holds 2 of the 3 stamps the gift needs, so the slot shows progress and the
        // button stays disabled.
        assertEquals("2 of 3 stamps collected",
                ((TextView) gift.findViewById(R.id.mer_gift_redeem_text_stamp_redeemed)).getText().toString());
        assertFalse(gift.findViewById(R.id.mer_gift_redeem_button_redeem).isEnabled());
    }

    @Test
    public void enteringAMerchantsRegionRaisesItsECouponNotice() throws Exception {
        // Started as a guest without opening the shops tab; only BLE support is set here, not the
        // adapter.
        start();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MyApplication application = (MyApplication) app;
        // The region uses the package name as its unique id and null identifiers, so any beacon
        // falls inside it.
        Region region = new Region(app.getPackageName(), null, null, null);
        application.didEnterRegion(region);
        Device.waitFor(() -> { // a scan cycle at a time, as the library reports (none while deals update)
            // The report sits inside the condition, so each looper pass comes with a fresh scan
            // cycle; polling stops as soon as any activity start is queued.
            application.didRangeBeaconsInRegion(List.of(beacon(3)), region);
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        // Device.next asserts that the activity started is the e-coupon notice.
        ECouponNotificationActivity notice = Device.next(ECouponNotificationActivity.class);
        assertEquals("You got a new e-coupon: Second juice half price (zh)",
                ((TextView) notice.findViewById(R.id.ecoupon_notification_text_message)).getText().toString());
    }

    // ---- the device and the user

    private ContentActivity start() {
        // MainActivity opens the splash screen, and skipping the splash leads to ContentActivity.
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.next(SplashActivity.class).findViewById(R.id.txt_skip).performClick();
        ContentActivity content = Device.next(ContentActivity.class);
        // The wait below requires the merchant with id 13, three districts and four categories to
        // be loaded in AppManager before any filter is opened.
        AppManager appManager = AppManager.getInstance(app);
        // the merchant filters offer the deal categories and districts the app has fetched
        Device.waitFor(() -> appManager.loadMerchantById(13) != null && appManager.getDealLocationList().size() == 3
                && appManager.getDealCategoryList().size() == 4);
        return content;
    }

    /** Starts the app, logs the member in as the login screen does, and taps "Shops". */
    private ContentActivity openShops(String email, String password) {
        ContentActivity content = start();
        // A null email skips both the login and the stamp-sync wait, leaving a guest.
        if (email != null) {
            AppManager appManager = AppManager.getInstance(app);
            appManager.memberLogin(email, password);
            Device.waitFor(appManager::checkMemberLogin);
            // A non-empty stamp merchant list shows that stamp sync has finished before the tab
            // opens, so the card and My Stamps use this member's data.
            Device.waitFor(() -> !AppManager.getInstance(app).loadMyStampMerchantList().isEmpty());
        }
        // The shops tab sits behind the gift menu button; it is ready once all three merchant rows
        // show.
        content.findViewById(R.id.main_menu_button_gift).performClick();
        View tab = content.findViewById(R.id.content_main_fragment_container);
        Device.waitFor(() -> merchantRows(tab).size() == 3);
        return content;
    }

    private MerchantDetailsActivity openMerchant(ContentActivity content, String row) {
        // Only rows currently laid out are searched, and the child index is passed as the
        // position; this equals the adapter position while the list's first row is at the top.
        AbsListView list = content.findViewById(R.id.merchants_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Device.texts(list.getChildAt(i)).contains(row)) {
                list.performItemClick(list.getChildAt(i), i, 0);
            }
        }
        return Device.next(MerchantDetailsActivity.class);
    }

    /** Taps the stamp tab of a merchant's details and returns what the card shows. */
    private static List<String> stampCard(MerchantDetailsActivity details) {
        TabLayout tabs = details.findViewById(R.id.tabs);
        // Details are ready once three tabs exist; tab 2 is the stamp card.
        Device.waitFor(() -> tabs.getTabCount() == 3);
        tabs.getTabAt(2).select();
        // The grid must have at least one child, so the returned texts include the cells.
        Device.waitFor(() -> details.findViewById(R.id.mer_stamp_grid_view) != null
                && ((AbsListView) details.findViewById(R.id.mer_stamp_grid_view)).getChildCount() > 0);
        return Device.texts(details.findViewById(R.id.fragment_container));
    }

    private static long stampDates(List<String> card) {
        // Counts texts made of exactly four, two and two digits joined by hyphens; labels such as
        // Cancelled or the campaign title do not count.
        return card.stream().filter(t -> t.matches("\\d{4}-\\d{2}-\\d{2}")).count();
    }

    /** Taps the gift slot of the stamp card (the third cell: 3 stamps buy the tea). */
    private MerchantGiftRedeemActivity openGiftSlot(MerchantDetailsActivity details) {
        stampCard(details);
        AbsListView grid = details.findViewById(R.id.mer_stamp_grid_view);
        // Position 2 is the third cell, which opens the gift screen instead of a stamp.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        return Device.next(MerchantGiftRedeemActivity.class);
    }

    private static List<String> merchantRows(View tab) {
        List<String> rows = new ArrayList<>();
        for (String text : Device.texts(tab)) {
            // Only merchant rows join two lines with a newline, so the tab's other texts are
            // dropped.
            if (text.contains("\n")) {
                rows.add(text);
            }
        }
        return rows;
    }

    private static void choose(String option) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        // Items are compared through String.valueOf, so an option matches only if its item's text
        // form equals it exactly.
        for (int i = 0; i < items.getCount(); i++) {
            if (option.equals(String.valueOf(items.getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                // An always-true condition just runs the main looper for 100 ms, letting the list
                // redraw after the choice.
                Device.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError(option + " not offered");
    }

    private void bluetoothOn() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Sets the BLE feature on the package manager and enables the default adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static void confirmCount(Activity redeem, String count) {
        ((EditText) redeem.findViewById(R.id.beacon_detect_stamp_count)).setText(count);
        redeem.findViewById(R.id.beacon_detect_stampcount_confirm).performClick();
    }

    private static Beacon beacon(int minor) {
        // id2 is fixed at 1 and id3 takes the minor; an RSSI of -30 against a measured power of
        // -59 puts the beacon within a metre by the library's distance estimate.
        return new Beacon.Builder().setId1(BEACON_UUID).setId2("1").setId3(String.valueOf(minor))
                .setTxPower(-59).setRssi(-30).build();
    }

    /** The beacon library ranges the merchant's beacon, held next to the phone. */
    private void inRange(int minor) {
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        // The app must have started ranging first; until then there is no region to report to.
        Device.waitFor(() -> !manager.getRangedRegions().isEmpty());
        // the library reports once per region (regions are told apart by their unique id)
        for (Region region : new LinkedHashSet<>(manager.getRangedRegions())) {
            // Regions and notifiers are both copied, so a notifier that stops ranging or removes
            // itself during the callback cannot disturb the loops.
            for (RangeNotifier notifier : new ArrayList<>(manager.getRangingNotifiers())) {
                notifier.didRangeBeaconsInRegion(List.of(beacon(minor)), region);
            }
        }
    }

    private static void clickButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Runs the looper once so the click's effects land before the next step.
        Device.waitFor(() -> true);
    }

    /** The member's stamps of a campaign with a status, as the server holds them. */
    private static int serverStamps(int userId, int campaignId, int status) throws Exception {
        // Counts rows that match user, campaign and status; optInt reads a missing field as 0, so
        // a row without a status counts as status 0.
        JSONArray stamps = new JSONArray(ReplacementServer.table("stamps"));
        int count = 0;
        for (int i = 0; i < stamps.length(); i++) {
            JSONObject stamp = stamps.optJSONObject(i);
            if (stamp.optInt("user_id") == userId && stamp.optInt("campaign_id") == campaignId
                    && stamp.optInt("status") == status) {
                count++;
            }
        }
        return count;
    }
}
