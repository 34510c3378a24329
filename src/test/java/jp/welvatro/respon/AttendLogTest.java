/*
 * Robolectric tests of the log tab, run as a logged-in student against the stub server. Each test
 * borrows the fixture, stub server and helper steps of an AttendByNumberTest instance. The helpers
 * first make entries through the real entry screen, each in one state: sent, draft, pending or
 * refused. openLog then switches to the log tab and waits until the fragment is resumed and its
 * static read flags are down. The list is read through a ListView that the test measures and lays
 * out itself. Static SharedData fields are reset before launch, and teardown leaves the tab so
 * that the fragment ends before the fixture goes.
 */
package jp.welvatro.respon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.stub.StubState;
import jp.welvatro.respon.view.AttendLogFragment;
import jp.welvatro.respon.view.AttendLogItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The log tab (AttendLogFragment): entries made through the attend job (AttendByNumberTest's
 * helpers), browsed, opened, sent and synced as a logged-in student does it against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttendLogTest {

    /**
     * Holds the stub server, the app and the course oid; setUp and tearDown delegate to it, so its
     * setUp must run before any field below is read from it.
     */
    final AttendByNumberTest by = new AttendByNumberTest();
    StubState server;
    ConnectivityManager cm;
    NetworkInfo online;
    TabActivity tab;

    @Before
    public void setUp() throws Exception {
        by.setUp();
        server = by.server;
        cm = (ConnectivityManager) by.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Remembered so that pending() can go offline by clearing the active network and then
        // restore this exact value.
        online = cm.getActiveNetworkInfo();
        // the log's shared state starts afresh, as after a send request
        SharedData.mPendingSendF = true;
        SharedData.mNGCardList = null;
        SharedData.mNGCardAppInfoTime = 0;
        by.savedAccount(2);
        // A saved account must exist before the launch, because the cast to TabActivity relies on
        // the splash going straight on to the tab screen.
        tab = (TabActivity) SplashActivityTest.launch();
        // the splash may have asked for the tab screen more than once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The empty loop pops every recorded started intent, so later started() checks see only
        // intents caused by the test itself.
        while (shadowOf(tab).getNextStartedActivity() != null) {
        }
    }

    @After
    public void tearDown() {
        // leaving the tab ends the log fragment, whose list is kept in static fields until then
        tab.moveTabForce(0);
        // Running the queued tab change here ends the fragment before by.tearDown() stops the stub
        // server under it.
        idle();
        by.tearDown();
    }

    // ------------------------------------------------------------------ entries through the attend job

    String sent(int type) throws Exception {
        // The card is sent while online, so the server accepts it at once; the number is returned
        // so rows can be compared by attend_number.
        String no = server.addCard(by.oid, type, false);
        AttendByNumberTest.send(by.open(tab, no));
        AttendByNumberTest.backToTab(tab);
        return no;
    }

    /** A questionnaire answered "B" and closed without sending. */
    String draft() throws Exception {
        String no = server.addCard(by.oid, 3, false);
        AttendEntityActivity entry = by.open(tab, no);
        ((ViewGroup) entry.findViewById(R.id.q1_choices)).getChildAt(1).performClick();
        // Closing instead of sending keeps the chosen answer locally as an unsent draft.
        entry.findViewById(R.id.btnClose).performClick();
        AttendByNumberTest.backToTab(tab);
        return no;
    }

    /** A check-in (type 1) or a clicker answer (2) sent offline: kept as P_pending. */
    String pending(int type) throws Exception {
        String no = server.addCard(by.oid, type, false);
        AttendEntityActivity entry = by.open(tab, no);
        if (type == 2) {
            ((ViewGroup) entry.findViewById(R.id.choices)).getChildAt(0).performClick();
        }
        // With no active network the send cannot reach the server, so the entry stays pending; the
        // saved network info is restored right after so later steps run online.
        shadowOf(cm).setActiveNetworkInfo(null);
        AttendByNumberTest.send(entry);
        shadowOf(cm).setActiveNetworkInfo(online);
        AttendByNumberTest.backToTab(tab);
        return no;
    }

    /** A clicker answer for a card the teacher closed meanwhile: P_error1. */
    String refused() throws Exception {
        String no = server.addCard(by.oid, 2, false);
        AttendEntityActivity entry = by.open(tab, no);
        ((ViewGroup) entry.findViewById(R.id.choices)).getChildAt(0).performClick();
        // The card is closed after the choice is made but before sending, so the server refuses
        // the post and the entry ends in an error state.
        server.closeCard(no);
        AttendByNumberTest.send(entry);
        AttendByNumberTest.backToTab(tab);
        return no;
    }

    // ------------------------------------------------------------------ the log tab

    void openLog() throws Exception {
        // openLog presses the log button on the bottom bar and runs the fragment transaction, then
        // waits until the fragment is resumed and neither read flag is set.
        tab.getBottomActionBarView().findViewById(R.id.tabLog).performClick();
        idle();
        AttendByNumberTest.await(() -> fragment() != null && !busy());
    }

    AttendLogFragment fragment() {
        // Only a resumed AttendLogFragment counts, so a fragment still held by the manager after
        // leaving the tab is ignored; null means the log is not on screen.
        for (androidx.fragment.app.Fragment f : tab.getSupportFragmentManager().getFragments()) {
            if (f instanceof AttendLogFragment && f.isResumed()) {
                return (AttendLogFragment) f;
            }
        }
        return null;
    }

    /** A page read, send or sync still running. */
    static boolean busy() {
        try {
            // The two flags are static fields of the fragment, so getBoolean(null) reads them
            // without an instance; a renamed field throws AssertionError and fails the test.
            for (String name : new String[] { "attendListReadF", "attendSyncReadF" }) {
                java.lang.reflect.Field f = AttendLogFragment.class.getDeclaredField(name);
                f.setAccessible(true);
                if (f.getBoolean(null)) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    ListView list() {
        ListView list = tab.findViewById(R.id.ListView);
        // Without a measure and layout the ListView makes no child views and getChildAt returns
        // null; 720 px is the 360dp width at xhdpi.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);
        return list;
    }

    int rows() {
        // The adapter count can be larger than the number of child views laid out within 1000 px.
        return list().getAdapter().getCount();
    }

    String row(int i) {
        // Reads the adapter's item rather than the row view, so it works for rows outside the
        // laid-out area too.
        return ((AttendLogItem) list().getAdapter().getItem(i)).getStringByName("attend_number");
    }

    String rowStatus(int i) {
        // Reads the child view, so i must be a row that lies inside the 1000 px layout.
        return ((TextView) list().getChildAt(i).findViewById(R.id.status)).getText().toString();
    }

    int icon(int i) {
        // The shadow tells which drawable resource the icon was built from, so the icon can be
        // compared by resource id.
        return shadowOf(((ImageView) list().getChildAt(i).findViewById(R.id.card_type_icon)).getDrawable()).getCreatedFromResId();
    }

    String status(String attendNo) throws Exception {
        JSONObject e = by.logRow(attendNo);
        // Returns null when there is no local log row for the number.
        return e == null ? null : e.getString("attend_status");
    }

    String badge() {
        TextView b = tab.getBottomActionBarView().findViewById(R.id.tabLogBadge);
        // A badge that is not visible reads as "", so tests expect "" when nothing is unsent.
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drags the list up past its end (BounceListView reports the overscroll). */
    void dragUp() {
        // The drag goes down at y 900, then makes 45 moves in 20 px steps up to y 0, with event
        // times rising to t+900, and ends with an up at t+1000.
        ListView list = list();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 900, 0));
        for (int y = 880; y >= 0; y -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 900 - y, MotionEvent.ACTION_MOVE, 300, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 300, 0, 0));
        // Runs the page load that the overscroll started.
        idle();
    }

    String str(int id) {
        return tab.getString(id);
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void logListsEntriesWithLabelsIconsAndBadge() throws Exception {
        // The entries are made in the order draft, pending, sent, the reverse of the order the
        // list is expected to show.
        String draft = draft();
        String pending = pending(2);
        String won = sent(7);
        openLog();
        SplashActivityTest.save(tab, "TabActivity_log");

        // sent first, then pending, then drafts
        assertEquals(3, rows());
        assertEquals(won + " " + pending + " " + draft, row(0) + " " + row(1) + " " + row(2));
        assertEquals("", rowStatus(0));
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.atari_icon).getVisibility());
        assertEquals(R.drawable.i24_icon_type_attendance_en, icon(0));
        assertEquals(R.drawable.i24_icon_type_cliker_en, icon(1));
        assertEquals(str(R.string.log_card_status_pending), rowStatus(1));
        assertEquals(str(R.string.status_draft), rowStatus(2));
        assertEquals(View.VISIBLE, list().getChildAt(2).findViewById(R.id.exclam_icon).getVisibility());
        // The badge counts the two unsent entries, the pending one and the draft, but not the sent
        // one.
        assertEquals("2", badge());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btnActionSend).getVisibility());
    }

    @Test
    public void tappingAnEntryOpensItsDetailsOrContinuesTheDraft() throws Exception {
        String draft = draft();
        String sent = sent(1);
        openLog();
        // Resets the tab's last tap time, so the tap that follows counts again.
        tab.setTapTime(0); // a moment later: taps count again
        list().performItemClick(list().getChildAt(0), 0, 0);
        AttendByNumberTest.await(() -> AttendByNumberTest.top(tab).findViewById(R.id.ListView) == null);
        SplashActivityTest.save(tab, "TabActivity_log_info_type1");
        // The number is shown in groups of three; a number "123456789" would read "123 456 789".
        assertEquals(sent.substring(0, 3) + " " + sent.substring(3, 6) + " " + sent.substring(6),
                AttendByNumberTest.text(tab, R.id.attend_number));
        assertEquals(str(R.string.attend_state_P_complete), AttendByNumberTest.text(tab, R.id.status));

        openLog();
        assertEquals(draft, row(1));
        tab.setTapTime(0);
        // The draft is row 1 because the sent entry sorts before it.
        list().performItemClick(list().getChildAt(1), 1, 1);
        // Waits for the intent that the tap starts; Robolectric does not start activities, so the
        // test builds the entry screen from that intent itself.
        Intent next = AttendByNumberTest.await(() -> AttendByNumberTest.started(tab, null));
        AttendEntityActivity entry = Robolectric.buildActivity(AttendEntityActivity.class, next).setup().visible().get();
        idle();
        assertTrue("the saved answer B is chosen", ((CompoundButton) ((ViewGroup) entry.findViewById(R.id.q1_choices)).getChildAt(1)).isChecked());
        // changed to C and sent online: it reaches the server at once
        ((ViewGroup) entry.findViewById(R.id.q1_choices)).getChildAt(2).performClick();
        AttendByNumberTest.send(entry);
        // answerOf yields [question, answer] pairs; [0][1] is the answer to the first question.
        assertEquals("C", server.answerOf(draft, AttendByNumberTest.STUDENT).get(0)[1]);
        assertEquals(str(R.string.attend_state_P_complete), AttendByNumberTest.text(entry, R.id.status));
    }

    @Test
    public void backOnTheEntryScreenLeavesItKeepingTheAnswerAsADraft() throws Exception {
        String no = server.addCard(by.oid, 3, false);
        AttendEntityActivity entry = by.open(tab, no);
        ((ViewGroup) entry.findViewById(R.id.q1_choices)).getChildAt(1).performClick();
        // The back key goes straight to onKeyDown, without any dispatch through the window.
        entry.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(entry.isFinishing());
        // Answers are stored as a JSON array of [question, choice] pairs.
        assertEquals("[[\"q1\",\"B\"]]", by.logRow(no).getString("answers"));
    }

    @Test
    public void sendingPendingEntriesCompletesThemAndCountsTheClosedOnes() throws Exception {
        String ok = pending(2);
        String closed = pending(2);
        String sentBack = pending(2);
        String checkedIn = pending(1);
        // These server-side changes, made while the four entries wait, give each entry a different
        // outcome on sending.
        server.closeCard(closed);
        server.sendBack(sentBack);
        server.checkIn(checkedIn, AttendByNumberTest.STUDENT); // from another phone meanwhile
        openLog();
        assertEquals("4", badge());
        Dialog before = ShadowDialog.getLatestDialog();
        tab.findViewById(R.id.btnActionSend).performClick();
        // The dialog reads as title|message, with % filled in by the counts: 2 completed (ok and
        // checkedIn) and 2 closed (closed and sentBack).
        assertEquals(str(R.string.s_log_sent_ok_title) + "|" + str(R.string.s_log_sent_ok).replace("%", "2") + "\n"
                + str(R.string.s_log_sent_closed).replace("%", "2"), AttendByNumberTest.awaitDialog(before));
        SplashActivityTest.save(tab, "TabActivity_log_sent");

        assertEquals("P_pending_complete", status(ok));
        assertNotNull(server.answerOf(ok, AttendByNumberTest.STUDENT));
        assertEquals("P_pending_error1", status(closed));
        assertEquals("P_pending_error2", status(sentBack));
        assertEquals("already checked in: not posted again", "P_pending_complete", status(checkedIn));
        // The badge and send button are checked only after the reads that follow the send have
        // finished.
        AttendByNumberTest.await(() -> !busy());
        assertEquals("", badge());
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.btnActionSend).getVisibility());
    }

    @Test
    public void sendingOnALockedAccountKeepsTheEntriesAndShowsTheLock() throws Exception {
        String waiting = pending(2);
        // Each round clears the number field, types the number and taps go, then waits for the
        // error dialog and dismisses it before the next round.
        for (int i = 0; i < 5; i++) { // wrong numbers in a row on the home tab lock the account
            tab.findViewById(R.id.btnNumberDelete).performClick();
            Dialog before = ShadowDialog.getLatestDialog();
            AttendByNumberTest.type(tab, "200000004");
            AttendByNumberTest.touch(tab.findViewById(R.id.btnNumberGo));
            AttendByNumberTest.awaitDialog(before);
            AttendByNumberTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        openLog();
        Dialog before = ShadowDialog.getLatestDialog();
        tab.findViewById(R.id.btnActionSend).performClick();
        assertEquals(str(R.string.dialog_msg_lock_delaytransmitt_temporary_title) + "|" + str(R.string.dialog_msg_lock_delaytransmitt_temporary),
                AttendByNumberTest.awaitDialog(before));
        // The lock keeps the entry pending, and nothing reaches the server.
        assertEquals("P_pending", status(waiting));
        assertNull(server.answerOf(waiting, AttendByNumberTest.STUDENT));
    }

    @Test
    public void syncFillsAnEmptyLogFromTheServerTenRowsAPage() throws Exception {
        // Twenty clicker cards are answered only on the server, so the local log starts out empty
        // and only a sync can fill it.
        for (int i = 0; i < 20; i++) {
            server.answer(server.addCard(by.oid, 2, false), AttendByNumberTest.STUDENT, "q1", "" + (i % 10));
        }
        openLog();
        assertEquals(0, rows());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.no_card).getVisibility());

        // the first progress message is tapped: the sync stops after the page in flight
        tab.findViewById(R.id.btnActionSync).performClick();
        Dialog progress = AttendByNumberTest.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        TextView message = progress.findViewById(R.id.txt_message);
        // The wall-clock limit of 15 seconds is for the background reply thread, which runs on
        // real time rather than looper time.
        long end = System.currentTimeMillis() + 15000;
        while (message.getText().length() == 0) { // one reply at a time: the next page is then in flight
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
            // One main-looper task runs at a time, so the message is caught after the first page
            // has arrived rather than after the whole sync.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Only the first 10 characters of the format string, with its placeholder set to 1, are
        // compared against the message.
        assertTrue(message.getText().toString(), message.getText().toString().startsWith(str(R.string.log_sync_message).replace("%1$@", "1").substring(0, 10)));
        message.performClick();
        AttendByNumberTest.await(() -> !progress.isShowing() && !busy());
        int cancelled = by.app.dbmGetAttendLogList(true).size();
        // After the tap the sync finishes the page in flight and then stops, so some rows are
        // stored but not all 20.
        assertTrue("stopped at " + cancelled, cancelled >= 5 && cancelled < 20);

        // the next sync goes on where it stopped; the list shows 10, dragging past the end 10 more
        tab.findViewById(R.id.btnActionSync).performClick();
        // All 20 rows are in the database, yet the list shows only its first page of 10.
        AttendByNumberTest.await(() -> by.app.dbmGetAttendLogList(true).size() == 20 && !busy());
        AttendByNumberTest.await(() -> rows() == 10);
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.no_card).getVisibility());
        SplashActivityTest.save(tab, "TabActivity_log_synced");
        // Dragging past the end loads the next 10 from the database.
        dragUp();
        AttendByNumberTest.await(() -> rows() == 20 && !busy());
        // Row 19, the last loaded, came from the sync with the server's completed state.
        assertEquals("P_complete", status(row(19)));
    }

    @Test
    public void lostCardRefusedOnAnExpiredLoginStaysToBeFetchedLater() throws Exception {
        by.app.dbm.insertLossCardData("1");
        openLog();
        // An expired token makes the server refuse the sync's requests.
        SharedData.mBahamatoken = "expired";
        tab.findViewById(R.id.btnActionSync).performClick();
        AttendByNumberTest.await(() -> !busy());
        // The refused lost-card row stays in the database, so a later sync can fetch it again.
        assertEquals(1, by.app.dbm.selectLossCardData().size());
    }

    @Test
    public void ngCardReportGoesOutOnceADay() throws Exception {
        String refused = refused();
        String old = refused();
        JSONObject e = by.logRow(old);
        // localposted is in seconds; moving it back 91 days keeps this refused entry out of the
        // report, which then lists only the other card.
        e.put("localposted", "" + (System.currentTimeMillis() / 1000 - 91L * 24 * 3600));
        by.app.dbmUpdateAttendLog(e);

        openLog();
        AttendByNumberTest.await(() -> server.ngReports.size() > 0);
        // The stored send date marks the day's report as done.
        AttendByNumberTest.await(() -> by.app.getPrefsData("ngcard_senddate_2", null) != null);
        assertEquals("[" + refused + " " + AttendByNumberTest.STUDENT + " P_error1]", server.ngReports.toString());

        // the same day: nothing more; a day later: cards reported before are not sent again
        tab.moveTabForce(0);
        // Reopening on the same day posts no new report.
        openLog();
        Thread.sleep(500);
        idle();
        by.app.setPrefsData("ngcard_senddate_2", "" + (System.currentTimeMillis() - 25L * 3600 * 1000));
        // With the date set 25 hours back a report is due again, but the card already reported is
        // not sent twice, so the count stays at 1.
        tab.moveTabForce(0);
        openLog();
        Thread.sleep(500);
        idle();
        assertEquals(1, server.ngReports.size());
    }

    /** A pending clicker entry in the log, as the entry screen leaves one (not through the job: replies below). */
    JSONObject pendingRow(String trial, String anonymous) throws Exception {
        // The row is inserted straight into the database, so no post reaches the server and the
        // test supplies the replies itself.
        JSONObject e = new JSONObject().put("attend_number", server.addCard(by.oid, 2, false)).put("attend_status", "P_pending")
                .put("localposted", "" + System.currentTimeMillis() / 1000).put("trial", trial).put("anonymous", anonymous)
                .put("cardId", "0");
        // The insert id is kept as idx so that onPostSuccess can update this row.
        return e.put("idx", "" + by.app.dbmInsertAttendLog(e));
    }

    @Test
    public void postRepliesSetTheEntryStates() throws Exception {
        openLog();
        AttendLogFragment log = fragment();
        long now = System.currentTimeMillis() / 1000;
        JSONObject late = pendingRow("0", "1");
        JSONObject inTime = pendingRow("0", "0");
        JSONObject trial = pendingRow("1", "0");
        // The card reports a closing time 10 seconds ago.
        String closedBefore = "\"closed\":\"" + (now - 10) + "\"";

        // Posted now, after the closing time.
        log.onPostSuccess(new JSONObject("{\"status\":\"ok\",\"posted\":\"" + now + "\"," + closedBefore + "}"), late);
        // Posted 20 seconds ago, before the closing time.
        log.onPostSuccess(new JSONObject("{\"status\":\"ok\",\"posted\":\"" + (now - 20) + "\"," + closedBefore + "}"), inTime);
        // A trial entry whose reply has closed at 0.
        log.onPostSuccess(new JSONObject("{\"status\":\"ok\",\"closed\":\"0\"}"), trial);
        idle();

        assertEquals("posted after closing", "P_pending_error3", status(late.getString("attend_number")));
        assertEquals("P_pending_complete", status(inTime.getString("attend_number")));
        // The trial row is deleted instead of being given a state.
        assertNull("a teacher's trial is not kept", by.logRow(trial.getString("attend_number")));
        tab.moveTabForce(0);
        openLog();
        // Two rows are left, the late entry and the in-time entry.
        assertEquals(2, rows());
        // The late entry was marked anonymous, so its status line adds the anonymous label after
        // its error state.
        assertEquals(str(R.string.attend_state_P_pending_error3) + " | " + str(R.string.status_anon), rowStatus(0));
    }
}
