package jp.welvatro.respon.view;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;

import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import org.json.JSONObject;

/**
 * Touch handlers for the player screen. Each setTap* method installs a listener that counts a
 * DOWN/UP pair as a tap only when the finger is lifted within 500 ms and has not moved past a dp
 * threshold. The *B variants run the same action directly, with no listener and no gesture test.
 */
public class PlayerFragment extends Fragment {


    //* ResponApp *//
    static ResponApp APP;

    //* PlayerActivity *//
    static PlayerActivity ACT;

    /**
     * Must be set before any nextCommentPost* or setTapFlag call. If it is null those calls throw,
     * and nothing in nextCommentPost* catches it.
     */
    Handler mHandler = null;

    public View rootView = null;

    /**
     * Fallback user for the answers view when the tapped view carries no TAG_USER_DATA.
     */
    JSONObject liveUserNow = null;

    /**
     * Queues nextCommentB on mHandler instead of running it inside the caller.
     */
    public void nextCommentPost( final JSONObject _userdata, final View _rootWin ) {
        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        nextCommentB( _userdata, _rootWin );
                    }
                }
        );
    }
    public void nextCommentPost_SKIP( final JSONObject _userdata, final View _rootWin ) {
        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        nextCommentB_SKIP( _userdata, _rootWin );
                    }
                }
        );
    }
    /**
     * Same queuing. setScrollEventCallNo(2) runs only after nextCommentB_SKIP2 returns, inside the
     * same posted task.
     */
    public void nextCommentPost_SKIP2( final JSONObject _userdata, final View _rootWin ) {
        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        nextCommentB_SKIP2( _userdata, _rootWin );
                        setScrollEventCallNo(2);
                    }
                }
        );
    }

    int layoutId;

    /**
     * Debounce shared by every listener in this fragment. While it is true, taps on any of these
     * views are dropped.
     */
    boolean tapFlag;
    /**
     * Sets the flag and clears it 1200 ms later on mHandler. Callers test tapFlag before calling
     * this, so normally only one reset is pending.
     */
    private void setTapFlag() {
        tapFlag = true;
        mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        tapFlag = false;
                    }
                },
                1200
        );
    }

    /**
     * A tap opens the aggregate view for _qname. Choice type 0 uses openAggregated, and any other
     * type uses openMultiGraph. The name is kept in the view's plain tag, so a later
     * setTag(Object) on this view changes which question opens.
     */
    private void setTapAggregated( final View _rootview, final String _qname ) {
        try {
            // Clickable is needed because onTouch always returns false. The view's own
            // onTouchEvent then claims ACTION_DOWN, which keeps the MOVE and UP events coming to
            // this listener.
            _rootview.setFocusable(true);
            _rootview.setClickable(true);
            _rootview.setFocusableInTouchMode(true);

            _rootview.setTag( _qname );

            // Density is read once, when the listener is installed. The thresholds below divide
            // pixel distances by it to get dp.
            final float scale = ACT.getResources().getDisplayMetrics().density;
            _rootview.setOnTouchListener( new View.OnTouchListener() {
                boolean enableF = false;
                long startime = 0L;
                float startX = 0.0f;
                float startY = 0.0f;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        // Masking drops the pointer index, so POINTER_DOWN and POINTER_UP from a
                        // second finger match their cases.
                        switch (motionEvent.getAction()&MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:   // タッチ - 開始
                                enableF = true;
                                startX = motionEvent.getX();
                                startY = motionEvent.getY();
                                startime = System.currentTimeMillis();
                                break;

                            case MotionEvent.ACTION_UP:     // タッチ - 解除
                                if( !enableF ) break;
                                // A hold longer than 500 ms is not a tap.
                                if( System.currentTimeMillis() - startime > 500L ) break;

                                // The activity check and the debounce both run before setTapFlag,
                                // so a rejected tap does not restart the 1200 ms window.
                                if( ACT.checkTapTime() ) return false;
                                if( tapFlag ) return false;
                                setTapFlag();

                                // In view mode 1 the tap is swallowed, but the debounce is already
                                // armed.
                                if( ACT.getViewMode() == 1 ) return false;

                                // From mode 6 the current fragment is popped first, and then the
                                // aggregate view opens.
                                if( ACT.getViewMode() == 6 ) {
                                    debug2("", "++++++++pop3");
                                    popFunction();
                                    ACT.popFragment();
                                }

                                if( ACT.getChoiceType( (String)view.getTag() ) == 0 )
                                    ACT.openAggregated( (String)view.getTag(), true );
                                else
                                    ACT.openMultiGraph( (String)view.getTag(), true );
                                break;

                            case MotionEvent.ACTION_MOVE:     // スワイプ
                                if( !enableF ) break;
                                // Movement in the first 100 ms after DOWN is ignored, so early
                                // jitter cannot cancel a tap.
                                if( (System.currentTimeMillis() - startime ) <= 100 ) break;
                                float calc = (float)Math.sqrt((motionEvent.getX() - startX) * (motionEvent.getX() - startX) + (motionEvent.getY() - startY) * (motionEvent.getY() - startY));
                                // Straight-line distance in dp, plus 0.5. Example: at density 3.0,
                                // a drag of 30 px by 40 px is 50 px, which gives 16.67 + 0.5 =
                                // 17.17 dp. That is 15 or more, so the tap is cancelled. In effect
                                // the cut-off is about 14.5 dp of real movement.
                                float disp = calc / scale + 0.5f;
                                if( disp >= 15.0f ) enableF = false;
                                break;
                            case MotionEvent.ACTION_CANCEL:     // 解除
                            case MotionEvent.ACTION_POINTER_DOWN:     // 開始2
                            case MotionEvent.ACTION_POINTER_UP:     // 解除2
                                // なにもしない
                                break;
                        }
                    } catch(Exception e) {
                        debug( "OnTouchListener error e=" + e );
                    }
                    return false;
                }
            } );
        } catch(Exception e) {
            debug( "setTap  error e=" + e );
        }
    }

    /**
     * A tap on the small graph slides the large graph up. Card type 0 uses graph_area_large and
     * any other type uses graph_area_large3; both are filled with question "q1". Unlike the other
     * openers, this one makes no checkTapTime or view-mode test.
     */
    private void setTapSmallGraph( View v ) {
        try {
            v.setFocusable(true);
            v.setClickable(true);
            v.setFocusableInTouchMode(true);

            final float scale = ACT.getResources().getDisplayMetrics().density;
            v.setOnTouchListener( new View.OnTouchListener() {
                boolean enableF = false;
                long startime = 0L;
                float startX = 0.0f;
                float startY = 0.0f;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        switch (motionEvent.getAction()&MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:   // タッチ - 開始
                                enableF = true;
                                startX = motionEvent.getX();
                                startY = motionEvent.getY();
                                startime = System.currentTimeMillis();
                                break;
                            case MotionEvent.ACTION_UP:     // タッチ - 解除
                                if( !enableF ) break;
                                if( System.currentTimeMillis() - startime > 500L ) break;
                                if( tapFlag ) return false;
                                setTapFlag();
                                debug( "setTapSmallGraph" );

                                if( ACT.GetCardTypeEX() == 0 ) {
                                    // rootView must already be inflated. A null rootView throws
                                    // here and is only logged.
                                    LinearLayout g=(LinearLayout)rootView.findViewById( R.id.graph_area_large );
                                    if( g != null ) {
                                        debug( "open graph start....." );

                                        Animation anim = AnimationUtils.loadAnimation(ACT, R.anim.transin_y_bottom_up);
                                        anim.setFillEnabled(true);
                                        g.startAnimation(anim);
                                        g.setVisibility(View.VISIBLE);
                                        setGraphLarge( g, "q1" );
                                    }
                                } else {
                                    LinearLayout g=(LinearLayout)rootView.findViewById( R.id.graph_area_large3 );
                                    if( g != null ) {
                                        debug( "open graph start....." );

                                        Animation anim = AnimationUtils.loadAnimation(ACT, R.anim.transin_y_bottom_up);
                                        anim.setFillEnabled(true);
                                        g.startAnimation(anim);
                                        g.setVisibility(View.VISIBLE);
                                        setGraphLarge( g, "q1" );
                                    }
                                }

                                break;
                            case MotionEvent.ACTION_MOVE:     // スワイプ
                                if( !enableF ) break;
                                if( (System.currentTimeMillis() - startime ) <= 100 ) break;
                                // The square root of a square is just |dx|. The vertical offset
                                // stays signed, so only a downward drag of more than 20 dp
                                // cancels; an upward drag never does. Example at density 2.0: 70
                                // px sideways gives 35.5 dp and still taps, while 40 px down gives
                                // 20.5 dp and cancels.
                                float calcx = (float)Math.sqrt((motionEvent.getX() - startX) * (motionEvent.getX() - startX));
                                float dispx = calcx / scale + 0.5f;
                                float calcy = (float)(motionEvent.getY() - startY);
                                float dispy = calcy / scale + 0.5f;
                                if( dispx >= 40.0f || dispy > 20.0f ) enableF = false;
                                break;
                            case MotionEvent.ACTION_CANCEL:     // 解除
                            case MotionEvent.ACTION_POINTER_DOWN:     // 開始2
                            case MotionEvent.ACTION_POINTER_UP:     // 解除2
                                // なにもしない
                                break;
                        }
                    } catch(Exception e) {
                        debug( "OnTouchListener error e=" + e );
                    }
                    return false;
                }
            } );
        } catch(Exception e) {
            debug( "setTapSmallGraph  error e=" + e );
        }
    }

    /**
     * A tap on the large graph slides it down and hides it, the reverse of setTapSmallGraph.
     */
    private void setTapLargeGraph( final View _view ) {
        try {
            _view.setFocusable(true);
            _view.setClickable(true);
            _view.setFocusableInTouchMode(true);

            final float scale = ACT.getResources().getDisplayMetrics().density;
            _view.setOnTouchListener( new View.OnTouchListener() {
                boolean enableF = false;
                long startime = 0L;
                float startX = 0.0f;
                float startY = 0.0f;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        switch (motionEvent.getAction()&MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:   // タッチ - 開始
                                enableF = true;
                                startX = motionEvent.getX();
                                startY = motionEvent.getY();
                                startime = System.currentTimeMillis();
                                break;
                            case MotionEvent.ACTION_UP:     // タッチ - 解除
                                if( !enableF ) break;
                                if( System.currentTimeMillis() - startime > 500L ) break;
                                debug( "setTapLargeGraph" );
                                if( _view != null ) {
                                    if( tapFlag ) return false;
                                    setTapFlag();

                                    debug( "open graph start....." );

                                    Animation anim = AnimationUtils.loadAnimation(ACT, R.anim.transin_y_bottom_down);
                                    anim.setFillEnabled(true);
                                    _view.startAnimation(anim);

                                    // INVISIBLE is applied 200 ms later so the slide-down
                                    // animation plays before the view is hidden.
                                    mHandler.postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    _view.setVisibility(View.INVISIBLE);
                                                }
                                            },
                                            200L
                                    );
                                }
                                break;

                            case MotionEvent.ACTION_MOVE:     // スワイプ
                                if( !enableF ) break;
                                if( (System.currentTimeMillis() - startime ) <= 100 ) break;
                                float calcx = (float)Math.sqrt((motionEvent.getX() - startX) * (motionEvent.getX() - startX));
                                float dispx = calcx / scale + 0.5f;
                                float calcy = (float)(motionEvent.getY() - startY);
                                float dispy = calcy / scale + 0.5f;
                                // The vertical test is reversed from the small graph: an upward
                                // drag of more than 20 dp cancels, and a downward drag never does.
                                if( dispx >= 40.0f || dispy < -20.0f ) enableF = false;
                                break;
                            case MotionEvent.ACTION_CANCEL:     // 解除
                            case MotionEvent.ACTION_POINTER_DOWN:     // 開始2
                            case MotionEvent.ACTION_POINTER_UP:     // 解除2
                                // なにもしない
                                break;
                        }
                    } catch(Exception e) {
                        debug( "OnTouchListener error e=" + e );
                    }
                    return false;
                }
            } );
        } catch(Exception e) {
            debug( "setTapSmallGraph  error e=" + e );
        }
    }

    /**
     * A tap opens the answers view for _qname. Both values go into keyed tags, which leaves the
     * plain tag free. _user is stored only when it is non-null, so passing null leaves any earlier
     * TAG_USER_DATA on the view.
     */
    private void setTapAnswers( final View _rootview, final String _qname, final JSONObject _user ) {
        try {
            _rootview.setFocusable(true);
            _rootview.setClickable(true);
            _rootview.setFocusableInTouchMode(true);
            _rootview.setTag( R.id.TAG_QUESTION_NAME, _qname );
            if( _user != null ) _rootview.setTag( R.id.TAG_USER_DATA, _user );

            final float scale = ACT.getResources().getDisplayMetrics().density;
            _rootview.setOnTouchListener( new View.OnTouchListener() {
                boolean enableF = false;
                long startime = 0L;
                float startX = 0.0f;
                float startY = 0.0f;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        switch (motionEvent.getAction()&MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:   // タッチ - 開始
                                enableF = true;
                                startX = motionEvent.getX();
                                startY = motionEvent.getY();
                                startime = System.currentTimeMillis();
                                break;

                            case MotionEvent.ACTION_UP:     // タッチ - 解除
                                if( !enableF ) break;
                                if( System.currentTimeMillis() - startime > 500L ) break;

                                // The debounce is tested before checkTapTime, but setTapFlag runs
                                // only after setTapTime, so a tap rejected by either check arms
                                // neither.
                                if( tapFlag ) return false;

                                debug2("","Blur setTapAnswers");

                                if( ACT.checkTapTime() ) return false;
                                // 5000 is passed to the activity before the view-mode test. A tap
                                // in mode 2 or 3 therefore still sets the tap time and the
                                // debounce, even though it opens nothing.
                                ACT.setTapTime( 5000L );

                                setTapFlag();

                                if( ACT.getViewMode() == 2 || ACT.getViewMode() == 3 ) return false;

                                debug( "OnTouchListener res="+Integer.toString(layoutId,16));

                                // Blur is applied before the user lookup. If neither the tag nor
                                // liveUserNow gives a user, the blur stays on and no answers view
                                // opens.
                                APP.applyBlur( ACT,rootView, ACT.getBottomActionBarView() );

                                JSONObject user = (JSONObject) view.getTag(R.id.TAG_USER_DATA);

                                debug2( "", "user="+user );

                                // The user stored on the view takes priority over liveUserNow.
                                if( user != null ) {
                                    QButtonDISP(false);
                                    ACT.openAnswers((String) view.getTag(R.id.TAG_QUESTION_NAME), user);
                                } else if( liveUserNow != null ) {
                                    QButtonDISP(false);
                                    ACT.openAnswers( (String)view.getTag(R.id.TAG_QUESTION_NAME), liveUserNow );
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:     // スワイプ
                                if( !enableF ) break;
                                if( (System.currentTimeMillis() - startime ) <= 100 ) break;
                                float calc = (float)Math.sqrt((motionEvent.getX() - startX) * (motionEvent.getX() - startX) + (motionEvent.getY() - startY) * (motionEvent.getY() - startY));
                                float disp = calc / scale + 0.5f;
                                if( disp >= 15.0f ) enableF = false;
                                break;
                            case MotionEvent.ACTION_CANCEL:     // 解除
                            case MotionEvent.ACTION_POINTER_DOWN:     // 開始2
                            case MotionEvent.ACTION_POINTER_UP:     // 解除2
                                // なにもしない
                                break;
                        }
                    } catch(Exception e) {
                        debug( "OnTouchListener error e=" + e );
                    }
                    return false;
                }
            } );
        } catch(Exception e) {
            debug( "setTap  error e=" + e );
        }
    }

    /**
     * Tap variant that calls openAnswers2 with no question or user, and passes 2000 instead of
     * 5000 as the tap time.
     */
    private void setTapAnswers2( final View _rootview ) {
        try {
            _rootview.setFocusable(true);
            _rootview.setClickable(true);
            _rootview.setFocusableInTouchMode(true);

            final float scale = ACT.getResources().getDisplayMetrics().density;
            _rootview.setOnTouchListener( new View.OnTouchListener() {
                boolean enableF = false;
                long startime = 0L;
                float startX = 0.0f;
                float startY = 0.0f;

                @Override
                public boolean onTouch( View view, MotionEvent motionEvent) {
                    try {
                        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:   // タッチ - 開始
                                enableF = true;
                                startX = motionEvent.getX();
                                startY = motionEvent.getY();
                                startime = System.currentTimeMillis();
                                break;

                            case MotionEvent.ACTION_UP:     // タッチ - 解除
                                if (!enableF) break;
                                if(  System.currentTimeMillis() - startime > 500L ) break;
                                if (tapFlag) return false;

                                debug2( "", "Blur ERROR setTapAnswers");

                                if( ACT.checkTapTime() ) return false;
                                ACT.setTapTime( 2*1000L );

                                setTapFlag();

                                if (ACT.getViewMode() == 2 || ACT.getViewMode() == 3)
                                    return false;

                                debug("OnTouchListener res=" + Integer.toString(layoutId, 16));

                                APP.applyBlur( ACT,rootView, ACT.getBottomActionBarView() );

                                JSONObject user = (JSONObject) view.getTag(R.id.TAG_USER_DATA);

                                QButtonDISP(false);
                                ACT.openAnswers2();
                                break;
                            case MotionEvent.ACTION_MOVE:     // スワイプ
                                if (!enableF) break;
                                if ((System.currentTimeMillis() - startime) <= 100) break;
                                float calc = (float) Math.sqrt((motionEvent.getX() - startX) * (motionEvent.getX() - startX) + (motionEvent.getY() - startY) * (motionEvent.getY() - startY));
                                float disp = calc / scale + 0.5f;
                                if (disp >= 15.0f) enableF = false;
                                break;
                            case MotionEvent.ACTION_CANCEL:     // 解除
                            case MotionEvent.ACTION_POINTER_DOWN:     // 開始2
                            case MotionEvent.ACTION_POINTER_UP:     // 解除2
                                // なにもしない
                                break;
                        }
                    } catch(Exception e) {
                        debug( "OnTouchListener error e=" + e );
                    }
                    return false;
                }
            } );
        } catch(Exception e) {
            debug( "setTap  error e=" + e );
        }
    }

    /**
     * Runs the setTapAnswers action directly for _rootview, with no gesture test and no tapFlag
     * test. It reads the keyed tags, so the view should have been set up by setTapAnswers. _qname
     * and _user are not read.
     */
    private void setTapAnswersB( final View _rootview, final String _qname, final JSONObject _user ) {
        try {

            // Here the view-mode test comes first, so in modes 2 and 3 the tap time is left
            // unchanged.
            if( ACT.getViewMode() == 2 || ACT.getViewMode() == 3 )
                return;

            debug2( "", "Blur ERROR setTapAnswersB" );

            if( ACT.checkTapTime() ) return;
            ACT.setTapTime( 5000L );

            debug( "OnTouchListener res="+Integer.toString(layoutId,16));

            APP.applyBlur( ACT, rootView, ACT.getBottomActionBarView() );

            JSONObject user = (JSONObject) _rootview.getTag( R.id.TAG_USER_DATA );

            if( user != null ) {
                QButtonDISP(false);
                ACT.openAnswers( (String)_rootview.getTag(R.id.TAG_QUESTION_NAME), user );
            } else if( liveUserNow != null ) {
                QButtonDISP(false);
                ACT.openAnswers( (String)_rootview.getTag(R.id.TAG_QUESTION_NAME), liveUserNow );
            }
        } catch(Exception e) {
            try {
                debug("OnTouchListener error e=" + e);
            } catch(Exception e2) {
                debug("setTap  error e=" + e2);
            }
        }

    }

    /**
     * A tap opens the comment list for _qname, which is kept in the plain tag. Mode 5 ignores the
     * tap, and mode 6 pops the current fragment before opening.
     */
    private void setTapCommentList( final View _view, final String _qname ) {
        try {
            _view.setFocusable(true);
            _view.setClickable(true);
            _view.setFocusableInTouchMode(true);

            _view.setTag( _qname );

            final float scale = ACT.getResources().getDisplayMetrics().density;
            _view.setOnTouchListener( new View.OnTouchListener() {
                boolean enableF = false;
                long startime = 0L;
                float startX = 0.0f;
                float startY = 0.0f;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        switch (motionEvent.getAction()&MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:   // タッチ - 開始
                                enableF = true;
                                startX = motionEvent.getX();
                                startY = motionEvent.getY();
                                startime = System.currentTimeMillis();
                                break;

                            case MotionEvent.ACTION_UP:     // タッチ - 解除
                                if( !enableF ) break;
                                if( System.currentTimeMillis() - startime > 500L ) break;
                                debug2( "", "TAP !!!!!!!!!!!!!!!!!" );

                                if( ACT.checkTapTime() ) return false;

                                if( tapFlag ) return false;
                                setTapFlag();

                                if( ACT.getViewMode() == 5 )
                                    return false;

                                if( ACT.getViewMode() == 6 ) {
                                    debug2("", "++++++++pop4");
                                    popFunction();
                                    ACT.popFragment();
                                }


                                debug2( "", "OPEN COMMENT VIEW" );
                                ACT.openCommentList( (String)view.getTag() );
                                break;
                            case MotionEvent.ACTION_MOVE:     // スワイプ
                                if( !enableF ) break;
                                if( (System.currentTimeMillis() - startime ) <= 100 ) break;
                                float calc = (float)Math.sqrt((motionEvent.getX() - startX) * (motionEvent.getX() - startX) + (motionEvent.getY() - startY) * (motionEvent.getY() - startY));
                                float disp = calc / scale + 0.5f;
                                if( disp >= 15.0f ) enableF = false;
                                break;
                            case MotionEvent.ACTION_CANCEL:     // 解除
                            case MotionEvent.ACTION_POINTER_DOWN:     // 開始2
                            case MotionEvent.ACTION_POINTER_UP:     // 解除2
                                // なにもしない
                                break;
                        }
                    } catch(Exception e) {
                        debug( "OnTouchListener error e=" + e );
                    }
                    return false;
                }
            } );
        } catch(Exception e) {
            debug( "setTap  error e=" + e );
        }
    }
    /**
     * Direct form of the setTapCommentList action, with no gesture test. It reads the plain tag
     * instead of _qname. A view with no tag passes null to openCommentList, and a non-String tag
     * throws a ClassCastException that is only logged.
     */
    private void setTapCommentListB( final View _rootview, final String _qname ) {
        try {

                debug2( "", "TAP2 !!!!!!!!!!!!!!!!!" );

                if( ACT.checkTapTime() ) return;

                if( tapFlag ) return;
                setTapFlag();

                if( ACT.getViewMode() == 5 )
                    return;

                if( ACT.getViewMode() == 6 ) {
                    debug2("", "++++++++pop5");
                    popFunction();
                    ACT.popFragment();
                }

                debug2( "", "OPEN COMMENT VIEW2" );
                ACT.openCommentList( (String)_rootview.getTag() );

        } catch(Exception e) {
            debug( "setTap  error e=" + e );
        }
    }



    /**
     * A tap pops the current fragment: popFunction runs first, then popFragment.
     */
    private void setTapBack( final View view ) {
        try {
            view.setFocusable(true);
            view.setClickable(true);
            view.setFocusableInTouchMode(true);

            final float scale = ACT.getResources().getDisplayMetrics().density;
            view.setOnTouchListener( new View.OnTouchListener() {
                boolean enableF = false;
                long startime = 0L;
                float startX = 0.0f;
                float startY = 0.0f;

                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    try {
                        switch (motionEvent.getAction()&MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:   // タッチ - 開始
                                enableF = true;
                                startX = motionEvent.getX();
                                startY = motionEvent.getY();
                                startime = System.currentTimeMillis();
                                break;

                            // UP here skips the enableF and 500 ms tests, so any release pops,
                            // even after a drag or a long hold. Only checkTapTime and tapFlag can
                            // stop it.
                            case MotionEvent.ACTION_UP:     // タッチ - 解除
                                if( ACT.checkTapTime() ) return false;
                                if( tapFlag ) return false;
                                setTapFlag();
                                debug2( "", "++++++++pop6" );
                                popFunction();
                                ACT.popFragment();
                                break;
                            case MotionEvent.ACTION_MOVE:     // スワイプ
                                if( !enableF ) break;
                                if( (System.currentTimeMillis() - startime ) <= 100 ) break;
                                float calc = (float)Math.sqrt((motionEvent.getX() - startX) * (motionEvent.getX() - startX) + (motionEvent.getY() - startY) * (motionEvent.getY() - startY));
                                float disp = calc / scale + 0.5f;
                                if( disp >= 15.0f ) enableF = false;
                                break;
                            case MotionEvent.ACTION_CANCEL:     // 解除
                            case MotionEvent.ACTION_POINTER_DOWN:     // 開始2
                            case MotionEvent.ACTION_POINTER_UP:     // 解除2
                                // なにもしない
                                break;
                        }
                    } catch(Exception e) {
                        debug( "OnTouchListener error e=" + e );
                    }
                    return false;
                }
            } );
        } catch(Exception e) {
            debug( "OnTouchListener error e=" + e );
        }
    }

    /**
     * Same as setTapBack, but it pops with popFragment3.
     */
    private void setTapBack2( final View view ) {
        try {

            view.setFocusable(true);
            view.setClickable(true);
            view.setFocusableInTouchMode(true);

            final float scale = ACT.getResources().getDisplayMetrics().density;
            view.setOnTouchListener( new View.OnTouchListener() {
                boolean enableF = false;
                long startime = 0L;
                float startX = 0.0f;
                float startY = 0.0f;

                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    try {
                        switch (motionEvent.getAction()&MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:   // タッチ - 開始
                                enableF = true;
                                startX = motionEvent.getX();
                                startY = motionEvent.getY();
                                startime = System.currentTimeMillis();
                                break;

                            case MotionEvent.ACTION_UP:     // タッチ - 解除
                                if( ACT.checkTapTime() ) return false;
                                if( tapFlag ) return false;
                                setTapFlag();
                                debug2( "", "++++++++pop6" );
                                popFunction();
                                ACT.popFragment3();
                                break;
                            case MotionEvent.ACTION_MOVE:     // スワイプ
                                if( !enableF ) break;
                                if( (System.currentTimeMillis() - startime ) <= 100 ) break;
                                float calc = (float)Math.sqrt((motionEvent.getX() - startX) * (motionEvent.getX() - startX) + (motionEvent.getY() - startY) * (motionEvent.getY() - startY));
                                float disp = calc / scale + 0.5f;
                                if( disp >= 15.0f ) enableF = false;
                                break;
                            case MotionEvent.ACTION_CANCEL:     // 解除
                            case MotionEvent.ACTION_POINTER_DOWN:     // 開始2
                            case MotionEvent.ACTION_POINTER_UP:     // 解除2
                                // なにもしない
                                break;
                        }
                    } catch(Exception e) {
                        debug( "OnTouchListener error e=" + e );
                    }
                    return false;
                }
            } );
        } catch(Exception e) {
            debug( "OnTouchListener error e=" + e );
        }
    }

}
