/*
 * Robolectric tests that drive the app through its screens and alarms against a replacement
 * server, then check both what the screens show and the rows the server stored. Each test begins
 * from the application that Device.prepare returns. start() goes from the launcher past the splash
 * screen and waits for cached data. openMissions() builds on it by logging a member in and opening
 * the missions list, and openMission() opens one mission from that list. fire() waits for the
 * alarm scheduled for a receiver class and sends its pending intent. The location test depends on
 * this order: set the preference, start the app, start the service, report a fix, then fire the
 * alarms.
 */
package com.lanvizo.groupbuyer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.CouponAlarmReceiver;
import com.lanvizo.groupbuyer.activities.main.LocationAlarmReceiver;
import com.lanvizo.groupbuyer.activities.main.LocationMonitorService;
import com.lanvizo.groupbuyer.activities.main.ReportAlarmReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.ReplacementServer;

/**
 * Missions with their progress and award application, the news feed and a post's
 * comments, the feed tab of the tabbed screen, and the location notices that the alarms raise.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MissionsNewsNoticesJobsTest {

    /**
     * The application prepared for the current test, used for system services, shadows and
     * AppManager.getInstance.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Device.prepare();
    }

    @Test
    public void missionsListTheServerMissionsAndADetailShowsTheMembersProgress() {
        // openMissions has already asserted the four mission titles, so this test only checks the
        // detail.
        ContentActivity content = openMissions("alice@example.com", "alice123");
        MissionDetailsActivity details = openMission(content, "Stamp collector (zh)");
        View grid = details.findViewById(R.id.mission_details_merchant_grid_view);
        // The progress texts appear after the detail loads, so the test waits before comparing the
        // exact list, which also fixes the order of the two entries.
        Device.waitFor(() -> Device.texts(grid).contains("2 / 3"));
        assertEquals(List.of("2 / 3", "0 / 2"), Device.texts(grid));
        // With this member's progress as shown, the detail keeps the apply button disabled.
        assertFalse(details.findViewById(R.id.mission_details_button_apply).isEnabled());
    }

    @Test
    public void aMemberWhoCompletedAMissionAppliesForItsAwardAndTheServerStoresIt() throws Exception {
        ContentActivity content = openMissions("carol@example.com", "carol123");
        MissionDetailsActivity details = openMission(content, "Visit two merchants (zh)");
        View apply = details.findViewById(R.id.mission_details_button_apply);
        // The test waits for the detail to enable the button, so the click never lands on a
        // disabled view.
        Device.waitFor(apply::isEnabled);
        apply.performClick();
        MissionApplicationActivity form = Device.next(MissionApplicationActivity.class);
        ((EditText) form.findViewById(R.id.mission_application_text_name)).setText("Carol Wong");
        ((EditText) form.findViewById(R.id.mission_application_text_phone)).setText("93456789");
        ((EditText) form.findViewById(R.id.mission_application_text_address)).setText("1 Harbour Road");
        form.findViewById(R.id.mission_application_button_send).performClick();
        // Device.dialogMessage gives the shown dialog's message, so the send is checked before the
        // server's table is read.
        assertEquals("Your application has been sent.", Device.dialogMessage());

        // ReplacementServer.table returns the stored table as JSON text. Exactly one row proves
        // the form was sent once.
        JSONArray applications = new JSONArray(ReplacementServer.table("applications"));
        assertEquals(1, applications.length());
        JSONObject application = applications.optJSONObject(0);
        // The stored row ties the logged-in member to the mission and keeps the typed address
        // unchanged.
        assertEquals(3, application.optInt("user_id"));
        assertEquals(71, application.optInt("mission_id"));
        assertEquals("1 Harbour Road", application.optString("address"));
    }

    @Test
    public void newsShowsTheServersFeedAndAPostsDetailWithItsComments() {
        // No member is logged in here: news loads for a guest.
        ContentActivity content = start();
        Device.tapSideMenu(content, "News");
        // The news view exists only after the side-menu tap is handled, so the test waits before
        // looking it up.
        Device.waitFor(() -> content.findViewById(R.id.news_flip_view) != null);
        View flip = content.findViewById(R.id.news_flip_view);
        Device.waitFor(() -> Device.texts(flip).contains("Post 1: this week's deals."));
        assertTrue(Device.texts(flip).contains("Post 2: this week's deals."));

        // The first feed row's button opens post 1's detail inside the same ContentActivity.
        content.findViewById(R.id.list_row_news_feed1_button).performClick();
        Device.waitFor(() -> content.findViewById(R.id.news_detail_text_message) != null);
        View comments = content.findViewById(R.id.news_detail_layout_comments);
        assertEquals("Post 1: this week's deals.",
                ((TextView) content.findViewById(R.id.news_detail_text_message)).getText().toString());
        // Comments arrive after the message text, so they get their own wait.
        Device.waitFor(() -> Device.texts(comments).contains("Great deal!"));
        assertTrue(Device.texts(comments).containsAll(List.of("Alice Chan", "Booked it.", "See you there.")));
    }

    @Test
    public void theTabbedScreenOpensOnTheFeedTab() {
        // nothing in the app starts it: its own launcher entry does
        InformationMainActivity main = Robolectric.buildActivity(InformationMainActivity.class,
                new Intent(app, InformationMainActivity.class)).setup().get();
        View pager = main.findViewById(R.id.viewpager);
        // The TabLayout is found by position, as the view right after the pager in the pager's
        // parent, so reordering that layout breaks this lookup.
        ViewGroup column = (ViewGroup) pager.getParent();
        TabLayout tabs = (TabLayout) column.getChildAt(column.indexOfChild(pager) + 1);
        assertEquals("a guest's five tabs", 5, tabs.getTabCount());
        // Seeing a shop name in the pager shows the first (feed) tab is selected and filled from
        // the server.
        Device.waitFor(() -> Device.texts(pager).contains("Sample Grill"));
    }

    @Test
    public void theLocationServiceWithoutTheLocationPermissionAsksForItAndStops() {
        // Both location permissions are denied, so the service has neither coarse nor fine access.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        // startCommand(0, 1) delivers a start with no flags and start id 1, as the system would.
        LocationMonitorService service = Robolectric.buildService(LocationMonitorService.class).create()
                .startCommand(0, 1).get();
        assertEquals(GrantPermissionActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // isStoppedBySelf is true only if the service called stopSelf itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theLocationAlarmSendsTheLocationAndShowsTheNoticeTheServerReturns() throws Exception {
        // the user has turned on nearby shop notices: the app arms the location alarm at its start,
        // and the settings screen starts the location service, which the system runs
        AppManager.getInstance(app).savePreferenceForKey("APP_SETTING_LOCATION_NOTIFICATION", true);
        start();
        Robolectric.buildService(LocationMonitorService.class).create().startCommand(0, 1);
        // A GPS fix stamped with the current time, so it is a fresh reading.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.2825);
        fix.setLongitude(114.1585);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is simulated again on each poll until AppManager records a last location,
        // because the service's listener may not be registered on the first try.
        Device.waitFor(() -> { // the device's GPS reports a fix to the listeners
            shadowOf(locations).simulateLocation(fix);
            return AppManager.getInstance(app).getUserLastLocation() != null;
        });

        // The location alarm sends the recorded position, and the server's answer opens the notice
        // screen.
        fire(LocationAlarmReceiver.class);
        LocationNotificationActivity notice = Device.next(LocationNotificationActivity.class);
        assertEquals("Dinner for two near you: HK$268. (zh)",
                ((TextView) notice.findViewById(R.id.location_notification_text_message)).getText().toString());
        JSONArray requests = new JSONArray(ReplacementServer.table("ln_requests"));
        // The first stored request holds the notification id and the position as
        // "latitude,longitude", e.g. 22.2825 and 114.1585 give "22.2825,114.1585".
        assertEquals(93, requests.optJSONObject(0).optInt("notification_id"));
        assertEquals("22.2825,114.1585", requests.optJSONObject(0).optString("gps"));

        fire(ReportAlarmReceiver.class);
        // The report alarm stores the same position in the devices table. The test matches it as a
        // JSON fragment of that table's text.
        Device.waitFor(() -> ReplacementServer.table("devices").contains("\"gps\":\"22.2825,114.1585\""));

        notice.findViewById(R.id.location_notification_button_confirm).performClick();
        Intent deal = shadowOf(notice).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), deal.getComponent().getClassName());
        // Confirming the notice opens MainActivity with the deal id in "intentDealId". The default
        // 0 would show the extra was missing.
        assertEquals(101, deal.getIntExtra("intentDealId", 0));
    }

    @Test
    public void bootReArmsTheCouponAndLocationAlarms() {
        // The preference is turned on so that boot arms the location alarm along with the coupon
        // alarm.
        AppManager.getInstance(app).savePreferenceForKey("APP_SETTING_LOCATION_NOTIFICATION", true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // the device has started
        // At least two alarms must be scheduled. Any extra alarms are tolerated.
        Device.waitFor(() -> alarms.getScheduledAlarms().size() >= 2);
        List<String> armed = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Each alarm's pending intent names its receiver through the saved intent's component.
            armed.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        // The armed list is the failure message, so a miss shows what was scheduled.
        assertTrue(armed.toString(), armed.contains(CouponAlarmReceiver.class.getName()));
        assertTrue(armed.toString(), armed.contains(LocationAlarmReceiver.class.getName()));
    }

    // ---- the device and the user

    private ContentActivity start() {
        // setup() takes MainActivity through create, start and resume.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Skipping the splash screen leads on to ContentActivity.
        Device.next(SplashActivity.class).findViewById(R.id.txt_skip).performClick();
        ContentActivity content = Device.next(ContentActivity.class);
        // Later screens need the mission and merchant records with these ids in AppManager's
        // cache, so start() returns only once both load.
        Device.waitFor(() -> AppManager.getInstance(app).loadMissionById(74) != null
                && AppManager.getInstance(app).loadMerchantById(13) != null);
        return content;
    }

    /** Starts the app, logs the member in as the login screen does, and opens Shops, then Missions. */
    private ContentActivity openMissions(String email, String password) {
        ContentActivity content = start();
        AppManager appManager = AppManager.getInstance(app);
        appManager.memberLogin(email, password);
        // The login finishes after memberLogin returns, so the test polls checkMemberLogin.
        Device.waitFor(appManager::checkMemberLogin);
        // The stamp merchant list must be loaded before the missions tab shows progress.
        Device.waitFor(() -> !appManager.loadMyStampMerchantList().isEmpty());
        content.findViewById(R.id.main_menu_button_gift).performClick();
        Device.waitFor(() -> content.findViewById(R.id.merchant_tab_button_mission) != null);
        content.findViewById(R.id.merchant_tab_button_mission).performClick();
        Device.waitFor(() -> content.findViewById(R.id.missions_list_view) != null);
        View missions = content.findViewById(R.id.missions_list_view);
        // The test waits for the last of the four titles so the whole list is present.
        Device.waitFor(() -> Device.texts(missions).contains("Most merchants (zh)"));
        List<String> titles = new ArrayList<>();
        for (String text : Device.texts(missions)) {
            // Only mission titles are kept: they end in " (zh)" and have no colon. Any other row
            // text containing a colon is dropped.
            if (text.endsWith(" (zh)") && !text.contains(":")) {
                titles.add(text);
            }
        }
        assertEquals(List.of("Visit two merchants (zh)", "Stamp collector (zh)", "Most stamps (zh)",
                "Most merchants (zh)"), titles);
        return content;
    }

    private static MissionDetailsActivity openMission(ContentActivity content, String title) {
        // Only the list's laid-out children are searched, and the child index i is passed as the
        // click position.
        AbsListView list = content.findViewById(R.id.missions_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Device.texts(list.getChildAt(i)).contains(title)) {
                list.performItemClick(list.getChildAt(i), i, 0);
            }
        }
        // The item click starts MissionDetailsActivity, and Device.next returns it.
        return Device.next(MissionDetailsActivity.class);
    }

    /** The alarm manager fires the app's alarm for a receiver. */
    private void fire(Class<?> receiver) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm may be armed asynchronously, so the test first waits until an alarm for this
        // receiver class is scheduled.
        Device.waitFor(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        });
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                // Sending the pending intent delivers the broadcast as the alarm manager would.
                // Only the first matching alarm fires.
                alarm.operation.send();
                return;
            }
        }
    }
}
