package jp.welvatro.respon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.stub.StubServer;
import jp.welvatro.respon.stub.StubState;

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
 * The results player (J21): opened from a news item of a published card, as a student who answered it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerActivityTest {

    static final String STUDENT = "student@respon.test";
    static final String OTHER = "other@respon.test";
    static final String THIRD = "third@respon.test";
    String attendNo;
    ActivityController<PlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubState server = StubServer.state();
        server.addUser("teacher@respon.test", "Teacher", "Teacher", true);
        server.addUser(OTHER, "Other", "Other", false);
        server.addUser(THIRD, "Third", "Third", false);
        long oid = server.addCourse("teacher@respon.test", "Course", "Course");
        String miasoid = server.registerMail("app", STUDENT);
        Map<String, String> cookies = server.login(STUDENT, miasoid, StubServer.APP_HOST);
        server.enrol(oid, STUDENT);
        server.enrol(oid, OTHER);
        server.enrol(oid, THIRD);
        attendNo = server.addCard(oid, 2, false);
        server.answer(attendNo, STUDENT, "q1", "1", "q2", "first");
        server.answer(attendNo, OTHER, "q1", "2", "q2", "second");
        server.publishResults(attendNo);

        // a saved, logged-in account, then the app starts as the user starts it
        ResponApp app = (ResponApp) RuntimeEnvironment.getApplication();
        StringBuilder saved = new StringBuilder("cookie_ver1___=___;");
        for (Map.Entry<String, String> c : cookies.entrySet()) {
            saved.append(c.getKey()).append('=').append(c.getValue()).append(";___=___;");
        }
        SharedData.mWelvatroServer = StubServer.APP_HOST;
        SharedData.mAttendserver = "https://" + StubServer.ATTEND_HOST;
        SharedData.mSystemid = StubState.SYSTEM_ID;
        SharedData.mBahamatoken = cookies.get("bahamatoken");
        SharedData.mCookies = saved.toString();
        SharedData.mWelvatroUserId = cookies.get("manabauserid");
        SharedData.mWelvatroDiscernmentId = "account-2";
        app.saveUserAccount(null, 2);
        app.setPrefsData("current_account", "2");
        app.onCreate();
        SplashActivityTest.launch();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        SharedData.mPlayerStart = false;
        StubServer.stop();
    }

    @Test
    public void newsItemOpensLivePlayerThatPlaysAnswersAndReceivesNewOnes() throws Exception {
        PlayerActivity player = openFromNews().get();
        waitFor(() -> player.getMode() == 3, "the socket's section");
        assertEquals(player.getString(R.string.layout_title_player_live), title(player));
        assertEquals("0", text(player, R.id.entry_count));

        play(player);
        waitFor(() -> "2".equals(text(player, R.id.entry_count)), "both answers shown");
        View graph = player.findViewById(R.id.graph_area);
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertEquals("1", ((TextView) graph.findViewById(R.id.c1_sum)).getText().toString());
        assertEquals("1", ((TextView) graph.findViewById(R.id.c2_sum)).getText().toString());

        StubServer.state().answer(attendNo, THIRD, "q1", "2", "q2", "late");
        waitFor(() -> "3".equals(text(player, R.id.entry_count)), "the new answer shown");
        assertEquals("2", ((TextView) graph.findViewById(R.id.c2_sum)).getText().toString());
        SplashActivityTest.save(player);
    }

    @Test
    public void closedCardPlaysAsReplay() throws Exception {
        StubServer.state().closeCard(attendNo);
        PlayerActivity player = openFromNews().get();
        waitFor(() -> player.getMode() == 3, "the socket's section");
        assertEquals(player.getString(R.string.layout_title_player_replay), title(player));
        play(player);
        waitFor(() -> "2".equals(text(player, R.id.entry_count)), "both answers replayed");
    }

    @Test
    public void rejectedConnectionShowsItsDialogAndOkClosesThePlayer() throws Exception {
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
        StubServer.stop();
        AlertDialog d = waitForDialog(player);
        assertEquals(97, player.getMode());
        assertEquals(player.getString(R.string.player_connection_error), message(d));
    }

    @Test
    public void lockedAccountGetsTheLockDialogAndNoSocket() throws Exception {
        ResponApp app = (ResponApp) RuntimeEnvironment.getApplication();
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
        assertEquals(2, player.userQueueCount_socket);
        assertEquals("2", player.aggregationData.getString("total"));
        player.parseMessage("{\"userdata\":{},\"answerid\":\"90\",\"answers\":[[\"q1\",\"3\"]],\"trial\":true}", false);
        player.parseMessage("{\"userdata\":{},\"answerid\":\"91\",\"answers\":[[\"q1\",\"3\"]],\"expired\":true}", false);
        assertEquals(4, player.userQueueCount_socket);
        assertEquals(2, player.userQueue.size());
        String late = "{\"userdata\":{},\"answerid\":\"92\",\"answers\":[[\"q1\",\"3\"]]}";
        player.parseMessage(late, false);
        player.parseMessage(late, false);
        assertEquals(4, player.userQueue.size());
        assertEquals("3", player.aggregationData.getString("total"));
        assertEquals("1", player.aggregationData.getJSONArray("q1").getJSONArray(2).getString(1));
    }

    /** What NewsFragment does on a tap of a news item: the card (R2 by number) with its log (R5), then the player. */
    ActivityController<PlayerActivity> openFromNews() throws Exception {
        ResponApp app = (ResponApp) RuntimeEnvironment.getApplication();
        JSONObject card = request(h -> app.apiBahamaGetAttendCard(attendNo, h)).getJSONArray("card").getJSONObject(0);
        JSONObject base = request(h -> app.apiBahamaGetCardLog(card.getString("cardId"), h)).getJSONArray("card").getJSONObject(0);
        card.put("attend_number", attendNo);
        card.put("log", base.getJSONObject("log"));
        card.put("authorized", base.getJSONArray("authorized"));
        card.put("validUntil", base.getString("validUntil"));
        card.put("answers_count", base.getString("answers"));
        SharedData.mAttendEntity = card;
        controller = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)).setup().visible();
        return controller;
    }

    static void play(PlayerActivity player) {
        player.onWindowFocusChanged(true);
        player.getBottomActionBarView().findViewById(R.id.btnActionPlay).performClick();
    }

    static String title(PlayerActivity a) {
        return ((TextView) a.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }

    static AlertDialog waitForDialog(PlayerActivity player) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), "a dialog");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static String text(PlayerActivity a, int id) {
        TextView t = a.getBottomActionBarView().findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    interface Call {
        boolean send(HttpHandler h) throws Exception;
    }

    static JSONObject request(Call call) throws Exception {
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
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("waited for " + what, done.getAsBoolean());
    }
}
