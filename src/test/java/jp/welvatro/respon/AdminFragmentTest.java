package jp.welvatro.respon;

import static jp.welvatro.respon.AttendByNumberTest.await;
import static jp.welvatro.respon.AttendByNumberTest.awaitDialog;
import static jp.welvatro.respon.AttendByNumberTest.clickDialog;
import static jp.welvatro.respon.AttendByNumberTest.started;
import static jp.welvatro.respon.AttendByNumberTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.stub.StubServer;
import jp.welvatro.respon.stub.StubState;
import jp.welvatro.respon.view.AdminCardItem;
import jp.welvatro.respon.view.AdminFragment;
import jp.welvatro.respon.view.RoomFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The teacher screen (admin tab) against the stub server, from the start with a saved teacher
 * account: the card list, trying a card, the teacher's player, closing, closed cards by course,
 * creating a card and sharing it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdminFragmentTest {

    static final String TEACHER = "teacher@respon.test";
    StubState server;
    long oid;
    ResponApp app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        server = StubServer.state();
        server.addUser(TEACHER, "Teacher", "Teacher", true);
        oid = server.addCourse(TEACHER, "Course", "Course");
        app = (ResponApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        SharedData.mPlayerStart = false;
        StubServer.stop();
    }

    /** The teacher's account saved as its login leaves it (trialmanaba from the account's server), then the app starts. */
    void teacherAccount(int accountNo, String trialmanaba) throws Exception {
        String miasoid = server.registerMail("app", TEACHER);
        Map<String, String> cookies = server.login(TEACHER, miasoid, StubServer.APP_HOST);
        StringBuilder saved = new StringBuilder("cookie_ver1___=___;");
        for (Map.Entry<String, String> c : cookies.entrySet()) {
            saved.append(c.getKey()).append('=').append(c.getValue()).append(";___=___;");
        }
        SharedData.mWelvatroServer = StubServer.APP_HOST;
        SharedData.mAttendserver = "https://" + StubServer.ATTEND_HOST;
        SharedData.mSystemid = StubState.SYSTEM_ID;
        SharedData.mBahamatoken = cookies.get("bahamatoken");
        SharedData.mCookies = saved.toString();
        SharedData.mTeacher = "1";
        SharedData.mTrialmanaba = trialmanaba;
        SharedData.mWelvatroDiscernmentId = "account-" + accountNo;
        app.saveUserAccount(null, accountNo);
        app.setPrefsData("current_account", "" + accountNo);
        app.onCreate();
    }

    /** Starts the app and opens the admin tab; waits until its first list has loaded (n cards). */
    static TabActivity adminTab(int n) throws Exception {
        TabActivity tab = (TabActivity) SplashActivityTest.launch();
        tab.getBottomActionBarView().findViewById(R.id.tabAdmin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitCards(tab, n);
        return tab;
    }

    static AdminFragment admin(Activity tab) {
        List<Fragment> f = ((TabActivity) tab).getSupportFragmentManager().getFragments();
        return (AdminFragment) f.get(f.size() - 1);
    }

    static ListView list(Activity tab) {
        return top(tab).findViewById(R.id.ListView);
    }

    /** The attend numbers of the card rows on show (not the date headers), top down. */
    static List<String> cards(Activity tab) {
        List<String> numbers = new ArrayList<>();
        ListView list = list(tab);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof AdminCardItem && list.getAdapter().isEnabled(i)) {
                numbers.add(((AdminCardItem) item).getAttendNumber());
            }
        }
        return numbers;
    }

    static List<String> awaitCards(Activity tab, int n) throws Exception {
        await(() -> cards(tab).size() == n);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return cards(tab);
    }

    /** A touch on the left of the row of the card (its number), then the row's click. */
    static void tapRow(Activity tab, String attendNo) {
        ListView list = list(tab);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof AdminCardItem && attendNo.equals(((AdminCardItem) item).getAttendNumber())) {
                long t = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 10, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 40, 10, 0));
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row for " + attendNo);
    }

    /** The labels of the action sheet on show. */
    static List<String> sheet(Activity tab) {
        assertEquals(View.VISIBLE, top(tab).findViewById(R.id.action_sheet).getVisibility());
        ListView items = top(tab).findViewById(R.id.btn_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            View row = items.getAdapter().getView(i, null, items);
            labels.add(((TextView) row.findViewById(R.id.listview_item_name)).getText().toString());
        }
        return labels;
    }

    static void chooseInSheet(Activity tab, int position) {
        ListView items = top(tab).findViewById(R.id.btn_list);
        items.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    String str(int id) {
        return app.getString(id);
    }

    @Test
    public void cardListShowsOpenCardsByDayAndPagesOnOverscroll() throws Exception {
        teacherAccount(2, "0");
        List<String> made = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            made.add(server.addCard(oid, i == 0 ? 3 : 2, false));
        }
        server.publishResults(made.get(0));
        String closed = server.addCard(oid, 2, false);
        server.closeCard(closed);
        TabActivity tab = adminTab(10);
        SplashActivityTest.save(tab, "TabActivity_admin");
        ListView list = list(tab);
        assertFalse("a date header first", list.getAdapter().isEnabled(0));
        assertEquals(made.get(11), cards(tab).get(0));

        admin(tab).getOverScrolled(0, 1, false, true);
        assertEquals(12, awaitCards(tab, 12).size());
        assertFalse("the closed card is not listed", cards(tab).contains(closed));
        View published = list.getAdapter().getView(list.getCount() - 1, null, list);
        assertEquals(str(R.string.admin_card_play_publish), ((TextView) published.findViewById(R.id.play_status)).getText().toString());
        View other = list.getAdapter().getView(1, null, list);
        assertEquals(str(R.string.admin_card_play_notpublish), ((TextView) other.findViewById(R.id.play_status)).getText().toString());
    }
}
