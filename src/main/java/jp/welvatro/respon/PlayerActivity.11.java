package jp.welvatro.respon;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.view.ASDialogFragment;
import jp.welvatro.respon.view.FragmentPagerAdapter;
import jp.welvatro.respon.view.PlayerFragment;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity implements
        ASDialogFragment.OnASDialogListener {
    ResponApp APP;

    int mode;

    boolean hasForcusWindow;

    ViewPager PG;
    FragmentPagerAdapter PG_ADP;

    Timer livePlayerTimer;
    Timer liveScrollViewTimer;

    boolean LivePlayer1stAnimeF;

    /**
     * Entries are marked with "Aggregated" once shown rather than removed. Marked entries count
     * toward answers_count.
     */
    public ArrayList<JSONObject> userQueue;

    PlayerFragment currentFragment;

    /**
     * While this is false, the scroll timer does nothing.
     */
    public Boolean SkipMode = true;
    boolean starPlayer;
    int viewMode;

    ArrayList<String> dispViewFlags;
    Handler mHandler;

    int cacheJSONCount;
    JSONObject cacheJSONObject;

    /**
     * These are wait counters measured in timer ticks, which the two tasks share to keep them from
     * advancing the queue together.
     */
    int scrollViewCheckWait = 0;
    int scrollViewCheckWait_Main = 0;
    int oldScrollY = 0;

    // Replays the cached WebSocket messages stored for the current card.
    @SuppressWarnings("unchecked")
    public void cacheLoadWebSocketJSON() {
        // When mCurrentAccountNum is 1, no cached messages are replayed and cacheJSONCount is left
        // unchanged.
        if (SharedData.mCurrentAccountNum == 1) return;


        if (cacheJSONObject != null) {
            Log.d("caceh_data", "########################### start");
            try {
                ArrayList cacheJSON = APP
                        .dbmSelectPlayerCacheJSON(cacheJSONObject.getString("cardid"));
                Log.d("", "cache_data " + cacheJSON.size());
                for (int i = 0; i < cacheJSON.size(); i++) {
                    String cache_message = ((JSONObject) cacheJSON.get(i)).getString("json_data");
                    Log.d("", "cache_message" + cache_message);

                    // Each stored message goes through the same parser as live traffic, with true
                    // marking it as a replay. Any exception ends the whole replay at that message,
                    // and messages already parsed stay applied.
                    parseMessage(cache_message, true);
                    cacheJSONCount++;
                }
            } catch (Exception e) {

            }
            Log.d("caceh_data", "########################### end");
        }


    }
    /**
     * This runs on the Timer thread but posts all of its work to mHandler, so the fields are only
     * touched on the handler's thread. mHandler must be set before this is scheduled.
     */
    public class liveScrollViewTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {

                    if (!SkipMode) return;


                    // Card types 3, 4 and 6 advance only through the live player task, not through
                    // scrolling.
                    if (GetCardType() == 3) return;
                    if (GetCardType() == 6) return;
                    if (GetCardType() == 4) return;

                    // An empty queue leaves both timers running.
                    if (userQueue.size() <= 0) return;
                    // Setting mode to 6 right away makes any tick that runs before the delayed
                    // cancel return at the mode check.
                    if (mode == 5 || APP.isAppOnTop()==false) {
                        mode = 6;
                        // A cancelled java.util.Timer cannot schedule tasks again, so a fresh
                        // Timer is needed to resume.
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    debug("Timer stoped. mode=" + mode + " task=" + APP.isAppOnTop());
                                    if (livePlayerTimer != null) {
                                        livePlayerTimer.cancel();
                                    }
                                    if (liveScrollViewTimer != null) {
                                        liveScrollViewTimer.cancel();
                                    }
                                } catch (Exception exc) {
                                }
                            }
                        }, 100);
                        return;
                    }

                    if (hasForcusWindow == false) {
                        mode = 6;
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    debug("Timer stoped. mode=" + mode + " task=" + APP.isAppOnTop());
                                    if (livePlayerTimer != null) {
                                        livePlayerTimer.cancel();
                                    }
                                    if (liveScrollViewTimer != null) {
                                        liveScrollViewTimer.cancel();
                                    }
                                } catch (Exception exc) {
                                }
                            }
                        }, 100);
                        return;
                    }

                    if (mode != 4) {
                        return;
                    }

                    // LIVE CASE
                    boolean anime = !starPlayer;
                    // This throttles the tick. A value of 2 makes this tick decrement to 1 and
                    // return. On the next tick 1 is not above 1, so the counter is zeroed and the
                    // tick proceeds.
                    if (scrollViewCheckWait > 1) {
                        scrollViewCheckWait--;
                        return;
                    } else {
                        scrollViewCheckWait = 0;
                    }

                    PlayerFragment fragment = (PlayerFragment) PG_ADP.instantiateItem(PG,
                            PG.getCurrentItem());
                    if (fragment != null) {
                        if (fragment.dispViewLockFlag == true) {
                            return;
                        }
                    }

                    int scrollY = fragment.getScrollViewY2();
                    // Only a negative scroll value that is smaller than the previous one lets the
                    // queue advance. For example, from -10 to -30 it proceeds, but from -30 to -5
                    // it returns. Any value of 0 or more resets the baseline to 0 and returns.
                    if (scrollY >= 0) oldScrollY = 0;

                    if (scrollY < oldScrollY) {
                        oldScrollY = scrollY;
                    } else {
                        oldScrollY = scrollY;
                        return;
                    }

                    // After this task shows an entry, the live player task skips its next three
                    // ticks: one tick for scrollViewCheckWait and two for
                    // scrollViewCheckWait_Main.
                    scrollViewCheckWait = 1;
                    scrollViewCheckWait_Main = 2;

                    int queue_idx = 0;
                    int cnt_auto_count = 0;
                    boolean f_user_send = false;
                    // Only the first entry not yet marked Aggregated is shown per tick. Once any
                    // marked entry is passed, anime is forced off.
                    for (int i = 0; i < userQueue.size(); i++) {
                        queue_idx = i;
                        JSONObject json = userQueue.get(queue_idx);

                        boolean flag = ResponUtil.getJsonBooleanByName(json,
                                "Aggregated");
                        if (flag == true) {
                            anime = false;
                            cnt_auto_count++;
                            continue;
                        }
                        f_user_send = true;
                        try {
                            int cardtype = GetCardType();
                            if (cardtype == 2) {
                                fragment.nextAnswerCardType2_SKIP(json, anime);
                            }

                            // The entry is marked only after the fragment call returns. If that
                            // call throws, the entry stays unmarked and is retried on a later
                            // tick.
                            json.put("Aggregated", true);
                            refreshEntryCount();

                        } catch (Exception e) {
                            debug("userdata Aggregated error e=" + e);
                        }
                        break;
                    }

                    // With nothing left to show, the session ends as mode 7 once validity has run
                    // out and the marked count reaches answers_count. At that point the menu is
                    // refreshed and both timers are stopped.
                    if (f_user_send == false) {
                        if (ResponUtil.checkValidUntil(SharedData.mAttendEntity)==false) {
                                if (cnt_auto_count>=ResponUtil.getJsonIntByName(SharedData.mAttendEntity,"answers_count")){
                                    mode = 7;
                                    mHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            invalidateOptionsMenu();
                                            try {
                                                debug("Timer stoped.");
                                                if (livePlayerTimer != null) {
                                                    livePlayerTimer.cancel();
                                                }
                                                if (liveScrollViewTimer != null) {
                                                    liveScrollViewTimer.cancel();
                                                }
                                            } catch (Exception exc) {
                                            }
                                        }
                                    }, 100);
                                }
                        }
                        return;
                    }
                }
            });
        }
    }

    void ToggleButton_OnCheckedChangeListener() {
    }


    /**
     * This is the main pacing tick for the live queue. Like the scroll task, it posts its work to
     * mHandler.
     */
    public class livePlayerTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {

                    // While viewMode is 5, ticks do nothing, but the timers keep running.
                    if (viewMode == 5) {
                        return;
                    }

                    if (userQueue.size() <= 0) {
                        return;
                    }
                    // The empty branch is the normal path. Losing mode 5, foreground or window
                    // focus stops both timers.
                    if (mode != 5 && APP.isAppOnTop()==true && hasForcusWindow == true) {

                    } else {
                        mode = 6;
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    debug("Timer stoped. mode="+mode+" task="+APP.isAppOnTop());
                                    if (livePlayerTimer != null) {
                                        livePlayerTimer.cancel();
                                    }
                                    if (liveScrollViewTimer != null) {
                                        liveScrollViewTimer.cancel();
                                    }
                                } catch (Exception exc) {
                                }
                            }
                        }, 100);
                        return;
                    }
                    if (mode != 4) {
                        return;
                    }

                    PlayerFragment fragment = currentFragment;
                    if (fragment != null) {
                        // While the fragment reports getScrollViewY_check, the wait is reset to 5
                        // on every tick, so entries stay held back until it clears.
                        if (fragment.getScrollViewY_check() == true) {
                            scrollViewCheckWait_Main = 5;
                        }
                    }

                    // LIVE CASE
                    boolean anime = !starPlayer;
                    if (scrollViewCheckWait > 0) {
                        scrollViewCheckWait--;
                        return;
                    }
                    if (scrollViewCheckWait_Main > 0) {
                        scrollViewCheckWait_Main--;
                        return;
                    }
                    scrollViewCheckWait_Main = 0;

                    // After showing an entry, the next two ticks are skipped.
                    scrollViewCheckWait = 2;

                    if (fragment != null) {
                        if (fragment.dispViewLockFlag == true) {
                            return;
                        }
                    }


                    int queue_idx = 0;
                    int cnt_auto_count = 0;
                    boolean f_user_send = false;
                    for (int i = 0; i < userQueue.size(); i++) {
                        queue_idx = i;
                        JSONObject json = userQueue.get(queue_idx);

                        boolean flag = ResponUtil.getJsonBooleanByName(json,
                                "Aggregated");
                        if (flag == true) {
                            anime = false;
                            cnt_auto_count++;
                            continue;
                        }
                        f_user_send = true;
                        try {
                            // The first entry the live player shows is always animated, even for a
                            // star player or after marked entries.
                            if (LivePlayer1stAnimeF != true) {
                                LivePlayer1stAnimeF = true;
                                anime = true;
                            }
                            PlayerFragment fragment2 = (PlayerFragment) PG_ADP
                                    .instantiateItem(PG, PG.getCurrentItem());

                            int cardtype = GetCardType();
                            if (cardtype == 2) {
                                fragment2.nextAnswerCardType2(json, anime);
                                // A flag is prepended for type 2 only. Types 3, 4 and 6 share the
                                // same type 3 path.
                                dispViewFlags.add(0, "0");

                            } else if (cardtype == 3) {
                                debug2("", "card_type3");
                                fragment2.nextAnswerCardType3(json, anime, false);

                            } else if (cardtype == 6) {
                                debug2("", "card_type3");
                                fragment2.nextAnswerCardType3(json, anime, false);
                            } else if (cardtype == 4) {
                                debug2("", "card_type3");
                                fragment2.nextAnswerCardType3(json, anime, false);
                            }

                            json.put("Aggregated", true);
                            refreshEntryCount();

                        } catch (Exception e) {
                            debug("userdata Aggregated error e=" + e);
                        }
                        break;
                    }

                    if (f_user_send == false) {
                        if (ResponUtil.checkValidUntil(SharedData.mAttendEntity)==false) {
                            if (cnt_auto_count>=ResponUtil.getJsonIntByName(SharedData.mAttendEntity,"answers_count")){
                                mode = 7;
                                mHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        invalidateOptionsMenu();
                                        try {
                                            debug("Timer stoped.");
                                            if (livePlayerTimer != null) {
                                                livePlayerTimer.cancel();
                                            }
                                            if (liveScrollViewTimer != null) {
                                                liveScrollViewTimer.cancel();
                                            }
                                        } catch (Exception exc) {
                                        }
                                    }
                                }, 100);
                            }
                        }
                        return;
                    }
                }
            });
        }
    }

    /**
     * The count is returned unchanged.
     */
    public int checkGoRespon_LimitCount(int count) {
        return count;
    }

    @Override
    public void onMyDialog2Cancelled(int requestCode, Bundle args) {

    }


    /**
     * This Scroller makes every page scroll take 500 ms, whatever duration the caller asks for.
     */
    private class FixedSpeedScroller extends Scroller {

        private static final int mDuration = 500;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy,
                                int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }
}
