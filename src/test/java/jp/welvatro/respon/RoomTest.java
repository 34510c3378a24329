/*
 * Drives the room tab end to end under Robolectric against the stub server. setUp starts the stub,
 * seeds a teacher, a course and an enrolled student logged in as account slot 2, and clears the
 * room state held in SharedData; tearDown stops the stub. Tests enter a room through join, which
 * types a card number and confirms, and return to the grid list through leave. Web views load
 * nothing here, so page events are raised by calling the shadow's WebViewClient by hand, and the
 * page itself is fetched over HTTP with the cookie jar's cookies. The static helpers read the
 * grid, dialogs and fragments, so that await can poll until asynchronous loads settle.
 */
package jp.welvatro.respon;

import static jp.welvatro.respon.AttendByNumberTest.await;
import static jp.welvatro.respon.AttendByNumberTest.awaitDialog;
import static jp.welvatro.respon.AttendByNumberTest.clickDialog;
import static jp.welvatro.respon.AttendByNumberTest.top;
import static jp.welvatro.respon.AttendByNumberTest.touch;
import static jp.welvatro.respon.AttendByNumberTest.type;
import static jp.welvatro.respon.NewsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.stub.StubServer;
import jp.welvatro.respon.stub.StubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Rooms: a logged-in student on account 2, whose tab 1 is the room tab, joins room
 * cards by their number and finds them in the room list; the room page runs through its
 * WebViewClient and the page-to-app bridge (web views load no pages under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RoomTest {

    static final String STUDENT = "student@respon.test";
    static final String TEACHER = "teacher@respon.test";
    StubState server;
    /**
     * Course id returned by addCourse; every card a test adds is created in this course.
     */
    long oid;
    /**
     * The student's login cookies as the stub issues them. sessionid and bahamatoken are later
     * checked in the web view's cookie jar, and manabaurl seeds SharedData.mWelvatroUrl.
     */
    Map<String, String> cookies;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        server = StubServer.state();
        server.addUser(TEACHER, "Teacher", "Teacher", true);
        oid = server.addCourse(TEACHER, "Course", "Course");
        // The student registers a mail under the install id "app" and logs in on the app host, so
        // the cookies belong to a live stub session. Enrolment then lets the student join the
        // course's cards.
        cookies = server.login(STUDENT, server.registerMail("app", STUDENT), StubServer.APP_HOST);
        server.enrol(oid, STUDENT);
        // These SharedData fields are static and outlive a test in the same JVM. The room flags,
        // the stored web view, the new-room count and the pending attend number are cleared, so
        // nothing from an earlier test's room leaks into this one.
        SharedData.moveGoToRoomWebViewF = false;
        SharedData.roomWebViewAdminF = false;
        SharedData.roomWebViewErrorPageF = false;
        SharedData.roomWebView = null;
        SharedData.roomCheckF = false;
        SharedData.mNewRoomCount = 0;
        SharedData.mRoomAttendNum = "";
        // Empties the stored input digits so that type() starts from a blank number field.
        TabActivity.setInputNumbers("");
        SharedData.mWelvatroLoginServer = StubServer.APP_HOST;
        // The manabaurl cookie is URL-encoded, so it is decoded before it becomes the base URL.
        // saveLogin then stores the cookies as slot 2, the account whose tab 1 is the room tab.
        SharedData.mWelvatroUrl = URLDecoder.decode(cookies.get("manabaurl"), StandardCharsets.UTF_8);
        SplashActivityTest.saveLogin(cookies, 2);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void roomCardNumberJoinsItsRoomAndTheRoomTabListsIt() throws Exception {
        // The returned string is the card's number, which is what the user types into the number
        // field.
        String room = server.addCard(oid, 1, true);
        TabActivity tab = (TabActivity) SplashActivityTest.launch();
        WebView web = join(tab, room);
        // The room table's first row is the joined room. Its cardid forms the chat URL the web
        // view must have loaded, with manabaurl percent-encoded as the query parameter.
        String cardId = ((ResponApp) tab.getApplication()).dbmSelectRoomTable().get(0).getString("cardid");
        String url = "https://" + StubServer.APP_HOST + "/t/chat_" + cardId + "?manabaurl=https%3A%2F%2F" + StubServer.APP_HOST + "%2Fct%2F";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The activity itself is the bridge object that the page's script reaches under the name
        // android.
        assertEquals(tab, shadowOf(web).getJavascriptInterface("android"));
        // The login's session cookies must be in the jar for the chat URL; otherwise the page
        // would be requested without a session.
        String jar = CookieManager.getInstance().getCookie(url);
        assertTrue(jar, jar.contains("sessionid=" + cookies.get("sessionid")));
        assertTrue(jar, jar.contains("bahamatoken=" + cookies.get("bahamatoken")));
        // The news badge counts the joined room. It updates asynchronously, so await polls until
        // it reads 1.
        await(() -> "1".equals(NewsTest.badge(tab).getText().toString()));
        SplashActivityTest.save(tab, "TabActivity_room_loading");

        // Leaving shows the grid with exactly one room titled by the course. The badge keeps its
        // count of 1.
        leave(tab);
        assertEquals(1, roomCount(tab));
        assertEquals("Course", roomText(tab, 0, R.id.title));
        assertEquals("\u263a 0", roomText(tab, 0, R.id.smiley_icon));
        assertEquals("1", NewsTest.badge(tab).getText().toString());
        SplashActivityTest.save(tab, "TabActivity_room");
    }

    @Test
    public void fullAndEndedRoomsAreRefused() throws Exception {
        String full = server.addCard(oid, 1, true);
        String open = server.addCard(oid, 1, true);
        TabActivity tab = (TabActivity) SplashActivityTest.launch();
        // The room is limited to 0 only after launch, so the lookup that runs when Go is pressed
        // finds the room already full.
        server.limitRoom(full, 0);
        Dialog before = ShadowDialog.getLatestDialog();
        type(tab, full);
        touch(tab.findViewById(R.id.btnNumberGo));
        // The first dialog is the entry confirmation, where OK is the negative button. Pressing it
        // leads to the full-room dialog, whose title and message are compared as title|message.
        awaitDialog(before);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(tab.getString(R.string.room_in_manin_title) + "|" + tab.getString(R.string.room_in_manin_message), awaitDialog(before));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // After a refusal, Go must be enabled again so that the user can try another number.
        assertTrue("Go can be pressed again", tab.findViewById(R.id.btnNumberGo).isEnabled());

        // from the list: a room that filled up, and one that ended since the list was loaded
        tab.findViewById(R.id.btnNumberDelete).performClick();
        // The open room is joined and left so that it appears in the list. The server then changes
        // the room after the list has loaded: tapping row 0 first shows the full-room dialog, and
        // once the card is closed it shows the room error dialog.
        join(tab, open);
        leave(tab);
        server.limitRoom(open, 0);
        assertEquals(tab.getString(R.string.room_in_manin_title) + "|" + tab.getString(R.string.room_in_manin_message), tapRoom(tab, 0));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        server.closeCard(open);
        assertEquals(tab.getString(R.string.room_error_title) + "|" + tab.getString(R.string.room_error_message), tapRoom(tab, 0));
    }

    @Test
    public void roomListShowsActiveRoomsUpToTheOverflowAndDropsEndedOnes() throws Exception {
        String first = server.addCard(oid, 1, true);
        String second = server.addCard(oid, 1, true);
        // roomOverflow = 1 caps the listed rooms at one. With two rooms joined, the grid holds one
        // room plus the footer message.
        server.roomOverflow = 1;
        // One teacher message in the second room tells the rows apart. Under the cap the listed
        // row shows 0 messages; once the first card ends, the remaining row shows 1.
        server.talk(second, TEACHER, "Hello");
        TabActivity tab = (TabActivity) SplashActivityTest.launch();
        join(tab, first);
        leave(tab);
        // Returns to tab 0 so the second number can be typed. idle lets the tab switch finish
        // first.
        tab.moveTabForce(0);
        idle();
        join(tab, second);
        leave(tab);
        // The footer exists only once the grid holds its one room, so await returns the footer
        // when both conditions hold.
        View footer = await(() -> roomCount(tab) == 1 ? footer(tab) : null);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("You can join up to 1 rooms.", ((TextView) footer.findViewById(R.id.room_max_message)).getText().toString());
        // The badge counts both joined rooms, although only one of them is listed.
        assertEquals("2", NewsTest.badge(tab).getText().toString());
        assertEquals("\u2709 0", roomText(tab, 0, R.id.talk_num));
        SplashActivityTest.save(tab, "TabActivity_room_overflow");

        // the list is read again whenever it shows: the ended room leaves it, and the app forgets it
        server.closeCard(first);
        // Pausing and resuming makes the list load again. The ended card is dropped from the grid
        // and from the room table, so the footer hides, the badge falls to 1 and one row is left
        // in the table.
        SplashActivityTest.tabController.pause().resume();
        await(() -> footer(tab).getVisibility() == View.GONE && "1".equals(NewsTest.badge(tab).getText().toString()));
        assertEquals("\u2709 1", roomText(tab, 0, R.id.talk_num));
        assertEquals(1, ((ResponApp) tab.getApplication()).dbmSelectRoomTable().size());
    }

    @Test
    public void roomListShowsNoRoomComingSoonAndErrorStates() throws Exception {
        TabActivity tab = (TabActivity) SplashActivityTest.launch();
        // With no room joined, opening the room tab shows the no-room view.
        tab.getBottomActionBarView().findViewById(R.id.tabRoom).performClick();
        await(() -> shown(tab, R.id.no_room));
        SplashActivityTest.save(tab, "TabActivity_room_none");

        // With roomsHidden set, the stub answers with the coming-soon state; moveTabForce(1) makes
        // the tab load the list again.
        server.roomsHidden = true;
        tab.moveTabForce(1);
        await(() -> shown(tab, R.id.room_coming_soon));

        // a session error: the app recovers its login, and reload reads the list again
        server.roomsHidden = false;
        // Expired sessions make the list request fail, so the error view shows. The app also logs
        // in again, which replaces SharedData.mCookies; the reload button then reads the list anew
        // and finds no room.
        server.expireSessions();
        String before = SharedData.mCookies;
        tab.moveTabForce(1);
        await(() -> shown(tab, R.id.room_error));
        await(() -> !before.equals(SharedData.mCookies));
        SplashActivityTest.save(tab, "TabActivity_room_error");
        top(tab).findViewById(R.id.reload_button).performClick();
        await(() -> shown(tab, R.id.no_room));
    }

    @Test
    public void roomPageShowsWhenLoadedErrorsOnTimeoutAndReloadsAfterTwoHours() throws Exception {
        TabActivity tab = (TabActivity) SplashActivityTest.launch();
        WebView web = join(tab, server.addCard(oid, 1, true));
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(top(tab).findViewById(R.id.room_webview_load).isShown());
        // No page loads here, so onPageFinished is called by hand. It hides the loading view and
        // makes the web view visible.
        client(web).onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(!top(tab).findViewById(R.id.room_webview_load).isShown());

        // the page the web view asks for, with the cookies it holds; share asks the page to copy its link
        assertTrue(fetch(url).contains("<h1>Course</h1>"));
        tab.findViewById(R.id.btnActionShared).performClick();
        // The share button drives the page through a javascript: URL, which the shadow records as
        // the last loaded URL.
        assertEquals("javascript:roomCommand(\"copy\")", shadowOf(web).getLastLoadedUrl());

        // back to the app after two hours
        SplashActivityTest.tabController.pause();
        // While paused, the page fragment's private webPageTime is moved back by 2 hours 1 minute.
        // On resume the page therefore counts as older than two hours and is loaded again with
        // foreground added to the query.
        Fragment page = tab.getSupportFragmentManager().findFragmentById(R.id.container);
        Field left = page.getClass().getDeclaredField("webPageTime");
        left.setAccessible(true);
        left.setLong(page, left.getLong(page) - Duration.ofHours(2).plusMinutes(1).toMillis());
        SplashActivityTest.tabController.resume();
        idle();
        assertEquals(url.replace("?manabaurl=", "?foreground&manabaurl="), shadowOf(web).getLastLoadedUrl());

        // onLoadResource starts the page's load timer. Idling the main looper for 31 seconds lets
        // the timer fire, so the error view shows and the web view becomes INVISIBLE.
        client(web).onLoadResource(web, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(top(tab).findViewById(R.id.room_webview_error).isShown());
        assertEquals(View.INVISIBLE, web.getVisibility());
        SplashActivityTest.save(tab, "TabActivity_room_page_error");
    }

    @Test
    public void pageBridgeFillsTheNumberAlertsAndSendsTheLocation() throws Exception {
        // A second card whose number the teacher posts in the room. The fetched page then offers
        // this number through setWebViewGoNum.
        String clicker = server.addCard(oid, 2, false);
        String room = server.addCard(oid, 1, true);
        server.talk(room, TEACHER, "Please answer " + clicker);
        TabActivity tab = (TabActivity) SplashActivityTest.launch();
        WebView web = join(tab, room);
        String page = fetch(shadowOf(web).getLastLoadedUrl());

        // every bridge method the page's script calls is offered by the app as "android"
        Matcher call = Pattern.compile("android\\.(\\w+)\\(").matcher(page);
        while (call.find()) {
            assertNotNull(call.group(1), bridge(call.group(1)));
        }

        Dialog before = ShadowDialog.getLatestDialog();
        // setAlert shows a dialog with the title alert and the page's text as its message.
        tab.setAlert("Hello from the room");
        assertEquals("alert|Hello from the room", awaitDialog(before));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // Without location permission, setLocation sends an empty list to the page.
        tab.setLocation();
        assertEquals("javascript:roomCommand(\"location []\")", shadowOf(web).getLastLoadedUrl());
        // Once permission is granted and GPS values are set, the list holds name and value pairs
        // as strings, beginning with accuracy. Latitude 35.5 is sent as "35.5".
        shadowOf(tab.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SharedData.mGpsLatitude = 35.5;
        SharedData.mGpsSpeed = 1.5f;
        tab.setLocation();
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("javascript:roomCommand('location [[\"app_gpsaccuracy\""));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("[\"app_gpslatitude\",\"35.5\"]"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("[\"app_gpsspeed\",\"1.5\"]"));

        // setWebViewReopen loads the chat URL again in the same web view.
        tab.setWebViewReopen();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://" + StubServer.APP_HOST + "/t/chat_"));

        // The page's own argument to setWebViewGoNum is replayed. The field then shows the clicker
        // number split after its third and sixth characters (123456789 reads 123 456 789), Go is
        // enabled, and mRoomAttendNum is emptied so the number is used once.
        Matcher go = Pattern.compile("android\\.setWebViewGoNum\\('([^']*)'\\)").matcher(page);
        assertTrue(go.find());
        tab.setWebViewGoNum(go.group(1));
        idle();
        assertEquals(clicker.substring(0, 3) + " " + clicker.substring(3, 6) + " " + clicker.substring(6),
                ((TextView) tab.findViewById(R.id.inpNumbers)).getText().toString());
        assertTrue(tab.findViewById(R.id.btnNumberGo).isEnabled());
        assertEquals("the number is used once", "", SharedData.mRoomAttendNum);
    }

    @Test
    public void pageBridgeClosesTheRoomBackToTheList() throws Exception {
        TabActivity tab = (TabActivity) SplashActivityTest.launch();
        WebView web = join(tab, server.addCard(oid, 1, true));
        Fragment page = container(tab);
        // Closing from the page returns to the list. The room flag clears, the page fragment is
        // removed with its timer stopped, and its web view is destroyed.
        tab.setWebViewClose();
        await(() -> rooms(tab) != null && rooms(tab).getAdapter() != null && roomCount(tab) == 1);
        assertTrue(!SharedData.moveGoToRoomWebViewF);
        assertGone(tab, page);
        assertTrue(shadowOf(web).wasDestroyCalled());

        // opened from the list, the page goes on top of it: Back returns to the list, the action bar's back leaves the room
        Fragment list = container(tab);
        // A page opened from the list takes the list's place in the container. Back restores that
        // same list instance, whereas the action bar's back removes both the list and the page and
        // destroys the web view.
        page = openFromList(tab, list);
        tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertSame(list, container(tab));
        assertGone(tab, page);
        page = openFromList(tab, list);
        // The web view is read before leave so that its destroy can be checked afterwards.
        web = SharedData.roomWebView;
        leave(tab);
        assertGone(tab, list);
        assertGone(tab, page);
        assertTrue(shadowOf(web).wasDestroyCalled());

        // Back on the list leaves the app, not into the room page
        Fragment last = container(tab);
        // Back on a bare list finishes the activity, and only that list fragment remains; no room
        // page is restored beneath it.
        tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(tab.isFinishing());
        assertEquals(List.of(last), tab.getSupportFragmentManager().getFragments());
    }

    // ------------------------------------------------------------------ helpers

    /** Types a room card's number on tab 0, Go, confirms entering (OK is the negative button): the room page. */
    static WebView join(TabActivity tab, String attendNo) throws Exception {
        // The latest dialog is noted first so that awaitDialog waits for a newer one.
        Dialog before = ShadowDialog.getLatestDialog();
        type(tab, attendNo);
        touch(tab.findViewById(R.id.btnNumberGo));
        // The confirmation has no title, so the title|message text begins with the separator.
        assertEquals("|" + tab.getString(R.string.room_in_body), awaitDialog(before));
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Returns once the top fragment has the room's MainView and the shared web view is
        // attached to a parent.
        return await(() -> top(tab).findViewById(R.id.MainView) != null && SharedData.roomWebView != null
                && SharedData.roomWebView.getParent() != null ? SharedData.roomWebView : null);
    }

    /** The room page's back button: the room list, once it has loaded. */
    static void leave(TabActivity tab) throws Exception {
        tab.findViewById(R.id.btnActionWebViewBack).performClick();
        // The list counts as loaded when the grid exists, has an adapter and is itself VISIBLE.
        await(() -> rooms(tab) != null && rooms(tab).getAdapter() != null && shown(tab, R.id.gridView1));
    }

    /** Taps the list's first room (after the tap guard's second): the room page, once its web view is in place. */
    static Fragment openFromList(TabActivity tab, Fragment list) throws Exception {
        Thread.sleep(1100); // the list's tap guard counts the clock's time
        // Position 0 with a null view is enough for the list's item click handler.
        rooms(tab).performItemClick(null, 0, 0);
        // Waits until a different fragment fills the container and the web view is attached, then
        // returns that fragment.
        return await(() -> container(tab) != list && SharedData.roomWebView != null
                && SharedData.roomWebView.getParent() != null ? container(tab) : null);
    }

    /** A room screen that was left: removed, its view destroyed and its 30-second check stopped. */
    static void assertGone(TabActivity tab, Fragment f) throws Exception {
        // roomTimer is private, so reflection reads it. Null after removal shows the 30-second
        // check was cancelled.
        Field timer = f.getClass().getDeclaredField("roomTimer");
        timer.setAccessible(true);
        assertTrue(!tab.getSupportFragmentManager().getFragments().contains(f) && f.getView() == null && timer.get(f) == null);
    }

    static Fragment container(TabActivity tab) {
        return tab.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static GridView rooms(TabActivity tab) {
        return top(tab).findViewById(R.id.gridView1);
    }

    /** The rooms listed (the grid's other cells are the footer's). */
    static int roomCount(TabActivity tab) {
        // Counts only the non-null adapter items, because footer cells carry no item. One room
        // plus a footer gives 1.
        int n = 0;
        for (int i = 0; i < rooms(tab).getAdapter().getCount(); i++) {
            n += rooms(tab).getAdapter().getItem(i) != null ? 1 : 0;
        }
        return n;
    }

    static String roomText(TabActivity tab, int row, int id) {
        GridView grid = rooms(tab);
        // The adapter builds a fresh view for the row, so the text is read without relying on
        // which cells are laid out.
        return ((TextView) grid.getAdapter().getView(row, null, grid).findViewById(id)).getText().toString();
    }

    static View footer(TabActivity tab) {
        // The footer is the parent of the room_max_message text, looked up from the root view; the
        // result is null until that text is inflated.
        return top(tab).getRootView().findViewById(R.id.room_max_message) == null ? null
                : (View) top(tab).getRootView().findViewById(R.id.room_max_message).getParent();
    }

    /** Taps a room of the list (after the tap guard's second) and returns the dialog it shows. */
    static String tapRoom(TabActivity tab, int row) throws Exception {
        Thread.sleep(1100); // the list's tap guard counts the clock's time
        Dialog before = ShadowDialog.getLatestDialog();
        GridView grid = rooms(tab);
        // Passes the built row view and uses the row as both position and id.
        grid.performItemClick(grid.getAdapter().getView(row, null, grid), row, row);
        return awaitDialog(before);
    }

    static boolean shown(TabActivity tab, int id) {
        // Checks only this view's own visibility, not whether its parents are shown.
        View v = top(tab).findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    /** The @JavascriptInterface method of TabActivity of that name, or null. */
    static Method bridge(String name) {
        // getMethods lists public methods, inherited ones included. Only methods annotated
        // @JavascriptInterface count; null means the page calls a name the activity does not
        // offer.
        for (Method m : TabActivity.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)) {
                return m;
            }
        }
        return null;
    }

    /** GETs a page as the web view would, with the cookies its jar holds for the URL. */
    static String fetch(String url) throws Exception {
        // HttpURLConnection does not read CookieManager, so the jar's cookies for the URL are sent
        // by hand. Any status other than 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
