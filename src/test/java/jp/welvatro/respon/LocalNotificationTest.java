/*
 * Robolectric tests of the reminder for unsent cards. setUp logs in a student on the stub server
 * and installs a fresh WorkManager built from the app's own configuration. The process importance
 * is faked so that the app appears to be in the background or on top. Each test leaves the app,
 * which schedules a tagged work item. runDueWork then advances looper time past the delay and
 * polls until the work has finished. The checks look at the posted notifications and at the work
 * items stored under the tag.
 */
package jp.welvatro.respon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.stub.StubServer;
import jp.welvatro.respon.stub.StubState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reminder of unsent cards: leaving the app schedules it, it is posted when the app is
 * not on top, and an account change removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    ResponApp app;
    NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // The stub server is started, a mail is registered and logged in, and the cookies are
        // saved as a login before any activity starts.
        StubServer.start();
        StubState server = StubServer.state();
        String miasoid = server.registerMail("app", "student@respon.test");
        Map<String, String> cookies = server.login("student@respon.test", miasoid, StubServer.APP_HOST);
        SplashActivityTest.saveLogin(cookies, 2);
        app = (ResponApp) RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // WorkManager keeps one instance for the JVM; each test's app gets its own, made from the
        // configuration the app gives WorkManager.
        Configuration config = app.getWorkManagerConfiguration();
        // setDelegate replaces the instance shared by the JVM, so WorkManager.getInstance(app) in
        // works() returns this new one.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void leavingWithAnUnsentCardPostsAReminderThatAnAccountChangeRemoves() throws Exception {
        Activity tab = SplashActivityTest.launch();
        // One draft row is inserted straight into the log, so there is exactly one unsent card.
        app.dbmInsertAttendLog(new JSONObject().put("attend_number", "100000003").put("attend_status", "N_draft").put("cardId", "0"));
        // A cached importance makes the app count as not on top when the reminder is due.
        inBackground();
        // Leaving the activity calls its user-leave hint, which schedules the reminder.
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(tab);
        // the process is started afresh before the reminder is due: the static fields are back at their start
        SharedData.notificationTitle = SharedData.notificationMessage = "";
        // The reminder has to be posted using data read afresh, because the static fields were
        // just cleared.
        runDueWork();

        assertEquals(1, shadowOf(notifications).size());
        // The reminder is posted with id 1.
        Notification n = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        // The text starts with the count of unsent cards, here 1.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("1 card"));

        // Removing the reminder leaves no notification posted.
        app.cancelLocalNotificationTAG(); // what the settings' account change does (SettingsTest)
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void noReminderWithoutUnsentCardsOrWhileTheAppIsOnTop() throws Exception {
        Activity tab = SplashActivityTest.launch();
        inBackground();
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(tab);
        // With no unsent entry, leaving the app schedules nothing.
        assertTrue("nothing to remind of: nothing scheduled", works().isEmpty());

        app.dbmInsertAttendLog(new JSONObject().put("attend_number", "100000003").put("attend_status", "N_draft").put("cardId", "0"));
        // Foreground importance makes the app count as on top at the time the work runs.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
        // Called directly, so a reminder is scheduled for the draft inserted above.
        app.onUserLeaveHint2();
        runDueWork();
        assertEquals("back on top when due: not posted", 0, shadowOf(notifications).size());
    }

    void inBackground() {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
                Collections.singletonList(process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)));
    }

    ActivityManager.RunningAppProcessInfo process(int importance) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = app.getPackageName();
        p.importance = importance;
        return p;
    }

    List<WorkInfo> works() throws Exception {
        // Work items are found by the tag "LocalNotification" plus SharedData.notificationTag.
        return WorkManager.getInstance(app).getWorkInfosByTag("LocalNotification" + SharedData.notificationTag).get();
    }

    /** Lets the reminder's delay pass and waits until its work has finished. */
    void runDueWork() throws Exception {
        // Exactly one reminder must be scheduled before time is advanced.
        assertEquals(1, works().size());
        long end = System.currentTimeMillis() + 15000;
        Thread.sleep(300); // the work is handed to its scheduler in the background
        // Advances looper time one second past the reminder's delay, so the delayed work becomes
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ResponApp.NOTIFICATION_DELAY_SEC + 1));
        // Polls in 20 ms sleeps with 100 ms of looper time each, up to the 15-second wall-clock
        // limit, until the work finishes.
        while (!works().get(0).getState().isFinished()) {
            assertTrue("the reminder never ran", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(WorkInfo.State.SUCCEEDED, works().get(0).getState());
    }
}
