/*
 * Checks two rules below the screens. The first is how AppManager builds API URLs and reads
 * preferences, before and after JSONParser.parseBzLoginResult stores the server's preferences. The
 * second is how deal categories parsed by JSONParser and stored by DataManager are read back in
 * order. Both tests use the AppManager obtained in setUp.
 */
package com.lanvizo.groupbuyer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.database.DealCategory;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.AppSetting;
import com.lanvizo.groupbuyer.activities.main.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the jobs rest on: where the app finds its server, and how replies are kept. */
@RunWith(AppTestRunner.class)
public class SettingsAndDataRulesTest {

    private Application app;
    private AppManager appManager;

    @Before
    public void setUp() throws Exception {
        app = Device.prepare();
        appManager = AppManager.getInstance(app);
    }

    @Test
    public void settingsFallBackToResourcesAndTheBzLoginReplyOverridesThem() {
        // With no stored preferences, the root and path both come from resources, which gives the
        // category URL under /api/.
        assertEquals("http://127.0.0.1:18080/api/deal/category",
                appManager.getApiUrlString("API_CONSTANT_PATH_GET_DEAL_CATEGORY_INFORMATION"));
        assertEquals("a full URL is used alone", "http://127.0.0.1:18080/bz/login",
                appManager.getApiUrlString("API_CONSTANT_PATH_BZ_LOGIN"));
        // A key with no stored value gives null, and an int lookup returns the given default, 9
        // here.
        assertNull(appManager.getStringPreferenceForKey("pmLoc"));
        assertEquals(9, appManager.getIntPreferenceForKey("APP_SETTING_STAMP_REMINDER_DATE", 9));

        // This reply carries an error field, so none of its preferences are stored and the URL
        // stays under /api/.
        JSONParser.parseBzLoginResult(app, ("{\"results\":{\"error\":\"refused\",\"appStatus\":\"2\","
                + "\"preferences\":[{\"key\":\"API_CONSTANT_API_ROOT\",\"value\":\"/v9/\"}]}}").getBytes());
        assertEquals("an error saves nothing", "http://127.0.0.1:18080/api/deal/category",
                appManager.getApiUrlString("API_CONSTANT_PATH_GET_DEAL_CATEGORY_INFORMATION"));

        // Without an error, the stored API root /v9/ replaces /api/ in built URLs, and appStatus 2
        // makes checkAppStatus report STOP.
        JSONParser.parseBzLoginResult(app, ("{\"results\":{\"appStatus\":\"2\",\"bz_device_id\":7,"
                + "\"preferences\":[{\"key\":\"API_CONSTANT_API_ROOT\",\"value\":\"/v9/\"}]}}").getBytes());
        assertEquals("http://127.0.0.1:18080/v9/deal/category",
                appManager.getApiUrlString("API_CONSTANT_PATH_GET_DEAL_CATEGORY_INFORMATION"));
        assertEquals(AppSetting.Status.STOP, appManager.checkAppStatus());
    }

    @Test
    public void categoriesKeepTheServerOrderAndABadEnvelopeIsRefused() {
        // The parser returns null rather than an empty list unless data is an object and node is
        // an array.
        assertNull("data must be an object", JSONParser.parseDealCategoryData(
                "{\"data\":\"[]\"}".getBytes()));
        assertNull("node must be an array", JSONParser.parseDealCategoryData(
                "{\"data\":{\"node\":\"x\"}}".getBytes()));

        // Each name is itself a JSON string keyed by language; ids 9 then 3 arrive out of numeric
        // order, so the check shows that the stored list follows reply order.
        List<DealCategory> parsed = JSONParser.parseDealCategoryData(("{\"data\":{\"node\":["
                + "{\"id\":\"9\",\"code\":\"travel\",\"name\":\"{\\\"en\\\":\\\"Travel\\\",\\\"zh\\\":\\\"T\\\"}\"},"
                + "{\"id\":\"3\",\"code\":\"food\",\"name\":\"{\\\"en\\\":\\\"Food\\\",\\\"zh\\\":\\\"F\\\"}\"}]}}").getBytes());
        DataManager.getInstance(app).updateDealCategory(parsed);

        List<String> codes = new ArrayList<>();
        for (DealCategory category : appManager.getDealCategoryList()) {
            codes.add(category.getCode() + "=" + category.getName("en"));
        }
        // subList(0, 2) compares only the first two stored categories.
        assertEquals(List.of("travel=Travel", "food=Food"), codes.subList(0, 2));
    }
}
