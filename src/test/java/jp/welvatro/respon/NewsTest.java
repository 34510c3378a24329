/*
 * Drives the news tab the way a user would, under Robolectric, against the stub server. Each test
 * seeds a teacher, a course and an enrolled student whose login is saved, opens the app through
 * the splash screen and switches to the news tab. Server replies arrive off the main thread, so
 * until polls a condition while advancing the main looper. Row helpers read the list adapter
 * rather than drawn views, except clickRow, which lays the list out first. SharedData fields are
 * static and outlive a test, so tearDown resets the last news id.
 */
package jp.welvatro.respon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.stub.StubServer;
import jp.welvatro.respon.stub.StubState;
import jp.welvatro.respon.view.ASDialogFragment;
import jp.welvatro.respon.view.NewsItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The news tab of the open account: started from the launcher with a saved login, as a
 * user would; the stub server holds the courses, cards, answers and news.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsTest {

    /**
     * Stub server state, fetched again after each start; used to add news and cards and to expire
     * sessions.
     */
    StubState server;
    /**
     * Course id returned by addCourse; every addNews and addCard targets it.
     */
    long oid;

    @Before
    public void setUp() throws Exception {
        // Start must come before state(). The student is registered, logged in and enrolled before
        // saveLogin, so the saved cookies belong to a real stub session.
        StubServer.start();
        server = StubServer.state();
        server.addUser("teacher@respon.test", "Teacher", "Teacher", true);
        oid = server.addCourse("teacher@respon.test", "Course", "Course");
        String miasoid = server.registerMail("app", "student@respon.test");
        Map<String, String> cookies = server.login("student@respon.test", miasoid, StubServer.APP_HOST);
        server.enrol(oid, "student@respon.test");
        SplashActivityTest.saveLogin(cookies, 1);
    }

    @After
    public void tearDown() {
        StubServer.stop();
        // Without this reset, the news id one test saw last would carry into the next test and
        // change what counts as new.
        SharedData.mLastNewsId = "0";
    }

    @Test
    public void refreshShowsNewNewsWithBadgeAndReadingClearsIt() throws Exception {
        // One item exists before the tab opens, so the first load lists it and the later refresh
        // has exactly one newer visible item.
        server.addNews(oid, "qheader", "First", null);
        TabActivity tab = openNewsTab();
        assertEquals(1, newsRows(tab));
        save(tab, "TabActivity_news");

        server.addNews(oid, "qheader", "Second", null);
        long expired = server.addNews(oid, "qheader", "Expired", null);
        // The expiry is in epoch seconds, set 60 s in the past, so the item is already expired
        // when the refresh fetches it.
        server.setNewsExpire(expired, System.currentTimeMillis() / 1000 - 60);
        pullToRefresh(tab);
        // Three items were added but only two are expected: Second above First, with Expired
        // dropped.
        until(() -> newsRows(tab) == 2);
        assertEquals("Second", newsText(tab, 0));
        assertEquals("the expired item is not listed", "First", newsText(tab, 1));
        // The badge counts only Second, the one item new since the first load.
        assertEquals("1", badge(tab).getText().toString());

        // leaving the tab marks everything read
        tab.getBottomActionBarView().findViewById(R.id.tabLog).performClick();
        // Runs the work the tab switch posted before reading the count and the badge.
        idle();
        assertEquals(0, SharedData.mNewNewsCount);
        assertEquals(View.GONE, badge(tab).getVisibility());
    }

    @Test
    public void sessionErrorRecoversAndTheNextRefreshLoads() throws Exception {
        TabActivity tab = openNewsTab();
        String cookiesBefore = SharedData.mCookies;
        // All server sessions become invalid, so the next refresh meets a session error instead of
        // the new item.
        server.expireSessions();
        server.addNews(oid, "qheader", "After recovery", null);
        pullToRefresh(tab);
        // A change in the stored cookies shows the app has logged in again; that refresh itself
        // listed nothing.
        until(() -> !cookiesBefore.equals(SharedData.mCookies));
        assertEquals(0, newsRows(tab));

        // The second refresh uses the new session and loads the item added while the old one was
        // expired.
        pullToRefresh(tab);
        until(() -> newsRows(tab) == 1);
        assertEquals("After recovery", newsText(tab, 0));
    }

    @Test
    public void bannerLeadsWhereItsJsonSays() throws Exception {
        TabActivity tab = openNewsTab();
        // The banner's jump URL arrives asynchronously, and a click before it is set would have
        // nowhere to go.
        until(() -> tab.getBannerJumpURL() != null);
        tab.findViewById(R.id.banner).performClick();
        // Takes the intent the banner click started; it must be a VIEW of the stub's banner URL.
        Intent view = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.bannerUrl, view.getData().toString());
    }

    @Test
    public void versionIsCheckedAgainOnlyAfterADay() throws Exception {
        TabActivity tab = openNewsTab();
        server.androidVersion = "2";
        tab.moveTabForce(1);
        idle();
        // The check made at start-up is recent, so moving to tab 1 shows no version dialog even
        // though the server now reports a newer version.
        assertNull("checked at the start today: no second check", dialogMessage(tab));

        // Moves the last check time back by one unit more than the check interval, so the next tab
        // move counts as overdue and shows the update message.
        SharedData.mVerupCheckTime -= SharedData.VERUP_CHECK_TIME + 1;
        tab.moveTabForce(1);
        until(() -> dialogMessage(tab) != null);
        assertEquals(tab.getString(R.string.verup_message), dialogMessage(tab));
    }

    @Test
    public void sharedResultsOpenOnlyForAnswerCardsThatShareThem() throws Exception {
        // Two cards of different kinds (second argument); the news rows carry their attend
        // numbers.
        String attendance = server.addCard(oid, 1, false);
        String clicker = server.addCard(oid, 2, false);
        server.addNews(oid, "submitterlog", "Attendance", attendance);
        server.addNews(oid, "submitterlog", "Clicker", clicker);
        TabActivity tab = openNewsTab();
        assertEquals(2, newsRows(tab));

        clickRow(tab, row(tab, "Attendance")); // not a card with shared results
        // Waiting for the list to be enabled again gives the tap time to be handled before
        // checking that no dialog appeared.
        until(() -> listView(tab).isEnabled());
        assertNull(dialogMessage(tab));

        clickRow(tab, row(tab, "Clicker")); // results the teacher does not share
        until(() -> dialogMessage(tab) != null);
        assertEquals(tab.getString(R.string.dialog_msg_not_shareplayer_news), dialogMessage(tab));
        assertFalse(playerStarted(tab));

        // Once the results are published, the same tap starts the player, and the card handed to
        // it carries the clicker card's attend number.
        server.publishResults(clicker); // the teacher shares the results
        clickRow(tab, row(tab, "Clicker"));
        until(() -> playerStarted(tab));
        assertEquals(clicker, SharedData.mAttendEntity.getString("attend_number"));
    }

    /**
     * Consumes the queue of started intents until one targets PlayerActivity; intents without a
     * component are skipped. A second call does not see intents already drained.
     */
    static boolean playerStarted(TabActivity tab) {
        for (Intent started; (started = shadowOf(tab).getNextStartedActivity()) != null;) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(PlayerActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ helpers

    TabActivity openNewsTab() throws Exception {
        // The saved login makes the splash screen lead to TabActivity; the cast fails otherwise.
        Activity a = SplashActivityTest.launch();
        TabActivity tab = (TabActivity) a;
        View bar = tab.getBottomActionBarView();
        // Checks that the tabRoom slot is the news tab before clicking it.
        assertEquals(tab.getString(R.string.tab_news), ((TextView) bar.findViewById(R.id.tabRoomText)).getText().toString());
        bar.findViewById(R.id.tabRoom).performClick();
        idle();
        assertNotNull(listView(tab));
        return tab;
    }

    static ListView listView(TabActivity tab) {
        return tab.findViewById(R.id.ListView);
    }

    static int newsRows(TabActivity tab) {
        // Counts adapter items, so rows count before any layout.
        return listView(tab).getAdapter().getCount();
    }

    static String newsText(TabActivity tab, int row) {
        // Items are NewsItem, and the shown text is their "text" field.
        return ((NewsItem) listView(tab).getAdapter().getItem(row)).getStringByName("text");
    }

    /**
     * Index of the first row whose text matches; an AssertionError names the missing text.
     */
    static int row(TabActivity tab, String text) {
        for (int i = 0; i < newsRows(tab); i++) {
            if (text.equals(newsText(tab, i))) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static TextView badge(TabActivity tab) {
        return tab.getBottomActionBarView().findViewById(R.id.tabRoomBadge);
    }

    static void clickRow(TabActivity tab, int row) {
        ListView list = listView(tab);
        // An unlaid ListView has no children. Measuring and laying it out at 720×1000 px creates
        // the row views. getChildAt(row) only matches the adapter row while the first row is at
        // the top and the row is on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);
        // The row index is passed as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    static void pullToRefresh(TabActivity tab) throws Exception {
        SwipeRefreshLayout swipe = tab.findViewById(R.id.refresh);
        // Reads the layout's private listener by reflection and calls onRefresh directly, as a
        // completed pull would, without simulating the gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    /** The message of the dialog shown, or null. */
    static String dialogMessage(TabActivity tab) {
        // Returns the "message" argument of the first ASDialogFragment found.
        for (Fragment f : tab.getSupportFragmentManager().getFragments()) {
            if (f instanceof ASDialogFragment) {
                return f.getArguments().getString("message");
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies arrive on other threads). */
    static void until(BooleanSupplier condition) throws Exception {
        // Polls for up to 15 s: each pass sleeps 20 ms of real time for background replies, then
        // advances the main looper 20 ms so posted callbacks run. It fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void save(Activity activity, String name) throws Exception {
        // save writes a PNG named after the activity class. The rename gives it the caller's name,
        // so later saves of the same activity do not overwrite it.
        SplashActivityTest.save(activity);
        File png = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        assertTrue(png.renameTo(new File("target/screenshots/" + name + ".png")));
        assertFalse(png.exists());
    }
}
