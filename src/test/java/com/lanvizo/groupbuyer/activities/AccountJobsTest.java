/*
 * Tests the launcher's start and the member-account screens end to end under Robolectric against
 * the replacement server. Each test builds MainActivity, follows the activities it starts with
 * Device.next, types into fields and clicks buttons. It then checks the toast, dialog or warning
 * shown, and the server's stored rows or the app's login state. Screens opened for a result have
 * that result handed back to their caller by returnResult before the test moves on. The helpers at
 * the end hold the steps shared by the tests, such as reaching the splash and the login screen.
 */
package com.lanvizo.groupbuyer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

/**
 * The start and account jobs: the launcher's start against the server, login, sign-up,
 * forgotten and changed passwords and logout, each driven from the screen the app opens for it.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class AccountJobsTest {

    /**
     * The Application that Device.prepare gives each test; expected texts are read from its string
     * resources so they follow the app's own wording.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Device.prepare();
    }

    @Test
    public void startShowsTheUpdateDialogWhenTheServerAsksForANewerVersion() {
        // With the server's minimum version set to 3.6, the start is expected to show the update
        // dialog. The expected message is the Chinese text, then CRLF, then the English one.
        ReplacementServer.setSetting("initial_setting", "app_min_version", "3.6");

        Robolectric.buildActivity(MainActivity.class).setup();

        // The dialog appears only after the server has answered, so the test waits for its message
        // rather than checking at once.
        Device.waitFor(() -> alertMessage().equals(
                "A new version of the app is available. (zh)\r\nA new version of the app is available."));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void startShowsTheNetworkErrorWhenTheServersMinimumVersionIsNotANumber() {
        // A minimum version with two dots, 3.6.1, is expected to end in the generic network error
        // rather than the update dialog, so a version that is not a plain number is treated like a
        // failed call.
        ReplacementServer.setSetting("initial_setting", "app_min_version", "3.6.1");

        Robolectric.buildActivity(MainActivity.class).setup();

        Device.waitFor(() -> alertMessage().equals(app.getString(R.string.COMMON_NETWORK_ERROR)));
    }

    @Test
    public void memberLogsInFromTheSplashAndTheNextStartGoesStraightToTheContent() {
        // The splash is kept so that the login screen's result can be handed back to it.
        SplashActivity splash = startAtTheSplash();
        LoginActivity login = openLogin(splash);

        enter(login, R.id.login_email, "alice@example.com");
        enter(login, R.id.login_password, "alice123");
        login.findViewById(R.id.login_button).performClick();
        // The login screen finishes itself on success; only then are the toast and its result
        // ready to read.
        Device.waitFor(login::isFinishing);
        assertEquals(app.getString(R.string.LOGIN_SUCCEEDED), ShadowToast.getTextOfLatestToast());
        // Handing the login result to the splash is what makes the splash go on to the content
        // screen.
        returnResult(splash, login);

        ContentActivity content = Device.next(ContentActivity.class);
        content.findViewById(R.id.header_button_more).performClick();
        // The menu's texts are gathered from the whole window, so the member's name and e-mail
        // count wherever they are shown.
        View menu = content.findViewById(R.id.side_menu_list_view).getRootView();
        assertTrue(Device.texts(menu).toString(), Device.texts(menu).containsAll(List.of("Alice", "alice@example.com")));

        // A second start, with the login now stored, must skip the splash and open the content
        // directly.
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.next(ContentActivity.class);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        LoginActivity login = openLogin(startAtTheSplash());
        enter(login, R.id.login_email, "alice@example.com");
        enter(login, R.id.login_password, "wrong-one");
        login.findViewById(R.id.login_button).performClick();

        TextView warning = login.findViewById(R.id.login_warning);
        // The warning fills only when the server's reply arrives. The expected text is the
        // server's error code, " - ", then its message.
        Device.waitFor(() -> warning.getText().length() > 0);
        assertEquals("010202 - The password is not correct.", warning.getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void anEmptyEmailOrPasswordIsRefusedByTheApp() {
        LoginActivity login = openLogin(startAtTheSplash());
        enter(login, R.id.login_email, "alice@example.com");
        // Only the e-mail is filled in. The app refuses the login itself, so the warning is set at
        // once without waiting, and no login is stored.
        login.findViewById(R.id.login_button).performClick();

        TextView warning = login.findViewById(R.id.login_warning);
        assertEquals(app.getString(R.string.LOGIN_INPUT_INFO), warning.getText().toString());
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertFalse(AppManager.getInstance(app).checkMemberLogin());
    }

    @Test
    public void anUnknownEmailLeadsToSignUpWhichCreatesAndLogsInTheMember() throws Exception {
        SplashActivity splash = startAtTheSplash();
        LoginActivity login = openLogin(splash);
        enter(login, R.id.login_email, "dora@example.com");
        enter(login, R.id.login_password, "dora1234");
        login.findViewById(R.id.login_button).performClick();
        Device.waitFor(login::isFinishing);
        // An e-mail the server does not know ends the login with a result that leads the splash to
        // the sign-up screen, with the e-mail already in its field.
        returnResult(splash, login);

        RegisterActivity register = Device.next(RegisterActivity.class);
        assertEquals("dora@example.com", ((EditText) register.findViewById(R.id.register_email)).getText().toString());
        enter(register, R.id.register_password, "dora1234");
        enter(register, R.id.register_password_confirm, "dora1234");
        register.findViewById(R.id.register_button).performClick();

        // After sign-up, the app is expected to open a fragment container whose "from" extra is
        // "credit_card", with the new member already logged in.
        FragmentContainerActivity addCard = Device.next(FragmentContainerActivity.class);
        assertEquals("credit_card", addCard.getIntent().getStringExtra("from"));
        assertTrue(AppManager.getInstance(app).checkMemberLogin());
        // The server's members row, read back as JSON, shows that the password arrived as typed
        // and that the id the app stored matches the server's id.
        JSONObject member = new JSONObject(ReplacementServer.row("members", "email", "dora@example.com"));
        assertEquals("dora1234", member.getString("password"));
        assertEquals(member.getString("id"), AppManager.getInstance(app).getLoggedInUser().getId() + "");
    }

    @Test
    public void signUpWithATakenEmailShowsTheServersMessage() {
        // This sign-up starts from the guest side menu, not from a failed login.
        RegisterActivity register = openRegisterFromSideMenu();
        enter(register, R.id.register_email, "bob@example.com");
        enter(register, R.id.register_password, "bob99999");
        enter(register, R.id.register_password_confirm, "bob99999");
        register.findViewById(R.id.register_button).performClick();

        TextView warning = register.findViewById(R.id.register_warning);
        Device.waitFor(() -> warning.getText().length() > 0);
        // For a taken address, the warning is the server's message alone, without the code prefix
        // seen on a failed login.
        assertEquals("This e-mail address is already registered.", warning.getText().toString());
        assertFalse(AppManager.getInstance(app).checkMemberLogin());
    }

    @Test
    public void signUpChecksTheFieldsBeforeSending() {
        RegisterActivity register = openRegisterFromSideMenu();
        TextView warning = register.findViewById(R.id.register_warning);
        View button = register.findViewById(R.id.register_button);

        // Three checks run in order: an empty e-mail, then a malformed address, then passwords
        // that differ. Each click replaces the warning text with the next message.
        button.performClick();
        assertEquals(app.getString(R.string.REGISTER_INPUT_EMAIL), warning.getText().toString());
        enter(register, R.id.register_email, "eve@example");
        button.performClick();
        assertEquals(app.getString(R.string.REGISTER_INPUT_VALID_EMAIL), warning.getText().toString());
        enter(register, R.id.register_email, "eve@example.com");
        enter(register, R.id.register_password, "eve12345");
        enter(register, R.id.register_password_confirm, "eve54321");
        button.performClick();
        assertEquals(app.getString(R.string.REGISTER_INPUT_PASSWORD_MISMATCH), warning.getText().toString());
        // The absence of a members row for the address shows that none of the three attempts
        // reached the server.
        assertNull(ReplacementServer.row("members", "email", "eve@example.com"));
    }

    @Test
    public void forgottenPasswordReachesTheServerAndShowsItsAnswer() throws Exception {
        SplashActivity splash = startAtTheSplash();
        LoginActivity login = openLogin(splash);
        // The forgotten-password link ends the login screen with a result; once that is handed
        // back, the splash opens the forgotten-password screen.
        login.findViewById(R.id.forget_password).performClick();
        returnResult(splash, login);

        ForgetPasswordActivity forget = Device.next(ForgetPasswordActivity.class);
        enter(forget, R.id.forget_password_email, "alice@example.com");
        forget.findViewById(R.id.forget_password_button).performClick();

        Device.waitFor(() -> alertMessage().equals(app.getString(R.string.FORGET_PASSWORD_SUCCEEDED)));
        // Besides the success dialog, the server's outbox row addressed to the member shows that
        // the mail was sent.
        assertNotNull(ReplacementServer.row("outbox", "to", "alice@example.com"));
    }

    @Test
    public void changedPasswordIsHeldByTheServer() throws Exception {
        // Starts already logged in at the content screen, skipping the splash and the login
        // screen.
        ContentActivity content = Device.startAsMember("alice@example.com", "alice123");
        Device.tapSideMenu(content, app.getString(R.string.SIDE_MENU_CHANGE_PASSWORD));
        ChangePasswordActivity change = Device.next(ChangePasswordActivity.class);
        enter(change, R.id.change_pw_text_old_password, "alice123");
        enter(change, R.id.change_pw_text_new_password, "alice456");
        enter(change, R.id.change_pw_text_confirm_password, "alice456");
        change.findViewById(R.id.change_pw_button_submit).performClick();

        Device.waitFor(() -> alertMessage().equals(app.getString(R.string.CHANGE_PASSWORD_SUCCEEDED)));
        // Member row 1 is the member who logged in; its stored password must now be the new one.
        assertEquals("alice456", new JSONObject(ReplacementServer.row("members", "id", "1")).getString("password"));
    }

    @Test
    public void logoutFromTheSideMenuReturnsToTheGuestState() {
        ContentActivity content = Device.startAsMember("alice@example.com", "alice123");
        Device.tapSideMenu(content, app.getString(R.string.SIDE_MENU_LOGOUT));

        // The logout toast comes first. After it, the login check must be false, and the content
        // screen opens again for a guest.
        Device.waitFor(() -> app.getString(R.string.LOGOUT_SUCCEEDED).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppManager.getInstance(app).checkMemberLogin());
        ContentActivity guest = Device.next(ContentActivity.class);
        guest.findViewById(R.id.header_button_more).performClick();
        View menu = guest.findViewById(R.id.side_menu_list_view);
        // The test waits until the guest menu offers Login, then checks that Logout is gone.
        Device.waitFor(() -> Device.texts(menu).contains(app.getString(R.string.SIDE_MENU_LOGIN)));
        assertFalse(Device.texts(menu).contains(app.getString(R.string.SIDE_MENU_LOGOUT)));
    }

    @Test
    public void mobilePaymentLoginStoresTheMemberAndReturnsToTheInformationScreen() throws Exception {
        Device.allowEmbeddedActivities();
        startAtTheSplash().findViewById(R.id.txt_skip).performClick();
        Device.tapSideMenu(Device.next(ContentActivity.class), app.getString(R.string.SIDE_MENU_INFORMATION));
        InformationMainActivity info = Device.next(InformationMainActivity.class);
        ((android.support.v4.view.ViewPager) info.findViewById(R.id.viewpager)).setCurrentItem(3);
        Device.waitFor(() -> info.findViewById(R.id.login_btn) != null);
        info.findViewById(R.id.login_btn).performClick();
        MobilePaymentLoginActivity login = Device.next(MobilePaymentLoginActivity.class);
        enter(login, R.id.et_member_email, "bob@example.com");
        enter(login, R.id.et_member_password, "bob12345");
        login.findViewById(R.id.btn_login).performClick();

        // the content behind reacts to the login too; the login screen returns to the tabbed screen
        Device.waitFor(() -> {
            // Each call takes the next started intent off the queue, so intents started by the
            // content screen are skipped until the one returning to InformationMainActivity.
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && InformationMainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The progress dialog must be closed before the stored member id is read; the server gives
        // that member the id 2.
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("2", UserConfig.getInstance(app).getAppDataByKey(app.getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING));
    }

    // ---- helpers

    private RegisterActivity openRegisterFromSideMenu() {
        startAtTheSplash().findViewById(R.id.txt_skip).performClick();
        Device.tapSideMenu(Device.next(ContentActivity.class), app.getString(R.string.SIDE_MENU_REGISTER));
        return Device.next(RegisterActivity.class);
    }


    /**
     * Every path in these tests enters through MainActivity, which is expected to lead a guest to
     * the splash.
     */
    private static SplashActivity startAtTheSplash() {
        Robolectric.buildActivity(MainActivity.class).setup();
        return Device.next(SplashActivity.class);
    }

    private static LoginActivity openLogin(SplashActivity splash) {
        splash.findViewById(R.id.register_login).performClick();
        return Device.next(LoginActivity.class);
    }

    /**
     * Returns an empty string while no dialog has shown, so the wait conditions can compare text
     * without a null check.
     */
    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void enter(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Hands the result of a finished activity back to the activity that started it. */
    private static void returnResult(Activity caller, Activity finished) {
        // Passes the finished activity's starting intent as the request, together with its result
        // code and result intent, to the caller through its shadow.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }
}
