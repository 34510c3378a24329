package jp.welvatro.respon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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

/**
 * The results player (J21): opened from a news item of a published card, as a student who answered it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerActivityTest {

    static final String STUDENT = "student@respon.test";
    static final String OTHER = "other@respon.test";
    String attendNo;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubState server = StubServer.state();
        server.addUser("teacher@respon.test", "Teacher", "Teacher", true);
        server.addUser(OTHER, "Other", "Other", false);
        long oid = server.addCourse("teacher@respon.test", "Course", "Course");
        String miasoid = server.registerMail("app", STUDENT);
        Map<String, String> cookies = server.login(STUDENT, miasoid, StubServer.APP_HOST);
        server.enrol(oid, STUDENT);
        server.enrol(oid, OTHER);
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
        SharedData.mPlayerStart = false;
        StubServer.stop();
    }

    @Test
    public void newsItemOpensLivePlayerAndPlaysAnswers() throws Exception {
        ActivityController<PlayerActivity> c = openFromNews();
        PlayerActivity player = c.get();
        waitFor(() -> player.getMode() == 3, "the socket's section arrives");
        c.windowFocusChanged(true);
        player.getBottomActionBarView().findViewById(R.id.btnActionPlay).performClick();
        waitFor(() -> "2".equals(text(player, R.id.entry_count)), "both answers are shown");
        SplashActivityTest.save(player);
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
        return Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)).setup().visible();
    }

    static String text(PlayerActivity a, int id) {
        android.widget.TextView t = a.getBottomActionBarView().findViewById(id);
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
