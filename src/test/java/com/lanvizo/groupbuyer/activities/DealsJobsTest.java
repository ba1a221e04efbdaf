package com.lanvizo.groupbuyer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ReplacementServer;

/**
 * Issue 6, deals: the lists by category, the search, pull-to-refresh, nearby deals, a deal's page
 * and buying a deal, each driven from the app's start with the replacement server answering.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class DealsJobsTest {

    private static final List<String> SHORT_TOPICS = List.of("Dinner for two (zh)", "Coffee and cake (zh)",
            "City Hotel stay (zh)", "Spa day (zh)", "Dim sum lunch (zh)", "Island tour (zh)");

    private Application app;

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

        // the filters offer the sub-categories and locations the server sent
        content.findViewById(R.id.deals_button_sub_category).performClick();
        assertEquals(List.of("All types", "Restaurants (zh)", "Cafes (zh)"), dialogItems());
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 0);
        Device.waitFor(() -> !Device.texts(deals).contains("Dim sum lunch (zh)"));
        assertTrue(Device.texts(deals).contains("Coffee and cake (zh)"));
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
        // five minutes later: the app's throttle lets the display order be fetched again
        String fiveMinutesAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - 6 * 60 * 1000));
        app.getSharedPreferences("app_prefs", 0).edit().putString("DealSequenceUpdateStamp", fiveMinutesAgo).commit();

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

    // ---- helpers

    private ContentActivity startAsGuest() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.next(SplashActivity.class).findViewById(R.id.txt_skip).performClick();
        return Device.next(ContentActivity.class);
    }

    /** Opens nearby deals from the side menu and lets its map page finish loading, as the WebView would. */
    private WebView openNearbyMap(ContentActivity content) {
        content.findViewById(R.id.main_menu_button_deal).performClick();
        View deals = content.findViewById(R.id.content_main_fragment_container);
        Device.waitFor(() -> Device.texts(deals).contains("Dinner for two (zh)"));
        chooseSideMenu(content, "Deals nearby");
        Device.waitFor(() -> content.findViewById(R.id.deals_nearby_webview) != null);
        WebView map = content.findViewById(R.id.deals_nearby_webview);
        Device.waitFor(() -> shadowOf(map).getLastLoadDataWithBaseURL() != null);
        shadowOf(map).getWebViewClient().onPageFinished(map, shadowOf(map).getLastLoadDataWithBaseURL().baseUrl);
        return map;
    }

    private static void chooseSideMenu(ContentActivity content, String title) {
        content.findViewById(R.id.header_button_more).performClick();
        ExpandableListView menu = content.findViewById(R.id.side_menu_list_view);
        Device.waitFor(() -> menu.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            View row = adapter.getChildView(0, i, false, null, menu);
            if (Device.texts(row).contains(title)) {
                menu.performItemClick(row, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, i)), 0);
                return;
            }
        }
        throw new AssertionError("no side menu item " + title);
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
