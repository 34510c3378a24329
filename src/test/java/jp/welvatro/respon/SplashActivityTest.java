package jp.welvatro.respon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.stub.StubServer;
import jp.welvatro.respon.stub.StubState;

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
 * The program's start: the launcher activity runs as Android starts it, against the stub server,
 * until it hands over to TabActivity. Each screen reached is saved as
 * target/screenshots/&lt;Activity&gt;.png with a view dump beside it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SplashActivityTest {

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** The start command of the README runs this test. */
    @Test
    public void startShowsSplashThenTabScreen() throws Exception {
        ResponApp app = (ResponApp) RuntimeEnvironment.getApplication();
        long before = SharedData.maintenanceCheckTime;
        Activity tab = launch();
        assertEquals(1, app.getAppStatus());
        assertTrue("the status reply was read", SharedData.maintenanceCheckTime > before);
        assertNotNull(tab.findViewById(R.id.container));
    }

    @Test
    public void startWithSavedAccountLoadsNewsAndPreparedCards() throws Exception {
        StubState server = StubServer.state();
        server.addUser("teacher@respon.test", "Teacher", "Teacher", true);
        long oid = server.addCourse("teacher@respon.test", "Course", "Course");
        String miasoid = server.registerMail("app", "student@respon.test");
        Map<String, String> cookies = server.login("student@respon.test", miasoid, StubServer.APP_HOST);
        server.enrol(oid, "student@respon.test");
        String attendNo = server.addCard(oid, 1, false);
        server.addNews(oid, "qheader", "A card is open", attendNo);

        // the account as a login leaves it saved, then the app starts again
        ResponApp app = saveLogin(cookies, 2);

        launch();
        assertEquals(2, app.countInitData());
        assertEquals(1, SharedData.mNewNewsCount);
        assertNotNull(app.dbm.getPrepareAttendLogById(attendNo, null));
    }

    @Test
    public void startWithoutNetworkLeavesAtFirstTick() throws Exception {
        ResponApp app = (ResponApp) RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        long start = System.currentTimeMillis();
        Activity tab = launch();
        assertTrue(System.currentTimeMillis() - start < 15000);
        assertEquals("no status check is sent offline", 0, app.getAppStatus());
        assertTrue(tab instanceof TabActivity);
    }

    /**
     * The account (1 open account, 2 and 3 accounts 1 and 2) saved as its login leaves it, on the server its
     * manabaurl names; the app then starts again from the saved row (the token is cleared to show it loads).
     */
    static ResponApp saveLogin(Map<String, String> cookies, int account) {
        ResponApp app = (ResponApp) RuntimeEnvironment.getApplication();
        StringBuilder saved = new StringBuilder("cookie_ver1___=___;");
        for (Map.Entry<String, String> c : cookies.entrySet()) {
            saved.append(c.getKey()).append('=').append(c.getValue()).append(";___=___;");
        }
        SharedData.mWelvatroServer = URI.create(URLDecoder.decode(cookies.get("manabaurl"), StandardCharsets.UTF_8)).getHost();
        SharedData.mAttendserver = "https://" + StubServer.ATTEND_HOST;
        SharedData.mSystemid = StubState.SYSTEM_ID;
        SharedData.mBahamatoken = cookies.get("bahamatoken");
        SharedData.mWelvatroUserId = cookies.get("manabauserid");
        SharedData.mCookies = saved.toString();
        SharedData.mWelvatroDiscernmentId = "account-" + account;
        SharedData.mLastNewsId = "0";
        app.saveUserAccount(null, account);
        app.setPrefsData("current_account", "" + account);
        SharedData.mBahamatoken = null;
        app.onCreate();
        return app;
    }

    /** The TabActivity the last launch reached, to pause and resume it. */
    static ActivityController<TabActivity> tabController;

    /** Starts the launcher activity and runs the main looper until TabActivity is started. */
    static Activity launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        return launch(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
    }

    /** Starts SplashActivity with the intent (the launcher's, or a link's) and runs it until TabActivity. */
    static Activity launch(Intent launch) throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().visible().get();
        save(splash);
        Intent next = null;
        long end = System.currentTimeMillis() + 25000;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            next = shadowOf(splash).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                next = null; // a permission request of an earlier screen
            }
        }
        assertNotNull("the splash never left", next);
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        // On a slow machine a later tick may already be posted: let it and its delayed start run, and drop that second start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Intent again;
        while ((again = shadowOf(splash).peekNextStartedActivity()) != null && again.getComponent() != null
                && TabActivity.class.getName().equals(again.getComponent().getClassName())) {
            shadowOf(splash).getNextStartedActivity();
        }
        tabController = Robolectric.buildActivity(TabActivity.class, next).setup().visible();
        Activity tab = tabController.get();
        shadowOf(Looper.getMainLooper()).idle();
        save(tab);
        return tab;
    }

    static void save(Activity activity) throws Exception {
        save(activity, activity.getClass().getSimpleName());
    }

    /** Saves the screen as target/screenshots/&lt;name&gt;.png with a view dump beside it. */
    static void save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (OutputStream os = new FileOutputStream(new File(dir, name + ".png"))) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        StringBuilder tree = new StringBuilder();
        dump(decor, 0, tree);
        Files.write(new File(dir, name + ".txt").toPath(), tree.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("reached " + name + " -> " + new File(dir, name + ".png").getAbsolutePath());
    }

    private static void dump(View v, int depth, StringBuilder out) {
        for (int i = 0; i < depth; i++) out.append("  ");
        out.append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                out.append(" #").append(Integer.toHexString(v.getId()));
            }
        }
        out.append(' ').append(v.getWidth()).append('x').append(v.getHeight());
        if (v.getVisibility() != View.VISIBLE) out.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        if (v instanceof TextView) out.append(" \"").append(((TextView) v).getText()).append('"');
        out.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, out);
        }
    }
}
