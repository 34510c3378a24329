/*
 * Robolectric tests of three features of the home tab: the location that is sent with an entry,
 * the GP ranking bar, and the history banner. Each test runs on the stub server and course of an
 * AttendByNumberTest instance and uses its steps to open and send cards. launchAnswering starts
 * the app through the splash and answers the home tab's permission request by hand. Location fixes
 * are handed in through the receiver's broadcast, because Play services deliver none under
 * Robolectric. The bar and the banner are driven by taps, and looper time is advanced so that
 * their animations finish.
 */
package jp.welvatro.respon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.common.fusedlocation.LocationUpdatesBroadcastReceiver;
import jp.welvatro.respon.stub.StubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Location sent with an entry (TabActivity's permission sequence, fixes relayed by the local
 * broadcast), the GP ranking bar and the history banner of the home tab, against the stub server.
 * Play services deliver no location under Robolectric: the test hands one in as the device would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InfoBarsAndLocationTest {

    /**
     * The student account that AttendByNumberTest logs in, used to look up answers on the stub
     * server.
     */
    static final String STUDENT = AttendByNumberTest.STUDENT;
    /** The number and entry steps of AttendByNumberTest, on its stub server and course. */
    final AttendByNumberTest t = new AttendByNumberTest();
    /**
     * Taken from t after t.setUp(), which creates the server.
     */
    StubState server;

    @Before
    public void setUp() throws Exception {
        t.setUp();
        server = t.server;
    }

    @After
    public void tearDown() {
        t.tearDown();
    }

    /** Launches the app and answers the location permission request of the home tab. */
    Activity launchAnswering(boolean grant) throws Exception {
        TabActivity tab = (TabActivity) SplashActivityTest.launch();
        // The last permission request the tab made; a null request fails the test.
        ShadowActivity.PermissionsRequest req = shadowOf(tab).getLastRequestedPermission();
        assertNotNull("the home tab asks for the location", req);
        if (grant) {
            // The permission is granted on the app's shadow before the result is delivered, so
            // later checks of the permission agree with the result.
            shadowOf(t.app).grantPermissions(req.requestedPermissions);
        }
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The same result is given for both entries of the array.
        tab.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] { result, result });
        shadowOf(Looper.getMainLooper()).idle();
        return tab;
    }

    /** Opens the card by its number, sends it and comes back to the home tab. */
    void sendEntry(Activity tab, String attendNo) throws Exception {
        AttendByNumberTest.send(t.open(tab, attendNo));
        AttendByNumberTest.backToTab(tab);
    }

    @Test
    public void grantedLocationIsStoredAndSentWithTheEntry() throws Exception {
        t.savedAccount(2);
        String attendNo = server.addCard(t.oid, 1, false);
        Activity tab = launchAnswering(true);
        // Location updates start only after the grant.
        assertTrue(t.app.getmFused().isRequestingLocationUpdate());

        Location fix = new Location("fused");
        fix.setLatitude(35.6812345);
        fix.setLongitude(139.7671234);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        // The fix goes through the broadcast relay that carries device fixes, and idling delivers
        // it to the app.
        LocationUpdatesBroadcastReceiver.SendBroadcast(t.app, fix);
        shadowOf(Looper.getMainLooper()).idle();

        sendEntry(tab, attendNo);
        // The latitude is stored locally as a string, keeping every digit given.
        assertEquals("35.6812345", t.logRow(attendNo).getString("latitude"));
        // The server receives the position as "latitude,longitude".
        assertEquals("35.6812345,139.7671234", server.locationOf(attendNo, STUDENT));
    }

    @Test
    public void refusedLocationSendsTheEntryWithout() throws Exception {
        t.savedAccount(2);
        String attendNo = server.addCard(t.oid, 1, false);
        Activity tab = launchAnswering(false);
        assertFalse(t.app.getmFused().isRequestingLocationUpdate());

        sendEntry(tab, attendNo);
        // Without a location the entry is still sent, with the position "0.0,0.0".
        assertEquals("0.0,0.0", server.locationOf(attendNo, STUDENT));
    }

    @Test
    public void trialAccountIsNotAskedForTheLocation() throws Exception {
        // A static flag marks a trial account; the finally block clears it so that later tests are
        // not affected.
        SharedData.mTrialmanaba = "1";
        try {
            t.savedAccount(2);
            Activity tab = SplashActivityTest.launch();
            assertNull(shadowOf(tab).getLastRequestedPermission());
            assertFalse(t.app.getmFused().isRequestingLocationUpdate());
        } finally {
            SharedData.mTrialmanaba = null;
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the view and lets the bar's animations run out. */
    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // Two seconds of looper time are enough for the bar's animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void gpBarShowsTheMedalsOfTheEntriesSentAndPages() throws Exception {
        // A GP season is started on the stub server.
        server.startGP("2026s", "Spring GP", "Spring GP");
        server.addUser("other@respon.test", "Other", "Other", false);
        t.savedAccount(2);
        String gold = server.addCard(t.oid, 1, false);
        String silver = server.addCard(t.oid, 1, false);
        // The other user checks in first on the silver card, so the student's later check-in on it
        // earns silver, while the gold card is the student's alone.
        server.checkIn(silver, "other@respon.test");
        Activity tab = launchAnswering(false);
        AttendByNumberTest.await(() -> tab.findViewById(R.id.ranking_window).isShown());

        sendEntry(tab, gold);
        sendEntry(tab, silver);
        // The medal counts update after the sends, so the test waits for silver before checking
        // gold and bronze.
        AttendByNumberTest.await(() -> "1".equals(text(tab, R.id.ranking_view1_silver)));
        assertEquals("1", text(tab, R.id.ranking_view1_gold));
        assertEquals("", text(tab, R.id.ranking_view1_bronze));
        SplashActivityTest.save(tab, "TabActivity_gp");

        // the crown opens the bar, the bar pages: points and rank, the top score, the medals again
        tap(tab, R.id.ranking_btn_dummy);
        // Each tap on the bar's background moves it on to the next page.
        tap(tab, R.id.ranking_bg);
        assertTrue(tab.findViewById(R.id.ranking_view2).isShown());
        assertEquals("7 pts", text(tab, R.id.ranking_view2_text1));
        assertEquals("1st ", text(tab, R.id.ranking_view2_text2));
        SplashActivityTest.save(tab, "TabActivity_gp_points");
        tap(tab, R.id.ranking_bg);
        assertEquals("Top:7 pts", text(tab, R.id.ranking_view3_text1));
        tap(tab, R.id.ranking_bg);
        assertTrue(tab.findViewById(R.id.ranking_view1).isShown());
    }

    @Test
    public void historyBannerShowsWhenGpIsOff() throws Exception {
        // The history service is on and no GP season is started, so the ranking bar stays hidden
        // and the banner shows.
        server.historyService = true;
        t.savedAccount(2);
        Activity tab = launchAnswering(false);
        assertFalse(tab.findViewById(R.id.ranking_window).isShown());
        assertTrue(tab.findViewById(R.id.history_window).isShown());
        SplashActivityTest.save(tab, "TabActivity_history");

        // the face opens the banner, then follows the history link
        tap(tab, R.id.history_face_hitarea);
        // The first tap opens the banner and sets the open state to 1.
        assertEquals(1, SharedData.historyBarOpenStat);
        tap(tab, R.id.history_face_hitarea);
        // The second tap starts a VIEW intent for the app's history URL.
        Intent view = AttendByNumberTest.started(tab, Intent.ACTION_VIEW);
        assertEquals(t.app.getHistoryURL(), view.getData());
    }
}
