/*
 * Drives the app through its profile and settings screens under Robolectric. It checks each result
 * against the replacement server's stored rows, the app's preferences or the intents the app
 * starts. Each test starts from the Application that setUp gets from Device.prepare. It then
 * enters either as a guest, through the launcher and the splash skip, or as a member, through
 * Device.startAsMember, and reaches each screen by the main-menu buttons or the side menu. Checks
 * on data fetched from the server go through Device.waitFor before asserting. The helpers profile
 * and chosen read the profile fragment's view and the intent wrapped in a chooser.
 */
package com.lanvizo.groupbuyer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import stubserver.ReplacementServer;

/**
 * The settings and profile jobs: language, notification and reminder settings, the
 * member's profile and QR code, the company pages and sharing, each from where the app opens it.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ProfileAndSettingsJobsTest {

    /**
     * Application from Device.prepare, used for string resources, the files directory and
     * AppManager lookups.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test gets its own Application from Device.prepare.
        app = Device.prepare();
    }

    @Test
    public void loginFromTheProfileShowsTheMembersDataFromTheServer() {
        ContentActivity guest = startAsGuest();
        guest.findViewById(R.id.main_menu_button_profile).performClick();
        // The login row is looked up only after the profile click, so the test waits for that view
        // to exist before clicking it.
        Device.waitFor(() -> guest.findViewById(R.id.ll_login_logout) != null);
        guest.findViewById(R.id.ll_login_logout).performClick();
        LoginActivity login = Device.next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_email)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("alice123");
        login.findViewById(R.id.login_button).performClick();

        // A successful login starts a new ContentActivity, so later lookups go through member
        // rather than the guest instance.
        ContentActivity member = Device.next(ContentActivity.class);
        member.findViewById(R.id.main_menu_button_profile).performClick();
        // profile(member) returns null until a MemberProfileFragment is found, so the check guards
        // against null before it reads the name shown.
        Device.waitFor(() -> profile(member) != null
                && "Alice".contentEquals(((TextView) profile(member).findViewById(R.id.member_name_txt)).getText()));
        // The balance is checked only after the wait, and it is compared with its currency prefix
        // and a space.
        assertEquals("HK$ 500", ((TextView) profile(member).findViewById(R.id.groupdollar)).getText().toString());
    }

    @Test
    public void aMemberChangesNamesGenderAndAgeGroupOnTheProfilePage() {
        ContentActivity content = Device.startAsMember("alice@example.com", "alice123");
        Device.tapSideMenu(content, app.getString(R.string.HEADER_TITLE_PROFILE));
        Device.waitFor(() -> content.findViewById(R.id.profile_layout_nick_name) != null);
        // The row is entered with a raw ACTION_DOWN event at (1,1) rather than a click, so it is
        // the row's touch handling that must open the edit fields filled below.
        content.findViewById(R.id.profile_layout_nick_name)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ((EditText) content.findViewById(R.id.profile_edit_nick_name)).setText("Ally");
        ((EditText) content.findViewById(R.id.profile_edit_first_name)).setText("Alicia");
        ((EditText) content.findViewById(R.id.profile_edit_last_name)).setText("Wong");
        // The text views are checked only after a wait on the first name, so all three names are
        // read once the page shows the update.
        content.findViewById(R.id.profile_button_update).performClick();
        Device.waitFor(() -> "Alicia".equals(((TextView) content.findViewById(R.id.profile_text_first_name)).getText().toString()));
        assertEquals("Ally", ((TextView) content.findViewById(R.id.profile_text_nick_name)).getText().toString());
        assertEquals("Wong", ((TextView) content.findViewById(R.id.profile_text_last_name)).getText().toString());
        // The server row is read back as JSON text, so the assertion matches exact key-value
        // fragments and prints the whole row when it fails.
        String member = ReplacementServer.row("members", "id", "1");
        assertTrue(member, member.contains("\"name\":\"Ally\"") && member.contains("\"first_name\":\"Alicia\"")
                && member.contains("\"last_name\":\"Wong\""));

        ((Spinner) content.findViewById(R.id.profile_spinner_gender)).setSelection(1); // male
        ((Spinner) content.findViewById(R.id.profile_spinner_age_group)).setSelection(4); // 35 to 44
        // The spinners are not followed by an update click, so the test waits until the server row
        // holds gender 1 and age group 4, both as unquoted numbers.
        Device.waitFor(() -> ReplacementServer.row("members", "id", "1").contains("\"gender\":1")
                && ReplacementServer.row("members", "id", "1").contains("\"age_group\":4"));
    }

    @Test
    public void switchingToEnglishShowsTheServersEnglishTexts() {
        ContentActivity content = startAsGuest();
        Device.tapSideMenu(content, app.getString(R.string.SIDE_MENU_SETTINGS));
        FragmentContainerActivity settings = Device.next(FragmentContainerActivity.class);
        settings.findViewById(R.id.settings_button_language).performClick();
        // The loop clicks the child whose texts include English, so it does not depend on where
        // that option sits in the list.
        ViewGroup options = settings.findViewById(R.id.settings_layout_language_options);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (Device.texts(options.getChildAt(i)).contains("English")) {
                options.getChildAt(i).performClick();
            }
        }

        // The deals are checked back in the ContentActivity started before the language change;
        // the assertion rules out the (zh) title that StartTest sees without a language change.
        content.findViewById(R.id.main_menu_button_deal).performClick();
        View deals = content.findViewById(R.id.content_main_fragment_container);
        Device.waitFor(() -> Device.texts(deals).contains("Dinner for two"));
        assertFalse(Device.texts(deals).contains("Dinner for two (zh)"));
    }

    @Test
    public void notificationAndStampReminderSettingsReachTheServer() throws Exception {
        ContentActivity content = Device.startAsMember("alice@example.com", "alice123");
        Device.tapSideMenu(content, app.getString(R.string.SIDE_MENU_SETTINGS));
        FragmentContainerActivity settings = Device.next(FragmentContainerActivity.class);
        // the app's version, as the start reported it to the server
        assertEquals("Version 3.53", ((TextView) settings.findViewById(R.id.settings_text_version)).getText().toString());
        // A device row holding this version already exists before any toggle, so the version was
        // reported during the start.
        assertTrue(ReplacementServer.row("devices", "app_version", "3.53") != null);

        // The two settings reach the server in different forms: notification as the letter N on
        // the device row, and the stamp reminder as 0 on the member row.
        settings.findViewById(R.id.settings_toggle_notification).performClick();
        settings.findViewById(R.id.settings_toggle_stamp_reminder).performClick();

        // The member's device row may not be found at first, so the lambda checks for null before
        // matching.
        Device.waitFor(() -> {
            String device = ReplacementServer.row("devices", "member_id", "1");
            return device != null && device.contains("\"receive_notification\":\"N\"");
        });
        Device.waitFor(() -> ReplacementServer.row("members", "id", "1").contains("\"receive_stamp_notification\":0"));
        // Reading with a default of true means a missing key would fail; both preferences must
        // have been written as false.
        assertFalse(AppManager.getInstance(app).getBooleanPreferenceForKey("APP_SETTING_NOTIFICATION", true));
        assertFalse(AppManager.getInstance(app).getBooleanPreferenceForKey("APP_SETTING_STAMP_REMINDER", true));
    }

    @Test
    public void memberQrCodeHoldsTheMembersIdAndName() throws Exception {
        ContentActivity content = Device.startAsMember("alice@example.com", "alice123");
        content.findViewById(R.id.main_menu_button_profile).performClick();
        Device.waitFor(() -> content.findViewById(R.id.qr) != null);
        content.findViewById(R.id.qr).performClick();
        MemberQRActivity qr = Device.next(MemberQRActivity.class);

        // The wait holds until the image has a BitmapDrawable, so its pixels are read only after
        // the bitmap is set.
        ImageView image = qr.findViewById(R.id.member_qr);
        Device.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // getPixels fills a width×height ARGB array row by row, with a stride equal to the width,
        // which is the layout RGBLuminanceSource takes for decoding.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The decoded text must parse as a JSON object with member_id and member_name keys.
        JSONObject member = new JSONObject(text);
        assertEquals("1", member.getString("member_id"));
        assertEquals("Alice", member.getString("member_name"));
    }

    @Test
    public void aboutUsShowsThePageDownloadedFromTheServer() throws Exception {
        ContentActivity content = startAsGuest();
        // The start downloads the Chinese about-us page into the app's files directory, so the
        // test waits for the file before checking its content.
        File page = new File(app.getFilesDir(), "html/about_us_zh.html");
        Device.waitFor(page::exists);
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("About us (zh)"));

        Device.tapSideMenu(content, app.getString(R.string.SIDE_MENU_ABOUT));
        FragmentContainerActivity about = Device.next(FragmentContainerActivity.class);
        WebView web = about.findViewById(R.id.company_info_web_view);
        // The web view loads the downloaded file through a file: scheme plus its absolute path,
        // not a server address.
        assertEquals("file://" + page.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void shareCodeSharesTheMembersInviteLink() {
        ContentActivity content = Device.startAsMember("alice@example.com", "alice123");
        content.findViewById(R.id.main_menu_button_profile).performClick();
        Device.waitFor(() -> content.findViewById(R.id.ll_invite_code) != null);
        content.findViewById(R.id.ll_invite_code).performClick();
        ShareCodeActivity share = Device.next(ShareCodeActivity.class);
        // The invite code shown comes from the signed-in member's data.
        assertEquals("AFF1", ((TextView) share.findViewById(R.id.invite_code)).getText().toString());

        share.findViewById(R.id.invite_btn).performClick();
        // The invite button opens a chooser, and chosen unwraps the send intent it offers.
        Intent send = chosen(share);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://127.0.0.1:18080/invite/AFF1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(app.getString(R.string.share_code_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareToAContactOpensTheShareIntentWithTheAppsText() {
        // the invite list hands the chosen contact's number on, as FriendListInviteAdapter does
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent(app, ShareActivity.class).putExtra("number", "91234567")).setup().get();

        // The WhatsApp button sends a fixed text and puts the contact's number into the intent's
        // data as a contacts content path.
        share.findViewById(R.id.share_whatsapp).performClick();
        Intent send = chosen(share);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Testing", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://com.android.contacts/data/91234567", send.getDataString());
    }

    // ---- helpers

    private ContentActivity startAsGuest() {
        // setup creates, starts and resumes MainActivity; the next activity, SplashActivity, is
        // skipped to enter as a guest.
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.next(SplashActivity.class).findViewById(R.id.txt_skip).performClick();
        return Device.next(ContentActivity.class);
    }

    private static View profile(ContentActivity content) {
        // The fragment is found by its class name used as its tag, through the platform
        // FragmentManager rather than the support one.
        android.app.Fragment fragment = content.getFragmentManager().findFragmentByTag(MemberProfileFragment.class.getName());
        return fragment == null ? null : fragment.getView();
    }

    /** The intent the user picks in the chooser the activity opened. */
    private static Intent chosen(android.app.Activity activity) {
        // getNextStartedActivity consumes the started intent, so each call reads the next chooser
        // in order.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
