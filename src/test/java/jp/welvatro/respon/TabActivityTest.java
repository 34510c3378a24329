/*
 * Robolectric tests that reset the static SharedData fields, build TabActivity through setup(),
 * idle the main looper so posted work runs, and then inspect the bar inside the
 * actionbar_bottom_dummy container. The activity reads its badges, account and hidden flag from
 * SharedData. So each test sets those fields before building, or before the call that makes the
 * activity re-read them.
 */
package jp.welvatro.respon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import jp.welvatro.respon.common.SharedData;

/**
 * TabActivity's bottom tab bar: tab switching, badges, the open account's news tab, the hidden bar.
 */
@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {

    @Before
    public void resetState() {
        SharedData.mResponSettingBottomBarHidden = false;
        SharedData.mCurrentAccountNum = 2;
        SharedData.mTeacher = null;
        SharedData.mNewNewsCount = 0;
        SharedData.mNewRoomCount = 0;
        SharedData.mAttendLogBadgeCount = 0;
    }

    @Test
    public void startsOnHomeAndSwitchesTabs() {
        // Set before setup(), so the count is already there when the bar is first filled in.
        SharedData.mNewRoomCount = 3;
        try (ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class).setup()) {
            // Runs whatever setup() posted to the main looper before any view is checked.
            ShadowLooper.idleMainLooper();
            TabActivity tab = c.get();
            ViewGroup dummy = tab.findViewById(R.id.actionbar_bottom_dummy);
            assertEquals(View.VISIBLE, dummy.getVisibility());
            // Exactly one child: the bar added into the container, not one per pass.
            assertEquals(1, dummy.getChildCount());
            View bar = tab.getBottomActionBarView();
            assertTrue(bar.findViewById(R.id.tabHome).isSelected());
            assertEquals("3", ((TextView) bar.findViewById(R.id.tabRoomBadge)).getText().toString());
            assertEquals(View.GONE, bar.findViewById(R.id.tabLogBadge).getVisibility());
            assertEquals(View.GONE, bar.findViewById(R.id.tabAdmin).getVisibility());

            bar.findViewById(R.id.tabLog).performClick();
            ShadowLooper.idleMainLooper();
            // The bar is fetched again so the checks hold even if a tab switch builds a new bar
            // view.
            bar = tab.getBottomActionBarView();
            assertTrue(bar.findViewById(R.id.tabLog).isSelected());
            assertTrue(!bar.findViewById(R.id.tabHome).isSelected());
            // Switching tabs leaves one bar in the container rather than adding a second.
            assertEquals(1, dummy.getChildCount());
        }
    }

    @Test
    public void openAccountShowsNewsTabAndResetClearsItsBadge() {
        // Account 1 with teacher "1" makes the room slot read as news, show the news count (5) and
        // show the admin tab.
        SharedData.mCurrentAccountNum = 1;
        SharedData.mNewNewsCount = 5;
        SharedData.mTeacher = "1";
        try (ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class).setup()) {
            ShadowLooper.idleMainLooper();
            TabActivity tab = c.get();
            View bar = tab.getBottomActionBarView();
            assertEquals(tab.getString(R.string.tab_news), ((TextView) bar.findViewById(R.id.tabRoomText)).getText().toString());
            assertEquals("5", ((TextView) bar.findViewById(R.id.tabRoomBadge)).getText().toString());
            assertEquals(View.VISIBLE, bar.findViewById(R.id.tabAdmin).getVisibility());

            // Zeroes mNewNewsCount and hides the badge on the bar the activity hands back.
            tab.resetTitleBarCount();
            assertEquals(0, SharedData.mNewNewsCount);
            assertEquals(View.GONE, tab.getBottomActionBarView().findViewById(R.id.tabRoomBadge).getVisibility());
        }
    }

    @Test
    public void hiddenFlagRemovesTheBar() {
        try (ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class).setup()) {
            ShadowLooper.idleMainLooper();
            TabActivity tab = c.get();
            // The flag is set after setup(). Only invalidateOptionsMenu plus an idle makes the
            // activity read it, and it then hides and empties the container.
            SharedData.mResponSettingBottomBarHidden = true;
            tab.invalidateOptionsMenu();
            ShadowLooper.idleMainLooper();
            ViewGroup dummy = tab.findViewById(R.id.actionbar_bottom_dummy);
            assertEquals(View.GONE, dummy.getVisibility());
            assertEquals(0, dummy.getChildCount());
        }
    }
}
