/*
 * Checks the start path against the replacement server. MainActivity routes a guest to
 * SplashActivity, whose banners come from the server, and skip opens ContentActivity, whose deals
 * must appear in server order. The other tests cover the phone-state permission request made when
 * ContentActivity opens, and the side menu's tabbed information screen, which shows merchants and
 * deals stored during the start. collectImages walks a view tree to pull the image URIs out of
 * Fresco drawee controllers.
 */
package com.lanvizo.groupbuyer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher routes a guest to the splash banners of the server's initial setting, and
 * "skip" opens the content with the deals the server sent, in the server's order.
 */
@RunWith(AppTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp")
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from a freshly prepared application.
        Device.prepare();
    }

    @Test
    public void guestSeesServerBannersThenSkipOpensContentWithServerDeals() {
        Robolectric.buildActivity(MainActivity.class).setup();

        SplashActivity splash = Device.next(SplashActivity.class);
        List<String> banners = new ArrayList<>();
        // collectImages gathers the URI of every drawee under the pager, so only the presence of
        // both banners is checked, not their page order.
        collectImages(splash.findViewById(R.id.autoPager), banners);
        assertTrue(banners.toString(), banners.contains("http://127.0.0.1:18080/images/splash1.png"));
        assertTrue(banners.toString(), banners.contains("http://127.0.0.1:18080/images/splash2.png"));

        splash.findViewById(R.id.txt_skip).performClick();
        ContentActivity content = Device.next(ContentActivity.class);
        content.findViewById(R.id.main_menu_button_deal).performClick();
        View deals = content.findViewById(R.id.content_main_fragment_container);
        // The wait is for the last title in the order, so the list is checked only once that title
        // is shown.
        Device.waitFor(() -> Device.texts(deals).contains("Island tour (zh)"));
        List<String> shown = Device.texts(deals);
        List<String> order = List.of("Dinner for two (zh)", "Coffee and cake (zh)", "City Hotel stay (zh)",
                "Spa day (zh)", "Dim sum lunch (zh)", "Island tour (zh)");
        // Titles may appear more than once, so order is checked on last occurrences, starting from
        // the first title's. For example, with Dinner last at index 6, Coffee must appear with a
        // last index of at least 6, and that index becomes the new bound.
        int last = shown.lastIndexOf("Dinner for two (zh)");
        for (String topic : order) {
            assertTrue(topic + " in server order: " + shown, shown.indexOf(topic) >= 0 && shown.lastIndexOf(topic) >= last);
            last = shown.lastIndexOf(topic);
        }
    }

    @Test
    public void grantingThePhoneStateAtTheStartLoadsTheDealsAndLeavesTheLocationSettingOff() {
        Robolectric.buildActivity(MainActivity.class).setup();
        SplashActivity splash = Device.next(SplashActivity.class);
        // Phone state is denied before skip, so ContentActivity requests it; the recorded request
        // code 2 is the one the test answers below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        splash.findViewById(R.id.txt_skip).performClick();
        ContentActivity content = Device.next(ContentActivity.class);
        assertEquals(2, shadowOf(content).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission result is delivered by hand with the same request code.
        content.onRequestPermissionsResult(2, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        content.findViewById(R.id.main_menu_button_deal).performClick();
        View deals = content.findViewById(R.id.content_main_fragment_container);
        Device.waitFor(() -> Device.texts(deals).contains("Dinner for two (zh)"));
        // With a default of false, this passes whether the key was written as false or never
        // written, so granting phone state leaves location notification off.
        assertFalse(AppManager.getInstance(content).getBooleanPreferenceForKey("APP_SETTING_LOCATION_NOTIFICATION", false));
    }

    @Test
    public void theSideMenuOpensTheTabbedScreenWithTheMerchantsAndDealsTheStartStored() throws Exception {
        Device.allowEmbeddedActivities();
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.next(SplashActivity.class).findViewById(R.id.txt_skip).performClick();
        ContentActivity content = Device.next(ContentActivity.class);
        AppManager appManager = AppManager.getInstance(content);
        // The test waits for a non-empty MerchantUpdateStamp preference before it opens the tabs.
        Device.waitFor(() -> !appManager.getStringPreferenceForKey("MerchantUpdateStamp").isEmpty());

        Device.tapSideMenu(content, content.getString(R.string.SIDE_MENU_INFORMATION));
        InformationMainActivity tabs = Device.next(InformationMainActivity.class);
        View shown = tabs.getWindow().getDecorView();
        // Merchant texts are matched by prefix, so extra text after the name still matches.
        Device.waitFor(() -> Device.texts(shown).stream().anyMatch(text -> text.startsWith("Juice Bar (zh)")));
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(2); // the deal tab
        Device.waitFor(() -> Device.texts(shown).contains("Dinner for two (zh)"));
    }

    /**
     * A drawee's controller text is cut down by the regex to what lies between "ImageRequest{uri="
     * and the next comma; if nothing matches, the whole text is added unchanged. Other ViewGroups
     * are searched child by child, and views of any other kind add nothing.
     */
    private static void collectImages(View view, List<String> uris) {
        if (view instanceof SimpleDraweeView) {
            String controller = String.valueOf(((SimpleDraweeView) view).getController());
            uris.add(controller.replaceAll(".*ImageRequest\\{uri=([^,]*),.*", "$1"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectImages(((ViewGroup) view).getChildAt(i), uris);
            }
        }
    }
}
