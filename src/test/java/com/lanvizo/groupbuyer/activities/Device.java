package com.lanvizo.groupbuyer.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.lanvizo.groupbuyer.activities.main.AppManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ReplacementServer;

/**
 * What a device supplies and Robolectric leaves unset: the app's folders (Fresco's SoLoader reads
 * them), the permissions a user grants, and time for the network replies to arrive.
 */
public final class Device {

    private Device() {
    }

    /** Resets the server to its seed and sets up the device for the app. */
    public static Application prepare() throws Exception {
        ReplacementServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        File data = app.getFilesDir().getParentFile();
        File lib = new File(data, "lib");
        lib.mkdirs();
        info.dataDir = data.getAbsolutePath();
        info.nativeLibraryDir = lib.getAbsolutePath();
        info.sourceDir = new File("target/groupbuyer-1.0-SNAPSHOT.ap_").getAbsolutePath();
        PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(packageInfo.requestedPermissions);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return app;
    }

    /** Waits for the app to start an activity, checks which one, and runs it as the system would. */
    public static <T extends Activity> T next(Class<T> expected) {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets an activity embed another through LocalActivityManager. Under Robolectric's SDK 35 the
     * framework's SDK-sandbox check at launch reads a system context and a package-manager call that
     * Robolectric does not supply; a device without the SDK sandbox skips that check, as here.
     */
    public static void allowEmbeddedActivities() throws Exception {
        Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
        java.lang.reflect.Field field = flags.getDeclaredField("FEATURE_FLAGS");
        field.setAccessible(true);
        Object fake = Class.forName("com.android.sdksandbox.flags.FakeFeatureFlagsImpl")
                .getConstructor(Class.forName("com.android.sdksandbox.flags.FeatureFlags")).newInstance(field.get(null));
        fake.getClass().getMethod("setFlag", String.class, boolean.class)
                .invoke(fake, flags.getField("FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT").get(null), false);
        field.set(null, fake);
    }

    /** The message of the alert the app shows (not a progress dialog), once it shows. */
    public static String dialogMessage() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Logs the member in as the login screen does, then starts the app, which opens a member's content. */
    public static ContentActivity startAsMember(String email, String password) {
        AppManager appManager = AppManager.getInstance(RuntimeEnvironment.getApplication());
        appManager.memberLogin(email, password);
        waitFor(appManager::checkMemberLogin);
        Robolectric.buildActivity(MainActivity.class).setup();
        return next(ContentActivity.class);
    }

    /** Opens the side menu and taps the item with the title, as the user does. */
    public static void tapSideMenu(ContentActivity content, String title) {
        content.findViewById(R.id.header_button_more).performClick();
        ExpandableListView menu = content.findViewById(R.id.side_menu_list_view);
        int[] item = {-1};
        waitFor(() -> (item[0] = sideMenuItem(menu, title)) >= 0);
        View row = menu.getExpandableListAdapter().getChildView(0, item[0], false, null, menu);
        menu.performItemClick(row, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, item[0])), 0);
    }

    private static int sideMenuItem(ExpandableListView menu, String title) {
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        for (int i = 0; adapter != null && i < adapter.getChildrenCount(0); i++) {
            if (texts(adapter.getChildView(0, i, false, null, menu)).contains(title)) {
                return i;
            }
        }
        return -1;
    }
}
