/*
 * Robolectric tests for mobile payment, run as a logged-in member, that check the screens against
 * the replacement server's tables and socket events. A scan is simulated by reading BarcodeView's
 * private callback field through reflection and calling it with a QR JSON text. Payment-password
 * screens are driven by typing into their fields. Stripe.setPaidForTests switches the billing
 * answer, and the @After method sets it back to unpaid so no test inherits a paid state. Helpers
 * walk view trees: row() finds a list row, texts() gathers the texts of views with one id, and
 * textView() finds a single label. serverRow() reads one server row as JSON.
 */
package com.lanvizo.groupbuyer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.stripe.android.Stripe;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

/**
 * Mobile payment, driven from the launcher as a member: the payment tab's shop
 * list, search and detail, paying a scanned code, the payment password and the member's records.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MobilePaymentJobsTest {

    /**
     * AppManager singleton for the application prepared in setUp.
     */
    private AppManager appManager;

    @Before
    public void setUp() throws Exception {
        appManager = AppManager.getInstance(Device.prepare());
    }

    @After
    public void billingAnswersUnpaidAgain() {
        // Only the card test sets paid, and this resets it after every test, whatever the outcome.
        Stripe.setPaidForTests(false);
    }

    @Test
    public void payingAChosenShopByScanningItsCodeIsRecordedByTheServer() throws Exception {
        ContentActivity content = startAsAlice();
        View main = shopList(content);
        // The pay button on the shop's row, not the row itself, opens the scanner.
        row(main, "Noodle Bar (zh)").findViewById(R.id.pay_btn).performClick();

        // The scanned code names the transaction T1001 at shop 1001 of company 2001. The server
        // answers with that transaction's amount.
        PaymentDetailActivity detail = scan(content, "T1001", "1001", "2001");
        // The amount appears once the detail has loaded the transaction from the server.
        Device.waitFor(() -> Device.texts(detail.getWindow().getDecorView()).contains("$120"));
        assertTrue(Device.texts(detail.getWindow().getDecorView()).containsAll(List.of("Noodle Bar (zh)", "Table 5")));
        detail.findViewById(R.id.btnNext).performClick();
        // The password screen has no button press here. Setting the six digits is enough for the
        // flow to go on to the result screen.
        PaymentPasswordConfirmActivity password = Device.next(PaymentPasswordConfirmActivity.class);
        ((EditText) password.findViewById(R.id.confirm_pw)).setText("123456");

        PaymentResultActivity result = Device.next(PaymentResultActivity.class);
        assertTrue(Device.texts(result.getWindow().getDecorView()).containsAll(
                List.of("Payment complete", "$120", "Noodle Bar (zh)", "(Group dollars used: 20)")));
        JSONObject paid = serverRow("transactions", "transaction_number", "T1001");
        assertEquals(1, paid.getInt("status"));
        assertEquals(1, paid.getInt("member_id"));
        // The member's stored group-dollar balance after the 20 shown as used.
        assertEquals(480, serverRow("members", "id", "1").getInt("group_dollar"));
        // The test waits for all four socket events, then checks their exact order, from
        // encryption to leaving the transaction's room.
        Device.waitFor(() -> ReplacementServer.socketEvents().size() == 4);
        assertEquals(List.of("encrypt-message:T1001", "client-message:T1001", "payment-success-message:T1001",
                "leave-room:T1001"), ReplacementServer.socketEvents());
    }

    @Test
    public void theTabbedScreensPaymentPageListsTheServersShops() throws Exception {
        // Called before the app starts, ahead of opening the tabbed screen from the side menu.
        Device.allowEmbeddedActivities();
        ContentActivity content = startAsAlice();
        Device.tapSideMenu(content, content.getString(R.string.SIDE_MENU_INFORMATION));
        InformationMainActivity tabs = Device.next(InformationMainActivity.class);
        // The options-menu item with id about opens PaymentMainActivity.
        shadowOf(tabs).clickMenuItem(R.id.about);

        PaymentMainActivity payment = Device.next(PaymentMainActivity.class);
        View main = payment.findViewById(R.id.viewpager);
        Device.waitFor(() -> Device.texts(main).contains("Noodle Bar (zh)"));
        assertEquals(2, ((android.support.design.widget.TabLayout) payment.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void aWrongPaymentPasswordIsRefusedAndTheTransactionStaysOpen() throws Exception {
        ContentActivity content = startAsAlice();
        shopList(content);
        // The header's payment button selects the scan tab, where the scanner view lives.
        content.findViewById(R.id.header_button_payment).performClick(); // the scan tab

        PaymentDetailActivity detail = scan(content, "T1002", "1002", "2002");
        Device.waitFor(() -> Device.texts(detail.getWindow().getDecorView()).contains("$55.5"));
        detail.findViewById(R.id.btnNext).performClick();
        PaymentPasswordConfirmActivity password = Device.next(PaymentPasswordConfirmActivity.class);
        ((EditText) password.findViewById(R.id.confirm_pw)).setText("654321");

        assertEquals("The payment password is not correct.", Device.dialogMessage());
        // The error dialog's title carries the server's error code.
        assertEquals("Error: 040502", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The password screen stays open so the member can try again.
        assertFalse(password.isFinishing());
        assertEquals(0, serverRow("transactions", "transaction_number", "T1002").getInt("status"));
        // The transaction stays at status 0, and no fail event is sent.
        assertFalse(ReplacementServer.socketEvents().contains("payment-fail-message:T1002"));
    }

    @Test
    public void aShopsDetailComesFromTheServerAndItsPayButtonOpensTheScanner() {
        ContentActivity content = startAsAlice();
        // Tapping the whole row, not its pay button, opens the shop detail.
        row(shopList(content), "Green Grocer (zh)").performClick();

        PaymentShopDetailActivity shop = Device.next(PaymentShopDetailActivity.class);
        View screen = shop.getWindow().getDecorView();
        Device.waitFor(() -> Device.texts(screen).contains("2 Main Street (zh)"));
        // The detail shows the name, the phone and the promotion link from the server.
        assertTrue(Device.texts(screen).containsAll(List.of("Green Grocer (zh)", "39001002",
                "http://127.0.0.1:18080/static/promotion.html")));
        // The image layout holds one child per image the server lists, two here.
        assertEquals(2, ((ViewGroup) shop.findViewById(R.id.shop_info_layout_image)).getChildCount());

        shop.findViewById(R.id.mobilepaybutton).performClick();
        ContentActivity payTab = Device.next(ContentActivity.class);
        // The pay button returns to a ContentActivity, and the test waits until its barcode
        // scanner is on screen.
        Device.waitFor(() -> payTab.findViewById(R.id.barcode_scanner) != null
                && payTab.findViewById(R.id.barcode_scanner).isShown());
    }

    @Test
    public void shopSearchFiltersByCategoryAndAreaOnTheServer() {
        ContentActivity content = startAsAlice();
        // The restaurant category button opens the search screen with that category chosen.
        shopList(content).findViewById(R.id.cat_restaurant).performClick();

        PaymentShopSearchActivity search = Device.next(PaymentShopSearchActivity.class);
        View results = search.findViewById(R.id.recycler_view);
        Device.waitFor(() -> Device.texts(results).contains("Tea Shop (zh)"));
        // The four restaurant shops in the order the server returns them.
        assertEquals(List.of("Noodle Bar (zh)", "Bakery (zh)", "Sushi Spot (zh)", "Tea Shop (zh)"),
                texts(results, R.id.shop_name));
        assertEquals(List.of("Restaurant (zh)"), texts(search.getWindow().getDecorView(), R.id.category_text));

        search.findViewById(R.id.selection_district).performClick();
        View panel = search.findViewById(R.id.selection);
        Device.waitFor(() -> Device.texts(panel).contains("Kowloon (zh)"));
        // Tapping the region's own label selects the whole region rather than one district.
        textView(panel, "Kowloon (zh)").performClick(); // the whole region
        panel.findViewById(R.id.confirm_btn).performClick();

        // The list reloads after confirming, so the test waits until a shop outside the region
        // drops out.
        Device.waitFor(() -> !Device.texts(results).contains("Tea Shop (zh)"));
        assertEquals(List.of("Bakery (zh)", "Sushi Spot (zh)"), texts(results, R.id.shop_name));
        assertEquals(List.of("Kowloon (zh)"), texts(search.getWindow().getDecorView(), R.id.district_text));
    }

    @Test
    public void theChangedPaymentPasswordIsStoredOnTheServer() throws Exception {
        FragmentContainerActivity page = openFromProfile(startAsAlice(), R.id.ll_change_payment_password,
                FragmentContainerActivity.class);
        // Each step shows its prompt only after the previous entry is accepted, so each typing
        // waits on the next prompt's string.
        type(page, R.id.current_pw, "123456");
        Device.waitFor(() -> Device.texts(page.getWindow().getDecorView()).contains(
                page.getString(R.string.payment_password_new)));
        type(page, R.id.confirm_pw, "111222");
        Device.waitFor(() -> Device.texts(page.getWindow().getDecorView()).contains(
                page.getString(R.string.payment_password_new_confirm)));
        // The new password is typed a second time, to confirm it.
        type(page, R.id.confirm_pw, "111222");

        // The screen finishes on success, and a toast reports it.
        Device.waitFor(page::isFinishing);
        assertEquals(page.getString(R.string.payment_password_update_success), ShadowToast.getTextOfLatestToast());
        // The server stores the new payment password as plain digits.
        assertEquals("111222", serverRow("members", "id", "1").getString("payment_pwd"));
    }

    @Test
    public void aTooShortOrUnconfirmedPaymentPasswordIsNotSent() throws Exception {
        FragmentContainerActivity page = openFromProfile(startAsAlice(), R.id.ll_change_payment_password,
                FragmentContainerActivity.class);
        // With only three digits, submitting shows the password prompt again as a dialog instead
        // of sending.
        type(page, R.id.current_pw, "123");
        page.findViewById(R.id.current_pw_button_submit).performClick();
        assertEquals(page.getString(R.string.payment_password), Device.dialogMessage());

        type(page, R.id.current_pw, "123456");
        Device.waitFor(() -> Device.texts(page.getWindow().getDecorView()).contains(
                page.getString(R.string.payment_password_new)));
        type(page, R.id.confirm_pw, "111222");
        Device.waitFor(() -> Device.texts(page.getWindow().getDecorView()).contains(
                page.getString(R.string.payment_password_new_confirm)));
        // A confirmation different from the new password shows the mismatch dialog.
        type(page, R.id.confirm_pw, "333444");
        assertEquals(page.getString(R.string.payment_password_new_confirm_error), Device.dialogMessage());
        // Pressing the dialog's positive button returns to the first step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Device.waitFor(() -> page.findViewById(R.id.current_pw) != null); // back to the current password
        // The stored password is still the original one, so nothing was sent.
        assertEquals("123456", serverRow("members", "id", "1").getString("payment_pwd"));
    }

    @Test
    public void addingACardFailsWhileTheBillingServiceAnswersUnpaid() throws Exception {
        FragmentContainerActivity wallet = openFromProfile(startAsAlice(), R.id.ll_creditcard,
                FragmentContainerActivity.class);
        // Card 4242 is the member's existing default card, and the wallet is checked once it
        // shows.
        Device.waitFor(() -> Device.texts(wallet.getWindow().getDecorView()).contains("4242"));

        enterCard(wallet, "5555 5555 5555 4444");
        assertEquals("Card payments are not available here: no card is charged.", Device.dialogMessage());
        // The cards table still has its single row, so no card was added.
        assertEquals(1, new JSONArray(ReplacementServer.table("cards")).length());
    }

    @Test
    public void aDefaultCardAloneIsNotShownAsNoPaymentMethod() {
        FragmentContainerActivity wallet = openFromProfile(startAsAlice(), R.id.ll_creditcard,
                FragmentContainerActivity.class);
        Device.waitFor(() -> Device.texts(wallet.getWindow().getDecorView()).contains("4242"));
        // With only a default card, the "no payment method" layout stays hidden.
        assertFalse(wallet.findViewById(R.id.no_payment_method_layout).isShown());
    }

    @Test
    public void aPaidCardIsStoredThenMadeTheDefaultAndTheOldCardDeleted() throws Exception {
        FragmentContainerActivity wallet = openFromProfile(startAsAlice(), R.id.ll_creditcard,
                FragmentContainerActivity.class);
        Device.waitFor(() -> Device.texts(wallet.getWindow().getDecorView()).contains("4242"));
        // Billing answers paid from here on. The @After method resets this.
        Stripe.setPaidForTests(true); // back to unpaid after each test
        enterCard(wallet, "5555 5555 5555 4444");

        // After the card is added, the card list opens as a new FragmentContainerActivity.
        FragmentContainerActivity list = Device.next(FragmentContainerActivity.class);
        View other = list.findViewById(R.id.other_payment_method_list);
        Device.waitFor(() -> Device.texts(other).contains("4444"));
        JSONObject added = serverRow("cards", "last4", "4444");
        assertEquals("cus_alice01", added.getString("cust_id"));
        // The new card belongs to the member's billing customer and is not yet the default.
        assertFalse(added.getBoolean("default"));

        // Tapping the row's default control makes 4444 the default, both on screen and on the
        // server.
        row(other, "4444").findViewById(R.id.layout_default).performClick();
        Device.waitFor(() -> Device.texts(list.findViewById(R.id.default_layout)).contains("4444"));
        assertTrue(serverRow("cards", "last4", "4444").getBoolean("default"));

        row(other, "4242").findViewById(R.id.layout_delete).performClick();
        // Deleting the old card removes it from the screen and the server, leaving only 4444.
        Device.waitFor(() -> !Device.texts(list.getWindow().getDecorView()).contains("4242"));
        JSONArray cards = new JSONArray(ReplacementServer.table("cards"));
        assertEquals(1, cards.length());
        assertEquals("4444", cards.getJSONObject(0).getString("last4"));
    }

    @Test
    public void transactionHistoryIsPagedAsTheServerPagesItAndShowsADetail() {
        TransactionHistoryActivity history = openFromProfile(startAsAlice(), R.id.ll_transaction_history,
                TransactionHistoryActivity.class);
        View list = history.findViewById(R.id.transaction_list_view);
        // The first page holds ten transactions, newest first.
        Device.waitFor(() -> texts(list, R.id.transaction_row_info).size() == 10);
        assertEquals(List.of("Transaction no.:T0903", "Transaction no.:T0902", "Transaction no.:T0901"),
                texts(list, R.id.transaction_row_info).subList(0, 3));

        // Scrolling to the end loads the next page, which adds one more row, for 11 in all.
        swipeUp(list);
        Device.waitFor(() -> texts(list, R.id.transaction_row_info).contains("Transaction no.:T0801"));
        assertEquals(11, texts(list, R.id.transaction_row_info).size());

        // Tapping a row shows its detail in the transaction container of the same activity.
        row(list, "Transaction no.:T0903").performClick();
        View detail = history.findViewById(R.id.transaction_container);
        Device.waitFor(() -> Device.texts(detail).contains("Void no.: V0903"));
        assertTrue(Device.texts(detail).containsAll(List.of("Transaction no.: T0903", "Status: Void",
                "Shop: Flower Shop (zh)", "Voided by: Staff S02")));
    }

    @Test
    public void aSecondTransactionTappedRightAfterTheFirstOpensOnTop() {
        TransactionHistoryActivity history = openFromProfile(startAsAlice(), R.id.ll_transaction_history,
                TransactionHistoryActivity.class);
        View list = history.findViewById(R.id.transaction_list_view);
        Device.waitFor(() -> texts(list, R.id.transaction_row_info).size() == 10);
        row(list, "Transaction no.:T0903").performClick();
        // The second tap comes before the first detail shows, and its detail must end up on top.
        row(list, "Transaction no.:T0902").performClick();
        View detail = history.findViewById(R.id.transaction_container);
        Device.waitFor(() -> Device.texts(detail).contains("Transaction no.: T0902"));

        // Popping the back stack once must bring back the first detail, which shows both taps were
        // stacked.
        history.getFragmentManager().popBackStackImmediate(); // back, as Activity.onBackPressed does it
        Device.waitFor(() -> Device.texts(detail).contains("Transaction no.: T0903"));
    }

    @Test
    public void rebatesAreListedByDayAndADaysDetailComesFromTheServer() throws Exception {
        // The loop adds ten rebate rows, for day = 10 to 19, each of 0.5 for member 1 with
        // created_at "@-10d" through "@-19d".
        for (int day = 10; day < 20; day++) {
            ReplacementServer.addRow("rebates", "{\"mem_id\": 1, \"friend_id\": 3, \"type\": \"1\", \"friend_type\": \"1\","
                    + " \"amount\": 0.5, \"created_at\": \"@-" + day + "d\", \"status\": \"1\"}");
        }
        RebateTransactionActivity rebates = openFromProfile(startAsAlice(), R.id.ll_rebate_history,
                RebateTransactionActivity.class);
        View list = rebates.findViewById(R.id.rebate_list_view);
        // The first page shows ten day totals, and the first three are compared in order.
        Device.waitFor(() -> texts(list, R.id.rebate_row_amount).size() == 10);
        assertEquals(List.of("$3", "$3.7", "$0.5"), texts(list, R.id.rebate_row_amount).subList(0, 3));

        swipeUp(list);
        // Scrolling to the end loads the remaining day totals, for 12 in all.
        Device.waitFor(() -> texts(list, R.id.rebate_row_amount).size() == 12);

        row(list, "$3.7").performClick();
        View detail = rebates.findViewById(R.id.rebate_container);
        Device.waitFor(() -> Device.texts(detail).contains("$2.5"));
        // The day's detail lists its entries. For example, 2.5 + 1.2 gives the $3.7 total of the
        // tapped row.
        assertEquals(List.of("$2.5", "$1.2"), texts(detail, R.id.rebate_row_amount));
        assertTrue(Device.texts(detail).contains(rebates.getString(R.string.REBATE_TRANSACTION_FRIEND)));
    }

    // ---- helpers

    private static ContentActivity startAsAlice() {
        return Device.startAsMember("alice@example.com", "alice123");
    }

    /** The payment tab, once the server's shops are listed. */
    private static View shopList(ContentActivity content) {
        View main = content.findViewById(R.id.content_main_fragment_container);
        // The shop list is ready once a known shop name appears in the main fragment container.
        Device.waitFor(() -> Device.texts(main).contains("Noodle Bar (zh)"));
        return main;
    }

    /** The row of a list (the child of the RecyclerView or ListView) that shows the text. */
    private static View row(View root, String text) {
        // The search is depth-first, using each child's texts. Inside a RecyclerView or
        // AbsListView the matching child is the row. Inside any other group the search goes down
        // into the first matching child only, so that branch alone is searched. For example,
        // row(shopList, "Noodle Bar (zh)") goes down through the container to the list and returns
        // its row.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (Device.texts(child).contains(text)) {
                    return root instanceof android.support.v7.widget.RecyclerView
                            || root instanceof android.widget.AbsListView ? child : row(child, text);
                }
            }
        }
        // If no row shows the text, the test fails with that text in the message.
        throw new AssertionError("no row shows " + text);
    }

    /** The camera reads a shop's payment QR code: the app's own barcode callback gets its text. */
    private static PaymentDetailActivity scan(Activity activity, String txn, String shop, String company)
            throws Exception {
        // BarcodeView keeps the decode callback in a private field, so it is read through
        // reflection.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        // The test waits until the scanner is on screen and decoding has registered a callback.
        // Before that, there is nothing to deliver a result to.
        Device.waitFor(() -> {
            CompoundBarcodeView view = activity.findViewById(R.id.barcode_scanner);
            try {
                return view != null && view.isShown() && callback.get(view.getBarcodeView()) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        CompoundBarcodeView view = activity.findViewById(R.id.barcode_scanner);
        // The QR text is the JSON the app expects from a payment code, with the transaction number
        // and the shop and company ids filled in.
        String qr = "{\"from\":\"transactionCreate\",\"status\":\"1\",\"data\":{\"transaction_number\":\"" + txn
                + "\",\"shop_id\":\"" + shop + "\",\"company_id\":\"" + company + "\"}}";
        ((BarcodeCallback) callback.get(view.getBarcodeView()))
                .barcodeResult(new BarcodeResult(new Result(qr, null, null, BarcodeFormat.QR_CODE), null));
        return Device.next(PaymentDetailActivity.class);
    }

    /** Opens the profile tab and taps one of its entries. */
    private static <T extends Activity> T openFromProfile(ContentActivity content, int entry, Class<T> opened) {
        content.findViewById(R.id.main_menu_button_profile).performClick();
        // The profile tab's entries appear after the tab is shown, so the test waits for the entry
        // before tapping it.
        Device.waitFor(() -> content.findViewById(entry) != null);
        content.findViewById(entry).performClick();
        return Device.next(opened);
    }

    /** Types into an EditText of the screen. */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The user swipes a pull-to-refresh list up from a row in its middle, to its end. */
    private static void swipeUp(View list) {
        // One gesture moves up from the middle laid-out row's center by 30% of the list's height.
        // For example, a 1000-pixel list gives a 300-pixel swipe in five moves 10 ms apart, with
        // the up event at 60 ms. The list needs at least one laid-out row.
        long t = SystemClock.uptimeMillis();
        ListView rows = ((PullToRefreshListView) list).getRefreshableView();
        View row = rows.getChildAt(rows.getChildCount() / 2);
        float x = list.getWidth() / 2f;
        // The row's center is moved into the list's coordinates by adding the refreshable view's
        // top.
        float from = rows.getTop() + row.getTop() + row.getHeight() / 2f;
        float to = from - list.getHeight() * 0.3f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 5, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, to, 0));
    }

    /** The card reader (card.io, a device) hands back the card the user entered on the add-card form. */
    private static void enterCard(FragmentContainerActivity wallet, String number) {
        // The header button opens the add-card form, and its card layout starts the card reader.
        wallet.findViewById(R.id.header_button_payment).performClick();
        Device.waitFor(() -> wallet.findViewById(R.id.creditcard_layout) != null);
        wallet.findViewById(R.id.creditcard_layout).performClick();
        // The reader's intent is answered with RESULT_OK and a card for the given number, with
        // expiry 12/2040 and CVV 123.
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(wallet).receiveResult(reader, Activity.RESULT_OK, new Intent().putExtra(
                CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard(number, 12, 2040, "123", null)));
    }

    /** The TextView under a view that shows the text, or null. */
    private static View textView(View root, String text) {
        // The first TextView in depth-first order whose whole text equals the given text.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = textView(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown texts of the views with an id, in layout order. */
    private static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE (INVISIBLE or GONE) is skipped along with all its children,
        // so only shown texts are collected.
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Only TextViews whose id matches add their text, in depth-first layout order.
        if (root.getId() == id && root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return texts;
    }

    /** A row of the server's state. */
    private static JSONObject serverRow(String table, String field, String value) throws Exception {
        // ReplacementServer.row gives the first matching row's JSON text, or null. The test fails
        // with the table, field and value when the row is missing.
        String row = ReplacementServer.row(table, field, value);
        if (row == null) {
            throw new AssertionError("the server has no " + table + " row with " + field + "=" + value);
        }
        return new JSONObject(row);
    }
}
