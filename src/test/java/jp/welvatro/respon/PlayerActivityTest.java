/*
 * Tests the results player end to end against the stub server and its web socket. setUp creates a
 * teacher, three enrolled students and a kind-2 card that two of them answered; it publishes the
 * results, saves the student login and starts the app. Most tests then build the card entity as
 * the news tab would (openFromNews), start PlayerActivity through a controller kept in a field,
 * wait for the socket's section and press play. Replies and socket messages arrive on other
 * threads, so waitFor and idle alternate real sleeps with 20 ms looper advances. request turns an
 * asynchronous API call into its parsed JSON reply.
 */
package jp.welvatro.respon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.stub.StubServer;
import jp.welvatro.respon.stub.StubState;
import jp.welvatro.respon.view.LineGraph3;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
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
 * The results player: opened from a news item of a published card, as a student who answered it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerActivityTest {

    /**
     * STUDENT is the logged-in account; OTHER and THIRD only answer, and their answers become the
     * player's content.
     */
    static final String STUDENT = "student@respon.test";
    static final String OTHER = "other@respon.test";
    static final String THIRD = "third@respon.test";
    /**
     * Attend number of the card under test; openQuestionnaire replaces it, so later openFromNews
     * calls open the new card.
     */
    String attendNo;
    long oid;
    /**
     * Last opened player, destroyed in tearDown; the hidden-answer test also destroys it partway
     * through.
     */
    ActivityController<PlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubState server = StubServer.state();
        server.addUser("teacher@respon.test", "Teacher", "Teacher", true);
        server.addUser(OTHER, "Other", "Other", false);
        server.addUser(THIRD, "Third", "Third", false);
        oid = server.addCourse("teacher@respon.test", "Course", "Course");
        String miasoid = server.registerMail("app", STUDENT);
        Map<String, String> cookies = server.login(STUDENT, miasoid, StubServer.APP_HOST);
        server.enrol(oid, STUDENT);
        server.enrol(oid, OTHER);
        server.enrol(oid, THIRD);
        attendNo = server.addCard(oid, 2, false);
        // STUDENT picks choice "1" and OTHER choice "2", so each choice starts with one answer.
        // Publishing lets the student's player show the results.
        server.answer(attendNo, STUDENT, "q1", "1", "q2", "first");
        server.answer(attendNo, OTHER, "q1", "2", "q2", "second");
        server.publishResults(attendNo);

        // a saved, logged-in account, then the app starts as the user starts it
        SplashActivityTest.saveLogin(cookies, 2);
        // Starts the app as a user would, so SharedData holds the login before any player opens.
        SplashActivityTest.launch();
    }

    @After
    public void tearDown() {
        // Destroys the player before clearing the static start flag and account number, which
        // later tests read again.
        if (controller != null) controller.destroy();
        SharedData.mPlayerStart = false;
        SharedData.mCurrentAccountNum = 0;
        StubServer.stop();
    }

    @Test
    public void newsItemOpensLivePlayerThatPlaysAnswersAndReceivesNewOnes() throws Exception {
        PlayerActivity player = openFromNews().get();
        waitFor(() -> player.getMode() == 3, "the socket's section");
        assertEquals(player.getString(R.string.layout_title_player_live), title(player));
        // Before play no answers are shown, even though two exist.
        assertEquals("0", text(player, R.id.entry_count));

        play(player);
        waitFor(() -> "2".equals(text(player, R.id.entry_count)), "both answers shown");
        View graph = player.findViewById(R.id.graph_area);
        assertEquals(View.VISIBLE, graph.getVisibility());
        // One answer for each of choices 1 and 2, from STUDENT and OTHER.
        assertEquals("1", ((TextView) graph.findViewById(R.id.c1_sum)).getText().toString());
        assertEquals("1", ((TextView) graph.findViewById(R.id.c2_sum)).getText().toString());

        // An answer added on the server after play reaches the open player: the count goes from 2
        // to 3 and choice 2's sum from 1 to 2.
        StubServer.state().answer(attendNo, THIRD, "q1", "2", "q2", "late");
        waitFor(() -> "3".equals(text(player, R.id.entry_count)), "the new answer shown");
        assertEquals("2", ((TextView) graph.findViewById(R.id.c2_sum)).getText().toString());
        SplashActivityTest.save(player);
    }

    @Test
    public void closedCardPlaysAsReplay() throws Exception {
        // Closed before opening, the same card plays with the replay title instead of the live
        // one.
        StubServer.state().closeCard(attendNo);
        PlayerActivity player = openFromNews().get();
        waitFor(() -> player.getMode() == 3, "the socket's section");
        assertEquals(player.getString(R.string.layout_title_player_replay), title(player));
        play(player);
        waitFor(() -> "2".equals(text(player, R.id.entry_count)), "both answers replayed");
    }

    @Test
    public void rejectedConnectionShowsItsDialogAndOkClosesThePlayer() throws Exception {
        // No viewers allowed, so the socket connection is refused; the player enters mode 98 with
        // the reject dialog, and OK finishes it.
        StubServer.state().limitViewers(attendNo, 0);
        PlayerActivity player = openFromNews().get();
        AlertDialog d = waitForDialog(player);
        assertEquals(98, player.getMode());
        assertEquals(player.getString(R.string.player_reject_error), message(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }

    @Test
    public void lostConnectionShowsConnectionErrorDialog() throws Exception {
        PlayerActivity player = openFromNews().get();
        waitFor(() -> player.getMode() == 3, "the socket's section");
        // Stopping the server drops the live socket; the player enters mode 97 and shows the
        // connection error dialog.
        StubServer.stop();
        AlertDialog d = waitForDialog(player);
        assertEquals(97, player.getMode());
        assertEquals(player.getString(R.string.player_connection_error), message(d));
    }

    @Test
    public void lockedAccountGetsTheLockDialogAndNoSocket() throws Exception {
        ResponApp app = (ResponApp) RuntimeEnvironment.getApplication();
        // Five attend-ready requests for the number "100000000" come before the player opens; it
        // then stops in mode 95 with the temporary lock dialog.
        for (int i = 0; i < 5; i++) {
            request(h -> app.apiBahamaAttendReady("100000000", "0", h));
        }
        PlayerActivity player = openFromNews().get();
        AlertDialog d = waitForDialog(player);
        assertEquals(95, player.getMode());
        assertEquals(player.getString(R.string.dialog_msg_lock_player_temporary), message(d));
    }

    /**
     * Socket messages: trial and expired answers are counted for "from" but not queued; a repeated answerid is
     * queued again but counted once in the aggregation.
     */
    @Test
    public void messageRules() throws Exception {
        PlayerActivity player = openFromNews().get();
        waitFor(() -> player.getMode() == 3, "the socket's section");
        // The two stored answers are both queued and in the total before any hand-fed message.
        assertEquals(2, player.userQueueCount_socket);
        assertEquals("2", player.aggregationData.getString("total"));
        // The trial and expired messages raise the socket count from 2 to 4 but leave the queue at
        // 2.
        player.parseMessage("{\"userdata\":{},\"answerid\":\"90\",\"answers\":[[\"q1\",\"3\"]],\"trial\":true}", false);
        player.parseMessage("{\"userdata\":{},\"answerid\":\"91\",\"answers\":[[\"q1\",\"3\"]],\"expired\":true}", false);
        assertEquals(4, player.userQueueCount_socket);
        assertEquals(2, player.userQueue.size());
        String late = "{\"userdata\":{},\"answerid\":\"92\",\"answers\":[[\"q1\",\"3\"]]}";
        // The same answerid is sent twice: the queue grows from 2 to 4, but the total grows only
        // from 2 to 3, and choice "3" is counted once.
        player.parseMessage(late, false);
        player.parseMessage(late, false);
        assertEquals(4, player.userQueue.size());
        assertEquals("3", player.aggregationData.getString("total"));
        assertEquals("1", player.aggregationData.getJSONArray("q1").getJSONArray(2).getString(1));
    }

    /** A questionnaire's question list, a question's graph (pie, then bars), a choice's bar lists who chose it. */
    @Test
    public void questionnaireGraphsCountAndAChoiceListsWhoChoseIt() throws Exception {
        PlayerActivity player = openQuestionnaire();
        View q = questions(player);
        // The q1 container has one child besides the choices, so the count minus one gives the
        // three choices.
        assertEquals(3, ((ViewGroup) q.findViewById(R.id.q1)).getChildCount() - 1);
        touch(q.findViewById(R.id.q1));
        waitFor(() -> player.getViewMode() == PlayerActivity.VIEW_MODE_AGGREGATED, "the graph of q1");
        idle(1500);
        View graph = player.findViewById(R.id.wrapper);
        // Sums 1, 2, 0: A from STUDENT, B from OTHER and THIRD, none for the third choice.
        assertEquals("1", ((TextView) graph.findViewById(R.id.c1_aggregated_sum)).getText().toString());
        assertEquals("2", ((TextView) graph.findViewById(R.id.c2_aggregated_sum)).getText().toString());
        assertEquals("0", ((TextView) graph.findViewById(R.id.c3_aggregated_sum)).getText().toString());
        SplashActivityTest.save(player, "PlayerAggregated");
        // Switches the graph from pie to bars.
        graph.findViewById(R.id.btnGraphChange).performClick();
        idle(1000);
        // Bars scale to the largest count: B (2) is the full width, A (1) half of it under integer
        // division, the third choice 0.
        int full = graph.findViewById(R.id.c2_bar).getWidth();
        assertTrue("bars measured", full > 0);
        assertEquals(full / 2, graph.findViewById(R.id.c1_bar).getWidth());
        assertEquals(0, graph.findViewById(R.id.c3_bar).getWidth());
        SplashActivityTest.save(player, "PlayerAggregatedBars");
        // Tapping B's bar refines the view to B's two answers; btnNext then lists their texts.
        graph.findViewById(R.id.c2_bar).performClick();
        waitFor(() -> player.getViewMode() == PlayerActivity.VIEW_MODE_AGGREGATED_REFINE, "choice B");
        idle(5000);
        assertEquals("2", text(player.findViewById(R.id.wrapper), R.id.entry_count));
        player.findViewById(R.id.wrapper).findViewById(R.id.btnNext).performClick();
        waitFor(() -> player.getViewMode() == PlayerActivity.VIEW_MODE_COMMENT_LIST, "the answers of B");
        idle(2000);
        // B's free-text answers, listed as third then second.
        assertEquals("[third, second]", texts(player.findViewById(R.id.wrapper), R.id.answer).toString());
        SplashActivityTest.save(player, "PlayerAnswersOfAChoice");
        // a several-choice answer reaches the player as one pair a choice
        assertEquals("[\"X\",\"Z\"]", player.getUserAnswer("q3", 0).toString());
    }

    /**
     * The questionnaire's second page shows each question's graph of the answers played; the several-choice
     * question's opens the multi-question graph, which counts every choice of an answer.
     */
    @Test
    public void secondPageGraphOpensTheMultiQuestionGraph() throws Exception {
        PlayerActivity player = openQuestionnaire();
        // Waits for playback to reach the second page before reading it.
        idle(3500);
        View page = player.findViewById(R.id.q3_area);
        SplashActivityTest.save(player, "PlayerSecondPage");
        // Records the Timer threads alive beforehand, so threads started by the graph can be told
        // apart later.
        List<Thread> earlier = timers();
        touch(page);
        waitFor(() -> player.getViewMode() == PlayerActivity.VIEW_MODE_MULTI_GRAPH, "the multi-question graph");
        idle(1500);
        List<Thread> redraw = timers().stream().filter(t -> !earlier.contains(t)).collect(Collectors.toList());
        View graph = player.findViewById(R.id.wrapper);
        // X was chosen by STUDENT, Y by THIRD and Z by all three, giving 1, 1, 3; Z's 3 of 3
        // answers show as 100%.
        assertEquals("Z", text(graph, R.id.c3_answer));
        assertEquals("1 1 3", text(graph, R.id.c1_aggregated_sum) + " " + text(graph, R.id.c2_aggregated_sum) + " "
                + text(graph, R.id.c3_aggregated_sum));
        assertEquals("(100%)", text(graph, R.id.c3_aggregated_sum_pt));
        // Robolectric draws no frames, and the screenshot's canvas is the screen's size where a device's is the view's:
        // the bars grow 40 px a frame on a canvas the graph's size, to 230 px (480 - 250) times count / max.
        LineGraph3 lines = graph.findViewById(R.id.correlationGraph);
        // Ten draws at 40 px a frame would reach 400 px, so every bar reaches its final length
        // before the pixels are counted.
        Bitmap bars = Bitmap.createBitmap(lines.getWidth(), lines.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 10; i++) lines.draw(new Canvas(bars));
        int[] length = new int[3], colour = {Color.rgb(245, 64, 103), Color.rgb(255, 186, 0), Color.rgb(0, 190, 234)};
        for (int y = 0; y < bars.getHeight(); y++) {
            // For each bar, counts the rows whose pixel 2 px right of the bar's x position has
            // that bar's colour, which gives its drawn length.
            for (int k = 0; k < 3; k++) if (bars.getPixel(lines.getBarPosX(k) + 2, y) == colour[k]) length[k]++;
        }
        // 230 × 1 / 3 truncates to 76 for X and Y; Z, with the largest count, gets the full 230.
        assertEquals("76 76 230", length[0] + " " + length[1] + " " + length[2]);
        SplashActivityTest.save(player, "PlayerMultiGraph");
        // Back returns to the second page, which plays on: the playback timer reads its scroll view
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After Back, the current fragment must be the pager's page at index 1, the second page.
        assertSame(player.PG_ADP.instantiateItem(player.PG, 1), player.currentFragment);
        idle(3000);
        assertEquals(PlayerActivity.MODE_PLAY, player.getMode());
        assertFalse("the graph's redraw timer", redraw.isEmpty());
        // Each new timer gets up to a second to end; any still alive fails the test.
        for (Thread t : redraw) {
            t.join(1000);
            assertFalse("the graph left, its redraw timer runs on", t.isAlive());
        }
    }

    static List<Thread> timers() {
        // java.util.Timer names its threads "Timer-" followed by a number by default, so this
        // finds every running Timer thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toList());
    }

    /** A free-text question opens the comment list, whose player adds the comments one by one. */
    @Test
    public void commentPlayerScrollsTheComments() throws Exception {
        PlayerActivity player = openQuestionnaire();
        // q2 takes free text, so its tap opens the comment list, which shows the three texts one
        // by one.
        touch(questions(player).findViewById(R.id.q2));
        waitFor(() -> player.getViewMode() == PlayerActivity.VIEW_MODE_COMMENT_LIST, "the comment list");
        waitFor(() -> texts(player.findViewById(R.id.wrapper), R.id.answer).size() == 3, "three comments played");
        SplashActivityTest.save(player, "PlayerCommentList");
    }

    /**
     * A star given shows on the answer and reaches a second viewer's socket; with three used the next is
     * refused; one taken back is gone.
     */
    @Test
    public void starsGivenAndTakenBackThreePerViewer() throws Exception {
        StubState server = StubServer.state();
        // THIRD's answer id is kept to match the star message the second viewer receives.
        long third = server.answer(attendNo, THIRD, "q1", "3", "q2", "third");
        // Two stars given before opening leave one of the three to give.
        server.giveStar(attendNo, STUDENT, 1);
        server.giveStar(attendNo, STUDENT, 1);
        PlayerActivity player = openFromNews().get();
        waitFor(() -> player.getMode() == 3, "the socket's section");
        // The socket listener adds messages on an OkHttp thread while the test thread reads them,
        // so the list must allow concurrent access.
        List<String> second = new CopyOnWriteArrayList<>();
        WebSocket other = watch(second);
        play(player);
        waitFor(() -> "3".equals(text(player, R.id.entry_count)), "all answers shown");
        idle(3500);
        ViewGroup live = player.findViewById(R.id.liveContent);
        touch(live.getChildAt(0));
        waitFor(() -> player.getViewMode() == PlayerActivity.VIEW_MODE_ANSWERS, "the answer of Third");
        idle(2000);
        View answer = player.findViewById(R.id.wrapper);
        answer.findViewById(R.id.starControl).performClick();
        waitFor(() -> "1".equals(text(answer, R.id.star_num)), "the star on the answer");
        // The second viewer must receive exactly this star message, naming THIRD's answer and the
        // student's user id.
        waitFor(() -> second.contains("{\"star\":{\"answerId\":\"" + third + "\",\"by\":[{\"username\":\"" + SharedData.mWelvatroUserId2 + "\"}]}}"), "the star on the other socket");
        waitFor(() -> player.getMyStarGrant() == 3, "three stars used");
        // With three stars in use, a fourth is refused.
        assertFalse("a fourth star", player.grantStar("2", null));
        idle(5000);
        // A second tap takes the star back: the count on the answer returns to 0 and the student
        // again has 2 in use.
        answer.findViewById(R.id.starControl).performClick();
        waitFor(() -> "0".equals(text(answer, R.id.star_num)), "the star taken back");
        waitFor(() -> player.getMyStarGrant() == 2, "the star back to give");
        // 1000 is the WebSocket normal-closure code.
        other.close(1000, null);
    }

    /** The teacher hides an answer in the admin player; a student's player then does not show it; shown again. */
    @Test
    public void teacherHidesAnAnswerAndStudentsNoLongerSeeIt() throws Exception {
        StubState server = StubServer.state();
        // Keeps the student's token, then swaps in the teacher's so the admin player opens as the
        // teacher.
        String student = SharedData.mBahamatoken;
        SharedData.mBahamatoken = server.login("teacher@respon.test", server.registerMail("app", "teacher@respon.test"),
                StubServer.APP_HOST).get("bahamatoken");
        PlayerActivity admin = openFromNews(true).get();
        waitFor(() -> admin.getMode() == 3 && admin.isAdminPlayer(), "the admin player");
        play(admin);
        waitFor(() -> "2".equals(text(admin, R.id.entry_count)), "both answers shown");
        idle(3500);
        View row = ((ViewGroup) admin.findViewById(R.id.liveContent)).getChildAt(0);
        touch(row);
        waitFor(() -> admin.getViewMode() == PlayerActivity.VIEW_MODE_ANSWERS, "the answer of Other");
        idle(2000);
        // In the admin player, btnActOne hides the open answer; the wait then checks that q2's
        // answer "2" is marked forbidden.
        admin.findViewById(R.id.wrapper).findViewById(R.id.btnActOne).performClick();
        waitFor(() -> admin.checkForbidden("q2", "2"), "the answer hidden");
        // its row in the teacher's list takes the hidden look
        TextView id = row.findViewById(R.id.answer_id);
        ImageView breath = row.findViewById(R.id.breath);
        waitFor(() -> id.getBackground() != null
                && shadowOf(id.getBackground()).getCreatedFromResId() == R.drawable.yellow_border_bottom_hidden
                && shadowOf(breath.getDrawable()).getCreatedFromResId() == R.drawable.p_triangle_comment_close, "the row's hidden look");
        // Only one player runs at a time, so the admin player is destroyed and the start flag
        // cleared before the student's opens.
        controller.destroy();
        SharedData.mPlayerStart = false;

        SharedData.mBahamatoken = student;
        PlayerActivity player = openFromNews().get();
        waitFor(() -> player.getMode() == 3, "the socket's section");
        play(player);
        waitFor(() -> "2".equals(text(player, R.id.entry_count)), "both answers played");
        idle(1500);
        // Both answers play, but only STUDENT's "first" is listed; OTHER's hidden "second" is left
        // out.
        assertEquals("[first]", texts(player.findViewById(R.id.liveContent), R.id.answer).toString());
        // The same unhide request sent with the student's token returns status "error".
        assertTrue(request(h -> ((ResponApp) RuntimeEnvironment.getApplication()).apiBahamaRemoveForbidden(
                player.mCardId, null, "2", false, h)).getString("status").equals("error"));
    }

    /** The free account sees its limit: the one-time dialog and no more answers counted than freeMaxPosts. */
    @Test
    public void freeAccountSeesNoMoreThanItsLimit() throws Exception {
        StubServer.state().answer(attendNo, THIRD, "q1", "3", "q2", "third");
        // Three answers exist but the free limit is 2; account 1 is the account that gets the free
        // limit.
        StubServer.state().limitFreePosts(attendNo, 2);
        SharedData.mCurrentAccountNum = 1;
        PlayerActivity player = openFromNews().get();
        AlertDialog d = waitForDialog(player);
        // The expected message is the string with its "%1$@" placeholder replaced by "100".
        assertEquals(player.getString(R.string.player_100limit_message_T2).replace("%1$@", "100"), message(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> player.getMode() == 3, "the socket's section");
        // Only 2 of the 3 answers are counted and queued.
        assertEquals(2, player.getAggregationTotal_100LIMIT());
        assertEquals(2, player.userQueue.size());
        play(player);
        idle(4000);
        assertEquals("[second, first]", texts(player.findViewById(R.id.liveContent), R.id.answer).toString());
    }

    /** What NewsFragment does on a tap of a news item: the card (R2 by number) with its log (R5), then the player. */
    ActivityController<PlayerActivity> openFromNews() throws Exception {
        return openFromNews(false);
    }

    /** As openFromNews, or as the teacher screen opens it (extra AdminPlayer). */
    ActivityController<PlayerActivity> openFromNews(boolean admin) throws Exception {
        ResponApp app = (ResponApp) RuntimeEnvironment.getApplication();
        // Fetches the card by attend number, then its log by cardId, and merges the log's fields
        // into the card. The player reads the card from SharedData.mAttendEntity, so this must be
        // set before building the activity.
        JSONObject card = request(h -> app.apiBahamaGetAttendCard(attendNo, h)).getJSONArray("card").getJSONObject(0);
        JSONObject base = request(h -> app.apiBahamaGetCardLog(card.getString("cardId"), h)).getJSONArray("card").getJSONObject(0);
        card.put("attend_number", attendNo);
        card.put("log", base.getJSONObject("log"));
        card.put("authorized", base.getJSONArray("authorized"));
        card.put("validUntil", base.getString("validUntil"));
        card.put("answers_count", base.getString("answers"));
        SharedData.mAttendEntity = card;
        Intent intent = new Intent(app, PlayerActivity.class);
        if (admin) intent.putExtra("AdminPlayer", true);
        // setup().visible() runs the lifecycle through resume and attaches the window, so views
        // get laid out.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup().visible();
        return controller;
    }

    static void play(PlayerActivity player) {
        // Gives the window focus before pressing play.
        player.onWindowFocusChanged(true);
        player.getBottomActionBarView().findViewById(R.id.btnActionPlay).performClick();
    }

    static String title(PlayerActivity a) {
        return ((TextView) a.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }

    static AlertDialog waitForDialog(PlayerActivity player) throws Exception {
        // Waits until the latest dialog is an AlertDialog that is showing, not just created.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), "a dialog");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static String text(PlayerActivity a, int id) {
        // Reads from the bottom action bar, where the entry count lives; returns null when the
        // view is absent.
        TextView t = a.getBottomActionBarView().findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    /** A questionnaire (choice, free text, several choices) answered by three accounts, open in the player. */
    PlayerActivity openQuestionnaire() throws Exception {
        StubState server = StubServer.state();
        // A kind-3 card whose q3 has the choices X, Y and Z; the q3j values are JSON arrays of
        // chosen choices. It replaces attendNo, so openFromNews opens this card.
        attendNo = server.addCard(oid, 3, false);
        server.setCheckboxQuestion(attendNo, "q3", "Days", "X", "Y", "Z");
        server.answer(attendNo, STUDENT, "q1", "A", "q2", "first", "q3j", "[\"X\",\"Z\"]");
        server.answer(attendNo, OTHER, "q1", "B", "q2", "second", "q3j", "[\"Z\"]");
        server.answer(attendNo, THIRD, "q1", "B", "q2", "third", "q3j", "[\"Y\",\"Z\"]");
        server.publishResults(attendNo);
        PlayerActivity player = openFromNews().get();
        waitFor(() -> player.getMode() == 3, "the socket's section");
        play(player);
        waitFor(() -> "3".equals(text(player, R.id.entry_count)), "all answers shown");
        return player;
    }

    /** Opens the question list from the action bar. */
    static View questions(PlayerActivity player) throws Exception {
        // Lets playback settle before pressing the question button.
        idle(3500);
        player.getSupportActionBar().getCustomView().findViewById(R.id.btnActionQuestion).performClick();
        waitFor(() -> player.getViewMode() == PlayerActivity.VIEW_MODE_QUESTIONS, "the question list");
        idle(1500);
        return player.findViewById(R.id.wrapper);
    }

    /** A second viewer on the card's socket, collecting what it is sent. */
    WebSocket watch(List<String> got) throws Exception {
        JSONObject card = SharedData.mAttendEntity;
        // The hello sent when the socket opens names the system, the card and its secret key, with
        // "from" 1 and "star" "all". The test then expects star messages on this socket.
        JSONObject hello = new JSONObject().put("id1", StubState.SYSTEM_ID).put("id2", card.getString("cardId"))
                .put("id3", card.getString("secretKey")).put("from", "1").put("star", "all");
        return new OkHttpClient().newWebSocket(new Request.Builder().url("wss://" + StubServer.ATTEND_HOST
                + "/?token=&cardid=" + card.getString("cardId")).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, okhttp3.Response r) {
                ws.send(hello.toString());
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                // Messages are kept as raw text, so callers match the exact JSON string.
                got.add(text);
            }
        });
    }

    /** A tap as the player's touch listeners see it. */
    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // A down at (5, 5) and an up at the same point 50 ms later, both dispatched straight to
        // the view.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Waits real time through waitFor, so the looper keeps advancing and posted work runs
        // during the pause.
        waitFor(() -> System.currentTimeMillis() >= end, "time");
    }

    static String text(View root, int id) {
        TextView t = root.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    /** The texts of the visible views with the id under root, in order. */
    static List<String> texts(View root, int id) {
        List<String> l = new ArrayList<>();
        // Depth-first in child order. An invisible group hides its whole subtree. Only views that
        // are not groups are matched by id, and a matching view must be a TextView.
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                l.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        } else if (root.getId() == id && root.getVisibility() == View.VISIBLE) {
            l.add(((TextView) root).getText().toString());
        }
        return l;
    }

    interface Call {
        /**
         * Returns whether the request was sent; request asserts it is true.
         */
        boolean send(HttpHandler h) throws Exception;
    }

    static JSONObject request(Call call) throws Exception {
        // A one-slot array lets the handler store the reply. A failure stores a status of
        // "failed", so the wait still ends and the caller sees the failure in the reply.
        final String[] body = new String[1];
        assertTrue(call.send(new HttpHandler() {
            @Override
            public void onCompleted(String b) {
                body[0] = b;
            }

            @Override
            public void onFailed(String error) {
                body[0] = "{\"status\":\"failed\"}";
            }
        }));
        waitFor(() -> body[0] != null, "the reply");
        return new JSONObject(body[0]);
    }

    static void waitFor(BooleanSupplier done, String what) throws Exception {
        // Waits up to 20 s, then checks the condition once more, so it also passes if the
        // condition turns true on the last pass.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("waited for " + what, done.getAsBoolean());
    }
}
