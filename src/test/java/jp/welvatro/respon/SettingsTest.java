/*
 * Tests the settings tab under Robolectric against the stub server, which is started before and
 * stopped after each test, with the static login fields of SharedData cleared so that no account
 * is left over. Tests seed state directly through helpers: registeredMail records a confirmed mail
 * and savedAccount stores a logged-in slot. Each test then opens TabActivity, switches to the
 * settings tab and walks its screens by tapping list rows and dialog buttons. Network answers
 * arrive off the main thread, so waitUntil alternately runs the main looper and sleeps until a
 * condition holds. typed resets the double-tap guard before taps, and top returns the uppermost
 * ResponSettingFragment, whose layoutId shows which screen is current.
 */
package jp.welvatro.respon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.welvatro.respon.common.LocalNotificationReceiver;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.stub.StubServer;
import jp.welvatro.respon.stub.StubState;
import jp.welvatro.respon.view.CustomDialog;
import jp.welvatro.respon.view.PictureDecode;
import jp.welvatro.respon.view.ResponSettingFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings tab (ResponSettingFragment) as a user reaches it from TabActivity, against the
 * stub server: e-mail registration, accounts (open account, by URL, switch, delete, reset), the
 * open account's profile, the learning-history link and the doc pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    static final String MAIL = "foo@example.com";
    ResponApp app;
    StubState server;

    @Before
    public void start() {
        StubServer.start();
        server = StubServer.state();
        app = (ResponApp) RuntimeEnvironment.getApplication();
        // Static, so it is reset in case an earlier test left the bottom bar hidden.
        SharedData.mResponSettingBottomBarHidden = false;
        // no login is left over from an earlier test (the app starts with no account)
        SharedData.mTeacher = null;
        SharedData.mBahamatoken = null;
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    @Test
    public void registerMailAgainSendsCodeScreenThenAccountList() throws Exception {
        // the address was registered before (another install): the app resets it and adds it again
        server.registerMail("other-install", MAIL);
        // Opening settings with no confirmed mail shows the e-mail screen first.
        TabActivity tab = openSettings();
        ResponSettingFragment f = top(tab);
        assertEquals(R.layout.fragment_setting_email, f.layoutId);
        save(tab, "setting_email");
        ((TextView) f.rootView.findViewById(R.id.inpMail)).setText(" Foo@Example.COM ");
        // The address is typed with spaces and mixed case; the code screen shows it trimmed and
        // lower-cased, equal to MAIL.
        f.rootView.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> top(tab).layoutId == R.layout.fragment_setting_email2);
        f = top(tab);
        assertEquals(MAIL, ((TextView) f.rootView.findViewById(R.id.email)).getText().toString());
        save(tab, "setting_email2");

        ((TextView) f.rootView.findViewById(R.id.inpNumber)).setText(server.mailedAuthKey(MAIL));
        // The code the stub mailed is entered. typed clears the guard so that the Next tap is not
        // taken for a double tap.
        typed(tab);
        f.rootView.findViewById(R.id.btnNext).performClick();
        // A confirmation naming the address appears; OK leads to the account list, which shows the
        // completion message.
        waitUntil(() -> dialogText().contains(MAIL));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> top(tab).layoutId == R.layout.fragment_setting_welvatro);
        assertEquals(tab.getString(R.string.mailauth_end_message), dialogText());
        save(tab, "setting_welvatro");
        assertTrue(rowWith(top(tab), MAIL) >= 0);
        assertTrue(rowWith(top(tab), tab.getString(R.string.account_empty_message_openmanaba)) >= 0);
        // Status 2 is saved once the mail is confirmed, the same value registeredMail writes.
        assertEquals("2", app.getPrefsData("mailaddr_status", null));
        // the prompt's second choice: the server address screen
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.layout.fragment_setting_welvatro_url, top(tab).layoutId);
    }


    @Test
    public void backOnCodeScreenDeletesTheAddress() throws Exception {
        TabActivity tab = openSettings();
        ResponSettingFragment f = top(tab);
        ((TextView) f.rootView.findViewById(R.id.inpMail)).setText(MAIL);
        f.rootView.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> top(tab).layoutId == R.layout.fragment_setting_email2);
        // Once the code screen shows, the stub holds a key for the address. Back on that screen
        // makes the app delete the address, so the key is gone and SharedData.mMailaddr is null.
        assertNotNull(server.mailedAuthKey(MAIL));
        typed(tab);
        top(tab).rootView.findViewById(R.id.btnBack).performClick();
        waitUntil(() -> top(tab).layoutId == R.layout.fragment_setting_email);
        assertNull("the server forgot the address", server.mailedAuthKey(MAIL));
        assertNull(SharedData.mMailaddr);
    }

    @Test
    public void openAccountLogsInFromTheList() throws Exception {
        registeredMail();
        TabActivity tab = openSettings();
        tapRow(tab, tab.getString(R.string.account_empty_message_openmanaba));
        assertEquals(tab.getString(R.string.account_direct_login_message), dialogText());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The login is done when the tabs are back on tab 0 and slot 1, the open account, is
        // current.
        waitUntil(() -> ((ResponApp) tab.getApplication()).tabIndex == 0 && SharedData.mCurrentAccountNum == 1);
        JSONObject open = SharedData.mAccountList.get(0);
        assertEquals(StubServer.OPEN_HOST, open.getString("welvatro_hosturl"));
        // trialmanaba is 1 for the open account, and its bottom bar labels the room tab as news.
        assertEquals("1", open.getString("trialmanaba"));
        assertEquals(tab.getString(R.string.tab_news),
                ((TextView) tab.getBottomActionBarView().findViewById(R.id.tabRoomText)).getText().toString());
    }

    @Test
    public void openAccountLoginWithoutServerShowsNetworkError() throws Exception {
        registeredMail();
        TabActivity tab = openSettings();
        // The stub stops after the settings screen is open, so only the login request fails. The
        // network error dialog shows and no account becomes current (0).
        StubServer.stop();
        tapRow(tab, tab.getString(R.string.account_empty_message_openmanaba));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> dialogText().equals(tab.getString(R.string.dialog_msg_logout_networkerror)));
        assertEquals(0, SharedData.mCurrentAccountNum);
    }

    @Test
    public void addAccountByServerUrl() throws Exception {
        String miasoid = registeredMail();
        TabActivity tab = openSettings();
        // The address is entered with mixed case and the /ct/ path, and the login screen still
        // follows.
        enterServer(tab, "https://App.Respon.test/ct/");
        waitUntil(() -> top(tab).layoutId == R.layout.fragment_setting_welvatro_login);
        save(tab, "setting_welvatro_login");
        // the login page the WebView would load sets the login cookies
        String page = "https://" + StubServer.APP_HOST + "/ct/app_autologin";
        // The connection does not use CookieManager, so the jar's cookies are sent by hand. Each
        // Set-Cookie header of the autologin page is then written back into the jar, as a WebView
        // loading the page would do.
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(page));
        assertEquals(200, c.getResponseCode());
        for (String setCookie : c.getHeaderFields().get("Set-Cookie")) {
            CookieManager.getInstance().setCookie(page, setCookie);
        }
        // The client's onPageFinished then runs. The screen reads the login from the jar and shows
        // the register button, with the app host listed.
        loginPageFinished(tab, page);
        waitUntil(() -> top(tab).rootView.findViewById(R.id.btnSettingWelvatroInfoRegist).getVisibility() == View.VISIBLE);
        save(tab, "setting_welvatro_info_regist");
        assertTrue(rowWith(top(tab), StubServer.APP_HOST) >= 0);

        top(tab).rootView.findViewById(R.id.btnSettingWelvatroInfoRegist).performClick();
        waitUntil(() -> dialogText().equals(tab.getString(R.string.dialog_msg_complete_welvatro_registered)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> ((ResponApp) tab.getApplication()).tabIndex == 0);
        // Slot 2 is account 1 and sits at index 1 of mAccountList (index = slot − 1). Its baseurl
        // is the app host, and its name comes from the login cookies.
        assertEquals(2, SharedData.mCurrentAccountNum);
        JSONObject account = SharedData.mAccountList.get(1);
        assertEquals(StubServer.APP_HOST, account.getString("baseurl"));
        assertEquals("foo", account.getString("cookie_manabaname"));
        // Registering links this install's miasoid to the mail on the stub.
        assertEquals(miasoid, server.linkedMiasoid(MAIL));
    }

    @Test
    public void openEditionAndDebugServersAreRefused() throws Exception {
        registeredMail();
        TabActivity tab = openSettings();
        // The open host is refused with its own error, and OK returns to the account list.
        enterServer(tab, StubServer.OPEN_HOST);
        waitUntil(() -> dialogText().equals(tab.getString(R.string.account_setting_error_open)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> top(tab).layoutId == R.layout.fragment_setting_welvatro);

        // With debugServer set, the stub reports the app host as a debug server. The app shows the
        // URL error and stays on the address screen.
        server.debugServer = true;
        enterServer(tab, StubServer.APP_HOST);
        waitUntil(() -> dialogText().equals(tab.getString(R.string.dialog_welvatro_url_error)));
        assertEquals(R.layout.fragment_setting_welvatro_url, top(tab).layoutId);
    }

    /** The server screen's "what is" dialog is made again, with its text, when the tab screen is recreated. */
    @Test
    public void whatIsDialogOutlivesTheTabScreensRecreation() throws Exception {
        registeredMail();
        // Built here rather than through openSettings, because the controller is needed to
        // recreate the activity.
        ActivityController<TabActivity> screen = Robolectric.buildActivity(TabActivity.class).setup().visible();
        screen.get().getBottomActionBarView().findViewById(R.id.tabSetting).performClick();
        idle();
        typed(screen.get());
        tapRow(screen.get(), screen.get().getString(R.string.account_empty_message));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        tapRow(screen.get(), screen.get().getString(R.string.setting_welvatro_label_what_is_welvatro));
        // recreate destroys and rebuilds the activity. The dialog is found again by its fragment
        // tag and must still hold its description text.
        screen.recreate();
        idle();
        Dialog shown = ((CustomDialog) screen.get().getSupportFragmentManager().findFragmentByTag("Infomation")).getDialog();
        assertEquals(screen.get().getString(R.string.setting_welvatro_label_what_is_welvatro_discription),
                ((TextView) shown.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void sameServerAccountIsRefusedUnlessATeacher() throws Exception {
        // The student is logged in on the app host and saved as slot 2 with teacher flag 0.
        Map<String, String> login = server.login(MAIL, registeredMail(), StubServer.APP_HOST);
        savedAccount(2, login, "0");
        TabActivity tab = openSettings();
        // the same user again (the same login: a new one would end the session the tab's own requests use)
        loginByUrl(tab, login);
        // Logging in again as the same user is refused as already registered, and OK returns to
        // the account list.
        waitUntil(() -> dialogText().equals(tab.getString(R.string.regist_account_already_mess)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> top(tab).layoutId == R.layout.fragment_setting_welvatro);
        // another student of the same server
        String bar = server.registerMail("bar-install", "bar@example.com");
        // A second student on the same server is refused as an overlap.
        loginByUrl(tab, server.login("bar@example.com", bar, StubServer.APP_HOST));
        waitUntil(() -> dialogText().equals(tab.getString(R.string.account_setting_error_accountoverlap)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Index 2 is slot 3. It may be missing (null) or present without cookie_manabaurl, but it
        // must not hold an account.
        assertTrue(SharedData.mAccountList.get(2) == null || !SharedData.mAccountList.get(2).has("cookie_manabaurl"));
        // a teacher may keep a second account there
        server.addUser("bar@example.com", "Bar", "Bar", true);
        // After addUser marks that user as a teacher, the same login is accepted and slot 3
        // becomes current.
        loginByUrl(tab, server.login("bar@example.com", bar, StubServer.APP_HOST));
        waitUntil(() -> dialogText().equals(tab.getString(R.string.dialog_msg_complete_welvatro_registered)));
        assertEquals(3, SharedData.mCurrentAccountNum);
    }

    @Test
    public void switchAccountAndRestartOpensIt() throws Exception {
        String miasoid = registeredMail();
        // Slot 1 holds the open account; its "1" sets both the teacher and the open-account flags.
        savedAccount(1, server.loginOpen(MAIL), "1");
        // a teacher's account on the same server, holding its cookies as the login page saves them
        server.addUser("bar@example.com", "Bar", "Bar", true);
        // A teacher on the app host is logged in and saved as slot 3.
        Map<String, String> teacher = server.login("bar@example.com", server.registerMail("bar-install", "bar@example.com"), StubServer.APP_HOST);
        savedAccount(3, teacher, "1");
        // Joins the cookies as name=value pairs separated by "; ", the form of a Cookie header.
        // For example, {sessionid=a, bahamatoken=b} becomes "sessionid=a; bahamatoken=b", in the
        // map's iteration order.
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> c : teacher.entrySet()) {
            plain.append(plain.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
        }
        SharedData.mCookies = plain.toString();
        SharedData.mBahamatoken = teacher.get("bahamatoken");
        // The English name is set to "-" so the test can see the Settings tab later replace it
        // with the teacher's name from the server.
        SharedData.mWelvatroName_en = "-";
        // Slot 3 is saved now, while the globals hold the teacher's values. The savedAccount call
        // that follows overwrites those same globals with slot 2.
        app.saveUserAccount(null, 3);
        savedAccount(2, server.login(MAIL, miasoid, StubServer.APP_HOST), "0");
        TabActivity tab = openSettings();
        // to the teacher: requests carry the teacher's session, and the Settings tab saves the teacher's name
        tapRow(tab, tab.getString(R.string.accountHeader1) + " 2");
        // The row labelled with the header and 2 is slot 3; confirming switches to it.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> ((ResponApp) tab.getApplication()).tabIndex == 0 && SharedData.mCurrentAccountNum == 3);
        // The cookie jar for the app host must now carry the teacher's session and token.
        String carried = CookieManager.getInstance().getCookie("https://" + StubServer.APP_HOST);
        assertTrue(carried, carried.contains("sessionid=" + teacher.get("sessionid")) && carried.contains("bahamatoken=" + teacher.get("bahamatoken")));
        tab.getBottomActionBarView().findViewById(R.id.tabSetting).performClick();
        // Opening Settings stores the teacher's English name from the server into slot 3 (index
        // 2).
        waitUntil(() -> "Bar".equals(SharedData.mAccountList.get(2).optString("cookie_manabaname_en")));
        // the previous account's reminder is posted
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted under the reminder id, so the next switch can be seen to cancel
        // it.
        notifications.notify(LocalNotificationReceiver.NOTIFICATION_ID, new Notification.Builder(app, jp.welvatro.respon.common.notificationchannel.NotificationChannelManager.NOTIFICATION_CHANNELID_01).setSmallIcon(R.mipmap.ic_launcher).build());
        // The header without a number is slot 1, the open account. Switching to it first asks for
        // a change confirmation.
        tapRow(tab, tab.getString(R.string.accountHeader0));
        assertEquals(tab.getString(R.string.account_change_welvatro_title), dialogTitle());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> ((ResponApp) tab.getApplication()).tabIndex == 0 && SharedData.mCurrentAccountNum == 1);
        assertEquals(StubServer.OPEN_HOST, SharedData.mWelvatroServer);
        assertEquals("the account change removes the reminder", 0, shadowOf(notifications).size());

        // the next start opens the chosen account
        SharedData.mCurrentAccountNum = 0;
        // The globals are cleared and the application's onCreate runs again, as on a new start. It
        // reads the saved current account and restores slot 1 and its server.
        SharedData.mWelvatroServer = null;
        app.onCreate();
        assertEquals(1, SharedData.mCurrentAccountNum);
        assertEquals(StubServer.OPEN_HOST, SharedData.mWelvatroServer);
    }

    @Test
    public void deleteAccountMakesTheOtherCurrent() throws Exception {
        String miasoid = registeredMail();
        savedAccount(1, server.loginOpen(MAIL), "1");
        savedAccount(2, server.login(MAIL, miasoid, StubServer.APP_HOST), "0");
        TabActivity tab = openSettings();
        // The row with header 1 is slot 2. After the title dialog and the confirmation it is
        // deleted, index 1 loses its server URL, and slot 1 becomes current and is saved as
        // current_account "1".
        tapRow(tab, tab.getString(R.string.accountHeader1) + " 1");
        assertEquals(tab.getString(R.string.account_delete_title), dialogTitle());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(tab.getString(R.string.account_delete_confirm_mess), dialogText());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> ((ResponApp) tab.getApplication()).tabIndex == 0);
        assertEquals(1, SharedData.mCurrentAccountNum);
        assertTrue(!SharedData.mAccountList.get(1).has("cookie_manabaurl"));
        assertEquals("1", app.getPrefsData("current_account", null));
    }

    @Test
    public void resetEverythingReturnsToTheMailScreen() throws Exception {
        String miasoid = registeredMail();
        savedAccount(2, server.login(MAIL, miasoid, StubServer.APP_HOST), "0");
        TabActivity tab = openSettings();
        // The edit button asks to reset everything, and two positive clicks confirm it. Afterwards
        // no account is current, slot 2 is emptied and mailaddr_status is saved as "0", with the
        // mail screen shown again.
        tab.getSupportActionBar().getCustomView().findViewById(R.id.btnActionEdit).performClick();
        idle();
        assertEquals(tab.getString(R.string.dialog_msg_edit), dialogText());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> top(tab).layoutId == R.layout.fragment_setting_email);
        assertEquals(0, SharedData.mCurrentAccountNum);
        assertTrue(!SharedData.mAccountList.get(1).has("cookie_manabaurl"));
        assertEquals("0", app.getPrefsData("mailaddr_status", null));
    }

    @Test
    public void editOpenAccountProfileWithIcon() throws Exception {
        registeredMail();
        savedAccount(1, server.loginOpen(MAIL), "1");
        TabActivity tab = openProfile();
        ResponSettingFragment f = top(tab);
        assertEquals("foo", ((TextView) f.rootView.findViewById(R.id.inpUserName)).getText().toString());
        save(tab, "setting_openmanaba_profile");

        // an icon from the pictures: permission, list, crop
        Robolectric.setupContentProvider(Pictures.class, "media");
        // Pictures answers the media authority with one row, and the read permission is already
        // granted, so the icon list shows that single picture without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        typed(tab);
        f.rootView.findViewById(R.id.btnSettingIconList).performClick();
        waitUntil(() -> top(tab).layoutId == R.layout.fragment_setting_icon_list_mini);
        GridView grid = top(tab).rootView.findViewById(R.id.gridView1);
        assertEquals(1, grid.getAdapter().getCount());
        // A 720 by 1080 bitmap of one colour is passed to PictureDecode.decoded as the decoded
        // picture. The icon button then returns to the profile screen.
        Bitmap picture = Bitmap.createBitmap(720, 1080, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 120, 200));
        PictureDecode.decoded(top(tab), picture);
        save(tab, "setting_icon_list_mini");
        tab.getSupportActionBar().getCustomView().findViewById(R.id.btnActionIcon).performClick();
        waitUntil(() -> top(tab).layoutId == R.layout.fragment_setting_openmanaba_profile);

        f = top(tab);
        ((TextView) f.rootView.findViewById(R.id.inpUserName)).setText("Hanako");
        ((TextView) f.rootView.findViewById(R.id.inpHostName)).setText("Lab 3");
        // New user and host names are saved. The stub records the name on the open user (the mail
        // followed by #open) and the course name together with the uploaded icon bytes.
        typed(tab);
        tab.getSupportActionBar().getCustomView().findViewById(R.id.btnActionProfile).performClick();
        waitUntil(() -> dialogText().equals(tab.getString(R.string.setting_profile_send_message)));
        assertEquals("Hanako", server.userName(MAIL + "#open"));
        Object[] course = server.taughtCourse(MAIL + "#open");
        assertEquals("Lab 3", course[0]);
        // The uploaded icon must be longer than 8 bytes.
        assertTrue("the cropped icon was uploaded", ((byte[]) course[1]).length > 8);
    }

    @Test
    public void profileNamesNeedOneToSixteenCharactersAndNoNgWord() throws Exception {
        registeredMail();
        savedAccount(1, server.loginOpen(MAIL), "1");
        TabActivity tab = openProfile();
        ResponSettingFragment f = top(tab);
        View saveButton = tab.getSupportActionBar().getCustomView().findViewById(R.id.btnActionProfile);
        // The error text updates as the name changes, so each setText is checked at once, with no
        // tap needed.
        TextView userError = f.rootView.findViewById(R.id.inpUserError);
        ((TextView) f.rootView.findViewById(R.id.inpUserName)).setText("12345678901234567");
        // Seventeen characters is one too many: the error shows and save is disabled. An empty
        // name shows another error, and sixteen characters enables save again.
        assertEquals(tab.getString(R.string.setting_profile_error_message1), userError.getText().toString());
        assertTrue(!saveButton.isEnabled());
        ((TextView) f.rootView.findViewById(R.id.inpUserName)).setText("");
        assertEquals(tab.getString(R.string.setting_profile_error_message4), userError.getText().toString());
        ((TextView) f.rootView.findViewById(R.id.inpUserName)).setText("1234567890123456");
        assertTrue(saveButton.isEnabled());

        ((TextView) f.rootView.findViewById(R.id.inpUserName)).setText("a badword");
        // A name that contains an NG word passes the length check, but the server refuses it on
        // save. The dialog and the field error both show, save is disabled, and the stub keeps the
        // old name.
        typed(tab);
        saveButton.performClick();
        waitUntil(() -> dialogText().equals(tab.getString(R.string.setting_profile_error_message2)));
        assertEquals(tab.getString(R.string.setting_profile_error_message2), userError.getText().toString());
        assertTrue(!saveButton.isEnabled());
        assertEquals("foo", server.userName(MAIL + "#open"));
    }

    @Test
    public void learningHistoryLinkOpensTheHistoryPage() throws Exception {
        String miasoid = registeredMail();
        savedAccount(2, server.login(MAIL, miasoid, StubServer.APP_HOST), "0");
        // the server's settings, as the log tab's NG-card check reads them
        app.setAppInfoNGCardParam(new JSONObject(fetch("https://" + StubServer.APP_HOST + "/app/app_info")));
        TabActivity tab = openSettings();
        // The history link row appears once the list has the server's info. Tapping it starts an
        // ACTION_VIEW intent for the app host's studenthistory page.
        String link = tab.getString(R.string.setting_history_service_link);
        waitUntil(() -> rowWith(top(tab), link) >= 0);
        assertTrue(rowWith(top(tab), tab.getString(R.string.setting_history_service_ok)) >= 0);
        save(tab, "setting_welvatro_history");
        tapRow(tab, link);
        Intent browser = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://" + StubServer.APP_HOST + "/ct/studenthistory", browser.getDataString());
        assertTrue(fetch(browser.getDataString()).contains("<p>"));
    }

    @Test
    public void termsAndFaqOpenInTheWebView() throws Exception {
        registeredMail();
        TabActivity tab = openSettings();
        // The doc file names end in ja when the device is Japanese and en otherwise.
        String lang = SharedData.isJapanese() ? "ja" : "en";
        tapRow(tab, tab.getString(R.string.setting_welvatro_label_faq));
        assertEquals(R.layout.fragment_setting_webview, top(tab).layoutId);
        WebView web = top(tab).rootView.findViewById(R.id.WebView);
        assertEquals(SharedData.SERVER_DOC_URL + "faq_" + lang + ".htm", shadowOf(web).getLastLoadedUrl());
        // The FAQ text check applies only to the English page.
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("FAQ") || lang.equals("ja"));
        save(tab, "setting_webview");
        // Back returns to the settings list before the policy row is tapped.
        tab.getSupportActionBar().getCustomView().findViewById(R.id.btnActionBack).performClick();
        idle();
        tapRow(tab, tab.getString(R.string.setting_welvatro_label_policy));
        web = top(tab).rootView.findViewById(R.id.WebView);
        assertEquals(SharedData.SERVER_DOC_URL + "agreement_" + lang + ".htm", shadowOf(web).getLastLoadedUrl());
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("<h1>"));
    }

    // ------------------------------------------------------------------ helpers

    /** The mail of this install registered and confirmed, as the e-mail screens leave it. */
    String registeredMail() {
        // Registers the mail under this install's Android id and marks it confirmed (status 2)
        // with its miasoid. saveSharedData stores this so the app reads it when it starts.
        String miasoid = server.registerMail(SharedData.mAndroidId, MAIL);
        SharedData.mMailaddr = MAIL;
        SharedData.mMailaddrStatus = 2;
        SharedData.mMiasoid = miasoid;
        app.saveSharedData();
        return miasoid;
    }

    /** An account saved in the slot (1 open account, 2 and 3 accounts 1 and 2) as a login leaves it, with its profile. */
    void savedAccount(int slot, Map<String, String> cookies, String trial) throws Exception {
        // Fills the login globals from the cookies: manabaurl and manabaname are URL-decoded, and
        // the login server is the host of that URL. The same trial value goes into mTeacher and
        // mTrialmanaba before saveLogin writes the slot.
        SharedData.mWelvatroUrl = URLDecoder.decode(cookies.get("manabaurl"), "UTF-8");
        SharedData.mWelvatroLoginServer = Uri.parse(SharedData.mWelvatroUrl).getHost();
        SharedData.mWelvatroService = cookies.get("manabaservice");
        SharedData.mWelvatroName = URLDecoder.decode(cookies.get("manabaname"), "UTF-8");
        SharedData.mWelvatroName_en = SharedData.mWelvatroName;
        SharedData.mWelvatroPc = cookies.get("manabapc");
        SharedData.mWelvatroSessionid = cookies.get("sessionid");
        SharedData.mTeacher = trial;
        SharedData.mTrialmanaba = trial;
        SplashActivityTest.saveLogin(cookies, slot);
    }

    /** From the account list: the empty account row, its confirmation, the server screen, Next. */
    void enterServer(TabActivity tab, String url) throws Exception {
        // The empty account row asks for confirmation, and OK opens the address screen, where the
        // URL is typed and Next pressed. Callers wait for the result themselves.
        typed(tab);
        tapRow(tab, tab.getString(R.string.account_empty_message));
        assertEquals(tab.getString(R.string.account_regist_confirm_mess), dialogText());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ResponSettingFragment f = top(tab);
        assertEquals(R.layout.fragment_setting_welvatro_url, f.layoutId);
        ((TextView) f.rootView.findViewById(R.id.inpUrl)).setText(url);
        typed(tab);
        f.rootView.findViewById(R.id.btnSettingWelvatroUrlNext).performClick();
    }

    /** The login page finished with these login cookies set; the account is registered. */
    void loginByUrl(TabActivity tab, Map<String, String> cookies) throws Exception {
        enterServer(tab, StubServer.APP_HOST);
        waitUntil(() -> top(tab).layoutId == R.layout.fragment_setting_welvatro_login);
        String page = "https://" + StubServer.APP_HOST + "/ct/app_autologin";
        // Each cookie is set on the autologin page with Path=/, so the jar serves it for every
        // path of the host.
        for (Map.Entry<String, String> c : cookies.entrySet()) {
            CookieManager.getInstance().setCookie(page, c.getKey() + "=" + c.getValue() + "; Path=/");
        }
        loginPageFinished(tab, page);
        waitUntil(() -> top(tab).rootView.findViewById(R.id.btnSettingWelvatroInfoRegist).getVisibility() == View.VISIBLE);
        top(tab).rootView.findViewById(R.id.btnSettingWelvatroInfoRegist).performClick();
    }

    /** The WebView cannot load a page here: its client hears that the login page has loaded. */
    static void loginPageFinished(TabActivity tab, String page) {
        WebView web = top(tab).rootView.findViewById(R.id.WebView);
        // Calls the client's onPageFinished directly, then idles so the work it posts runs.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        idle();
    }

    /** The settings list's profile row, as the open account's user taps it. */
    TabActivity openProfile() throws Exception {
        TabActivity tab = openSettings();
        tapRow(tab, tab.getString(R.string.setting_welvatro_label_profile));
        waitUntil(() -> top(tab).layoutId == R.layout.fragment_setting_openmanaba_profile);
        return tab;
    }

    static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails the test; unlike the room test's fetch, no cookies are
        // sent.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String dialogTitle() {
        TextView title = dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }

    /** The device's pictures (MediaStore): one. */
    public static class Pictures extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] { "_id", "title", "_data" });
            c.addRow(new Object[] { 1L, "photo", "/sdcard/photo.png" });
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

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

    TabActivity openSettings() {
        // setup runs create, start and resume, and visible attaches the window, so views lay out
        // and take clicks.
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().visible().get();
        idle();
        tab.getBottomActionBarView().findViewById(R.id.tabSetting).performClick();
        idle();
        return tab;
    }

    /** The settings screen on top of the tab. */
    static ResponSettingFragment top(TabActivity tab) {
        List<Fragment> list = tab.getSupportFragmentManager().getFragments();
        // Searches from the end of the list, where the top fragment is. Returns null when no
        // fragment is a settings fragment.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) instanceof ResponSettingFragment) {
                return (ResponSettingFragment) list.get(i);
            }
        }
        return null;
    }

    /** The user takes the time to type: the double-tap guard of the last tap has run out. */
    static void typed(TabActivity tab) {
        tab.setTapTime(-1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the stub answers, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws Exception {
        // Gives up after 15 seconds of wall-clock time. Each round advances the looper 20 ms so
        // posted and delayed work runs, then sleeps 20 ms of real time for the stub's threads to
        // answer. A RuntimeException from the condition counts as not yet.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException notYet) {
                // a screen still being built
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts. Dismissed or other dialogs give null, and dialogText
        // then returns an empty string.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static String dialogText() {
        AlertDialog d = dialog();
        if (d == null) {
            return "";
        }
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    static void clickDialog(int which) {
        // Idles after the click so the handler's follow-up work, such as the next dialog or
        // screen, is in place.
        dialog().getButton(which).performClick();
        idle();
    }

    /** The list row showing the text, -1 when none does. */
    static int rowWith(ResponSettingFragment f, String text) {
        // Each row is built with getView rather than read from laid-out children, so rows outside
        // the visible area are searched too.
        ListView lv = f.rootView.findViewById(R.id.ListView);
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (hasText(a.getView(i, null, lv), text)) {
                return i;
            }
        }
        return -1;
    }

    static boolean hasText(View v, String text) {
        // Searches depth-first and returns true at the first TextView whose text contains the
        // string.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void tapRow(TabActivity tab, String text) {
        ResponSettingFragment f = top(tab);
        int row = rowWith(f, text);
        assertTrue("no row " + text, row >= 0);
        ListView lv = f.rootView.findViewById(R.id.ListView);
        // A null view is passed, and the list's click listener receives the row as both position
        // and id.
        lv.performItemClick(null, row, row);
        idle();
    }

    static void save(TabActivity tab, String name) throws Exception {
        idle();
        SplashActivityTest.save(tab, name);
    }
}
