/*
 * Robolectric tests that drive the admin tab of TabActivity against a stub server. Each test first
 * seeds users, a course and cards into StubState and stores a teacher login with teacherAccount.
 * It then starts the app through SplashActivityTest.launch and reads the card ListView, the action
 * sheet and the dialogs through the static helpers below. Those helpers wait for asynchronous
 * loads with await and then advance the main looper, so the views have settled before any
 * assertion. The server runs only from setUp to tearDown, and SharedData statics are reset there
 * because they outlive a single test.
 */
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
import jp.welvatro.respon.view.AttendLogFragment;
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

    /**
     * The login that every test signs in as through teacherAccount; the questionnaire test uses a
     * separate student account.
     */
    static final String TEACHER = "teacher@respon.test";
    StubState server;
    /**
     * The course id returned by addCourse; every card in these tests is added to this course.
     */
    long oid;
    ResponApp app;

    @Before
    public void setUp() throws Exception {
        // The server is started before each test and stopped in tearDown, so state() returns the
        // data for the current test.
        StubServer.start();
        server = StubServer.state();
        server.addUser(TEACHER, "Teacher", "Teacher", true);
        oid = server.addCourse(TEACHER, "Course", "Course");
        app = (ResponApp) RuntimeEnvironment.getApplication();
        // what a run before left in the shared state (a fresh app starts with these)
        SharedData.mResponSettingBottomBarHidden = false;
        SharedData.moveGoToRoomWebViewF = false;
        SharedData.roomWebViewAdminF = false;
    }

    @After
    public void tearDown() {
        // This static is reset so that a player start flag left by one test does not carry into
        // the next.
        SharedData.mPlayerStart = false;
        StubServer.stop();
    }

    /** The teacher's account saved as its login leaves it (trialmanaba from the account's server), then the app starts. */
    void teacherAccount(int accountNo, String trialmanaba) throws Exception {
        // The registration id is exchanged for app-host cookies, and saveLogin stores those
        // cookies as the saved login under accountNo.
        String miasoid = server.registerMail("app", TEACHER);
        Map<String, String> cookies = server.login(TEACHER, miasoid, StubServer.APP_HOST);
        // These are the statics the login would have left behind. Tests pass "0" or "1" for
        // trialmanaba, and the card-limit test later switches to "0" to reach the web page branch.
        SharedData.mTeacher = "1";
        SharedData.mTrialmanaba = trialmanaba;
        SplashActivityTest.saveLogin(cookies, accountNo);
    }

    /** Starts the app and opens the admin tab; waits until its first list has loaded (n cards). */
    static TabActivity adminTab(int n) throws Exception {
        TabActivity tab = (TabActivity) SplashActivityTest.launch();
        tab.getBottomActionBarView().findViewById(R.id.tabAdmin).performClick();
        // Runs the main-looper tasks posted by the tab click, such as showing the fragment, before
        // the list is polled.
        shadowOf(Looper.getMainLooper()).idle();
        // Blocks until there are exactly n card rows, so adminTab(0) waits for a list with no
        // cards.
        awaitCards(tab, n);
        return tab;
    }

    static Fragment topFragment(Activity tab) {
        List<Fragment> f = ((TabActivity) tab).getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the one on screen. Screens pushed
        // later, such as AttendLogFragment or RoomFragment, show up here.
        return f.get(f.size() - 1);
    }

    static AdminFragment admin(Activity tab) {
        return (AdminFragment) topFragment(tab);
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
            // The date headers are disabled rows, as the card-list test checks for row 0. A row is
            // only counted if it is both an AdminCardItem and enabled.
            if (item instanceof AdminCardItem && list.getAdapter().isEnabled(i)) {
                numbers.add(((AdminCardItem) item).getAttendNumber());
            }
        }
        return numbers;
    }

    static List<String> awaitCards(Activity tab, int n) throws Exception {
        // Polls until the count matches exactly. Three seconds of looper time then let delayed
        // tasks run before the list is read again.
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
                // A down and then a cancel at x=40 tell the list where the touch fell, over the
                // number on the left, without a full tap. The click is then sent directly. The
                // trial test shows that a touch at x=600 makes the same click do nothing.
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 10, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 40, 10, 0));
                // getChildAt takes an index among the visible children, so the first visible
                // position is subtracted. For example, item 5 with item 3 at the top of the screen
                // is child 2.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no AdminCardItem row carries attendNo.
        fail("no row for " + attendNo);
    }

    /** The labels of the action sheet on show. */
    static List<String> sheet(Activity tab) {
        // Fails the test if the sheet is hidden, before any labels are read.
        assertEquals(View.VISIBLE, top(tab).findViewById(R.id.action_sheet).getVisibility());
        ListView items = top(tab).findViewById(R.id.btn_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // Each row is built with a null convertView instead of being read from the on-screen
            // children, so rows that are not laid out are still read.
            View row = items.getAdapter().getView(i, null, items);
            labels.add(((TextView) row.findViewById(R.id.listview_item_name)).getText().toString());
        }
        return labels;
    }

    static void chooseInSheet(Activity tab, int position) {
        ListView items = top(tab).findViewById(R.id.btn_list);
        // A null view with only a position is enough for the sheet's click handler. The 500 ms of
        // looper time let its reaction run.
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
        // Twelve open cards: the first is added with 3 as the second addCard argument and the rest
        // with 2.
        for (int i = 0; i < 12; i++) {
            made.add(server.addCard(oid, i == 0 ? 3 : 2, false));
        }
        // Only the oldest card's results are published, and that card ends up last once both pages
        // are loaded.
        server.publishResults(made.get(0));
        // A closed card, which the open list must leave out.
        String closed = server.addCard(oid, 2, false);
        server.closeCard(closed);
        // The first page holds 10 of the 12 open cards, newest first, so cards(tab).get(0) is
        // made.get(11).
        TabActivity tab = adminTab(10);
        SplashActivityTest.save(tab, "TabActivity_admin");
        ListView list = list(tab);
        assertFalse("a date header first", list.getAdapter().isEnabled(0));
        assertEquals(made.get(11), cards(tab).get(0));

        // A positive second argument acts as a pull past the end and loads the next page, which
        // brings the list to 12 cards.
        admin(tab).getOverScrolled(0, 1, false, true);
        assertEquals(12, awaitCards(tab, 12).size());
        assertFalse("the closed card is not listed", cards(tab).contains(closed));
        // The last row is made.get(0), the card with published results, while row 1 is the first
        // card under the date header.
        View published = list.getAdapter().getView(list.getCount() - 1, null, list);
        assertEquals(str(R.string.admin_card_play_publish), ((TextView) published.findViewById(R.id.play_status)).getText().toString());
        View other = list.getAdapter().getView(1, null, list);
        assertEquals(str(R.string.admin_card_play_notpublish), ((TextView) other.findViewById(R.id.play_status)).getText().toString());
    }

    @Test
    public void expiredSessionIsRecoveredOnceAndAnEmptyListSaysSo() throws Exception {
        teacherAccount(2, "0");
        TabActivity tab = (TabActivity) SplashActivityTest.launch();
        String cookies = SharedData.mCookies;
        // Sessions are invalidated after launch, so the admin list request has to recover the
        // login by itself.
        server.expireSessions();
        tab.getBottomActionBarView().findViewById(R.id.tabAdmin).performClick();
        // Polls for a dialog whose message view is shown with text. The server holds no cards, so
        // the message is the empty-list one.
        TextView message = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null ? null : d.findViewById(R.id.txt_message);
            return t != null && t.isShown() && t.getText().length() > 0 ? t : null;
        });
        assertEquals(str(R.string.loading_msg_admin_list_zero), message.getText().toString());
        // The cookie string differs from the one at launch because the recovered session was
        // written to SharedData.mCookies.
        assertFalse("the recovered login is saved", cookies.equals(SharedData.mCookies));
    }

    @Test
    public void tryingACardOpensItsEntryScreenMarkedAsTrial() throws Exception {
        teacherAccount(2, "0");
        String no = server.addCard(oid, 2, false);
        TabActivity tab = adminTab(1);
        // a touch right of the number does nothing
        long t = SystemClock.uptimeMillis();
        // Child 1 is the card row, because child 0 is its date header.
        list(tab).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 10, 0));
        list(tab).performItemClick(list(tab).getChildAt(1), 1, 0);
        assertEquals(View.INVISIBLE, top(tab).findViewById(R.id.action_sheet).getVisibility());

        tapRow(tab, no);
        assertEquals(List.of(str(R.string.admin_actionsheet_button1), str(R.string.admin_actionsheet_button2),
                str(R.string.admin_actionsheet_button3)), sheet(tab));
        SplashActivityTest.save(tab, "TabActivity_admin_sheet");
        // The first sheet item starts AttendEntityActivity and writes a local attend log marked
        // trial, with the P_draft status.
        chooseInSheet(tab, 0);
        Intent next = await(() -> started(tab, null));
        assertEquals(AttendEntityActivity.class.getName(), next.getComponent().getClassName());
        JSONObject row = app.dbmGetAttendLogByAttendNum(no);
        assertEquals("1", row.getString("trial"));
        assertEquals("P_draft", row.getString("attend_status"));

        // once more: it was entered already; "Check" shows the log
        Dialog before = ShadowDialog.getLatestDialog();
        // On the second try the dialog has an empty title, so awaitDialog gives "|" followed by
        // the message. Its negative button opens the log.
        tapRow(tab, no);
        chooseInSheet(tab, 0);
        assertEquals("|" + str(R.string.a_samecard), awaitDialog(before));
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(topFragment(tab) instanceof AttendLogFragment);

        // sent, the trial answer reaches the server without counting and leaves the log
        AttendEntityActivity entry = Robolectric.buildActivity(AttendEntityActivity.class, next).setup().visible().get();
        ((android.view.ViewGroup) entry.findViewById(R.id.choices)).getChildAt(0).performClick();
        // Sending the trial answer stores it on the server, shows the complete status and removes
        // the local log row.
        AttendByNumberTest.send(entry);
        assertNotNull(server.answerOf(no, TEACHER));
        assertEquals(str(R.string.attend_state_P_complete), AttendByNumberTest.text(entry, R.id.status));
        assertNull(app.dbmGetAttendLogByAttendNum(no));
    }

    @Test
    public void closedCardLeavesTheListForItsCoursesClosedCards() throws Exception {
        teacherAccount(2, "0");
        // keep stays open while no is closed through the sheet.
        String keep = server.addCard(oid, 2, false);
        String no = server.addCard(oid, 3, false);
        TabActivity tab = adminTab(2);
        tapRow(tab, no);
        Dialog before = ShadowDialog.getLatestDialog();
        // The third sheet item closes the card. Two dialogs follow, each titled with the course
        // name, and the negative button on the first leads to the confirm dialog.
        chooseInSheet(tab, 2);
        assertEquals("Course|" + str(R.string.admin_dialog_close), awaitDialog(before));
        before = ShadowDialog.getLatestDialog();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Course|" + str(R.string.admin_dialog_close_message), awaitDialog(before));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // After the positive button, only keep remains in the open list.
        assertEquals(List.of(keep), awaitCards(tab, 1));
        openClosedCards(tab, 1);
        assertEquals(List.of(no), cards(tab));
    }

    /** The closed cards of the course: segment 2, then the course's row. */
    static void openClosedCards(TabActivity tab, int n) throws Exception {
        // Waits for SharedData.mUseNetworkList to empty before switching segment.
        await(() -> SharedData.mUseNetworkList.isEmpty());
        top(tab).findViewById(R.id.btnSegment2).performClick();
        // Segment 2 lists courses, and the one course gives a single row.
        await(() -> list(tab).getCount() == 1 && list(tab).getItemAtPosition(0) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        list(tab).performItemClick(list(tab).getChildAt(0), 0, 0);
        // The course's cards are shown under one header view, the course title, with n card rows
        // below it.
        await(() -> list(tab).getHeaderViewsCount() == 1 && cards(tab).size() == n);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void closedCardsAreListedByCoursePagingBothWaysAndReplayInTheTeachersPlayer() throws Exception {
        teacherAccount(2, "0");
        List<String> closed = new ArrayList<>();
        // Eleven closed cards, one more than the ten on the first page.
        for (int i = 0; i < 11; i++) {
            closed.add(server.addCard(oid, 2, false));
            server.closeCard(closed.get(i));
        }
        TabActivity tab = adminTab(0);
        openClosedCards(tab, 10);
        SplashActivityTest.save(tab, "TabActivity_admin_closed");
        View header = list(tab).getChildAt(0);
        assertEquals("Course", ((TextView) header.findViewById(R.id.title)).getText().toString());
        assertEquals(closed.get(10), cards(tab).get(0));

        // The next page adds the oldest card, closed.get(0), as the eleventh row.
        admin(tab).getOverScrolled(0, 1, false, true);
        assertEquals(closed.get(0), awaitCards(tab, 11).get(10));
        String newer = server.addCard(oid, 3, false);
        server.closeCard(newer);
        // a pull held at the top for more than half a second reloads the newest
        Thread.sleep(1100);
        // Negative overscrolls every 20 ms for 1.5 s of real time keep the pull held at the top,
        // and real time, not looper time, passes between them.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            admin(tab).getOverScrolled(0, -300, false, true);
        }
        // The reload puts newer, which was added after the list loaded, at the top.
        await(() -> !cards(tab).isEmpty() && newer.equals(cards(tab).get(0)));

        tapRow(tab, newer);
        // A closed card's sheet has one item, which starts PlayerActivity with AdminPlayer set to
        // true.
        assertEquals(List.of(str(R.string.admin_closed_actionsheet_button1)), sheet(tab));
        chooseInSheet(tab, 0);
        Intent play = await(() -> started(tab, null));
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("AdminPlayer", false));

        // the back icon returns to the courses
        View back = tab.getSupportActionBar().getCustomView().findViewById(R.id.btnActionBack);
        back.performClick();
        // Back from a course's cards shows the course list again, with no header and one row, and
        // hides the back icon.
        await(() -> list(tab).getHeaderViewsCount() == 0 && list(tab).getCount() == 1);
        assertEquals(View.INVISIBLE, back.getVisibility());
    }

    static void setText(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /** New card, then the type in its dialog (positive clicker, negative questionnaire). */
    static void chooseCardType(TabActivity tab, int which) throws Exception {
        // Taken before the card button is pressed and passed to awaitDialog to pick out the type
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        tab.getSupportActionBar().getCustomView().findViewById(R.id.btnActionCard).performClick();
        awaitDialog(before);
        clickDialog(which);
    }

    @Test
    public void questionnaireCreatedInTheAppIsAnsweredAndItsResultsOpenInTheTeachersPlayer() throws Exception {
        // With trialmanaba "1" the card button offers the in-app types. The last test shows that
        // "0" opens a web page instead.
        teacherAccount(2, "1");
        String old = server.addCard(oid, 2, false);
        TabActivity tab = adminTab(1);
        chooseCardType(tab, DialogInterface.BUTTON_NEGATIVE);
        // Waits until the create form, recognised by its preview button, is the top view.
        View form = await(() -> top(tab).findViewById(R.id.btnPreview) != null ? top(tab) : null);
        setText(form, R.id.q0_label_text, "Lesson 3");
        setText(form, R.id.q1_text0, "Which one?");
        setText(form, R.id.q1_text1, "A");
        setText(form, R.id.q1_text2, "B");
        setText(form, R.id.q2_text0, "Why?");
        form.findViewById(R.id.btnPreview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View preview = top(tab);
        assertEquals("Which one?", text(preview, R.id.q1_sel0));
        assertEquals("B", text(preview, R.id.q1_text2));
        // With only two choices filled in, the preview hides the third choice row.
        assertEquals(View.GONE, preview.findViewById(R.id.q1_3).getVisibility());
        assertEquals("Why?", text(preview, R.id.q2_text0));
        SplashActivityTest.save(tab, "TabActivity_question_preview");
        Dialog before = ShadowDialog.getLatestDialog();
        preview.findViewById(R.id.btnSend).performClick();
        assertEquals(str(R.string.trial_newcardi_confirm_title_T3) + "|" + str(R.string.trial_newcardi_confirm), awaitDialog(before));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        List<String> listed = awaitCards(tab, 2);
        listed.remove(old);
        String created = listed.get(0);
        // The first digit of the attend number: a questionnaire created here starts with 3.
        assertEquals(3, created.charAt(0) - '0');

        // a student answers it by its number
        AttendByNumberTest student = new AttendByNumberTest();
        // The student test object shares this server, course and app. The teacher statics are
        // cleared so that the saved account 3 launches as a student.
        student.server = server;
        student.oid = oid;
        student.app = app;
        SharedData.mTeacher = null;
        SharedData.mTrialmanaba = null;
        student.savedAccount(3);
        AttendEntityActivity entry = student.open(SplashActivityTest.launch(), created);
        ((android.view.ViewGroup) entry.findViewById(R.id.q1_choices)).getChildAt(1).performClick();
        AttendByNumberTest.send(entry);
        // Field 1 of the first answer entry holds the chosen choice, "B", which was child 1.
        assertEquals("B", server.answerOf(created, AttendByNumberTest.STUDENT).get(0)[1]);

        // the teacher opens its results
        app.setPrefsData("current_account", "2");
        app.onCreate();
        TabActivity teacher = adminTab(2);
        tapRow(teacher, created);
        // The second sheet item opens the card's results in the teacher's player.
        chooseInSheet(teacher, 1);
        Intent play = await(() -> started(teacher, null));
        assertTrue(play.getBooleanExtra("AdminPlayer", false));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().visible().get();
        PlayerActivityTest.waitFor(() -> player.getMode() == 3, "the socket's section");
        assertTrue(player.isAdminPlayer());
        PlayerActivityTest.play(player);
        // The count shows the one student answer.
        PlayerActivityTest.waitFor(() -> "1".equals(PlayerActivityTest.text(player, R.id.entry_count)), "the answer shown");
        SplashActivityTest.save(player, "PlayerActivity_admin");
        player.finish();
    }

    @Test
    public void createFormMarksRepeatedAndOverlongChoicesAndAllowsPreviewOnlyForAWholeQuestion() throws Exception {
        teacherAccount(2, "1");
        server.addCard(oid, 2, false);
        TabActivity tab = adminTab(1);
        chooseCardType(tab, DialogInterface.BUTTON_NEGATIVE);
        View form = await(() -> top(tab).findViewById(R.id.btnPreview) != null ? top(tab) : null);
        View preview = form.findViewById(R.id.btnPreview);
        // Preview starts disabled on an empty form.
        assertFalse(preview.isEnabled());
        setText(form, R.id.q1_text0, "Q");
        setText(form, R.id.q1_text1, "A");
        assertFalse("a title needs two choices", preview.isEnabled());
        setText(form, R.id.q1_text2, "A");
        // A repeated choice is marked "*" in its error view and keeps preview disabled.
        assertEquals("*", text(form, R.id.q1_text2_error));
        assertFalse(preview.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        SplashActivityTest.save(tab, "TabActivity_question_create");
        setText(form, R.id.q1_text2, "B");
        assertEquals("", text(form, R.id.q1_text2_error));
        assertTrue(preview.isEnabled());
        // With 105 characters the error shows "5", the number of characters beyond 100, and
        // preview turns off.
        setText(form, R.id.q1_text2, "x".repeat(105));
        assertEquals("5", text(form, R.id.q1_text2_error));
        assertFalse(preview.isEnabled());
        // a free-text question alone, but not with choices that have no title
        setText(form, R.id.q1_text0, "");
        setText(form, R.id.q1_text1, "");
        setText(form, R.id.q1_text2, "");
        setText(form, R.id.q2_text0, "Comments?");
        // A free-text question alone enables preview. Adding titleless choices below disables it
        // again.
        assertTrue(preview.isEnabled());
        setText(form, R.id.q1_text1, "A");
        setText(form, R.id.q1_text2, "B");
        assertFalse(preview.isEnabled());
    }

    @Test
    public void okInTheDiscardDialogLeavesTheCreateFormForTheCardList() throws Exception {
        teacherAccount(2, "1");
        String old = server.addCard(oid, 2, false);
        TabActivity tab = adminTab(1);
        chooseCardType(tab, DialogInterface.BUTTON_NEGATIVE);
        View form = await(() -> top(tab).findViewById(R.id.btnPreview) != null ? top(tab) : null);
        Dialog before = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.btnCancel).performClick();
        assertEquals("|" + str(R.string.admin_question_create_card_cancel_message), awaitDialog(before));
        Thread.sleep(1000); // past the form's tap guard
        // OK on the discard dialog goes back to the card list.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Waits until the ListView can be found again.
        await(() -> list(tab));
        assertEquals(List.of(old), awaitCards(tab, 1));
    }

    @Test
    public void newCardsStopAtTheCoursesLimitAndOutsideTheTrialTheWebPageOpens() throws Exception {
        teacherAccount(2, "1");
        // OPEN_CARD_LIMIT - 1 cards leave room for exactly one more.
        for (int i = 0; i < StubState.OPEN_CARD_LIMIT - 1; i++) {
            server.addCard(oid, 2, false);
        }
        TabActivity tab = adminTab(StubState.OPEN_CARD_LIMIT - 1);
        Dialog before = ShadowDialog.getLatestDialog();
        // The positive type plus the confirm dialog creates one card, which reaches the limit.
        chooseCardType(tab, DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.trial_newcardi_confirm_title) + "|" + str(R.string.trial_newcardi_confirm), awaitDialog(before));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        awaitCards(tab, StubState.OPEN_CARD_LIMIT);

        // A second of real time passes between presses of the card button, as with the wait before
        // the discard dialog's OK.
        Thread.sleep(1100);
        before = ShadowDialog.getLatestDialog();
        chooseCardType(tab, DialogInterface.BUTTON_POSITIVE);
        // At the limit both types are refused, each with its own dialog.
        assertEquals(str(R.string.dialog_msg_trial_newcardi_limit_title) + "|" + str(R.string.dialog_msg_trial_newcardi_limit), awaitDialog(before));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Thread.sleep(1100);
        before = ShadowDialog.getLatestDialog();
        chooseCardType(tab, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(str(R.string.admin_question_create_error_message1) + "|" + str(R.string.admin_question_create_error_message2), awaitDialog(before));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // With "0" the same button starts an ACTION_VIEW intent for the app host's ct page instead
        // of showing a dialog.
        SharedData.mTrialmanaba = "0";
        tab.getSupportActionBar().getCustomView().findViewById(R.id.btnActionCard).performClick();
        assertEquals("https://" + StubServer.APP_HOST + "/ct/", started(tab, Intent.ACTION_VIEW).getData().toString());
    }

    @Test
    public void onTheOpenAccountTheTweetIconSharesTheCardsLink() throws Exception {
        // Account 1 is used here, and on it the tweet icon is visible.
        teacherAccount(1, "0");
        String no = server.addCard(oid, 2, false);
        TabActivity tab = adminTab(1);
        // Child 1 is the card row under the date header.
        View tweet = list(tab).getChildAt(1).findViewById(R.id.tweet_btn);
        assertEquals(View.VISIBLE, tweet.getVisibility());
        tweet.performClick();
        String url = started(tab, Intent.ACTION_VIEW).getData().toString();
        // The card's link is URL-encoded inside the url parameter, with the card number as its
        // code query.
        assertTrue(url, url.startsWith("https://twitter.com/intent/tweet?url=https%3A%2F%2F" + SharedData.GO_RESPON_SERVERNAME
                + "%3Fcode%3D" + no + "&text="));
    }

    @Test
    public void roomCardOnlyClosesAndAClosedRoomsPlayIconOpensTheRoom() throws Exception {
        teacherAccount(2, "0");
        // A true third argument with 1 as the second makes room cards. One stays open and one is
        // closed.
        String room = server.addCard(oid, 1, true);
        server.closeCard(server.addCard(oid, 1, true));
        TabActivity tab = adminTab(1);
        tapRow(tab, room);
        // The open room card's sheet offers only the close item.
        assertEquals(List.of(str(R.string.admin_actionsheet_button3)), sheet(tab));
        top(tab).findViewById(R.id.btnCancel).performClick();
        // Cancel hides the sheet, and 500 ms of looper time let it finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        openClosedCards(tab, 1);
        SplashActivityTest.save(tab, "TabActivity_admin_closed_room");
        // The play icon on the closed room row opens RoomFragment and sets roomWebViewAdminF,
        // which setUp resets.
        list(tab).getChildAt(1).findViewById(R.id.play_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(topFragment(tab) instanceof RoomFragment);
        assertTrue(SharedData.roomWebViewAdminF);
    }
}
