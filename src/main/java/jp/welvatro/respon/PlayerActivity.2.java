package jp.welvatro.respon;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.view.ASDialogFragment;
import jp.welvatro.respon.view.PlayerFragment;

/**
 * Player screen. SharedData.mEntryAnswer is used as a stack of entry names whose last element is
 * the top. popFragment and popFragment3 pop it, the getStackCount/removeStack stack and the
 * fragment back stack together, then recompute viewMode from what is left.
 */
public class PlayerActivity extends AppCompatActivity
        implements
        ASDialogFragment.OnASDialogListener{

    ViewPager PG;
    Handler mHandler;
    /**
     * True exactly when the last showDialog call in setShutdownDialog returned false.
     */
    boolean mShutdownDialogF;
    int mode;
    int liveCommentMode;
    int viewMode;
    View bottomActionBarView;
    /**
     * Unboxed in the pop methods, so it must be non-null whenever they reach a pausePlayerFlag
     * check.
     */
    Boolean pausePlayerFlag;
    Boolean pausePlayerFlag2;
    int commentQueueCount;
    int commentQueueCountBase;
    /**
     * Value of commentQueueCount to put back when a "star" entry is popped; set to -1 once
     * restored.
     */
    int commentQueueCountSTAR_BK;
    PlayerFragment currentFragment;
    PlayerFragment currentFragment2;
    PlayerFragment commentListFragment;
    PlayerFragment commentListFragmentSTAR;
    boolean isBackCommentList;

    /**
     * Chooses a title and message for mode 94 to 98. Any other mode gets the generic player error.
     */
    public void setShutdownDialog() {

        int id;
        int message;

        if		(mode == 98) {

            id = R.string.player_reject_error_title;
            message = R.string.player_reject_error;

        } else if (mode == 97) {

            id = R.string.player_connection_error_title;
            message = R.string.player_connection_error;

        } else if (mode == 96) {

            id = R.string.dialog_msg_account_lock_player_error_title;
            message = R.string.dialog_msg_account_lock_player_error;

        } else if (mode == 95) {

            id = R.string.dialog_msg_lock_player_temporary_title;
            message = R.string.dialog_msg_lock_player_temporary;

        } else if (mode == 94) {

            id = R.string.dialog_msg_lock_player_permanent_title;
            message = R.string.dialog_msg_lock_player_permanent;

        } else {

            id = R.string.player_error_title;
            message = R.string.player_error;
        }


        // The flag holds the opposite of showDialog's result: false from showDialog sets it true.
        if(!showDialog(this, getText(id).toString(),
                getText(message).toString(), "OK", null,
                ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLAYER_DISCONNECT) ) {

            mShutdownDialogF = true;

        } else {

            mShutdownDialogF = false;

        }

    }

    @SuppressWarnings("deprecation")
    public void popFragment(){
        Log.d("", "popFragment()....!!! *****");
        currentFragment2 = null;
        if(SharedData.mEntryAnswer != null)debug("popFragment stack=" + SharedData.mEntryAnswer.length());
        debug2("", "******************POP viewMOde="  + viewMode +",mode=" + mode);
        debug2("", "pop checkCount =" + commentQueueCount);
        String qName = "";
        // Read once, up front. Every later branch on questionType uses this value even though
        // viewMode and mode change below.
        int questionType = GetCardType();
        // set when leaving the comment list, so the graph area is closed after the pop
        boolean mFix = false;
        if (viewMode == 1
                || viewMode == 5
                || viewMode == 2
                || viewMode == 7) {
            if (SharedData.mEntryAnswer != null) {
                debug2("", "EntryAnswer1");
                try {
                    // Peeks the top entry. On an empty array the index is -1, and the exception
                    // path yields "", which is handled as a non-star entry.
                    qName = SharedData.mEntryAnswer.getString((SharedData.mEntryAnswer.length()-1));
                    debug2("", "EntryAnswer " + qName );
                } catch (Exception e) {
                    qName = "";
                }
            } else {
                qName = "";
            }

            boolean f = false;
            if (qName.equals("star")) {
                f = true;

                // mEntryAnswer is non-null here, since qName can only be "star" when it was read
                // from the array.
                debug2("", "EntryAnswer2 " + SharedData.mEntryAnswer.length());
                if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0) {
                    // A star entry is popped alone. The counts are restored only if an entry is
                    // left below it; otherwise f drops to false and the non-star rules below
                    // apply.
                    SharedData.mEntryAnswer = ResponUtil.removeJsonArray(SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
                    if (SharedData.mEntryAnswer.length() >= 1) {
                        commentQueueCountBase = getAggregationTotal();
                        // The base is recomputed first. Then the saved count is put back and the
                        // backup marked unused with -1, all before the display is refreshed.
                        commentQueueCount = commentQueueCountSTAR_BK;
                        commentQueueCountSTAR_BK = -1;
                        refreshEntryCount();
                    } else {
                        f = false;
                    }
                } else {
                    f = false;
                }
                debug2("", "EntryAnswer2b " + SharedData.mEntryAnswer.length());
            } else {
                debug2("", "EntryAnswer3");
                // A non-star step pops two entries. Each removal is guarded, so a single entry
                // pops only that one and an empty array is left as is.
                if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0)
                    SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                            (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
                if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0)
                    SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                            (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
            }

            debug2("", "check3 stack="+getStackCount());
            // Drops at most one element per call, keeping this stack in step with mEntryAnswer.
            if (getStackCount() > 0)
                removeStack(getStackCount() - 1);
            debug("POP debug viewmode=" + viewMode + " mode="+ mode);

            // Checked before viewMode is reassigned below, so it tests the view being left.
            if (viewMode == 5 && liveCommentMode == 4) {
                debug2("", "go pauseCommentPlayer ");
                pauseCommentPlayer();
            }

            // viewMode の切り替え
            if (questionType != 2
                    && (SharedData.mEntryAnswer != null) && SharedData.mEntryAnswer.length() > 0) {
                debug2("", "viewMode=COMMENT_LIST2?");

                // Going from a star list back to the list under it: viewMode is kept and the plain
                // comment list becomes current.
                if (f) {
                    currentFragment = commentListFragment;

                } else {

                    if (viewMode == 5) {
                        viewMode = 1;
                    }

                }
                // Posted through mHandler instead of called inline, so the menu is rebuilt on a
                // later pass of the handler's queue.
                mHandler.post(new Runnable() {

                    public void run() {
                        invalidateOptionsMenu();
                    }

                });
            } else {
                debug2("", "viewMode=COMMENT_LIST1?" + viewMode +"," + mode);
                boolean first = false;
                // f can still be true here only for questionType 2; in that case viewMode is left
                // unchanged.
                if (!f) {
                    if (viewMode == 5) {
                        // Leaving the comment list. mFix makes the questionType 2 branch after the
                        // pop close the graph area.
                        isBackCommentList = true;
                        mFix = true;
                    }

                    if (viewMode == 1) {
                        first = true;
                    }

                    viewMode = 0;
                }

                if (first) {
                    // Leaving viewMode 1 with nothing left to show. For questionTypes 3, 4 and 6
                    // the play button is checked and its handler is called directly; other types
                    // only refresh the menu.
                    if (pausePlayerFlag) {

                        pausePlayerFlag2 = false;

                        if(questionType == 3
                                || questionType == 6
                                || questionType == 4)
                        {
                            ToggleButton btn = (ToggleButton) bottomActionBarView
                                    .findViewById(R.id.btnActionPlay);
                            if (btn != null) {
                                btn.setChecked(true);
                                ToggleButton_OnCheckedChangeListener();
                            }

                        } else {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    invalidateOptionsMenu();
                                }
                            });
                        }

                    } else {

                        // When not paused, types 3, 4 and 6 get no menu refresh here.
                        if(questionType != 3
                                && questionType != 6
                                && questionType != 4)
                        {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    invalidateOptionsMenu();
                                }
                            });
                        }
                    }

                } else {
                    // Other exits from the list touch the player only when mode is 5 or 6.
                    if (mode == 6
                            || mode == 5) {


                        if(questionType == 3
                                || questionType == 6
                                || questionType == 4)
                        {
                            ToggleButton btn = (ToggleButton) bottomActionBarView
                                    .findViewById(R.id.btnActionPlay);
                            if (btn != null) {
                                btn.setChecked(true);
                                ToggleButton_OnCheckedChangeListener();
                            }

                        } else {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    invalidateOptionsMenu();
                                }
                            });
                        }
                    }
                }
            }

        } else if (viewMode == 4) {

            // Pops one entry. viewMode becomes 1 if entries remain and questionType is not 2, else
            // 0.
            if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0) {
                debug2("", "check2 kesu?");
                SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                        (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
            }
            debug2("", "check2");

            if (questionType != 2
                    && (SharedData.mEntryAnswer != null) && SharedData.mEntryAnswer.length() > 0) {
                viewMode = 1;
                mHandler.post(new Runnable() {

                    public void run() {
                        invalidateOptionsMenu();
                    }

                });
            } else {
                viewMode = 0;
                if (mode == 6
                        || mode == 5) {
                    mHandler.post(new Runnable() {

                        public void run() {
                            invalidateOptionsMenu();
                        }

                    });
                }
            }

        } else if (viewMode == 3) {
            boolean star = false;
            if ((SharedData.mEntryAnswer != null)
                    && SharedData.mEntryAnswer.length() > 0) {
                // Pops one entry, then peeks the new top to choose which list fragment to return
                // to. With no entries the plain list is used.
                SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                        (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
                debug2("", "check1" + SharedData.mEntryAnswer.length());
                if (SharedData.mEntryAnswer != null) {
                    try {
                        qName = SharedData.mEntryAnswer.getString((SharedData.mEntryAnswer.length()-1));
                        debug2("", "qName=" + qName);
                    } catch (Exception e) {
                        qName = "";
                    }
                } else {
                    qName = "";
                }
                star = qName.equals("star");
            }

            if (star) {
                currentFragment = commentListFragmentSTAR;
            } else {
                currentFragment = commentListFragment;
            }

            // Always 5 when coming from 3, whatever was popped.
            viewMode = 5;
            mHandler.post(new Runnable() {

                public void run() {
                    invalidateOptionsMenu();
                }

            });

        } else if (viewMode == 6) {
            debug2("", "check10");
            viewMode = 0;

            if (questionType == 2 || PG.getCurrentItem() >= 1) {
                debug2("", "  chk10-1");
                if (mode == 6
                        || mode == 5) {
                    debug2("", "  chk10-2");
                    if (pausePlayerFlag) {
                        pausePlayerFlag2 = false;
                        debug2("", "  chk10-3?" + pausePlayerFlag);
                        // mode ends as 4 whether or not the button is found. While the button is
                        // checked and its handler runs, mode is 3, so the handler sees 3.
                        mode = 4;
                        ToggleButton btn = (ToggleButton) bottomActionBarView
                                .findViewById(R.id.btnActionPlay);
                        if (btn != null) {
                            debug2("", "  chk10-4");
                            mode = 3;
                            btn.setChecked(true);
                            ToggleButton_OnCheckedChangeListener();
                            mode = 4;
                            debug2("", "  chk10-5");
                        }
                    }
                }
            }

        } else {

            debug2("", "check11");
            // Any other viewMode resets to 0 without touching mEntryAnswer or the getStackCount
            // stack.
            viewMode = 0;

            if(mode == 6
                    || mode == 5) {

                ToggleButton btn = (ToggleButton) bottomActionBarView
                        .findViewById(R.id.btnActionPlay);
                if (btn != null) {
                    btn.setChecked(true);
                    ToggleButton_OnCheckedChangeListener();
                }
            }

        }
        
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack only queues the pop, so getBackStackEntryCount() and getFragments() below
        // still reflect the state before it.
        fm.popBackStack();

        // Other questionTypes leave currentFragment as set above.
        if(questionType == 3
                || questionType == 6
                || questionType == 4)
        {

            try {

                // Uses the pre-pop entry count as the index, one past the index used for
                // questionType 2. A failure such as an index out of range or a non-PlayerFragment
                // is only logged and currentFragment stays unchanged. onResume runs before the
                // cast, so it may already have been called.
                Fragment fragment = (Fragment)fm.getFragments().get(fm.getBackStackEntryCount());
                // Called directly on the fragment, outside its lifecycle.
                fragment.onResume();

                currentFragment = (PlayerFragment)fragment;

            } catch(Exception e) {
                Log.d("", "error!");
            }

        } else if(questionType == 2) {

            try {
                Fragment fragment = (Fragment)fm.getFragments().get(fm.getBackStackEntryCount()-1);
                fragment.onResume();
                // In viewMode 5 currentFragment was already set to a list fragment above and is
                // kept.
                if(viewMode != 5) {

                    currentFragment = (PlayerFragment)fragment;
                    if(mFix) {

                        mHandler.post(new Runnable() {

                            public void run() {
                                // Reads currentFragment when the runnable runs, not when it was
                                // posted.
                                currentFragment.closeGraphArea();
                            }

                        });
                    }
                }


            } catch(Exception e) {
                Log.d("", "error!");
            }

        }

        if(SharedData.mEntryAnswer != null)debug("popFragment end  stack=" + SharedData.mEntryAnswer.length());

    }

    @SuppressWarnings("deprecation")
    public void popFragment3(){
        Log.d("", "popFragment....!!!");

        currentFragment2 = null;

        if(SharedData.mEntryAnswer != null)debug("popFragment stack=" + SharedData.mEntryAnswer.length());
        debug2("", "******************POP viewMOde="  + viewMode +",mode=" + mode);
        debug2("", "pop checkCount =" + commentQueueCount);
        String qName = "";
        int questionType = GetCardType();
        // set when leaving the comment list, so the graph area is closed after the pop
        boolean mFix = false;
        // No viewMode 7 here, unlike popFragment.
        if (viewMode == 1 || viewMode == 5
                || viewMode == 2) {

            if (SharedData.mEntryAnswer != null) {
                debug2("", "EntryAnswer1");
                try {
                    qName = SharedData.mEntryAnswer.getString((SharedData.mEntryAnswer.length()-1));
                    debug2("", "EntryAnswer " + qName );
                } catch (Exception e) {
                    qName = "";
                }
            } else {
                qName = "";
            }

            boolean f = false;
            if (qName.equals("star")) {
                f = true;

                debug2("", "EntryAnswer2 " + SharedData.mEntryAnswer.length());
                if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0) {
                    SharedData.mEntryAnswer = ResponUtil.removeJsonArray(SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
                    if (SharedData.mEntryAnswer.length() >= 1) {
                        commentQueueCountBase = getAggregationTotal();
                        commentQueueCount = commentQueueCountSTAR_BK;
                        commentQueueCountSTAR_BK = -1;
                        refreshEntryCount();
                    } else {
                        f = false;
                    }
                } else {
                    f = false;
                }
                debug2("", "EntryAnswer2b " + SharedData.mEntryAnswer.length());
            } else {
                debug2("", "EntryAnswer3");
                if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0)
                    SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                            (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
                if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0)
                    SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                            (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);

            }

            debug2("", "check3 stack="+getStackCount());
            if (getStackCount() > 0)
                removeStack(getStackCount() - 1);
            debug("POP debug viewmode=" + viewMode + " mode="+ mode);

            if (viewMode == 5 && liveCommentMode == 4) {
                debug2("", "go pauseCommentPlayer ");
                pauseCommentPlayer();
            }

            // viewMode の切り替え
            if (questionType != 2
                    && (SharedData.mEntryAnswer != null) && SharedData.mEntryAnswer.length() > 0) {
                debug2("", "viewMode=COMMENT_LIST2?");

                if (f) {
                    currentFragment = commentListFragment;

                } else {

                    if (viewMode == 5) {
                        viewMode = 1;
                    }

                }
                mHandler.post(new Runnable() {

                    public void run() {
                        invalidateOptionsMenu();
                    }

                });
            } else {
                debug2("", "viewMode=COMMENT_LIST1?" + viewMode +"," + mode);
                boolean first = false;
                if (!f) {
                    if (viewMode == 5) {
                        isBackCommentList = true;
                        mFix = true;
                    }

                    if (viewMode == 1) {
                        first = true;
                    }

                    viewMode = 0;
                }

                // Unlike popFragment, there is no else branch for mode 5 or 6 after this.
                if (first) {
                    if (pausePlayerFlag) {

                        pausePlayerFlag2 = false;

                        if(questionType == 3
                                || questionType == 6
                                || questionType == 4)
                        {
                            ToggleButton btn = (ToggleButton) bottomActionBarView
                                    .findViewById(R.id.btnActionPlay);
                            if (btn != null) {
                                btn.setChecked(true);
                                ToggleButton_OnCheckedChangeListener();
                            }

                        } else {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    invalidateOptionsMenu();
                                }
                            });
                        }

                    } else {

                        if(questionType != 3
                                && questionType != 6
                                && questionType != 4)
                        {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    invalidateOptionsMenu();
                                }
                            });
                        }
                    }

                }
            }

        } else if (viewMode == 4) {

            if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0) {
                debug2("", "check2 kesu?");
                SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                        (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
            }
            debug2("", "check2");

            if (questionType != 2
                    && (SharedData.mEntryAnswer != null) && SharedData.mEntryAnswer.length() > 0) {
                viewMode = 1;
                mHandler.post(new Runnable() {

                    public void run() {
                        invalidateOptionsMenu();
                    }

                });
            } else {
                viewMode = 0;
                if (mode == 6
                        || mode == 5) {
                    mHandler.post(new Runnable() {

                        public void run() {
                            invalidateOptionsMenu();
                        }

                    });
                }
            }

        } else if (viewMode == 3) {
            boolean star = false;
            if ((SharedData.mEntryAnswer != null)
                    && SharedData.mEntryAnswer.length() > 0) {
                SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                        (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
                debug2("", "check1" + SharedData.mEntryAnswer.length());
                if (SharedData.mEntryAnswer != null) {
                    try {
                        qName = SharedData.mEntryAnswer.getString((SharedData.mEntryAnswer.length()-1));
                        debug2("", "qName=" + qName);
                    } catch (Exception e) {
                        qName = "";
                    }
                } else {
                    qName = "";
                }
                star = qName.equals("star");
            }

            if (star) {
                currentFragment = commentListFragmentSTAR;
            } else {
                currentFragment = commentListFragment;
            }

            viewMode = 5;
            mHandler.post(new Runnable() {

                public void run() {
                    invalidateOptionsMenu();
                }

            });

        } else if (viewMode == 6) {
            debug2("", "check10");
            viewMode = 0;

            if (questionType == 2 || PG.getCurrentItem() >= 1) {
                debug2("", "  chk10-1");
                if (mode == 6
                        || mode == 5) {
                    debug2("", "  chk10-2");
                    if (pausePlayerFlag) {
                        pausePlayerFlag2 = false;
                        debug2("", "  chk10-3?" + pausePlayerFlag);
                        // As in popFragment, mode is 3 during the handler call and 4 afterwards.
                        mode = 4;
                        ToggleButton btn = (ToggleButton) bottomActionBarView
                                .findViewById(R.id.btnActionPlay);
                        if (btn != null) {
                            debug2("", "  chk10-4");
                            mode = 3;
                            btn.setChecked(true);
                            ToggleButton_OnCheckedChangeListener();
                            mode = 4;
                            debug2("", "  chk10-5");
                        }
                    }
                }
            }

        } else {

            debug2("", "check11");
            viewMode = 0;

            if(mode == 6
                    || mode == 5) {

                ToggleButton btn = (ToggleButton) bottomActionBarView
                        .findViewById(R.id.btnActionPlay);
                if (btn != null) {
                    btn.setChecked(true);
                    ToggleButton_OnCheckedChangeListener();
                }
            }

        }


        FragmentManager fm = getSupportFragmentManager();
        // Queued, not immediate. The indices below use the pre-pop count.
        fm.popBackStack();

        if(questionType == 3
                || questionType == 6
                || questionType == 4)
        {

            try {

                Fragment fragment = (Fragment)fm.getFragments().get(fm.getBackStackEntryCount());
                fragment.onResume();

                currentFragment = (PlayerFragment)fragment;

            } catch(Exception e) {
                Log.d("", "error!");
            }

        } else if(questionType == 2) {

            try {
                Fragment fragment = (Fragment)fm.getFragments().get(fm.getBackStackEntryCount()-1);
                fragment.onResume();
                if(viewMode != 5) {

                    currentFragment = (PlayerFragment)fragment;
                    if(mFix) {

                        mHandler.post(new Runnable() {

                            public void run() {
                                currentFragment.closeGraphArea();
                            }

                        });
                    }
                }


            } catch(Exception e) {
                Log.d("", "error!");
            }

        }

        if(SharedData.mEntryAnswer != null)debug("popFragment end  stack=" + SharedData.mEntryAnswer.length());
    }
}
