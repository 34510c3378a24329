/*
 * Robolectric tests that drive the home tab's number keypad and the AttendEntityActivity answer
 * screen against the in-process stub server. Every test enrols a student with savedAccount,
 * launches the tab through SplashActivityTest, types digits with synthetic touches and presses Go.
 * It then waits on the main looper for either a started entry activity or a new dialog. Every
 * touch and click is followed by idling the main looper, so posted work has run before anything is
 * asserted. Outcomes are checked on screen text, on the app's local attend log row and on the
 * answers the stub server recorded.
 */
package jp.welvatro.respon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.stub.StubServer;
import jp.welvatro.respon.stub.StubState;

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
 * Attend by number (home tab) and answer the card (AttendEntityActivity), as a logged-in student
 * does it against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttendByNumberTest {

    /**
     * The one student login that savedAccount enrols; answerOf looks up sent answers by it.
     */
    static final String STUDENT = "student@respon.test";
    StubState server;
    /**
     * Course id from addCourse; addCard and enrol both refer to it, so every card belongs to the
     * course the student is enrolled in.
     */
    long oid;
    ResponApp app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        server = StubServer.state();
        server.addUser("teacher@respon.test", "Teacher", "Teacher", true);
        oid = server.addCourse("teacher@respon.test", "Course", "Course");
        app = (ResponApp) RuntimeEnvironment.getApplication();
        // The keypad input is static on TabActivity, so it is emptied here or one test's digits
        // would carry into the next.
        TabActivity.setInputNumbers("");
    }

    @After
    public void tearDown() {
        // Stopped after each test, since setUp starts a fresh stub with fresh state.
        StubServer.stop();
    }

    /** A student's account saved as a login leaves it (as in SplashActivityTest), then the app starts. */
    void savedAccount(int accountNo) throws Exception {
        // The value registerMail returns is the miasoid that login needs, so these two calls must
        // run in this order.
        String miasoid = server.registerMail("app", STUDENT);
        Map<String, String> cookies = server.login(STUDENT, miasoid, StubServer.APP_HOST);
        // Enrolment comes before the app starts, so the student's cards can open.
        server.enrol(oid, STUDENT);
        // The cookies are stored under accountNo; linkFillsTheNumberOnTheOpenAccountOnly shows
        // that the account number changes behaviour.
        SplashActivityTest.saveLogin(cookies, accountNo);
    }

    /**
     * Indexed by digit value, so KEYS[7] is btnNumber07.
     */
    static final int[] KEYS = { R.id.btnNumber00, R.id.btnNumber01, R.id.btnNumber02, R.id.btnNumber03, R.id.btnNumber04,
            R.id.btnNumber05, R.id.btnNumber06, R.id.btnNumber07, R.id.btnNumber08, R.id.btnNumber09 };

    /**
     * A down and an up at the same instant, at point (1,1) inside the view, reach touch listeners
     * that performClick would bypass; idling afterwards runs what the touch posted.
     */
    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each character maps to a key through c - '0', so only the digits 0 to 9 are valid input.
     */
    static void type(Activity tab, String digits) {
        for (char c : digits.toCharArray()) {
            touch(tab.findViewById(KEYS[c - '0']));
        }
    }

    /**
     * Polls for up to 15 seconds of wall time; both null and FALSE count as "not yet". The sleep
     * gives background threads time to reach the stub, and idleFor advances the looper clock so
     * delayed tasks run. On timeout the assertion fails, otherwise the value is returned to the
     * caller.
     */
    static <T> T await(Supplier<T> what) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        T v = what.get();
        while ((v == null || Boolean.FALSE.equals(v)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            v = what.get();
        }
        assertTrue("waited in vain", v != null && !Boolean.FALSE.equals(v));
        return v;
    }

    /** The newest dialog's text (title and message) once one shows that was not shown before. */
    static String awaitDialog(Dialog before) throws Exception {
        // A dialog matches only if it differs from the one captured before the action, is non-null
        // and is showing, so a dialog left over from an earlier step cannot match.
        Dialog d = await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView msg = d.findViewById(android.R.id.message);
        // The form is "title|message"; a dialog without a title gives "|message", as the
        // same-card-complete check expects.
        return (title != null ? title.getText() + "|" : "|") + (msg != null ? msg.getText() : "");
    }

    /**
     * Presses a button such as BUTTON_POSITIVE on the newest dialog, which must be an appcompat
     * AlertDialog.
     */
    static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String str(int id) {
        return app.getString(id);
    }

    /** The next activity started (skipping permission requests): one of a component, or of the action. */
    static Intent started(Activity a, String action) {
        Intent i;
        // Started intents are consumed as they are read, so skipped ones are gone. With a null
        // action the first intent that has a component wins; otherwise the first intent whose
        // action is equal wins.
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (action == null ? i.getComponent() != null : action.equals(i.getAction())) {
                return i;
            }
        }
        // A null result means the queue is empty; await treats it as "not yet" and keeps polling.
        return null;
    }

    /** Types the number, presses Go and starts the entry screen the home tab asks for. */
    AttendEntityActivity open(Activity tab, String attendNo) throws Exception {
        type(tab, attendNo);
        touch(tab.findViewById(R.id.btnNumberGo));
        Intent next = await(() -> started(tab, null));
        assertEquals(AttendEntityActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not launch activities that were started, so the entry screen is built
        // here from the tab's intent, which carries whatever the tab put in it.
        AttendEntityActivity entry = Robolectric.buildActivity(AttendEntityActivity.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    /** Sends the entry and waits for its info screen. */
    static void send(AttendEntityActivity entry) throws Exception {
        entry.findViewById(R.id.btnSend).performClick();
        // The info screen is recognised by its status view on the top fragment.
        await(() -> top(entry).findViewById(R.id.status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the screen on top (the last fragment added). */
    static View top(Activity a) {
        List<androidx.fragment.app.Fragment> f = ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the one on top.
        return f.get(f.size() - 1).getView();
    }

    static String text(Activity a, int id) {
        return ((TextView) top(a).findViewById(id)).getText().toString();
    }

    String status(Activity a) {
        return text(a, R.id.status);
    }

    /** The entry screen is left: the home tab resumes, and its input is reset. */
    static void backToTab(Activity tab) {
        // Pausing and resuming the tab controller kept by SplashActivityTest stands in for
        // returning from the entry screen. The three-second idle lets delayed resume work clear
        // the input.
        SplashActivityTest.tabController.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    JSONObject logRow(String attendNo) {
        // The app's local log row for an attend number; its attend_status takes values such as
        // P_complete, P_error1, P_error2 and P_pending in these tests.
        return app.dbmGetAttendLogByAttendNum(attendNo);
    }

    @Test
    public void keypadEditsTheNumber() throws Exception {
        savedAccount(2);
        Activity tab = SplashActivityTest.launch();
        View go = tab.findViewById(R.id.btnNumberGo);
        type(tab, "1234");
        // The display puts a space after the third digit, and Go stays disabled at four digits.
        assertEquals("123 4", ((TextView) tab.findViewById(R.id.inpNumbers)).getText().toString());
        assertFalse(go.isEnabled());
        type(tab, "56789");
        // The stored value holds no spaces, and Go enables once nine digits are in.
        assertEquals("123456789", TabActivity.getInputNumbers());
        assertTrue(go.isEnabled());
        // tap the 4 to put the cursor there, then backspace deletes it
        tab.findViewById(R.id.inpNumber_4).performClick();
        // Backspace removes the digit at the cursor: "123456789" without its 4 gives "12356789".
        touch(tab.findViewById(R.id.btnNumberBack));
        assertEquals("12356789", TabActivity.getInputNumbers());
        // Delete clears the whole input, not a single digit.
        tab.findViewById(R.id.btnNumberDelete).performClick();
        assertEquals("", TabActivity.getInputNumbers());
    }

    @Test
    public void linkFillsTheNumberOnTheOpenAccountOnly() throws Exception {
        savedAccount(1);
        // The number is the link's last path segment, and it is opened while account 1 is current.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("asahinetrespon://asahinet/open/go.service.example/123456780"));
        Activity tab = SplashActivityTest.launch(link);
        assertEquals("123456780", TabActivity.getInputNumbers());
        assertTrue(tab.findViewById(R.id.btnNumberGo).isEnabled());
        // The stored code is removed once it fills the input, so it does not fill it again.
        assertNull("the code is used once", app.getPrefsData("openmanaba_autocode", null));

        // another account gets the server-select alert instead
        SharedData.mCurrentAccountNum = 2;
        Dialog before = ShadowDialog.getLatestDialog();
        tab = SplashActivityTest.launch(link);
        // On account 2 the input stays empty and a dialog shows instead.
        assertEquals("", TabActivity.getInputNumbers());
        assertEquals(str(R.string.uri_server_select_title) + "|" + str(R.string.uri_server_select_message), awaitDialog(before));
    }

    @Test
    public void attendanceCardIsCheckedInAndItsDetailsShow() throws Exception {
        savedAccount(2);
        // The second argument picks the card type that the entry screen lays out (type 1 here, as
        // the screenshot names show); the third stays false for an ordinary card.
        String attendNo = server.addCard(oid, 1, false);
        Activity tab = SplashActivityTest.launch();
        AttendEntityActivity entry = open(tab, attendNo);
        assertEquals("Course", ((TextView) entry.findViewById(R.id.title)).getText().toString());
        SplashActivityTest.save(entry, "AttendEntityActivity_type1");
        send(entry);
        SplashActivityTest.save(entry, "AttendEntityActivity_info_type1");
        assertEquals(str(R.string.attend_state_P_complete), status(entry));
        // Completion shows in two places: the local log row and the answer the stub recorded.
        assertEquals("P_complete", logRow(attendNo).getString("attend_status"));
        assertNotNull(server.answerOf(attendNo, STUDENT));

        // the same number again: already completed
        backToTab(tab);
        Dialog before = ShadowDialog.getLatestDialog();
        type(tab, attendNo);
        touch(tab.findViewById(R.id.btnNumberGo));
        // A completed card gives a dialog that has no title.
        assertEquals("|" + str(R.string.a_samecard_complete), awaitDialog(before));

        // the log opens the sent entry's details in the tab screen
        SharedData.mAttendEntity = logRow(attendNo);
        ((TabActivity) tab).openFragment(R.layout.fragment_attend_info_type1);
        // Idling lets the fragment transaction run before its view is read.
        shadowOf(Looper.getMainLooper()).idle();
        SplashActivityTest.save(tab, "TabActivity_info_type1");
        assertEquals(str(R.string.attend_state_P_complete), status(tab));
    }

    @Test
    public void clickerTakesANumberAndAComment() throws Exception {
        savedAccount(2);
        String attendNo = server.addCard(oid, 2, false);
        AttendEntityActivity entry = open(SplashActivityTest.launch(), attendNo);
        ViewGroup choices = entry.findViewById(R.id.choices);
        // Ten choices, the tenth labelled "0", so child 2 is "3", and that is sent as q1=3.
        assertEquals(10, choices.getChildCount());
        assertEquals("0", ((TextView) choices.getChildAt(9)).getText().toString());
        choices.getChildAt(2).performClick();

        // Tapping the q2 answer opens the text input; Next returns and shows the typed comment in
        // place.
        entry.findViewById(R.id.q2_answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) entry.findViewById(R.id.inpText)).setText("a comment");
        entry.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a comment", ((TextView) entry.findViewById(R.id.q2_answer)).getText().toString());
        SplashActivityTest.save(entry, "AttendEntityActivity_type2");

        send(entry);
        SplashActivityTest.save(entry, "AttendEntityActivity_info_type2");
        List<String[]> sent = server.answerOf(attendNo, STUDENT);
        // answerOf gives name and value pairs in the order they were sent.
        assertEquals("q1=3 q2=a comment", sent.get(0)[0] + "=" + sent.get(0)[1] + " " + sent.get(1)[0] + "=" + sent.get(1)[1]);
        assertEquals("3\na comment", text(entry, R.id.answer));
    }

    @Test
    public void questionnaireTakesOneChoiceSeveralChoicesAndText() throws Exception {
        savedAccount(2);
        String attendNo = server.addCard(oid, 3, false);
        // Adds q3, a checkbox question with three options.
        server.setCheckboxQuestion(attendNo, "q3", "Which ones?", "X", "Y", "Z");
        AttendEntityActivity entry = open(SplashActivityTest.launch(), attendNo);
        ViewGroup q1 = entry.findViewById(R.id.q1_choices);
        // Child 1 of q1 is the second option, and it is sent as "B".
        q1.getChildAt(1).performClick();
        ViewGroup q3 = entry.findViewById(R.id.q3_choices);
        assertTrue(q3.getChildAt(0) instanceof CompoundButton);
        // Checking the first and third boxes sends q3j as the JSON array ["X","Z"] and shows "X,
        // Z".
        q3.getChildAt(0).performClick();
        q3.getChildAt(2).performClick();
        entry.findViewById(R.id.q2_answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) entry.findViewById(R.id.inpText)).setText("free text");
        SplashActivityTest.save(entry, "AttendEntityActivity_input_text");
        entry.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SplashActivityTest.save(entry, "AttendEntityActivity_type3_multi");

        send(entry);
        SplashActivityTest.save(entry, "AttendEntityActivity_info_type3_multi");
        StringBuilder sent = new StringBuilder();
        for (String[] p : server.answerOf(attendNo, STUDENT)) {
            sent.append(p[0]).append('=').append(p[1]).append(' ');
        }
        // The trailing space comes from the loop appending one after every pair.
        assertEquals("q1=B q2=free text q3j=[\"X\",\"Z\"] ", sent.toString());
        assertEquals("X, Z", text(entry, R.id.q3_answer));
        assertTrue(top(entry).findViewById(R.id.q3_answer).isShown());
    }

    @Test
    public void goRefusesBadNumbersAndCardTypes() throws Exception {
        savedAccount(1);
        Activity tab = SplashActivityTest.launch();
        // Each row holds a number to type and the "title|message" its dialog must show.
        String[][] cases = {
                { "123456789", str(R.string.a_iderror_title) + "|" + str(R.string.a_iderror) },
                { "400000002", str(R.string.input_msg_change_account_title2) + "|" + str(R.string.input_msg_change_account_message2) },
                { "000000001", str(R.string.input_msg_type0_title) + "|" + str(R.string.input_msg_type0_message) },
        };
        for (String[] c : cases) {
            // Delete clears the previous case's digits before the next number is typed.
            tab.findViewById(R.id.btnNumberDelete).performClick();
            Dialog before = ShadowDialog.getLatestDialog();
            type(tab, c[0]);
            touch(tab.findViewById(R.id.btnNumberGo));
            // The number is passed as the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], awaitDialog(before));
            // For the last case, OK starts the VIEW intent checked below.
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        // OK on the web-only code opens its page
        Intent web = started(tab, Intent.ACTION_VIEW);
        // The page address carries the typed code together with go and lang=en parameters.
        assertEquals(SharedData.WEB_RESPON_SERVERNAME + "?code=000000001&go&lang=en", web.getData().toString());
    }

    @Test
    public void closedRoomAndLockedRepliesAreShown() throws Exception {
        savedAccount(2);
        String closed = server.addCard(oid, 2, false);
        // A closed card gets the same id error as an unknown number.
        server.closeCard(closed);
        // A true third argument makes a room card, which answers with a dialog that has no title.
        String room = server.addCard(oid, 1, true);
        Activity tab = SplashActivityTest.launch();
        String[][] cases = {
                { closed, str(R.string.a_iderror_title) + "|" + str(R.string.a_iderror) },
                { room, "|" + str(R.string.room_in_body) },
        };
        for (String[] c : cases) {
            tab.findViewById(R.id.btnNumberDelete).performClick();
            Dialog before = ShadowDialog.getLatestDialog();
            type(tab, c[0]);
            touch(tab.findViewById(R.id.btnNumberGo));
            assertEquals(c[1], awaitDialog(before));
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            // Dismissing each dialog re-enables Go.
            assertTrue("Go can be pressed again", tab.findViewById(R.id.btnNumberGo).isEnabled());
        }
        // wrong numbers in a row lock the account for a while
        String reply = null;
        // Five wrong numbers in a row; only the last reply is kept and checked.
        for (int i = 0; i < 5; i++) {
            tab.findViewById(R.id.btnNumberDelete).performClick();
            Dialog before = ShadowDialog.getLatestDialog();
            type(tab, "200000004");
            touch(tab.findViewById(R.id.btnNumberGo));
            reply = awaitDialog(before);
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(str(R.string.dialog_msg_bruteforceattack_temporary_title) + "|" + str(R.string.dialog_msg_bruteforceattack_temporary), reply);
    }

    @Test
    public void offlineGoShowsTheOfflineDialog() throws Exception {
        savedAccount(2);
        Activity tab = SplashActivityTest.launch();
        // Clearing the active network info makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Dialog before = ShadowDialog.getLatestDialog();
        type(tab, server.addCard(oid, 1, false));
        touch(tab.findViewById(R.id.btnNumberGo));
        assertEquals("|" + str(R.string.dialog_msg_offline), awaitDialog(before));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(tab.findViewById(R.id.btnNumberGo).isEnabled());
        // The static Go flag is reset after the offline dialog, as well as the button being
        // re-enabled.
        assertFalse(TabActivity.goBtnF);
    }

    @Test
    public void postRepliesSetTheEntryState() throws Exception {
        savedAccount(2);
        String sentBack = server.addCard(oid, 2, false);
        String closing = server.addCard(oid, 2, false);
        String offline = server.addCard(oid, 2, false);
        Activity tab = SplashActivityTest.launch();

        // The card is sent back before it is opened; sending it then leaves the state P_error2.
        server.sendBack(sentBack);
        AttendEntityActivity entry = open(tab, sentBack);
        ((ViewGroup) entry.findViewById(R.id.choices)).getChildAt(0).performClick();
        send(entry);
        assertEquals("P_error2", logRow(sentBack).getString("attend_status"));

        backToTab(tab);
        entry = open(tab, closing);
        ((ViewGroup) entry.findViewById(R.id.choices)).getChildAt(0).performClick();
        // Closing happens after the entry is open but before sending, which leaves the state
        // P_error1.
        server.closeCard(closing);
        send(entry);
        assertEquals("P_error1", logRow(closing).getString("attend_status"));

        backToTab(tab);
        entry = open(tab, offline);
        ((ViewGroup) entry.findViewById(R.id.choices)).getChildAt(0).performClick();
        // Going offline after the choice but before sending stores the entry as P_pending and
        // shows that state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(entry);
        assertEquals("P_pending", logRow(offline).getString("attend_status"));
        assertEquals(str(R.string.attend_state_P_pending), status(entry));
    }
}
