/*
 * Drives the wallet and friends screens end to end under Robolectric. Each test resets the
 * replacement server and prepares the device, logs a seeded member in, opens a screen with the
 * taps a user makes, and then waits on rendered text, toasts or server tables. Device supplies the
 * looper waiting and view-text helpers. openProfile, openRecharge and openFriends reach the
 * screens, and hasRow reads back the JSON tables the server kept. Steps must run in order, because
 * each open helper waits for the views the next step clicks.
 */
package com.lanvizo.groupbuyer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;


import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

/**
 * The group-dollar wallet (balance, records, recharge by code) and the friends
 * (lists, pending requests and answers, add by search, invite from the phone book, Facebook
 * friends), each driven from the screen the app opens for it, with the server answering.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class FriendsAndWalletJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Device.prepare must run first: it resets the server tables to their seed, so any row
        // hasRow finds was written by the current test.
        app = Device.prepare();
        // Needed before openFriends: the friends tab embeds FriendMainActivity's window through
        // LocalActivityManager, whose launch otherwise hits a framework check this SDK level
        // cannot satisfy under Robolectric.
        Device.allowEmbeddedActivities();
    }

    @Test
    public void profileShowsTheBalanceAndGroupDollarOpensTheServerRecords() {
        ContentActivity content = Device.startAsMember("alice@example.com", "alice123");
        View main = openProfile(content);
        // The seeded balance is 500; the recharge test below expects 600 after one code, so the
        // two numbers move together.
        Device.waitFor(() -> Device.texts(main).contains("HK$ 500"));

        content.findViewById(R.id.groupdollar_layout).performClick();
        FragmentContainerActivity records = Device.next(FragmentContainerActivity.class);
        View list = records.findViewById(R.id.fragment_container);
        // The recharge-code entry appearing shows the records reply has been drawn; only then are
        // order and amounts checked.
        Device.waitFor(() -> Device.texts(list).contains("Code WELCOME300 (zh)"));
        List<String> shown = Device.texts(list);
        // Each label is located by indexOf in the flattened list, whose order is layout order
        // because Device.texts walks depth first; newest first means refund, then deal purchase,
        // then recharge.
        assertTrue("newest first: " + shown, shown.indexOf("Refund (zh)") < shown.indexOf("Deal purchase (zh)")
                && shown.indexOf("Deal purchase (zh)") < shown.indexOf("Recharge (zh)"));
        // Amounts are shown with two decimals, a debit carrying its minus sign (-68.00) and a
        // credit without one (268.00).
        assertTrue(shown.toString(), shown.contains("-68.00") && shown.contains("268.00"));
    }

    @Test
    public void rechargeCodeRaisesTheBalanceShownInTheProfile() {
        ContentActivity content = Device.startAsMember("alice@example.com", "alice123");
        openProfile(content);
        FragmentContainerActivity recharge = openRecharge(content);

        ((EditText) recharge.findViewById(R.id.groupdollar_recharge_text_code)).setText("GD100");
        // The server's answer comes back in the result window, not a toast, so the test waits for
        // that window to become visible.
        recharge.findViewById(R.id.groupdollar_recharge_button_submit).performClick();
        View result = recharge.findViewById(R.id.groupdollar_recharge_layout_result_window);
        Device.waitFor(() -> result.getVisibility() == View.VISIBLE);
        // Device.texts skips hidden views, so only the window's message and its Confirm button are
        // listed.
        assertEquals(List.of("Recharge succeeded.", "Confirm"), Device.texts(result));

        // Back closes the recharge screen; the test then reloads the profile with a pull-down
        // gesture so the balance shows 500 + 100 = 600.
        recharge.onBackPressed();
        View main = content.findViewById(R.id.content_main_fragment_container);
        pullDown(content.findViewById(R.id.profile_view));
        Device.waitFor(() -> Device.texts(main).contains("HK$ 600"));
    }

    @Test
    public void rechargeRefusesAnEmptyCodeAndShowsTheServerMessageForAnUnknownOne() {
        ContentActivity content = Device.startAsMember("alice@example.com", "alice123");
        openProfile(content);
        FragmentContainerActivity recharge = openRecharge(content);
        EditText code = recharge.findViewById(R.id.groupdollar_recharge_text_code);
        View result = recharge.findViewById(R.id.groupdollar_recharge_layout_result_window);

        // A whitespace-only code is refused on the click itself: the toast is asserted at once,
        // without waitFor, so this check must not wait for any request.
        code.setText("  ");
        recharge.findViewById(R.id.groupdollar_recharge_button_submit).performClick();
        assertEquals("Please enter a recharge code.", ShadowToast.getTextOfLatestToast());

        code.setText("NOSUCHCODE");
        recharge.findViewById(R.id.groupdollar_recharge_button_submit).performClick();
        // An unknown code does reach the server, so this time the test waits for the result window
        // and expects the server's message in it.
        Device.waitFor(() -> result.getVisibility() == View.VISIBLE);
        assertEquals(List.of("This group dollar code is not valid.", "Confirm"), Device.texts(result));
    }

    @Test
    public void friendsTabsShowTheServerFriendsAndPendingRequests() {
        ContentActivity content = Device.startAsMember("alice@example.com", "alice123");
        View friends = openFriends(content);
        Device.waitFor(() -> Device.texts(friends).contains("Carol"));
        // The pending requester's absence from the first tab shows that friends and requests are
        // kept apart; tab positions are zero-based, so 2 is the third tab.
        assertTrue(Device.texts(friends).toString(), !Device.texts(friends).contains("Bob"));

        selectTab(friends, 2);
        Device.waitFor(() -> Device.texts(friends).contains("Bob"));
    }

    @Test
    public void acceptingAPendingRequestMakesBothMembersFriends() throws Exception {
        ContentActivity content = Device.startAsMember("alice@example.com", "alice123");
        View friends = openFriends(content);
        selectTab(friends, 2);
        Device.waitFor(() -> Device.texts(friends).contains("Bob"));

        // After this accept the empty-list view appears, so this is the only pending row and
        // findViewById returns its button.
        friends.findViewById(R.id.acceptBtn).performClick();
        Device.waitFor(() -> "You are now friends.".equals(ShadowToast.getTextOfLatestToast()));
        Device.waitFor(() -> friends.findViewById(R.id.no_record_view).getVisibility() == View.VISIBLE);
        // The friendship is written as member 2 with friend 1, and the request row for member 2
        // now has status "1".
        assertTrue(hasRow("friends", "mem_id", 2, "friend_id", 1));
        assertTrue(hasRow("friend_requests", "mem_id", 2, "status", "1"));

        // Tab 1 now lists the former requester, read back from the server.
        selectTab(friends, 1);
        Device.waitFor(() -> Device.texts(friends).contains("Bob"));
    }

    @Test
    public void addFriendBySearchSendsARequestTheServerKeeps() throws Exception {
        // A different seeded member logs in here; the server rows asserted below carry mem_id 2
        // for that member.
        ContentActivity content = Device.startAsMember("bob@example.com", "bob12345");
        openFriends(content).findViewById(R.id.add_friend_btn).performClick();
        FriendAddActivity add = Device.next(FriendAddActivity.class);

        EditText search = add.findViewById(R.id.et_search);
        search.setText("carol@example.com");
        // The search is triggered by the Enter key event on the field, with no button tap.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        View result = add.findViewById(R.id.search_result);
        Device.waitFor(() -> Device.texts(result).contains("Carol"));

        add.findViewById(R.id.addBtn).performClick();
        Device.waitFor(() -> "Your friend request has been sent.".equals(ShadowToast.getTextOfLatestToast()));
        // After sending, the search result row shows Pending, and the server holds a request from
        // member 2 to member 3.
        assertTrue(Device.texts(result).toString(), Device.texts(result).contains("Pending"));
        assertTrue(hasRow("friend_requests", "mem_id", 2, "friend_id", 3));
    }

    @Test
    public void phoneBookInviteMarksFriendsAndListsOtherMobiles() {
        // The provider must be registered under the contacts authority before the app starts, so
        // that the invite screen's contacts query reaches PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        ContentActivity content = Device.startAsMember("alice@example.com", "alice123");
        // The title is read from the app's own string resource, so the match follows whatever the
        // side menu shows.
        Device.tapSideMenu(content, content.getString(R.string.send_invite));
        Device.waitFor(() -> content.findViewById(R.id.phoneBook_invite) != null);
        content.findViewById(R.id.phoneBook_invite).performClick();
        FriendListInviteActivity invite = Device.next(FriendListInviteActivity.class);

        View list = invite.findViewById(R.id.recycler_view);
        // The list counts as ready once exactly two rows show. Four phone-book rows become two:
        // both spellings of one number form a single entry, and the row labelled Office is not
        // listed.
        Device.waitFor(() -> list.getVisibility() == View.VISIBLE && Device.texts(list).size() == 2);
        assertEquals(List.of("Carol Wong -- 0", "Dan Ho -- 1"), Device.texts(list));
    }

    @Test
    public void facebookFriendsWithoutAFacebookLoginAskForItAndClose() {
        Device.startAsMember("alice@example.com", "alice123");
        // The Facebook screen is built directly; the member is logged in to the app but has no
        // Facebook login.
        Activity facebook = Robolectric.buildActivity(FriendFacebookActivity.class).setup().get();

        AlertDialog alert = null;
        // Every shown dialog is scanned, and the last AlertDialog with the expected message is
        // kept, so a dialog shown later cannot hide it.
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && "Please log in with Facebook first."
                    .equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))) {
                alert = (AlertDialog) shown;
            }
        }
        assertNotNull("the app asks for a Facebook login", alert);
        // Answering the prompt makes the screen finish; waitFor runs the looper until isFinishing
        // turns true.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(facebook::isFinishing);
    }

    /** The phone book as a device holds it: one number a row, in the forms people type them. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query returns the same four rows, with a name column and a number column,
            // whatever the uri, projection, selection or sort order.
            MatrixCursor rows = new MatrixCursor(new String[] {ContactsContract.Contacts.DISPLAY_NAME, Phone.NUMBER});
            rows.addRow(new Object[] {"Carol Wong", "+852 9345-6789"});
            rows.addRow(new Object[] {"Dan Ho", "6123 4567"});
            // The same person and the same digits as the row above, typed without the space.
            rows.addRow(new Object[] {"Dan Ho", "61234567"});
            rows.addRow(new Object[] {"Office", "2345 6789"});
            return rows;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports a successful start, so the provider is kept for queries.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns no uri, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static View openProfile(ContentActivity content) {
        content.findViewById(R.id.main_menu_button_profile).performClick();
        View main = content.findViewById(R.id.content_main_fragment_container);
        // Waits for the redeem entry because openRecharge clicks it next; returns the main
        // container so callers can read the balance in it.
        Device.waitFor(() -> content.findViewById(R.id.ll_redeem_groupdollar) != null);
        return main;
    }

    /** A finger pulls the view down from its top and lets go. */
    private static void pullDown(View view) {
        // All events share one down time and event time; only the coordinates change along the
        // gesture.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 10, 0));
        // Moves run from y 60 to 3960 in 50-pixel steps, 79 events, before release at 4000, so the
        // view sees a gradual drag rather than a single jump.
        for (int y = 60; y <= 4000; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 200, 4000, 0));
    }

    private static FragmentContainerActivity openRecharge(ContentActivity content) {
        content.findViewById(R.id.ll_redeem_groupdollar).performClick();
        return Device.next(FragmentContainerActivity.class);
    }

    /** Opens the friends tab: FriendMainActivity's window, which FriendMenuFragment embeds. */
    private static View openFriends(ContentActivity content) {
        content.findViewById(R.id.main_menu_button_friend).performClick();
        // The fragment is looked up by its class name used as tag, and both the fragment and its
        // view must exist before the embedded friends window can be searched.
        Device.waitFor(() -> content.getFragmentManager().findFragmentByTag(FriendMenuFragment.class.getName()) != null
                && content.getFragmentManager().findFragmentByTag(FriendMenuFragment.class.getName()).getView() != null);
        return content.getFragmentManager().findFragmentByTag(FriendMenuFragment.class.getName()).getView();
    }

    private static void selectTab(View friends, int position) {
        ((TabLayout) friends.findViewById(R.id.tabs)).getTabAt(position).select();
    }

    /**
     * Scans the server table for a row holding both key/value pairs. Values are compared as
     * strings through String.valueOf and optString, so 2 matches a JSON number 2 and "1" matches a
     * status of "1"; a missing key reads as an empty string.
     */
    private static boolean hasRow(String table, String key1, Object value1, String key2, Object value2)
            throws Exception {
        JSONArray rows = new JSONArray(ReplacementServer.table(table));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optString(key1).equals(String.valueOf(value1)) && row.optString(key2).equals(String.valueOf(value2))) {
                return true;
            }
        }
        return false;
    }
}
