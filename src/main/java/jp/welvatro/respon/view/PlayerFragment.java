package jp.welvatro.respon.view;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Timer;

import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import org.json.JSONObject;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import com.echo.holographlibrary.PieGraph;
import java.util.HashMap;
import jp.welvatro.respon.common.LinkUtils;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import org.json.JSONArray;
import android.widget.ImageButton;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import com.echo.holographlibrary.PieSlice;
import android.graphics.Shader;
import android.text.Layout;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.ToggleButton;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import androidx.core.content.res.ResourcesCompat;
import android.widget.SeekBar;
import java.util.TimerTask;

public class PlayerFragment extends Fragment {

	/**
	 * Static, so one value is shared by every instance.
	 *
	 * Static and reassigned on every onCreateView; listeners created here read it when they run,
	 * not when they were created.
	 *
	 * These are static, so every instance shares one activity and one app reference. Both must be
	 * assigned before any method here runs.
	 *
	 * These are shared by every instance. The refresh methods use them without a null check, so a
	 * missing value ends silently in the catch blocks.
	 *
	 * This field is static, so every instance of the fragment shares it. It must be set before any
	 * graph update runs.
	 */
	//* PlayerActivity *//
	//アクティビティ
	static PlayerActivity ACT = null;
	/**
	 * Static and overwritten by every onCreateView, so all instances share the most recent
	 * application reference.
	 *
	 * These are static, so every instance shares them, and they must be assigned before any
	 * nextComment method runs.
	 *
	 * Both static fields are shared by every instance and must be assigned before
	 * nextAnswerCardType3_Count runs.
	 */
	//* ResponApp *//
	//アプリ本体
	static ResponApp APP = null;
	/**
	 * Chooses the tap handler: true uses setTapAnswers and false uses setTapCommentList, both for
	 * free-answer areas and for quick-opened areas without choices.
	 */
	//Type3の投票コメントボタンonoffスイッチ
	static boolean T3_COMMENT_BUTTON_SWITCH = false;

	/** 回答フォームのViewの親View */
	public View rootView = null;
	LinearLayout contentWindow = null;
	LinearLayout commentWindow = null;
	/**
	 * 現在のJSON
	 *
	 * Fallback user for the answers view when the tapped view carries no TAG_USER_DATA.
	 */
	//現在取得のライブユーザー
	JSONObject liveUserNow = null;
	/**
	 * Assigned only by the refine branch. Its Next button pushes this object with ACT.setStack.
	 */
	JSONObject stack = null;

	int smallBarWidth = 0;
	/**
	 * Set 100 ms after the aggregated view is built: c1 graph cell width minus its icon and sum
	 * widths.
	 */
	int largeBarWidth = 0;
	/**
	 * Selects both the layout inflated in onCreateView and the branch that fills it; this method
	 * never assigns it.
	 *
	 * This picks which refresh path runs. The methods compare it with R.layout values.
	 */
	int layoutId = 0;

	/**
	 * Parallel to userQueue2, with the newest comment at index 0.
	 *
	 * The index matches the children of liveContent and userQueue2. "0" means the real view is
	 * shown and "1" means a dummy holds its place. Children past the end of this list are never
	 * touched.
	 */
	ArrayList<String> dispViewFlags = new ArrayList<String>();
	ArrayList<JSONObject> userQueue2 = new ArrayList<JSONObject>();
	/**
	 * While this is true, none of the checks swap any views.
	 */
	//停止用ロック
	public Boolean dispViewLockFlag = false;
	/**
	 * Boxed Boolean fields, so comparing them with == compares objects rather than values.
	 */
	Boolean checkOffFlag = false;
	/**
	 * While set, the refine Next button ignores taps; setTapFlag sets it.
	 *
	 * Debounce shared by every listener in this fragment. While it is true, taps on any of these
	 * views are dropped.
	 */
	boolean tapFlag = false;
	/**
	 * Reset to 0 on every view creation.
	 */
	int smallGraphMax = 0;
	/**
	 * Fully opaque ARGB colours: four colours repeated four times, then two reds, giving 18
	 * entries; an index of 18 or more is out of range.
	 *
	 * 選択肢の色テーブル
	 */
	//選択肢の色
	static int[] colorTBL = { 0xfff54067,0xffffba00,0xff00beea,0xff98d000, 0xfff54067,0xffffba00,0xff00beea,0xff98d000, 0xfff54067,0xffffba00,0xff00beea,0xff98d000, 0xfff54067,0xffffba00,0xff00beea,0xff98d000, 0xffFF0000,0xffFF0000};

	int actionBarLayoutID = -1;
	int oldScrollViewYpos = 0;
	/**
	 * Maximum count from the previous draw, the scale the bars animate from.
	 */
	//回答数の最大値
	int graphL_MaxSum = 0;
	/**
	 * Twelve sums, indexed 0 to 11.
	 *
	 * Per-choice counts from the previous draw, used as animation start values.
	 */
	//選択肢ごとの回答数を格納している配列
	int[] graphL_Sum = new int[12];
	Boolean graphL_btnF = false;
	Timer lineTimer = null;
	DialogFragment mDialog;
	/**
	 * Recreated in each onCreateView; the aggregated branch posts its delayed graph drawing to it.
	 *
	 * Must be assigned before nextAnswerCardType3 runs, because every graph refresh and free-text
	 * swap is posted through it.
	 *
	 * Must be set before any nextCommentPost* or setTapFlag call. If it is null those calls throw,
	 * and nothing in nextCommentPost* catches it.
	 *
	 * The timer task posts through this handler, so it must be assigned before the task first
	 * runs.
	 */
	Handler mHandler = null;
	static int postAttendOk, postAttendClosed, postAttendError;
	int seekBarNo = 0;
	static int preparedEntityCnt = 0, preparedEntityCntBase = 0;
	int tostSelectID = -1,changeBtnMode = 1;

	// コンストラクタ
	public PlayerFragment() {
		super();
		PlayerFragment.debug2("", "aaaaaaaaaaaaaaaaa ?");
		this.layoutId = R.layout.fragment_player;
	}
	// レイアウト指定コンストラクタ
	public PlayerFragment(int layoutId) {
		super();
		// Android recreates a fragment through the no-argument constructor, so a layout set here
		// is lost on recreation and fragment_player is used instead.
		this.layoutId = layoutId;
	}

	// Player screen fragment. onCreateView builds the root view for each layout type
	// (player card, multi, type3, aggregated, big icon, questions, answers, refine and
	// comment list) and fills in its text, images and tap handlers.
    //------------------------------------------------------------------------------
    //処理		onCreateView
    //概要	フラグメント作成時
    //------------------------------------------------------------------------------
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
    	debug( "PlayerFragment onCreateView" );
    	debug2( "", "PlayerFragment onCreateView ****************************************************" );

    	// Setting the layout we will use on this fragment.
        rootView   = inflater.inflate( layoutId, container, false );

        // Both lists are cleared on every view creation, so they must already exist when
        // onCreateView runs.
        dispViewFlags.clear();
        userQueue2.clear();

        setParentPtr();

        smallGraphMax = 0;

        // The host activity must be a PlayerActivity. This cast is outside any try, so any other
        // activity throws out of onCreateView.
        ACT = (PlayerActivity)this.getActivity();
        APP = (ResponApp)( ACT.getApplication() );

        // Card type is read once; the branches below test it for 2, 3, 4 and 6.
        int cardType = ACT.GetCardType();

    	// Created on the main thread, so the delayed graph runnable in the aggregated branch runs
    	// there.
    	mHandler = new Handler();

        //アクションバー設定
    	ActionBar actionBar = ACT.getSupportActionBar();
        // setDisplayOptions replaces every display flag, so only the custom view remains. A null
        // action bar throws here, outside any try.
        actionBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
        actionBar.setDisplayShowTitleEnabled(false);// デフォルトのタイトルを表示しない
        actionBar.setDisplayShowHomeEnabled(false); // アイコンを表示しない
        actionBar.setDisplayShowCustomEnabled(true); // Custom Viewを表示する


        if( layoutId == R.layout.fragment_player_multi )
        {
            try {
                setActionBar(layoutId);
            	initType6();
        	} catch (Exception e) {
        		debug("onCreateView aggregated error e=" + e);
        	}
        }
    	else
        if( layoutId == R.layout.fragment_player )
        {
        	try {
                // Showing the card restarts the drill-down path that the aggregated, answers,
                // refine and comment-list branches read.
                SharedData.mEntryAnswer = null;

        		setActionBar( layoutId );

		    	contentWindow = (LinearLayout)rootView.findViewById( R.id.content );
		    	// The content stays invisible here; nothing in this method shows it again.
		    	contentWindow.setVisibility( View.INVISIBLE );

                TextView tv_debug_message = (TextView)rootView.findViewById(R.id.debug_message);
                if(tv_debug_message!=null) {
                    tv_debug_message.setVisibility( View.GONE );
                }

		        TextView attendNumber = (TextView)rootView.findViewById( R.id.attend_number );
		        TextView title        = (TextView)rootView.findViewById( R.id.title );
		        TextView teacher      = (TextView)rootView.findViewById( R.id.teacher );
		        TextView message      = (TextView)rootView.findViewById( R.id.message );
		        TextView notice       = (TextView)rootView.findViewById( R.id.notice );
		        TextView memo       = (TextView)rootView.findViewById( R.id.memo );
		        TextView tv_forbiddenMessage = (TextView)rootView.findViewById( R.id.forbidden_message );
                TextView tv_memoMessage = (TextView)rootView.findViewById( R.id.memo_message );
		        ImageView iv_balloonNumber = (ImageView)rootView.findViewById( R.id.balloon_number );

                int cardColor = 0;
                if(SharedData.mAttendEntity.has("log")==true) {
                    JSONObject log = SharedData.mAttendEntity.getJSONObject("log");
                    cardColor = APP.getCardColorNo(log);
                }
		        APP.changeBallonNumberImage(iv_balloonNumber, cardColor);

		        AsyncLoaderImageView courseIcon = (AsyncLoaderImageView)rootView.findViewById(R.id.course_icon);

		        //出席番号を整形する
                attendNumber.setText(ResponUtil.formatAttendNumber(ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "attend_number")));

		        //科目情報の取得
                JSONObject course = null;
                // Without a non-null "course" object, course fields are read from the attend
                // entity's top level.
                if(SharedData.mAttendEntity.has("course")==true&&SharedData.mAttendEntity.isNull("course")!=true) {
                    course = SharedData.mAttendEntity.getJSONObject("course");
                } else {
                    course = SharedData.mAttendEntity;
                }

		        if(courseIcon!=null && course!=null) {
                    String imageURL = ResponUtil.getJsonStringByName(course, "courseicon");
                    // The icon path from the entity is appended to the server host from
                    // SharedData.
                    if (imageURL != null) {
                        imageURL = "https://" + SharedData.mWelvatroServer + imageURL;
                        courseIcon.loadImageUrl(ACT, imageURL);
                    }
                }

		        //コメントを初期化
                SharedData.mCommentEntity = null;

                debug2("", "xxxxxxxxx " + SharedData.mAttendEntity);
                debug2("", "xxxxxxxxx " + SharedData.mCommentEntity);

		        String teacherName = null;
		        if( SharedData.isJapanese() ){
		        	title.setText  ( ResponUtil.getJsonStringByName( course, "nameloc" ) );
		        	teacher.setText( ResponUtil.getJsonStringByName( course, "teacher" ) );
		        	teacherName = ResponUtil.getJsonStringByName( course, "teacher" );
		        } else {
		        	title.setText  ( ResponUtil.getJsonStringByName( course, "nameint" ) );
		        	teacher.setText( ResponUtil.getJsonStringByName( course, "teacherint" ) );
		        	teacherName =  ResponUtil.getJsonStringByName( course, "teacherint" );
		        }

		        if(message!=null) {
                    message.setText( ResponUtil.getCourseTimeString(course) );
                }

	        	// The teacher line is hidden when the name is missing or empty.
	        	if( teacherName == null ){
	        		teacher.setVisibility( View.GONE );
	        	} else if( teacherName.equals("") ) {
	        		teacher.setVisibility( View.GONE );
	        	}

                // Failures reading the memo are ignored, and the memo view keeps its layout text.
                if (tv_memoMessage != null) {
                    try {
                        JSONObject log = null;
                        if (SharedData.mAttendEntity.has("log")) {
                            log = SharedData.mAttendEntity.getJSONObject("log");
                        }
                        if (log != null) {
                            String pubmemo = ResponUtil.getJsonStringByName(log, "pubmemo");
                            if (pubmemo != null) {
                                tv_memoMessage.setText(pubmemo);
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // Starts with the "ended" notice and switches to "live" only while the attend
                // entity is still valid.
                notice.setText(getText(R.string.player_notice_end));
                int noticeBackground;
                if( ResponUtil.checkValidUntil( SharedData.mAttendEntity ) )
                {
                	notice.setText(getText(R.string.player_notice_live));
                	noticeBackground = R.drawable.p_bg_notice_live;
                }
                else
                {
                	noticeBackground = R.drawable.p_bg_notice_log;
                }
                // Detaches the old background from the view before it is replaced, so it no longer
                // calls back into this view.
                notice.getBackground().setCallback(null);
                // Both notice backgrounds must be nine-patch drawables; any other type throws and
                // the catch at the branch end skips the rest of the card.
                NinePatchDrawable drawable = (NinePatchDrawable)getResourcesEX( getResources(), noticeBackground );
                // Padding is saved because a nine-patch background applies its own padding; it is
                // restored right after.
                int nLeft    = notice.getPaddingLeft();
                int nRight   = notice.getPaddingRight();
                int nTop     = notice.getPaddingTop();
                int nBottom  = notice.getPaddingBottom();
                setBackgroundEX(notice, drawable);
                notice.setPadding(nLeft, nTop,nRight, nBottom);

                setTapAnswers2( (AsyncLoaderImageView)rootView.findViewById(R.id.course_icon) );
                debug2( "", "memo test *************************************null" );

                // Only non-admin players see the forbidden notice, and only while at least one
                // answer is forbidden.
                if( !ACT.isAdminPlayer() && tv_forbiddenMessage != null ){
                	if( ACT.countForbidden() > 0 )
                		tv_forbiddenMessage.setVisibility( View.VISIBLE );
                	else
                		tv_forbiddenMessage.setVisibility( View.GONE );
                }
        	} catch (Exception e) {
        		debug("onCreateView player error e=" + e);
        	}
        }
    	else
        if( layoutId == R.layout.fragment_player_type3 )
        {
            debug2( "", "onCreateView type3" );
        	try {
	        	// getJSONObject throws when "questions" is missing; the catch at the branch end
	        	// handles that.
	        	JSONObject questions = SharedData.mAttendEntity.getJSONObject("questions");
	        	if( questions != null )
	        	{
		        	// Each question key is also a view id in the layout: "q3" shows R.id.q3 and
		        	// R.id.q3_line. An id or view that is not found is skipped.
		        	for( int i=0;  i < questions.names().length(); i++ )
		        	{
	        			// The per-question catch keeps one bad entry from stopping the others.
	        			try {
		        			String qName = questions.names().getString(i);
			                if( qName != null && questions.getJSONObject(qName) != null )
			                {
		        				int id     = ACT.getResources().getIdentifier( qName,      "id", ACT.getPackageName() );
		        				if( id != 0 ){
		        					FrameLayout wrapIterm = (FrameLayout)rootView.findViewById(id);
		        					if( wrapIterm != null ){
				                    	wrapIterm.setVisibility(View.VISIBLE);
			    		    		}
		        				}
		        				int id1     = ACT.getResources().getIdentifier( qName + "_line",      "id", ACT.getPackageName() );
		        				if( id1 != 0 ){
		        					LinearLayout wrapIterm = (LinearLayout)rootView.findViewById(id1);
		        					if( wrapIterm != null ){
				                    	wrapIterm.setVisibility(View.VISIBLE);
			    		    		}
		        				}
			                }
	        			}	 catch( Exception e )
	        			{
	        				debug( "questions error[" + i + "] e=" + e );
	        			}
		        	}

		        	// an odd number of questions gets an empty cell to fill the row
		    		if( questions.names().length() % 2 == 1 ){
		    			// The filler is added only below 10 questions: 5 questions show q6 and
		    			// q6_img_space, and 9 show q10.
		    			if( questions.names().length() < 10 ){
		    				try {
		    					String qName = "q" + (questions.names().length()+1);
		    					if( qName != null )
		    					{
		    						int id = ACT.getResources().getIdentifier( qName,      "id", ACT.getPackageName() );
		    						if( id != 0 ){
		    							FrameLayout wrapIterm = (FrameLayout)rootView.findViewById(id);
		    							if( wrapIterm != null ){
		    								wrapIterm.setVisibility(View.VISIBLE);
		    							}
		    						}
		    						int id2 = ACT.getResources().getIdentifier( qName + "_img_space","id", ACT.getPackageName() );
		    						if( id2 != 0 ){
		    							ImageView spaceIterm = (ImageView)rootView.findViewById(id2);
		    							if( spaceIterm != null ){
		    								spaceIterm.setVisibility(View.VISIBLE);
		    							}
		    						}
		    					}
		    				}	 catch( Exception e )
		    				{
		    					debug( "Image space error e=" + e );
		    				}
		    			}
		    		}
	        	}
        	} catch( Exception e )
        	{
        		debug( "onCreateView type3 error e=" + e );
        	}
        }
    	else
        if( layoutId == R.layout.fragment_player_aggregated)
        {
        	debug( "onCreateView aggregated" );
        	debug2( "", "onCreateView aggregated" );
        	try {
        		setActionBar(layoutId);
	            JSONObject questions       = SharedData.mAttendEntity.getJSONObject("questions");

	            View questionAreaView = rootView.findViewById( R.id.question_area );
	        	ImageView questionIcon = (ImageView)rootView.findViewById( R.id.q_icon );

	            // The last path entry is the question being aggregated. An empty or null path
	            // throws and ends in the catch at the branch end, leaving the view half filled.
	            final String qName = SharedData.mEntryAnswer.getString( SharedData.mEntryAnswer.length() - 1 );

            	LinearLayout stk0Layout =(LinearLayout)rootView.findViewById( R.id.stk0 );
            	LinearLayout stk1Layout =(LinearLayout)rootView.findViewById( R.id.stk1 );
            	ImageView    stk0SepImage = (ImageView)rootView.findViewById(R.id.stk0_sep_bottom);
            	ImageView    stk1SepImage = (ImageView)rootView.findViewById(R.id.stk1_sep_bottom);

	            // mEntryAnswer is the drill-down path: [question, choice, question, choice, ...,
	            // current question]. With 5 or more entries both earlier selections get a
	            // breadcrumb row, with 3 or 4 only the first, otherwise none. The older row, stk0,
	            // gets 2 for setClickPopBack and stk1 gets 1.
	            if( SharedData.mEntryAnswer.length() >= 5 )
	            {
                	stk0Layout.setVisibility(  View.VISIBLE );
                	stk0SepImage.setVisibility(View.VISIBLE );
                	stk1Layout.setVisibility(  View.VISIBLE );
                	stk1SepImage.setVisibility(View.VISIBLE );
	            	setClickPopBack( stk0Layout, 2 );
	            	setClickPopBack( stk1Layout, 1 );
                	// Keeps the first row's separator drawn above the second row when both show.
                	stk0SepImage.bringToFront();
            	}
	            else
	            if( SharedData.mEntryAnswer.length() >= 3 )
	            {
                	stk0Layout.setVisibility(  View.VISIBLE );
                	stk0SepImage.setVisibility(View.VISIBLE );
                	stk1Layout.setVisibility(  View.GONE );
                	stk1SepImage.setVisibility(  View.GONE );
                	setClickPopBack( stk0Layout, 1 );
	            }
	            else
	            {
                	stk0Layout.setVisibility(  View.GONE );
                	stk1Layout.setVisibility(  View.GONE );
                	stk0SepImage.setVisibility(  View.GONE );
                	stk1SepImage.setVisibility(  View.GONE );
	            }

	            if( SharedData.mEntryAnswer.length() >= 3 )
	            {
	            	String qNameO = SharedData.mEntryAnswer.getString(0);
	            	String cName = SharedData.mEntryAnswer.getString(1);

		            // The result is not used, but the call throws when the first question or its
		            // "choice" array is missing, which ends the branch.
		            questions.getJSONObject(qNameO).getJSONArray("choice");
	            	ImageView stk0Question = (ImageView)rootView.findViewById( R.id.stk0_q_icon );
	            	ImageView stk0Choice   = (ImageView)rootView.findViewById( R.id.stk0_c_icon );
	            	TextView  stk0Answer   = (TextView)rootView.findViewById( R.id.stk0_answer );

	            	// Shadows the field of the same name; only the local is read here.
	            	JSONObject stack = ACT.getStack( 0 );

	            	int id = ACT.getResources().getIdentifier( "p_label_" + qNameO + "_extract", "drawable", ACT.getPackageName() );
	            	if( id != 0 ){
	            		stk0Question.getDrawable().setCallback(null);
	            		stk0Question.setImageResource( id );
	            	}
                    int sum    = ResponUtil.getJsonIntByName(  stack, "sum" );//現時点の集計数
                    float sumPt = ResponUtil.getJsonFloatByName( stack, "sum_pt" );
                    int num    = ResponUtil.getJsonIntByName(   stack, "choice_num");
                    ResponUtil.getJsonIntByName(  stack, "sum_all").intValue();

					((TextView)rootView.findViewById( R.id.stk0_aggregated_sum )).setText(Integer.toString(sum));
                    ((TextView)rootView.findViewById( R.id.stk0_aggregated_sum_pt )).setText("(" + Integer.toString((int)sumPt) + "%)");
	            	debug2( "", "num = " + num );
	            	// choice_num is zero-based and the drawables are one-based: 0 selects
	            	// p_num_selected_1_tx.
	            	id = ACT.getResources().getIdentifier( "p_num_selected_" + (num+1) + "_tx", "drawable", ACT.getPackageName() );
	            	if( id != 0 ){
	            		stk0Choice.getDrawable().setCallback(null);
	            		stk0Choice.setImageResource( id );
	            	}
		            stk0Answer.setText( cName );
		            // The separator is recolored only when the row above made it visible.
		            if( stk0SepImage.getVisibility() == View.VISIBLE )
	            	{
		            	id = ACT.getResources().getIdentifier( "p_headder_line_" + (num+1) + "_tx", "drawable", ACT.getPackageName() );
	                	if( id != 0 ){
	                		stk0SepImage.getDrawable().setCallback(null);
	                		stk0SepImage.setImageResource( id );
	                	}
	            	}

		        	if( SharedData.mEntryAnswer.length() >= 5 )
		        	{
		        		String qNameI = SharedData.mEntryAnswer.getString(2);
		        		cName = SharedData.mEntryAnswer.getString(3);
				        questions.getJSONObject(qNameI);
		            	ImageView stk1Question = (ImageView)rootView.findViewById( R.id.stk1_q_icon );
		            	ImageView stk1Choice   = (ImageView)rootView.findViewById( R.id.stk1_c_icon );
		            	TextView  stk1Answer   = (TextView)rootView.findViewById( R.id.stk1_answer );
		            	stack = ACT.getStack( 1 );

	                	id = ACT.getResources().getIdentifier( "p_label_" + qNameI + "_extract", "drawable", ACT.getPackageName() );
	                	if( id != 0 ){
	                		stk1Question.getDrawable().setCallback(null);
	                		stk1Question.setImageResource( id );
	                	}
	                    stk1Answer.setText( cName );
	                    sum    = ResponUtil.getJsonIntByName(  stack, "sum" );//現時点の集計数
	                    sumPt = ResponUtil.getJsonFloatByName( stack, "sum_pt" );
	                    num    = ResponUtil.getJsonIntByName(   stack, "choice_num");
	                    ResponUtil.getJsonIntByName(  stack, "sum_all").intValue();
		            	id = ACT.getResources().getIdentifier( "p_num_selected_" + (num+1) + "_tx", "drawable", ACT.getPackageName() );
		            	if( id != 0 ){
		            		stk1Choice.getDrawable().setCallback(null);
		            		stk1Choice.setImageResource( id );
		            	}
	                    ((TextView)rootView.findViewById( R.id.stk1_aggregated_sum )).setText(Integer.toString(sum));
	                    ((TextView)rootView.findViewById( R.id.stk1_aggregated_sum_pt )).setText("(" + Integer.toString((int)sumPt) + "%)");

			            if( stk1SepImage.getVisibility() == View.VISIBLE )
		            	{
			            	id = ACT.getResources().getIdentifier( "p_headder_line_" + (num+1) + "_tx", "drawable", ACT.getPackageName() );
		                	if( id != 0 ){
		                		stk1SepImage.getDrawable().setCallback(null);
		                		stk1SepImage.setImageResource( id );
		                	}
		            	}
		        	}
	            }

            	// Hidden first; shown again only when the question has non-empty text and either
            	// the label drawable or the question text view exists.
            	questionAreaView.setVisibility( View.GONE );
	            questionIcon.setVisibility( View.GONE );

	            if( questionAreaView != null )
            	if( questions.has( qName ) )
	            if( questions.isNull( qName ) != true )
				{
					JSONObject question = questions.getJSONObject(qName);

		            if( questionIcon != null ){
		                if( question.has("text") ){
		                	if( question.isNull("text") != true)
		                	if( question.getString("text").length() > 0 )
			                {
		                		int id = ACT.getResources().getIdentifier( "label_" + qName, "drawable", ACT.getPackageName() );
		                		if( id != 0 ){
		                			questionIcon.getDrawable().setCallback(null);
		                			questionIcon.setImageResource( id );
		                			questionIcon.invalidate();
		                			questionIcon.setVisibility( View.VISIBLE );
				                	questionAreaView.setVisibility( View.VISIBLE );
		                		}
			                }
		                }
		            }

	                if( question.has("text") ){
	                	if( question.isNull("text") != true)
	                	if( question.getString("text").length() > 0 )
	                	{
				            TextView questionText  = (TextView) rootView.findViewById(R.id.question);
				            if( questionText != null )
			                {
				            	questionText.setText( question.getString( "text" ) );
				            	questionAreaView.setVisibility( View.VISIBLE );
			                }
	                	}
	                }

	                if( question.has("choice") ){
	                	if( question.isNull("choice") != true  )
	                	{
		                	JSONArray choice = question.getJSONArray("choice");
		                	PieGraph pg = (PieGraph)rootView.findViewById(R.id.pieGraph);
		                	pg.setDrawTitle(true);
		                	pg.setFontColor(APP.getResources().getColor(R.color.asGraphTextColor));
		                	if( choice != null )
		                	if( choice.length() > 0 )
		                	{
			                	// Percent uses integer division against this total: 7 of 20 gives
			                	// 35, 1 of 3 gives 33, and a total of 0 leaves 0.
			                	int sum    = ACT.getAggregatedSum( qName );
			                	ACT.getAggregatedMaxSum( qName );
				                for( int i=0; i < choice.length(); i++ )
				                {
					        		try {
	                					// Choice cells are named c1, c2, ... and hold c<n>_answer,
	                					// c<n>_aggregated_sum and c<n>_aggregated_sum_pt. A choice
	                					// without a matching cell is skipped silently.
	                					String name = "c" + Integer.toString( (i+1) );
	                					String choiceName = choice.getString(i);
	                					int id = ACT.getResources().getIdentifier( name, "id", ACT.getPackageName() );
	                					if( id != 0 )
	                					{
	                						View v = rootView.findViewById(id);
	                						if( v != null )
	                						{
	                		    				v.setVisibility( View.VISIBLE );
                                                // The refine handler gets the one-based choice
                                                // number as a string.
                                                setClickAggregatedRefine( v, qName, Integer.toString( (i+1) ) );

	                		    				id = ACT.getResources().getIdentifier( name + "_answer", "id", ACT.getPackageName() );
					        					if( id != 0 )
					        					{
					        						TextView tv = (TextView)v.findViewById(id);
					        						if( tv != null )
					        						if( choiceName != null)
					        						{
                		                        		tv.setText( choiceName );
					        						}
					        					}

	                							int listSum = ACT.getAggregatedListSum( qName, i );
	                		        			int percent = 0;
	                		        			if( sum > 0 )
	                		        				percent = (listSum*100)/sum;

					        					id = ACT.getResources().getIdentifier( name + "_aggregated_sum", "id", ACT.getPackageName() );
					        					if( id != 0 )
					        					{
					        						TextView tv = (TextView)v.findViewById(id);
					        						if( tv != null )
					        						{
                		                        		tv.setText( Integer.toString(listSum) );
					        						}
					        					}

					        					id = ACT.getResources().getIdentifier( "c" + (i+1) + "_aggregated_sum_pt", "id", ACT.getPackageName() );
					        					if( id != 0 )
					        					{
					        						TextView tv = (TextView)v.findViewById(id);
					        						if( tv != null )
					        						{
                		                        		tv.setText( "(" + percent + "%)" );
					        						}
					        					}
	                		    			}
	                					}
					        		} catch( Exception e )
					        		{
					        			e.printStackTrace();
					        			debug( "Comp error[" + i + "] e=" + e );
					        		}
				                }

				                // the bar width is measured after layout, so the graph is drawn a little later
			    				rootView.setVisibility( View.INVISIBLE );
			    				// The root stays invisible for 100 ms, so the unfilled graph is
			    				// never seen. Example: graph cell 600 px, icon 80 px, sum text 120
			    				// px gives a bar width of 400 px.
			    				mHandler.postDelayed( new Runnable() { public void run(){
			    					rootView.setVisibility( View.VISIBLE );

			    		        	View cellGraph   = rootView.findViewById(R.id.c1_graph);
									TextView tvSum  = (TextView)rootView.findViewById(R.id.c1_sum);
									ImageView cellIcon = (ImageView)rootView.findViewById(R.id.c1_icon);
									largeBarWidth = cellGraph.getWidth() - cellIcon.getWidth() - tvSum.getWidth();
									// The c1 graph cell is only measured and then hidden.
									cellGraph.setVisibility( View.GONE );
									// Called after largeBarWidth is assigned for this view.
									setGraphLarge( rootView, qName );
									debug( "DEBUG " + qName + " largeBarWidth=" + largeBarWidth );
			    				} }, 100L );
		                	}
	                	}
	                }
	            }
			} catch (Exception e)
			{
        		debug("onCreateView aggregated error e=" + e);
			}
    	}
        else
        if( layoutId == R.layout.fragment_player_big_icon )
        {
            //アイコン全画面表示
    	    try {
		    	JSONObject course = null;

	    		setActionBar(layoutId);

                //タップ可能
	    		View rootView2    = rootView.findViewById(R.id.root);
	    		View content2    = rootView.findViewById(R.id.content);
	    		setTapBack2( rootView2 );
	    		setTapBack2( content2 );

	            if( SharedData.mAttendEntity.has("course") && SharedData.mAttendEntity.isNull("course")!=true) {
	                course = SharedData.mAttendEntity.getJSONObject("course");
	            } else {
	                course = SharedData.mAttendEntity;
	            }

	            AsyncLoaderImageView mippyTop = (AsyncLoaderImageView)rootView.findViewById(R.id.course_icon);

	            if( mippyTop != null )
	            {
              	  	ViewGroup.LayoutParams params = mippyTop.getLayoutParams();

	    			WindowManager wm = (WindowManager)ACT.getSystemService( Context.WINDOW_SERVICE );
	                Display display  = wm.getDefaultDisplay();
					Point size       = new Point();
	                display.getSize( size );

	                // icon size is 40% of the screen width
	                params.width  = params.height = (int)(size.x * 40 / 100);
              	    mippyTop.setLayoutParams(params);

    			    try {
                	    // Shows the bundled course icon until the loaded image arrives. A decode
                	    // failure is ignored and the network load still runs.
                	    Bitmap bitmap = BitmapFactory.decodeResource( ACT.getResources(), R.drawable.courseicon );
                	    mippyTop.setImageDrawable( new BitmapDrawable( ACT.getResources(), bitmap ));
    				} catch (Exception e) {
    				}

                    if( course != null ) {
                        if (ResponUtil.getJsonStringByName(course, "courseicon") != null) {
                            // replaceAll takes a regular expression, so each '.' in the pattern
                            // matches any character. "/x/icon.app.png" becomes "/x/icon.appl.jpg".
                            String imageURL = ("https://" + SharedData.mWelvatroServer + ResponUtil.getJsonStringByName(course, "courseicon"))
                                    .replaceAll(".app.png", ".appl.jpg");
                            Log.d("", "" + imageURL);

                            mippyTop.loadImageUrl(ACT, imageURL);
                        }
                    }
	            }

                TextView cardNo   = (TextView)rootView.findViewById( R.id.card_no );
                cardNo.setText(ResponUtil.formatAttendNumber(ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "attend_number")));

                int cardColor = 0;
                if(SharedData.mAttendEntity.has("log")==true) {
                    JSONObject log = SharedData.mAttendEntity.getJSONObject("log");
                    cardColor = APP.getCardColorNo(log);
                }
	        	APP.changeBigBallonNumberImage(cardNo, cardColor);
		        TextView name     = (TextView)rootView.findViewById( R.id.user_name );
                if( name != null )
                {
	                if( SharedData.isJapanese() ){
	                	name.setText( ResponUtil.getJsonStringByName( course, "nameloc" ) );
	    	        } else {
	    	        	name.setText( ResponUtil.getJsonStringByName( course, "nameint" ) );
	    	        }
                }
            } catch( Exception e )
            {
            }
        }
        else
            if( layoutId == R.layout.fragment_player_questions )
            {
        		debug( "onCreateView questions" );
        	    try {
		    		setTitle();

		    		JSONObject questions = SharedData.mAttendEntity.getJSONObject("questions");

		    		if( questions != null ){
		    			TextView questionCount = (TextView)rootView.findViewById( R.id.question_count );
		    			if( questionCount != null )
		    				questionCount.setText( getText(R.string.player_question_count).toString().replaceAll("%", Integer.toString(questions.length())) );

		                // Every question key must have a layout view of the same name. A missing
		                // one makes parent null, and the outer catch then ends the loop for all
		                // remaining questions.
		                for( int i=0; i < questions.names().length(); i++ )
		                {
                    		String qName = questions.names().getString(i);
	                    	JSONObject question = questions.getJSONObject(qName);
		                	int id     = ACT.getResources().getIdentifier( qName, "id", ACT.getPackageName() );
		                    LinearLayout parent = (LinearLayout)rootView.findViewById( id );

		                    if( question.has("text") == true){
                            	if( question.isNull("text") != true)
		                    	if( question.getString("text").length() > 0 )
			                    {
	                                parent.setVisibility( View.VISIBLE );

		                		    id     = ACT.getResources().getIdentifier( qName + "_text",      "id", ACT.getPackageName() );
		                		    if( id != 0 ){
		                                TextView title  = (TextView)rootView.findViewById(id);
		                                if( title != null )
		                                {
                                            title.setMovementMethod(LinkMovementMethod.getInstance());
                                            title.setText( question.getString("text") );

                                            title.setLinkTextColor( Color.parseColor("#00aaff") ); // リンクに色を付ける
                                            title.setVisibility( View.VISIBLE );
                                            LinkUtils.autoLink(title, new LinkUtils.OnClickListener() {
                                                @Override
                                                public void onLinkClicked(String url) {
                                                    debug( "リンククリック:" +  url);
                                                }
                                                @Override
                                                public void onClicked(){
                                                    if( question.has("choice") != true || question.isNull("choice") )
                                                    {
                                                        //選択肢無し
                                                        setTapCommentListB(parent, qName);
                                                    }
                                                }
                                            });
		                                }
		                		    }
			                    }
		                    }

	        				// Free-text questions open the comment list on tap only for card
	        				// subtype 0.
	        				if( question.has("choice") != true || question.isNull("choice") )
	        				{
	        					if( ACT.GetCardTypeEX() == 0 )
	        					{
	        			    		setTapCommentList( parent, qName );
		        				}
	        				}
	        				else
	                        {
	                        	JSONArray choice = question.getJSONArray("choice");
		                        if( choice != null )
		                        if( choice.length() > 0 )
		                        {
    		                        // Only card types 3, 6 and 4 ask the activity for the choice
    		                        // type. Every other type uses 0, so each choice gets its
    		                        // numbered drawable.
    		                        int qType = 0;
		                        	if( 	cardType == 3
		                        	||	cardType == 6
		                        	||	cardType == 4
		                        	)
		                        	{
		                        		qType = ACT.getChoiceType( qName );
		                        	}

			        				for( int j=0; j < choice.length(); j++ )
		                            {
        		                        LayoutInflater layoutInflater = ACT.getLayoutInflater();
        		                        // Inflated without a parent, so the cell root's
        		                        // layout_width and layout_height are dropped and addView
        		                        // applies the parent LinearLayout's defaults.
        		                        View cell = layoutInflater.inflate(R.layout.player_question_choice, null);
        		                        TextView answer = (TextView) cell.findViewById(R.id.answer);
        		                        ImageView icon = (ImageView) cell.findViewById(R.id.icon);

		        		    			int id2 = -1;
				    					// Choice type 1 draws a generated bitmap for the choice;
				    					// every other type uses the numbered drawable
				    					// p_num_selected_<j+1>_tx.
				    					if( qType == 1 )
				    					{
				                    		id2 = ACT.getResources().getIdentifier( "p_num_selected_" + (j+1) + "_tx", "drawable", ACT.getPackageName() );
			        						if( icon != null )
			        						{
				                            	icon.getDrawable().setCallback(null);
                                                icon.setImageBitmap(getIconImage(j));
			        						}
				    					} else {
			    		                	id2 = ACT.getResources().getIdentifier( "p_num_selected_" + (j+1) + "_tx", "drawable", ACT.getPackageName() );
			        						if( icon != null && id2 != 0 )
			        						{
				                            	icon.getDrawable().setCallback(null);
				    		                	icon.setImageResource( id2 );
			        						}
				    					}

                                        answer.setMovementMethod(LinkMovementMethod.getInstance());
                                        answer.setText( choice.getString(j) );

                                        answer.setLinkTextColor( Color.parseColor("#00aaff") ); // リンクに色を付ける
                                        answer.setVisibility( View.VISIBLE );

                                        LinkUtils.autoLink(answer, new LinkUtils.OnClickListener() {
                                            @Override
                                            public void onLinkClicked(String url) {
                                                debug( "リンククリック:" +  url);
                                            }
                                            @Override
                                            public void onClicked(){
                                                if( question.has("choice") != true || question.isNull("choice") )
                                                {
	                                                //選択肢無し
                                                    setTapCommentListB(parent, qName);
                                                }
                                            }
                                        });

                                        parent.addView(cell);
		    		    			}

	        						// Choice questions open the aggregated view on tap only for
	        						// card subtype 0.
	        						if( ACT.GetCardTypeEX() == 0 )
	        						{
	        							setTapAggregated( parent, qName );
	        						}
	                			}
	        				}
		    			}

	    				// the last visible question loses its separator background
	    				LinearLayout parent = (LinearLayout)rootView.findViewById( R.id.content );
	    				LinearLayout last = null;
	    				// Stops at the first hidden or non-LinearLayout child, so only the last
	    				// row of the leading visible run loses its background. If the first child
	    				// is hidden, nothing changes.
	    				for( int i=0; i < parent.getChildCount(); i++ )
	    				{
	    					View v = parent.getChildAt(i);
	    					if( v.getVisibility() != View.VISIBLE || !(v instanceof LinearLayout) )
	    					{
	    						break;
	    					}
	    					last = (LinearLayout)v;
	    				}
	    				if( last != null )
	    				{
	    					last.getBackground().setCallback(null);
		    				// Resource id 0 removes the background.
		    				last.setBackgroundResource(0);
	    				}
		    		}
        		} catch (Exception e)
        		{
        			debug( "onCreateView questions error e=" + e );
        		}
        }

        else
            if( layoutId == R.layout.fragment_player_answers || layoutId == R.layout.fragment_player_answers_type2 || layoutId == R.layout.fragment_player_answers_type3_multi )
            {
        		debug( "onCreateView answers" );
        		debug2( "", "個人回答" );
        	    try {
		    		setActionBar( layoutId );

		    		JSONObject questions = SharedData.mAttendEntity.getJSONObject("questions");
		            // The path ends with the question name followed by the answer entity. The
		            // entity's "answers" is an array of [question name, answer] pairs.
		            String qName = SharedData.mEntryAnswer.getString( SharedData.mEntryAnswer.length() - 2 );
		            JSONObject entity = SharedData.mEntryAnswer.getJSONObject( SharedData.mEntryAnswer.length() - 1 );
		            JSONArray answer = entity.getJSONArray("answers");

		    		if( questions != null )
		    		{
			    		int freeTextCnt = 0;
	            		for( int i=0; i < questions.names().length(); i++ )
		                {
		        			String qName2 = questions.names().getString(i);
		                    if( qName2 != null )
		                    {
		                    	JSONObject question = questions.getJSONObject(qName2);
		                    	if( question != null )
		                    	{
		                    		if( question.has("choice") && question.isNull("choice") != true )
		                    			continue;
		                    		freeTextCnt++;
		                        }
		                    }
		                }

		    			// Maps each question name to its answer. For multi-select questions
		    			// (choice type 1) the value is the text of a JSON array that grows with
		    			// each pair: ["q2","A"] then ["q2","C"] gives ["A","C"]. Empty
		    			// multi-select answers are skipped. For other questions a later pair
		    			// overwrites an earlier one.
		    			HashMap<String, String> ansMap = new HashMap<String, String>();
		    			if( answer != null )
		    			for( int i=0; i < answer.length(); i++ )
		    			{
		                	JSONArray x = answer.getJSONArray(i);
		                	if( x != null && x.length() >= 2 )
		                	{
		    	            	String qn1 = x.getString( 0 );
		    	            	String an1 = x.getString( 1 );
			    	            debug2( "", "ansMap " + i + "," + qn1 + "," + an1 );
		                    	// JSONObject.isNull is also true when the key is absent, so
		                    	// answers naming a question that is not in "questions" are
		                    	// dropped.
		                    	if( qn1 != null && an1 != null && questions.isNull(qn1) == false )
								{
		                    		// multiple choice answers are collected into a JSON array
		                    		if( ACT.getChoiceType( qn1 ) == 1 )
		                    		{
		                    			if( an1.equals("") == false )
				 			   			{
		                    				if( ansMap.containsKey(qn1) )
		                    				{
		                    					String str = ansMap.get(qn1);
		                    					JSONArray ja1 = new JSONArray( str );
		                    					ja1.put( an1 );
		                    					ansMap.put( qn1, ja1.toString() );
		                    				}
		                    				else
		                    				{
		                    					JSONArray ja1 = new JSONArray();
		                    					ja1.put( an1 );
		                    					ansMap.put( qn1, ja1.toString() );
		                    				}
		                    			}
				 			   		}
		                    		else
		                    		{
			      					    ansMap.put( qn1, an1 );
		                    		}
		                    	}
		                	}
		    			}

	                    View rootView2    = rootView.findViewById(R.id.root);
	                    View content2    = rootView.findViewById(R.id.content);
	                    setTapBack( rootView2 );
	                    setTapBack( content2 );
	                    TextView answerId   = (TextView)rootView.findViewById( R.id.answer_id );

	                    if( answerId != null ) {
	                        // The entity's "order" is shown as the answer number; without it the
	                        // field is cleared.
	                        if( ResponUtil.getJsonStringByName( entity, "order" ) != null )
	                            answerId.setText(ResponUtil.getJsonStringByName( entity, "order" ));
	                        else
	                            answerId.setText("");
	                    }

			    		if( ACT.isAdminPlayer() )
			    		{
			    			// On layout type2 only the forbidden state changes colors; a visible
			    			// answer keeps the layout defaults.
			    			if( layoutId == R.layout.fragment_player_answers_type2 )
			    			{
			    				if( ACT.checkForbidden( qName, ResponUtil.getJsonStringByName( entity, "answerid" ) ) )
			    				{
						    		content2.getBackground().setCallback(null);
		    						content2.setBackgroundResource( R.drawable.player_entity_forbidden_bg );
		    						if( answerId != null ){
						    			answerId.getBackground().setCallback(null);
			    						answerId.setBackgroundResource( R.drawable.yellow_border_bottom_hidden );
		    						}
		    						Resources r = APP.getResources();
		    						try {
			        					TextView fterAnswer   = (TextView)rootView.findViewById( R.id.answer );
			        					if( fterAnswer != null )
					    					fterAnswer.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));

					    				// Covers q1_text to q10_text; ids that do not resolve give
					    				// null and are skipped.
					    				for( int i=0; i < 10; i++ )
					    				{
			                                int id2     = ACT.getResources().getIdentifier( "q" + (i+1) + "_text", "id", ACT.getPackageName() );
			                                TextView text = (TextView)rootView.findViewById(id2);
			                                if( text != null )
			    		                    	text.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
							    		}

					    				TextView text = (TextView)rootView.findViewById( R.id.studentId );
					    				if( text != null )
					    					text.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
					    				text = (TextView)rootView.findViewById( R.id.disp_slash );
					    				if( text != null )
					    					text.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
					    				text = (TextView)rootView.findViewById( R.id.displayName );
					    				if( text != null )
					    					text.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
					    				text = (TextView)rootView.findViewById( R.id.displayName );
					    				if( text != null )
					    					text.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
					    				text = (TextView)rootView.findViewById( R.id.select_text );
					    				if( text != null )
					    					text.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
		    						} catch( Exception e ) {
		    						}
			    				}
			    			}
			    			else
			    			if(    layoutId == R.layout.fragment_player_answers
			    				|| layoutId == R.layout.fragment_player_answers_type3_multi )
			    			{
			    				// Both states are set explicitly on these layouts so a reused view
			    				// never keeps the forbidden look.
			    				String ansId = ResponUtil.getJsonStringByName( entity, "answerid" );

	    						LinearLayout questionsView = (LinearLayout)rootView.findViewById( R.id.content );
	    						LinearLayout questionsTopView = (LinearLayout)rootView.findViewById( R.id.content_top );
	    						LinearLayout questionsBottomView = (LinearLayout)rootView.findViewById( R.id.content_bottom );
	    						if( questionsView != null )
	    						{
	    							questionsView.getBackground().setCallback(null);
	    							if( ACT.checkForbidden( qName, ansId ) )
	    								questionsView.setBackgroundResource(R.drawable.player_entity_forbidden_bg_middle);
                                    else
	    								questionsView.setBackgroundResource(R.drawable.player_entity_bg_middle);
	    						}
	    						if( questionsTopView != null )
	    						{
	    							questionsTopView.getBackground().setCallback(null);
	    							if( ACT.checkForbidden( qName, ansId ) )
	    								questionsTopView.setBackgroundResource(R.drawable.player_entity_forbidden_bg_top);
                                    else
	    								questionsTopView.setBackgroundResource(R.drawable.player_entity_bg_top);
	    						}
	    						if( questionsBottomView != null )
	    						{
	    							questionsBottomView.getBackground().setCallback(null);
	    							if( ACT.checkForbidden( qName, ansId ) )
	    								questionsBottomView.setBackgroundResource(R.drawable.player_entity_forbidden_bg_bottom);
                                    else
	    								questionsBottomView.setBackgroundResource(R.drawable.player_entity_bg_bottom);
	    						}

	    						if( answerId != null ){
					    			answerId.getBackground().setCallback(null);
		    						if( ACT.checkForbidden( qName, ansId ) )
		    							answerId.setBackgroundResource( R.drawable.yellow_border_bottom_hidden );
                                    else
		    							answerId.setBackgroundResource( R.drawable.yellow_border_bottom );
	    						}

	    						Resources r = APP.getResources();
	    						try {
	                                // Colors q1_text to q10_text and, under each, the sub-rows
	                                // q<n>_1_text to q<n>_15_text.
	                                for( int i=0; i < 10; i++ )
			    					{
	                                    String stripName = "q" + (i+1) + "_text";
	                                    int id2     = ACT.getResources().getIdentifier( stripName, "id", ACT.getPackageName() );
	                                    TextView text = (TextView)rootView.findViewById(id2);
	                                    if( text != null )
		    							{
					    	        		if( ACT.checkForbidden( qName, ansId ) )
					    	                    text.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
					    	        		else
					    	                    text.setTextColor(r.getColor(R.color.asPlayerCardTextColor));
		    							}

		    							for( int j=0; j < 15; j++ )
			    						{
		    								stripName = "q" + (i+1) + "_" + (j+1) + "_text";
		    								id2     = ACT.getResources().getIdentifier( stripName,       "id", ACT.getPackageName() );
				    						text = (TextView)rootView.findViewById(id2);
		    								if( text != null )
		    								{
					    	        			if( ACT.checkForbidden( qName, ansId ) )
					    	        				text.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
					    	        			else
					    	        				text.setTextColor(r.getColor(R.color.asPlayerCardTextColor));
			                        		}
		                    			}
		    						}

			    					TextView text  = (TextView)rootView.findViewById( R.id.studentId );
	    							if( text != null )
	    							{
				    	        		if( ACT.checkForbidden( qName, ansId ) )
				    	        			text.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
				    	        		else
				    	        			text.setTextColor(r.getColor(R.color.asPlayerCardTextColor));
	    							}
									text  = (TextView)rootView.findViewById( R.id.disp_slash );
									if( text != null )
									{
				    	        		if( ACT.checkForbidden( qName, ansId ) )
				    	        			text.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
				    	        		else
				    	        			text.setTextColor(r.getColor(R.color.asPlayerCardTextColor));
	    							}
			    					text  = (TextView)rootView.findViewById( R.id.displayName );
	    							if( text != null )
	    							{
				    	        		if( ACT.checkForbidden( qName, ansId ) )
				    	        			text.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
				    	        		else
				    	        			text.setTextColor(r.getColor(R.color.asPlayerCardTextColor));
	    							}
	                    			text  = (TextView)rootView.findViewById( R.id.displayName );
	    							if( text != null )
	    							{
				    	        		if( ACT.checkForbidden( qName, ansId ) )
				    	        			text.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
				    	        		else
				    	        			text.setTextColor(r.getColor(R.color.asPlayerCardTextColor));
	    							}
	                    			text  = (TextView)rootView.findViewById( R.id.select_text );
	    							if( text != null )
	    							{
				    	        		if( ACT.checkForbidden( qName, ansId ) )
				    	        			text.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
				    	        		else
				    	        			text.setTextColor(r.getColor(R.color.asPlayerCardTextColor));
	    							}
	    						} catch( Exception e ) {
	    						}
			    			}
			    		}

			    		// answer icon of the first question
			    		if( cardType == 2 )
			    		{
			    			ImageView answerIcon = (ImageView)rootView.findViewById( R.id.answer_icon );
			    			if( answerIcon != null )
			    			{
			    				// Subtype 2 shows no answer icon.
			    				if( ACT.GetCardTypeEX() == 2 )
			    				{
			    					answerIcon.setVisibility( View.INVISIBLE );
			    				}
			    				else
			    				{
			    					JSONArray answers = entity.getJSONArray("answers");
			    					if( answer != null )
			    					for( int i=0; i < answer.length(); i++ )
			    					{
			    						JSONArray x = answers.getJSONArray(i);
			    						if( x != null && x.length() >= 2 )
			    						{
			    							String qn1 = x.getString( 0 );
			    							String an1 = x.getString( 1 );
			    							if( qn1 != null && an1 != null && qn1.equals("q1") )
			    							{
			    								int iconId;
			    								if( ACT.GetCardTypeEX() == 2 )
			    								{
			    									iconId = 0;
			    								}
			    								else if( ACT.GetCardTypeEX() == 0 )
			    								{
			    									// With card subtype 0 the stored answer is itself
			    									// the choice number, so answer "3" selects
			    									// p_num_selected_3_tx.
			    									iconId = ACT.getResources().getIdentifier( "p_num_selected_" + an1 + "_tx", "drawable", ACT.getPackageName() );
			    								}
			    								else
			    								{
			    									JSONObject q1 = questions.getJSONObject("q1");
			    									// index counts the non-null choices before the one
			    									// equal to the answer text; no match falls back to
			    									// 0. With choices ["Red","Blue"] and answer "Blue",
			    									// index is 1 and the icon is p_num_selected_2_tx.
			    									int index = 0;
			    									if( q1 != null && q1.has("choice") && !q1.isNull("choice") )
			    									{
			    										JSONArray choice = q1.getJSONArray("choice");
			    										debug2( "", "ans = " + x );
			    										boolean found = false;
			    										for( int j=0; j < choice.length(); j++ )
			    										{
			    											String c = choice.getString(j);
			    											debug2( "", "" + c );
			    											if( c != null )
			    											{
			    												if( an1.equals(c) )
			    												{
			    													found = true;
			    													break;
			    												}
			    												index++;
			    											}
			    										}
			    										if( !found )
			    											index = 0;
			    									}
			    									if( ACT.GetCardTypeEX() == 1 )
			    										iconId = ACT.getResources().getIdentifier( "p_num_selected_" + (index+1) + "_tx", "drawable", ACT.getPackageName() );
			    									else
			    										iconId = ACT.getResources().getIdentifier( "p_num_selected_" + (index+1) + "_tx", "drawable", ACT.getPackageName() );
			    									if( ACT.GetCardTypeEX() == 1 )
			    									{
			    										// Subtype 1 also writes the matched choice text; an
			    										// unmatched answer shows the first choice.
			    										TextView selectText = (TextView)rootView.findViewById( R.id.select_text );
			    										if( selectText != null )
			    											selectText.setText( q1.getJSONArray("choice").getString(index) );
			    									}
			    								}
			    								// A drawable that does not resolve hides the icon
			    								// instead of showing a stale one.
			    								if( iconId != 0 )
			    								{
			    									answerIcon.getDrawable().setCallback(null);
			    									answerIcon.setImageResource( iconId );
			    									answerIcon.invalidate();
			    								}
			    								else
			    								{
			    									answerIcon.setVisibility( View.INVISIBLE );
			    								}
			    								// Only the first pair for q1 is used.
			    								break;
			    							}
			    						}
			    					}
			    				}
			    			}
			    		}

	                    View control = rootView.findViewById( R.id.control );
	                    View studentWrapper = rootView.findViewById( R.id.studentWrapper );

	                    // The control and student rows stay hidden unless the entity has userdata
	                    // and a username, and the viewer is an admin or the answer's owner.
	                    control.setVisibility(View.GONE);
	                    studentWrapper.setVisibility(View.GONE);

	                    if( entity.has("userdata") == true
	                    	&& entity.isNull("userdata") != true
	                    	&& ResponUtil.getJsonStringByName( entity, "username" ) != null
	                    	&& ( ACT.isAdminPlayer() || SharedData.mWelvatroUserId2.equals(ResponUtil.getJsonStringByName( entity, "username" )) ) )
	                    {
	                        control.setVisibility(View.VISIBLE);
	                        studentWrapper.setVisibility(View.VISIBLE);

	                        JSONObject student = entity.getJSONObject("userdata");
		                    TextView studentId = (TextView)rootView.findViewById( R.id.studentId );
		                    TextView displayName = (TextView)rootView.findViewById( R.id.displayName );
		                    TextView displaySlash = (TextView)rootView.findViewById( R.id.disp_slash );

	                        boolean showStudent;
	                        boolean otherUser;
	                        boolean admin;
                            // With one account: admins hide the slash and do not show the student,
                            // the owner's own answer hides the slash and is not treated as another
                            // user's, and admin stays false. With more accounts: admin comes from
                            // the activity, the student always shows, and only non-admins hide the
                            // slash.
                            if( SharedData.mCurrentAccountNum == 1 )
                            {
                            	if( ACT.isAdminPlayer() )
                            	{
	                            	if( displaySlash != null )
		                				displaySlash.setVisibility(View.INVISIBLE);
	                            	showStudent = false;
                            	}
                            	else
                            	{
                            		showStudent = true;
                            	}
	                            if( SharedData.mWelvatroUserId2.equals(ResponUtil.getJsonStringByName( entity, "username")) )
	                            {
	                            	if( displaySlash != null )
		                                displaySlash.setVisibility(View.INVISIBLE);
	                            	otherUser = false;
	                            }
	                            else
	                            {
	                            	otherUser = true;
	                            }
	                            admin = false;
                            }
                            else
                            {
                            	admin = ACT.isAdminPlayer();
                            	if( !admin && displaySlash != null )
                            		displaySlash.setVisibility(View.INVISIBLE);
                            	otherUser = true;
                            	showStudent = true;
                            }

	                    	if( showStudent )
	                    	{
					        	if( studentId != null
					            	&& ResponUtil.getJsonStringByName( student, "studentId" ) != null
	                    			&& otherUser )
	                    		{
			            			// The real student ID is shown only to an admin; others get an
			            			// empty field.
			            			if( admin )
				            			studentId.setText( ResponUtil.getJsonStringByName( student, "studentId" ) );
			            			else
			            				studentId.setText( "" );
	                    		}

			            		if( displayName != null )
			            		{
	            					// For another user's answer an admin sees the real name and
	            					// others see player_user_name_you. The viewer's own answer
	            					// shows player_my_comment_name. Japanese reads displayName,
	            					// other languages displayNameEn; a missing name leaves the
	            					// text unchanged.
	            					if( SharedData.isJapanese() )
	            					{
	            						if( ResponUtil.getJsonStringByName( student, "displayName" ) != null  )
		                            	{
	            							if( otherUser )
	            							{
					            				if( admin )
						            				displayName.setText( ResponUtil.getJsonStringByName( student, "displayName" ) );
					            				else
					            					displayName.setText( getText(R.string.player_user_name_you).toString() );
	            							}
	            							else
	            							{
					            				displayName.setText( getText(R.string.player_my_comment_name).toString() );
	            							}
		                           		}
	            					} else
	            					{
	            						if( ResponUtil.getJsonStringByName( student, "displayNameEn" ) != null  )
		                            	{
	            							if( otherUser )
	            							{
					            				if( admin )
						            				displayName.setText( ResponUtil.getJsonStringByName( student, "displayNameEn" ) );
					            				else
					            					displayName.setText( getText(R.string.player_user_name_you).toString() );
	            							}
	            							else
	            							{
					            				displayName.setText( getText(R.string.player_my_comment_name).toString() );
	            							}
		                                }
		                            }
			            		}
	                    	}
	                    }

                        View starWrapper = rootView.findViewById( R.id.starWrapper );
                        final View starControl = rootView.findViewById( R.id.starControl );
                        final View starMessageText = rootView.findViewById( R.id.star_message_text );
                        if( starMessageText != null )
                        	starMessageText.setVisibility( View.GONE );

                        if( starWrapper != null && starControl != null )
                        {
                        	// Stars are offered only for entities with exactly one free-text
                        	// question.
                        	if( freeTextCnt != 1 )
                        		starWrapper.setVisibility( View.GONE );

                        	// Admins see the star count but cannot give stars; they get the hide
                        	// and show buttons instead.
                        	if( ACT.isAdminPlayer() )
                            {
                        		starControl.setVisibility( View.GONE );

                            	if( starMessageText!= null )
                            		starMessageText.setVisibility( View.GONE );

                            	if( freeTextCnt == 1 )
                        		{
                				    ImageView star           = (ImageView)rootView.findViewById(R.id.star);
                				    TextView  star_num       = (TextView)rootView.findViewById(R.id.star_num);

				    				if( star_num != null ){
										if( ResponUtil.getJsonStringByName( entity, "answerid" ) != null )
										{
	                    			    	int sum = ACT.getGrantStarOnAnswer( ResponUtil.getJsonStringByName( entity, "answerid" ) );
	                    			    	int myStar = ACT.getMyGrantStarOnAnswer( ResponUtil.getJsonStringByName( entity, "answerid" ) );
											star_num.setText(Integer.toString(sum));
											// Three colors: no stars, stars including the viewer's
											// own, and stars only from others.
											if( sum > 0 ){
												Resources r = APP.getResources();
												if( myStar > 0 )
													star_num.setTextColor(r.getColor(R.color.asPlayerStarTextColorMy));
	                							else
													star_num.setTextColor(r.getColor(R.color.asPlayerStarTextColor2));
											} else {
    											star_num.setTextColor(APP.getResources().getColor(R.color.asPlayerStarTextColor));
											}
			    		    		    	if( star != null )
		                    				{
			    			            		star.getDrawable().setCallback(null);
			    			            		if( myStar > 0 ){
		                    	        	    	star.setImageResource( R.drawable.p_star_self_onbaloon );
	                    	        			} else {
	                    	        			    star.setImageResource( R.drawable.p_star_other_onbaloon );
	                    	        			}
			    		    		   		}
										} else {
											star_num.setText("0");
										}
			    		    		}
                            	}

                            	// hide / show buttons for the administrator
                            	try {
                            		Button btnActOne = (Button)rootView.findViewById( R.id.btnActOne );
                            		Button btnActAll = (Button)rootView.findViewById( R.id.btnActAll );
                            		btnActOne.setVisibility( View.VISIBLE );
                            		btnActAll.setVisibility( View.VISIBLE );
                            		String ansId = ResponUtil.getJsonStringByName( entity, "answerid" );
                            		// The labels follow the current forbidden state; both states
                            		// share the same handler.
                            		if( ACT.checkForbidden( qName, ansId ) )
                            		{
                            			btnActOne.setText( getText(R.string.player_button_title_visible) );
                            			btnActAll.setText( getText(R.string.player_button_title_visible_all) );
                            			setClickFobidden( btnActOne, qName, ansId );
                            			setClickFobidden( btnActAll, qName, ansId );
                            		}
                            		else
                            		{
                            			btnActOne.setText( getText(R.string.player_button_title_hide) );
                            			btnActAll.setText( getText(R.string.player_button_title_hide_all) );
                            			setClickFobidden( btnActOne, qName, ansId );
                            			setClickFobidden( btnActAll, qName, ansId );
                            		}
                            	} catch( Exception e )
                            	{
                            		e.printStackTrace();
                            	}
                            }
                        	else if( freeTextCnt != 1 )
                        	{
                        		starWrapper.setVisibility( View.GONE );
                        		starControl.setVisibility( View.GONE );
                        	}
                        	else
                        	{
	                            control.setVisibility( View.VISIBLE );
	                            starWrapper.setVisibility( View.VISIBLE );
	                            starControl.setVisibility( View.VISIBLE );

            				    ImageView star = (ImageView)rootView.findViewById(R.id.star);
                	            TextView star_num       = (TextView)rootView.findViewById(R.id.star_num);
                	            ImageView star1       = (ImageView)rootView.findViewById(R.id.star1);
                	            ImageView star2       = (ImageView)rootView.findViewById(R.id.star2);
                	            ImageView star3       = (ImageView)rootView.findViewById(R.id.star3);

                	            // All three star images are reset to the "on" image before fading
                	            // is applied below.
                	            star1.setImageResource(R.drawable.p_star_on_onlauncher);
                	            star2.setImageResource(R.drawable.p_star_on_onlauncher);
                	            star3.setImageResource(R.drawable.p_star_on_onlauncher);

			                    // After the card's valid period the controls are hidden and the
			                    // closed message shows. The click handler also returns early in
			                    // that case.
			                    if( ResponUtil.checkValidUntil( SharedData.mAttendEntity ) != true )
			                    {
					                starControl.setVisibility( View.GONE );
					                starMessageText.setVisibility( View.GONE );
		                    	    rootView.findViewById( R.id.star_message_text2 ).setVisibility( View.VISIBLE );
		                    	    try {
			                    	    TextView starMessageView2 = (TextView)rootView.findViewById( R.id.star_message_textview2 );
			                    	    if( starMessageView2 != null )
			                            	starMessageView2.setText(getText(R.string.player_star_message_card_close));
                                    } catch( Exception e )
                                    {
                                    }
			                    }

                	            // List index i stands for the (i+1)-th star already granted, so
                	            // stars fade from star3 downwards. With getMyStarGrant() returning
                	            // 2, star3 and star2 get alpha 80 and star1 stays at 255.
                	            final ArrayList<ImageView> starImageList = new ArrayList<ImageView>();
                	            starImageList.add(star3);
                	            starImageList.add(star2);
                	            starImageList.add(star1);

			    				if( star_num != null ){
									if( ResponUtil.getJsonStringByName( entity, "answerid" ) != null )
									{
                    			    	int sum = ACT.getGrantStarOnAnswer( ResponUtil.getJsonStringByName( entity, "answerid" ) );
                    			    	int myStar = ACT.getMyGrantStarOnAnswer( ResponUtil.getJsonStringByName( entity, "answerid" ) );
										star_num.setText(Integer.toString(sum));
										if( sum > 0 ){
											Resources r = APP.getResources();
											if( myStar > 0 )
												star_num.setTextColor(r.getColor(R.color.asPlayerStarTextColorMy));
                							else
												star_num.setTextColor(r.getColor(R.color.asPlayerStarTextColor2));
										} else {
											star_num.setTextColor(APP.getResources().getColor(R.color.asPlayerStarTextColor));
										}
		    		    		    	if( star != null )
                    					{
		    			            		star.getDrawable().setCallback(null);
		    			            		if( myStar > 0 ){
                    	        	    		star.setImageResource( R.drawable.p_star_self_onbaloon );
                	        				} else {
                	        				    star.setImageResource( R.drawable.p_star_other_onbaloon );
                	        				}
		    		    		   		}

		    		    		    	// stars already granted are shown faded
		    		    		    	ACT.getMyStarTotal();
		    		    		    	int cnt_star = ACT.getMyStarGrant();
		    		    		    	for( int i=0; i < starImageList.size(); i++ )
		    		    		    	{
		    		    		    		if( cnt_star > i )
		    		    		    			setAlphaEX( starImageList.get(i), 80 );
		    		    		    		else
		    		    		    			setAlphaEX( starImageList.get(i), 255 );
		    		    		    	}
									} else {
										star_num.setText("0");
									}
		    		    		}

			    				// The entity is kept as the tag so the handler reads "answerid"
			    				// and "disabled" at click time.
			    				starControl.setTag( entity );
			    				starControl.setOnClickListener( new View.OnClickListener() {
			    					@Override
			    					public void onClick( View v )
			    					{
			    						// Taps are ignored after the card closes, while
			    						// checkStarNetStat() is true, or when the entity is
			    						// disabled.
			    						if( !ResponUtil.checkValidUntil( SharedData.mAttendEntity ) )
			    							return;
			    						if( ACT.checkStarNetStat() )
			    							return;
			    						JSONObject tag = (JSONObject)v.getTag();
			    						if( ResponUtil.getJsonBooleanByName( tag, "disabled" ) )
			    							return;
			    						String ansId = ResponUtil.getJsonStringByName( tag, "answerid" );
			    						if( ansId != null )
			    						{
			    							int myStar = ACT.getMyGrantStarOnAnswer( ansId );
			    							int cnt_star = ACT.getMyStarGrant();
			    							// A first tap on an answer grants a star; a tap on an
			    							// answer that already has the viewer's star removes
			    							// it.
			    							if( myStar <= 0 )
			    							{
			    								debug2( "", "star = " + cnt_star );
			    								// The message shows only when the viewer's third
			    								// star is being granted and mPlayerMoveCount is 0;
			    								// it then moves to 1. A count of 2 moves to 3
			    								// without showing the message.
			    								if( starMessageText != null && cnt_star == 2 )
			    								{
			    									if( SharedData.mPlayerMoveCount == 0 )
			    									{
			    										starMessageText.setVisibility( View.VISIBLE );
			    										SharedData.mPlayerMoveCount = 1;
			    									}
			    									else if( SharedData.mPlayerMoveCount == 2 )
			    									{
			    										SharedData.mPlayerMoveCount = 3;
			    									}
			    								}
			    								try {
			    									// Animates the star image the next grant uses: 0
			    									// picks star3, 1 star2, 2 star1. With three or more
			    									// stars already granted the animation is skipped,
			    									// but grantStar below still runs.
			    									if( starImageList.size() > cnt_star && cnt_star >= 0 )
			    									{
			    										ImageView starIcon = starImageList.get( cnt_star );
			    										AnimationSet set = new AnimationSet( true );
			    										Animation trans = AnimationUtils.loadAnimation( ACT, R.anim.transout_y_star );
			    										Animation fade = AnimationUtils.loadAnimation( ACT, R.anim.fadeout_star );
			    										set.addAnimation( trans );
			    										set.addAnimation( fade );
			    										starIcon.startAnimation( set );
			    									}
			    								} catch( Exception e ) {
			    								}
			    								ACT.grantStar( ansId, starControl );
			    							}
			    							else
			    							{
			    								if( starMessageText != null )
			    									starMessageText.setVisibility( View.GONE );
			    								ACT.removeStar( ansId, starControl );
			    							}
			    						}
			    					}
			    				} );
                        	}
                        }

                        debug( "freeTextCnt=" + freeTextCnt );
                        // Set to 1 once any free-text question has a non-empty answer. It stays 0
                        // otherwise, and the star views are hidden after the loop.
                        int hasAnswer = 0;
                        for( int i=0; i < questions.names().length(); i++ )
                        {
                        	try {
                        		String qName2 = questions.names().getString(i);
                        		debug2( "", "****************** " + qName2 );
                        		if( qName2 == null )
                        			continue;
                        		JSONObject question = questions.getJSONObject(qName2);
                        		if( question == null )
                        			continue;

                        		int id = ACT.getResources().getIdentifier( qName2, "id", ACT.getPackageName() );
                        		// Subtype 2 draws every question into the q2 views.
                        		if( ACT.GetCardTypeEX() == 2 )
                        			id = ACT.getResources().getIdentifier( "q2", "id", ACT.getPackageName() );
                        		if( id == 0 )
                        			continue;
                        		debug2( "", "q 0" );
                        		LinearLayout layout = (LinearLayout)rootView.findViewById( id );
                        		if( layout != null )
                        		{
                        			layout.setVisibility( View.VISIBLE );
                        			debug( "check " + qName2 + " visible." );
                        		}

                        		int textId = ACT.getResources().getIdentifier( qName2 + "_text", "id", ACT.getPackageName() );
                        		if( ACT.GetCardTypeEX() == 2 )
                        			textId = ACT.getResources().getIdentifier( "q2_text", "id", ACT.getPackageName() );
                        		debug2( "", "q 4?" + textId );
                        		if( textId == 0 )
                        			continue;
                        		TextView text = (TextView)rootView.findViewById( textId );
                        		if( text == null )
                        			continue;
                        		debug2( "", "q 1" );

                        		boolean answered = ansMap.containsKey( qName2 );
                        		// For multi-select questions an empty stored value counts as
                        		// unanswered.
                        		if( question.has("choice") && !question.isNull("choice") && ACT.getChoiceType( qName2 ) == 1 )
                        		{
                        			try {
                        				if( ansMap.get( qName2 ).equals("") )
                        					answered = false;
                        			} catch( Exception e ) {
                        			}
                        		}

                        		// the cell whose background marks the question
                        		LinearLayout target = layout;
                        		// Unanswered text: on other layouts multi-select shows
                        		// attend_entity_multi_not_select, other choice questions "N/A" and
                        		// free text player_freetext_none. On type2 the text is blank and
                        		// grey.
                        		if( !answered )
                        		{
                        			debug2( "", "q 3" );
                        			if( layoutId != R.layout.fragment_player_answers_type2 )
                        			{
                        				if( question.has("choice") && !question.isNull("choice") )
                        				{
                        					if( ACT.getChoiceType( qName2 ) == 1 )
                        						text.setText( "" + getText(R.string.attend_entity_multi_not_select) );
                        					else
                        						text.setText( "N/A" );
                        				}
                        				else
                        				{
                        					text.setText( getText(R.string.player_freetext_none) );
                        				}
                        			}
                        			else
                        			{
                        				text.setText( "" );
                        				text.setTextColor( Color.parseColor("#888888") );
                        			}
                        		}
                        		else
                        		{
                        			debug2( "", "q 2?" + ansMap.get( qName2 ) );
                        			if( !question.has("choice") || question.isNull("choice") )
                        			{
                        				if( !ansMap.get( qName2 ).equals("") )
                        					hasAnswer = 1;
                        			}
                        			int choiceType = ACT.getChoiceType( qName2 );
                        			// Everything except multi-select shows the stored answer as
                        			// text with links.
                        			if( choiceType != 1 )
                        			{
                        				text.setText( ansMap.get( qName2 ) );
                        				text.setLinkTextColor( Color.parseColor("#00aaff") ); // リンクに色を付ける
                        				text.setVisibility( View.VISIBLE );
                        				LinkUtils.autoLink( text, new LinkUtils.OnClickListener() {
                        					@Override
                        					public void onLinkClicked(String url) {
                        						debug( "リンククリック:" +  url);
                        					}
                        					@Override
                        					public void onClicked(){
                        					}
                        				});
                        			}

                        			// Multi-select answers on the type3 multi layout take one row
                        			// per selected value. The first uses the question's own row,
                        			// text and "_select_icon" views. The j-th extra row uses
                        			// "<q>_<j>", "<q>_<j>_text" and "<q>_<j>_select_icon". For q2
                        			// answered ["A","B"], the second value goes to q2_1, q2_1_text
                        			// and q2_1_select_icon.
                        			if( layoutId == R.layout.fragment_player_answers_type3_multi && choiceType == 1 )
                        			{
                        				// one row per selected choice
                        				int qId = ACT.getResources().getIdentifier( "" + qName2, "id", ACT.getPackageName() );
                        				LinearLayout qLayout = (LinearLayout)rootView.findViewById( qId );
                        				if( question.has("choice") && !question.isNull("choice") )
                        				{
                        					JSONArray array;
                        					try {
                        						// A value that does not parse as a JSON array leaves
                        						// array null. The loop below then throws, and this
                        						// question ends in the per-question catch.
                        						array = new JSONArray( ansMap.get( qName2 ) );
                        					} catch( Exception e ) {
                        						array = null;
                        					}
                        					LinearLayout rowPrev = qLayout;
                        					TextView rowText = text;
                        					for( int j=0; j < array.length(); j++ )
                        					{
                        						String ans = array.get(j).toString();
                        						int iconId;
                        						LinearLayout row;
                        						if( j == 0 )
                        						{
                        							iconId = ACT.getResources().getIdentifier( qName2 + "_select_icon", "id", ACT.getPackageName() );
                        							row = rowPrev;
                        						}
                        						else
                        						{
                        							iconId = ACT.getResources().getIdentifier( qName2 + "_" + j + "_select_icon", "id", ACT.getPackageName() );
                        							int rowId = ACT.getResources().getIdentifier( qName2 + "_" + j, "id", ACT.getPackageName() );
                        							if( rowId != 0 )
                        							{
                        								LinearLayout rowLayout = (LinearLayout)rootView.findViewById( rowId );
                        								rowLayout.setVisibility( View.VISIBLE );
                        								// target follows the last extra row, so the
                        								// highlight applied after the loop lands on that row
                        								// rather than the first.
                        								target = rowLayout;
                        							}
                        							int rowTextId = ACT.getResources().getIdentifier( qName2 + "_" + j + "_text", "id", ACT.getPackageName() );
                        							if( rowTextId != 0 )
                        								rowText = (TextView)rootView.findViewById( rowTextId );
                        							int rowId2 = ACT.getResources().getIdentifier( qName2 + "_" + j, "id", ACT.getPackageName() );
                        							if( rowId2 != 0 )
                        								row = (LinearLayout)rootView.findViewById( rowId2 );
                        							else
                        								row = rowPrev;
                        						}

                        						// Every row except the last gets the card color. The
                        						// last keeps its layout background.
                        						if( j != array.length() - 1 && row != null )
                        							row.setBackgroundColor( APP.getResources().getColor(R.color.asPlayerCardColor) );
                        						if( ACT.isAdminPlayer() && ACT.checkForbidden( qName2, ResponUtil.getJsonStringByName( entity, "answerid" ) ) )
                        							target.setBackgroundColor( APP.getResources().getColor(R.color.asPlayerCellBGColor) );
                        						rowText.setText( ans );
                        						rowText.setLinkTextColor( Color.parseColor("#00aaff") ); // リンクに色を付ける
                        						rowText.setVisibility( View.VISIBLE );

                        						ImageView selectIcon;
                        						if( iconId != 0 && (selectIcon = (ImageView)rootView.findViewById( iconId )) != null )
                        						{
                        							selectIcon.setVisibility( View.VISIBLE );
                        							JSONArray choice = question.getJSONArray("choice");
                        							int index = 0;
                        							boolean found = false;
                        							for( int k=0; k < choice.length(); k++ )
                        							{
                        								String c = choice.getString(k);
                        								debug2( "", "" + c );
                        								if( c != null )
                        								{
                        									if( ans.equals(c) )
                        									{
                        										found = true;
                        										break;
                        									}
                        									index++;
                        								}
                        							}
                        							if( !found )
                        								index = 0;
                        							selectIcon.getDrawable().setCallback(null);
                        							// index is the position of the answer among the
                        							// non-null choices, or 0 when no choice matches. It
                        							// must stay inside file_NumSelectTBL.
                        							selectIcon.setImageResource( PlayerActivity.file_NumSelectTBL[index] );
                        							selectIcon.invalidate();
                        						}
                        						rowPrev = row;
                        					}
                        				}
                        			}
                        			else if( layoutId == R.layout.fragment_player_answers
                        					|| layoutId == R.layout.fragment_player_answers_type3_multi )
                        			{
                        				if( question.has("choice") && !question.isNull("choice") )
                        				{
                        					int iconId = ACT.getResources().getIdentifier( qName2 + "_select_icon", "id", ACT.getPackageName() );
                        					if( iconId != 0 )
                        					{
                        						ImageView selectIcon = (ImageView)rootView.findViewById( iconId );
                        						if( selectIcon != null )
                        						{
                        							selectIcon.setVisibility( View.VISIBLE );
                        							String ans = ansMap.get( qName2 );
                        							JSONArray choice = question.getJSONArray("choice");
                        							int index = 0;
                        							boolean found = false;
                        							for( int k=0; k < choice.length(); k++ )
                        							{
                        								String c = choice.getString(k);
                        								debug2( "", "" + c );
                        								if( c == null )
                        									continue;
                        								if( ans.equals(c) )
                        								{
                        									found = true;
                        									break;
                        								}
                        								index++;
                        							}
                        							if( !found )
                        								index = 0;
                        							int icon = ACT.getResources().getIdentifier( "p_num_selected_" + (index+1) + "_tx", "drawable", ACT.getPackageName() );
                        							selectIcon.getDrawable().setCallback(null);
                        							selectIcon.setImageResource( icon );
                        							selectIcon.invalidate();
                        						}
                        					}
                        				}
                        			}
                        		}

                        		// For card types 3, 6 and 4 the question from the path is
                        		// highlighted, and that takes precedence over the forbidden
                        		// marking an admin would see.
                        		if( (cardType == 3 || cardType == 6 || cardType == 4) && qName2.equals( qName ) )
                        		{
                        			target.setBackgroundColor( APP.getResources().getColor(R.color.asPlayerSelectQColor) );
                        		}
                        		else if( ACT.isAdminPlayer() )
                        		{
                        			if( ACT.checkForbidden( qName2, ResponUtil.getJsonStringByName( entity, "answerid" ) ) )
                        				target.setBackgroundColor( APP.getResources().getColor(R.color.asPlayerCellBGColor) );
                        		}
                        	} catch( Exception e )
                        	{
                        		debug( "questions error[" + i + "] e=" + e );
                        		debug2( "", "questions error[" + i + "] e=" + e );
                        	}
                        }

                        // no free text answer, so there is nothing to give stars to
                        if( hasAnswer == 0 )
                        {
                        	starWrapper.setVisibility( View.GONE );
                        	starControl.setVisibility( View.GONE );
                        }
		    		}
    			}
			    catch( Exception e )
       		    {
       			    debug( "onCreateView answers error e=" + e );
       		    }
       		}
            else
            if( layoutId == R.layout.fragment_player_aggregated_refine )
            {
                debug( "onCreateView aggregated_refine" );
        		debug2( "", "絞り込み" );
        	    try {
			        JSONObject entity = SharedData.mAttendEntity.getJSONObject("questions");
                    String qNamePrev = SharedData.mEntryAnswer.getString( SharedData.mEntryAnswer.length() - 2 );
                    String qChoice = SharedData.mEntryAnswer.getString( SharedData.mEntryAnswer.length() - 1 );
					debug( "qChoice=" + qChoice );
	    	        debug2( "", "qChoice=" + qChoice + "," + qNamePrev );

		    		if( entity != null )
		    		{
		    			HashMap<String, String> listName = new HashMap<String, String>();
		    			HashMap<String, String> listContents = new HashMap<String, String>();

	            		for( int i=0; i < entity.names().length(); i++ )
		                {
		                	if( qNamePrev.equals( entity.names().getString(i) ) != true )
		                		continue;

	                    	JSONObject q = entity.getJSONObject(qNamePrev);
                    		if( q.has("choice") && q.isNull("choice") != true )
                            {
                            	JSONArray choice = q.getJSONArray("choice");

                            	// With card subtype 0 the choice key is the choice text, so
                            	// listName maps text to a zero-based index. Otherwise the key is a
                            	// one-based number string, mapped to the zero-based index, and
                            	// listContents keeps its text. For choices ["Yes","No"], subtype 0
                            	// gives {"Yes":"0","No":"1"}. Any other subtype gives
                            	// {"1":"0","2":"1"}, with contents {"1":"Yes","2":"No"}.
                            	if( ACT.GetCardTypeEX() == 0 )
                                {
                            		for( int j=0; j < choice.length(); j++ )
		                        	{
        		                        String q1 = choice.getString(j);
        		                        if( q1 != null )
		                	        	{
	 	                	        		debug2( "",  "map = " + q1 + "," + Integer.toString(j) );
		                		        	listName.put( q1, Integer.toString(j) );
                		        		}
                    		        }
                                }
                                else
                    		    {
	                    			for( int j=0; j < choice.length(); j++ )
	                	        	{
                	                    String q1 = choice.getString(j);
                	                    if( q1 != null )
                	        			{
 		                	        		debug2( "",  "map = " + q1 + "," + Integer.toString((j+1)) );
        		                			listName.put( Integer.toString((j+1)), Integer.toString(j) );
        		                			listContents.put( Integer.toString((j+1)), q1 );
        		                		}
                    		        }
                    		    }

                            	if( cardType == 2 )
                            	{
                            		listName.put( Integer.toString((choice.length()+1)), Integer.toString(choice.length()) );
                            	}
                            }
                    		break;
		                }

	            		debug2( "",  "choice? " + qChoice );

	                	// An unknown choice key fills none of the fields below; only the tap
	                	// handlers after this block are set.
	                	if( listName.containsKey( qChoice ) )
	                	{
	            			int index = Integer.parseInt(listName.get( qChoice ));
	                    	debug2( "",  "idx = " + index );
	                    	if( index >= 0 )
	                    	{
		                    	debug( "Search answer sum qn=" + qNamePrev + " cindex=" + index );

		                    	// The denominator is the question's aggregated sum. With no
		                    	// stacked selection it becomes the capped aggregation total. With
		                    	// one, it becomes the "sum" of the newest stacked entry, the count
		                    	// already narrowed by the previous choice.
		                    	int sumAll = ACT.getAggregatedSum( qNamePrev );
                                if( ACT.getStackCount() == 0 ){
                                    sumAll = ACT.getAggregationTotal_100LIMIT();
		                    	}
	                    		if( ACT.getStackCount() > 0 ){
		                    		stack = ACT.getStack( ACT.getStackCount()-1 );
			                    	sumAll = stack.getInt("sum");
		                    	}

		                    	int sum = ACT.getAggregatedListSum( qNamePrev, index );

			                    float sumPt = 0.0F;
                            	if( sumAll > 0 )
                                {
	                    			// Only computed when sumAll > 0, otherwise 0. For 12 of 40,
	                    			// sumPt is 30.0; the views below show it truncated.
	                    			sumPt = sum * 100.0F / sumAll;
                                }

				    			// Replaces the field, not a local, because the Next handler pushes
				    			// it with setStack. The aggregated and comment-list branches read
				    			// these keys back from getStack(0) and getStack(1), and choice_num
				    			// stays zero-based.
				    			stack = new JSONObject();
				                stack.put( "sum_all",   sumAll );
				                stack.put( "sum",   sum );//現時点の集計数
				                stack.put( "sum_pt",   sumPt );
				                stack.put( "choice",   qChoice );
				                stack.put( "choice_num",     index );

		                        ImageView choice = (ImageView)rootView.findViewById(R.id.c_icon);
		                        if( choice != null )
		                        {
					                int id = ACT.getResources().getIdentifier( "p_num_selected_"  + (index+1) + "_tx","drawable", ACT.getPackageName() );
						        	if( cardType == 2 )
					        		{
						        		if( ACT.GetCardTypeEX() == 0 )
						        		{
						        			if( qChoice.equals( Integer.toString( listName.size() )) )
						        			{
						        				id = ACT.getResources().getIdentifier( "p_num_notselected", "drawable", ACT.getPackageName() );
						        			}
						        			else if( ACT.GetCardTypeEX() == 0 )
						        			{
						        				id = ACT.getResources().getIdentifier( "p_num_selected_"  + Integer.toString(Integer.parseInt(qChoice)%10) + "_tx","drawable", ACT.getPackageName() );
						        			}
						        			else
						        			{
					        					id = ACT.getResources().getIdentifier( "p_num_selected_"  + Integer.toString(Integer.parseInt(qChoice)) + "_tx","drawable", ACT.getPackageName() );
						        			}
						        		}
						        		else
	    		    			        {
	    		    			        	id = ACT.getResources().getIdentifier( "p_num_selected_"  + Integer.toString(Integer.parseInt(qChoice)) + "_tx","drawable", ACT.getPackageName() );
					        			}
					            	}

					                if( id != 0 ){
				                        choice.getDrawable().setCallback(null);
				                		choice.setImageResource( id );
				                		choice.invalidate();
				                	}
		                        }

		                        TextView c_text  = (TextView)rootView.findViewById(R.id.c_text);
	                        	// Card types 3, 6 and 4 show the raw choice key. Subtype 0 shows
	                        	// nothing. Others show the choice text from listContents.
	                        	if( c_text != null && (cardType == 3 || cardType == 6 || cardType == 4) )
			        		        c_text.setText(qChoice);
                                else if( ACT.GetCardTypeEX() == 0 )
                                    c_text.setText( "" );
                                else
                                    c_text.setText(listContents.get(qChoice));

		                        TextView entry_count  = (TextView)rootView.findViewById(R.id.entry_count);
		                        if( entry_count != null )
		                        {
                                    entry_count.setText(Integer.toString(sum));
		                        }
		                        TextView entry_sum  = (TextView)rootView.findViewById(R.id.entry_sum);
		                        if( entry_sum != null ){
                                    entry_sum.setText(Integer.toString(sumAll));
			                    }

		                        TextView entry_sum_pt  = (TextView)rootView.findViewById(R.id.entry_sum_pt);
		                        if( entry_sum_pt != null ){
                                    entry_sum_pt.setText("(" + (int)sumPt + "%)");
			                    }

		                        LinearLayout bkEntry  = (LinearLayout)rootView.findViewById(R.id.entry);
		                        if( bkEntry != null )
		                        {
		                        	GradientDrawable drawable =(GradientDrawable)bkEntry.getBackground();
                                    if( ACT.GetCardType() == 2 && ACT.GetCardTypeEX() == 0 )
	                        		{
					                	drawable.setColor( ResponUtil.getChoiceCoilor( index ) );
	                        		} else {
		                        		// From index 10 upwards the color lookup is shifted by
		                        		// one: index 10 uses color 11. Card type 2 with subtype 0
		                        		// never shifts.
		                        		if( index >= 10 )
					                		drawable.setColor( ResponUtil.getChoiceCoilor( index + 1 ) );
			                			else
					                		drawable.setColor( ResponUtil.getChoiceCoilor( index ) );
					                }
		                        }

		                        Button btnNext  = (Button)rootView.findViewById(R.id.btnNext);
		                        if( btnNext != null )
		                        {
		                        	btnNext.setVisibility( View.INVISIBLE );
		                        	// Next is offered only while the path holds fewer than 6
		                        	// entries, so at most two selections are stacked, at stack
		                        	// slots 0 and 1 (see the onClick below).
		                        	if( SharedData.mEntryAnswer.length() < 6 )
		                        	{
			                        	// Question keys are one letter followed by a number: "q3"
			                        	// gives 3 and the next question is "q4". A key that does
			                        	// not parse throws, the catch below ends the branch, and
			                        	// the Next button stays invisible.
			                        	int idNow = Integer.parseInt(qNamePrev.substring(1,qNamePrev.length()));
			                        	int id1maxNum = 0;

		                				for( int j=0; j < entity.names().length(); j++ )
		        	        			{
		                					String cName = entity.names().getString(j);
		                					cName = cName.substring(1,cName.length());
	                						if( Integer.parseInt(cName) > id1maxNum )
	                							id1maxNum = Integer.parseInt(cName);
		                				}

		                				debug( "question max=" + id1maxNum + " now=" + idNow );

		                				if( idNow + 1 <= id1maxNum )
		                				{
		                					final String qNext = qNamePrev.substring(0,1) + Integer.toString(idNow+1);

		        				    		debug( "question next=" + qNext );
		        				    		if( entity.has(qNext) )
	    	        					    if( entity.isNull(qNext) != true  )
		                					{
		                    					final JSONObject question = entity.getJSONObject(qNext);

			                                	int enable = 1;
	    						            	// For card types 3, 6 and 4 a following multi-select
	    						            	// question (choice type 1) gets no Next button.
	    						            	if( ( ACT.GetCardType() == 3
	    						            		||	ACT.GetCardType() == 6
	    						            		||	ACT.GetCardType() == 4 )
	    						            		&& question.has("choice")
	    						            		&& question.isNull("choice") != true
	    						            		&& ACT.getChoiceType(qNext) == 1 )
	    						            	{
	    						            		enable = 0;
	    						            	}

			                                if( enable == 1 )
			                                {
				                				btnNext.setVisibility( View.VISIBLE );

				                				btnNext.setOnClickListener( new View.OnClickListener() {
				                					@Override
				                					public void onClick( View v ) {
                                                        if (tapFlag)//タップ受け付けチェック
                                                            return;
                                                        setTapFlag();

                                                        // A path longer than 2 already has a first selection
                                                        // on the stack, so this one goes to slot 1;
                                                        // otherwise it goes to slot 0.
                                                        if(SharedData.mEntryAnswer.length()>2)
                                                            ACT.setStack(stack,1);
                                                        else
                                                            ACT.setStack(stack,0);

	                        		    	        		if( question.has("choice") && question.isNull("choice") != true ){
                        					                	debug( "Next is choice." );
						        				    	        ACT.openAggregated( qNext, false );
												            } else {
												            	debug( "Next is free text." );
						            							debug2( "", "" + qNext );
                        					                    ACT.openCommentList( qNext );
															}
							            	        }
					                			});
			                                }
		                					}
		                				}
		                        	}
		                        }
		            		}
	                	}
		            }

	    			// Reached only when nothing above threw; both the root and the content return
	    			// on tap.
	    			View rootView2    = rootView.findViewById(R.id.root);
	    			View content2    = rootView.findViewById(R.id.content);
	               	setTapBack( rootView2 );
	               	setTapBack( content2 );
        		} catch (Exception e)
        		{
        			debug( "onCreateView answers error e=" + e );
        		}
        }
    	else
    	if( layoutId == R.layout.fragment_player_comment_list )
        {
    		debug( "onCreateView player_comment_list" );
            debug2( "", "answer len=" + ( (SharedData.mEntryAnswer == null) ? -1 : SharedData.mEntryAnswer.length() ) );
    	    try {
    	    	if( SharedData.mEntryAnswer != null )
    	    	{
    	    		SharedData.mEntryAnswer.length();
    	    	}
                setActionBar( layoutId );

                JSONObject questions = SharedData.mAttendEntity.getJSONObject("questions");
                // The last path entry is either a question name or "star".
                String qNamePrev = SharedData.mEntryAnswer.getString( SharedData.mEntryAnswer.length() - 1 );
    		    LinearLayout stk0Layout =(LinearLayout)rootView.findViewById( R.id.stk0 );
    		    LinearLayout stk1Layout =(LinearLayout)rootView.findViewById( R.id.stk1 );
    		    ImageView    stk0SepImage = (ImageView)rootView.findViewById(R.id.stk0_sep_bottom);
    		    ImageView    stk1SepImage = (ImageView)rootView.findViewById(R.id.stk1_sep_bottom);

    		    // The "star" path has no breadcrumb rows.
    		    if( qNamePrev.equals("star") )
    		    {
	    			stk0Layout.setVisibility( View.GONE );
	    			stk1Layout.setVisibility( View.GONE );
    			    stk0SepImage.setVisibility(View.GONE );
    			    stk1SepImage.setVisibility(View.GONE );
    		    }
    		    else
    		    if( SharedData.mEntryAnswer.length() >= 5 )
    		    {
    	            stk0Layout.setVisibility(  View.VISIBLE );
    	            stk0SepImage.setVisibility(View.VISIBLE );
    	            stk1Layout.setVisibility(  View.VISIBLE );
    	            stk1SepImage.setVisibility(View.VISIBLE );
    	           	setClickPopBack( stk0Layout, 2 );
    	           	setClickPopBack( stk1Layout, 1 );
            	    stk0SepImage.bringToFront();
    	       	}
    		    else
    	        if( SharedData.mEntryAnswer.length() >= 3 )
    	        {
    	            stk0Layout.setVisibility(  View.VISIBLE );
    	            stk0SepImage.setVisibility(View.VISIBLE );
    	            stk1Layout.setVisibility(  View.GONE );
    	            stk1SepImage.setVisibility(  View.GONE );
    	           	setClickPopBack( stk0Layout, 1 );
    	        } else {
	    			stk0Layout.setVisibility( View.GONE );
	    			stk1Layout.setVisibility( View.GONE );
    			    stk0SepImage.setVisibility(View.GONE );
    			    stk1SepImage.setVisibility(View.GONE );
    	        }

                if( qNamePrev.equals("star") != true && SharedData.mEntryAnswer.length() >= 3 )
                {
                	String qName = SharedData.mEntryAnswer.getString(0);
                    String choiceName = SharedData.mEntryAnswer.getString(1);

                    JSONObject question = questions.getJSONObject( qName );

            	    ImageView  q_icon  = (ImageView)rootView.findViewById( R.id.stk0_q_icon );
            	    ImageView  c_icon  = (ImageView)rootView.findViewById( R.id.stk0_c_icon );
            	    TextView   c_text  = (TextView)rootView.findViewById( R.id.stk0_answer );

            	    JSONObject par = ACT.getStack(0);
                    int id = ACT.getResources().getIdentifier( "p_label_" + qName + "_extract",       "drawable", ACT.getPackageName() );
                    debug2( "", "qName1=" + qName + "," + id );
                    if( id != 0 ){
					    q_icon.getDrawable().setCallback(null);
                        q_icon.setImageResource( id );
                        if( cardType == 2 && ACT.GetCardTypeEX() == 0 )
                        	q_icon.setVisibility( View.GONE );
                    }

            	    int sum    = ResponUtil.getJsonIntByName(  par, "sum" );//現時点の集計数
                    float sumPt = ResponUtil.getJsonFloatByName( par, "sum_pt" );
            	    // choice_num is stored zero-based, so num is one-based here: choice_num 2
            	    // gives num 3 and p_num_selected_3_tx.
            	    int num    = ResponUtil.getJsonIntByName(  par, "choice_num").intValue() + 1;

                    ((TextView)rootView.findViewById( R.id.stk0_aggregated_sum )).setText(Integer.toString(sum));
                    ((TextView)rootView.findViewById( R.id.stk0_aggregated_sum_pt )).setText("(" + Integer.toString((int)sumPt) + "%)");

            	    id = ACT.getResources().getIdentifier( "p_num_selected_" + num + "_tx", "drawable", ACT.getPackageName() );
		        	if( cardType == 2 )
	        		{
	        			if( ACT.GetCardTypeEX() == 0 )
	        			{
		        			// choice_num 10 (num 11) is the extra entry added for card type 2 and
		        			// gets the not-selected image. Other values use num modulo 10, so 10
		        			// becomes 0.
		        			if( num == 11 )
		        			{
		        				id = ACT.getResources().getIdentifier( "p_num_notselected", "drawable", ACT.getPackageName() );
		        			}
		        			else if( ACT.GetCardTypeEX() != 0 )
		        			{
		        				id = ACT.getResources().getIdentifier( "p_num_selected_"  + num + "_tx","drawable", ACT.getPackageName() );
		        			}
		        			else
		        			{
		        				id = ACT.getResources().getIdentifier( "p_num_selected_"  + num % 10 + "_tx","drawable", ACT.getPackageName() );
		        			}
	        			}
	        			else
	        			{
		    			    id = ACT.getResources().getIdentifier( "p_num_selected_"  + num + "_tx","drawable", ACT.getPackageName() );
	        			}
	        		}
                    if( id != 0 ){
					    c_icon.getDrawable().setCallback(null);
    					c_icon.setImageResource( id );
    				}

		        	if( cardType == 3 || cardType == 6 || cardType == 4 )
    				{
			            c_text.setText( choiceName );
	    			}
        			else if( ACT.GetCardTypeEX() != 0 )
        			{
                        JSONArray array = question.getJSONArray("choice");
                        for( int i = 0; i < array.length(); i++ ) {
                            debug2( "", "  ans=" + array.getString( i ) );
                        }
                        // For these subtypes choiceName holds a one-based number, so "2" shows
                        // choice[1].
                        c_text.setText( array.getString( Integer.parseInt(choiceName)-1 ) );
                    }

            		if( stk0SepImage.getVisibility() == View.VISIBLE )
                	{
            	        id = ACT.getResources().getIdentifier( "p_headder_line_" + num + "_tx", "drawable", ACT.getPackageName() );
            	        if( cardType == 2 )
            	        {
            	        	if( ACT.GetCardTypeEX() == 0 )
            	        	{
            	        		if( num == 11 )
            	        			id = ACT.getResources().getIdentifier( "p_headder_line_na", "drawable", ACT.getPackageName() );
            	        		else
            	        			id = ACT.getResources().getIdentifier( "p_headder_line_" + num % 10 + "_tx", "drawable", ACT.getPackageName() );
            	        	} else {
            	        		id = ACT.getResources().getIdentifier( "p_headder_line_" + num + "_tx", "drawable", ACT.getPackageName() );
            	        	}
            	        }
                        if( id != 0 ){
    	                    stk0SepImage.getDrawable().setCallback(null);
					        stk0SepImage.setImageResource( id );
					    }
                	}

    		        if( SharedData.mEntryAnswer.length() >= 5 )
                    {
                    	String qNameNext = SharedData.mEntryAnswer.getString(2);
                    	String choiceName2 = SharedData.mEntryAnswer.getString(3);

                        questions.getJSONObject( qNameNext );
                	    ImageView q_icon1  = (ImageView)rootView.findViewById( R.id.stk1_q_icon );
                	    ImageView c_icon1  = (ImageView)rootView.findViewById( R.id.stk1_c_icon );
                	    TextView  c_text1  = (TextView)rootView.findViewById( R.id.stk1_answer );
                	    JSONObject par1 = ACT.getStack( 1 );
                	    id = ACT.getResources().getIdentifier( "p_label_" + qNameNext + "_extract",       "drawable", ACT.getPackageName() );
                        if( id != 0 ){
    					    q_icon1.getDrawable().setCallback(null);
    					    q_icon1.setImageResource( id );
    					    // In the second breadcrumb row the question icon is hidden for every
    					    // card type 2 subtype. The first row hides it only for subtype 0.
    					    if( cardType == 2 )
    					    	q_icon1.setVisibility( View.GONE );
    					}

	            		// Choice text for the second row is set only for card types 3, 6 and 4.
	            		if( cardType == 3 || cardType == 6 || cardType == 4 )
	    				{
				            c_text1.setText( choiceName2 );
		    			}

                	    int sum1    = ResponUtil.getJsonIntByName(  par1, "sum" );//現時点の集計数
                        float sumPt1 = ResponUtil.getJsonFloatByName( par1, "sum_pt" );
                	    int num1    = ResponUtil.getJsonIntByName(  par1, "choice_num").intValue() + 1;

                	    id = ACT.getResources().getIdentifier( "p_num_selected_" + num1 + "_tx", "drawable", ACT.getPackageName() );
                	    if( cardType == 2 )
                	    {
                	    	if( ACT.GetCardTypeEX() == 0 )
                	    	{
                	    		if( num1 == 11 )
                	    			id = ACT.getResources().getIdentifier( "p_num_notselected", "drawable", ACT.getPackageName() );
                	    		else
                	    			id = ACT.getResources().getIdentifier( "p_num_selected_" + num1 % 10 + "_tx", "drawable", ACT.getPackageName() );
                	    	} else {
                	    		id = ACT.getResources().getIdentifier( "p_num_selected_" + num1 + "_tx", "drawable", ACT.getPackageName() );
                	    	}
                	    }
                        if( id != 0 ){
	                        c_icon1.getDrawable().setCallback(null);
					        c_icon1.setImageResource( id );
					    }

                        ((TextView)rootView.findViewById( R.id.stk1_aggregated_sum )).setText(Integer.toString(sum1));
                        ((TextView)rootView.findViewById( R.id.stk1_aggregated_sum_pt )).setText("(" + Integer.toString((int)sumPt1) + "%)");

    		            if( stk1SepImage.getVisibility() == View.VISIBLE )
                    	{
                	        id = ACT.getResources().getIdentifier( "p_headder_line_" + num1 + "_tx", "drawable", ACT.getPackageName() );
                	        if( cardType == 2 )
                	        {
                	        	if( ACT.GetCardTypeEX() == 0 )
                	        	{
                	        		if( num1 == 11 )
                	        			id = ACT.getResources().getIdentifier( "p_headder_line_na", "drawable", ACT.getPackageName() );
                	        		else
                	        			id = ACT.getResources().getIdentifier( "p_headder_line_" + num1 % 10 + "_tx", "drawable", ACT.getPackageName() );
                	        	} else {
                	        		id = ACT.getResources().getIdentifier( "p_headder_line_" + num1 + "_tx", "drawable", ACT.getPackageName() );
                	        	}
                	        }
            	            if( id != 0 ){
                                stk1SepImage.getDrawable().setCallback(null);
        					    stk1SepImage.setImageResource( id );
        				    }
                    	}
                    }
                }

	    		LinearLayout liveContent  = (LinearLayout)rootView.findViewById(R.id.liveContent);

    		    if( qNamePrev.equals("star") )
	    		{
    		    	// the first free text question (or q10) holds the star list
    		    	String qName3 = "";
	    			// Scans q1 to q10 and stops at the first question whose "choice" is absent or
	    			// null. Every question up to that one must exist, since getJSONObject throws
	    			// on a missing key and ends the branch in the catch. If none qualifies, qName3
	    			// ends as "q10".
	    			int i = 0;
            		while( i < 10 )
	                {
            			i++;
	        			qName3 = "q" + i;
	        			JSONObject qj =  questions.getJSONObject(qName3);
	    				if( qj != null && qj.isNull("choice") )
	    					break;
	                }

	    			debug2( "", "++++++++++ qName3=" + qName3 );
	            	if( questions.has(qName3) == true && questions.isNull(qName3) != true )
	            	{
						ArrayList starList = ACT.getAggregatedStarList( qName3 );
	                    if( starList != null )
	                	{
			        		debug2( "",  "listSize=" + starList.size() );
			        		starList.size();

		                    for( int j=0; j < starList.size(); j++ )
							{
								JSONObject entity = (JSONObject)starList.get(j);
		        				// Non-admin viewers get only entries not marked forbidden. The
		        				// count passed to setCommentCount is still the full list size.
		        				if( ACT.isAdminPlayer()
									|| !ACT.checkForbidden( qName3, ResponUtil.getJsonStringByName( entity, "answerid" ) ) )
								{
		        	    			debug2( "", "dummy..." );
								    nextComment_dummySTAR( entity, liveContent, qName3 );
								}
							}
							ACT.setCommentCount( starList.size(), ACT.getAggregationTotal_100LIMIT() );
			                checkOutScreenView2B(0);
	                	}
	                	else
	                    {
	                    	ACT.setCommentCount( 0, ACT.getAggregationTotal_100LIMIT() );
	                    }
	            	}
	    		}
	    		else
		    	{
	                // A path longer than 2 means the list comes from a previous selection and is
	                // built from the aggregated list. Otherwise the activity's comment player
	                // fills liveContent.
	                if( SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 2 )
                    {
	                	if( questions.has(qNamePrev) && questions.isNull(qNamePrev) != true )
	                	{
                            ArrayList<JSONObject> w0 = ACT.getAggregatedList( qNamePrev );
                            if(w0!=null)
	    				    {
				                for( int i=0; i < w0.size(); i++ )
				                {
				                    JSONObject json = w0.get(i);
		                            if( ACT.isAdminPlayer() || !ACT.checkForbidden( qNamePrev, ResponUtil.getJsonStringByName( json, "answerid" ) ) )
										nextComment_dummy( json, liveContent );
				        		}

		    					ACT.setCommentCount( w0.size(), ACT.getAggregationTotal_100LIMIT() );
		    					checkOutScreenView2B( 0 );
	    				    }
                            else
                            {
		    					ACT.setCommentCount( 0, ACT.getAggregationTotal_100LIMIT() );
                            }
	                	}
                    }
                    else
                    {
                    	debug2( "", "startCommentPlayer" );
    		        	ACT.startCommentPlayer( qNamePrev, liveContent );
                    }
		        }
    	    } catch( Exception e )
            {
    		    debug( "onCreateView aggregated error e=" + e );
            }
        }

    	// background image of the card, set when the view is first drawn
    	try {
	    	// The cached bitmap becomes the card background only for these three layouts, and only
	    	// when the cache is set.
	    	if( ( layoutId == R.layout.fragment_player_aggregated_refine
	          || layoutId == R.layout.fragment_player_answers
	          || layoutId ==  R.layout.fragment_player_answers_type2 )
	          && SharedData.mBitmapCache != null )
	        {
	            rootView.getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener() {
	                @Override
	                public boolean onPreDraw()
	                {
					    // The listener removes itself first so it runs once. Returning true lets
					    // this first frame draw.
					    rootView.getViewTreeObserver().removeOnPreDrawListener(this);
	    		        rootView.getBackground().setCallback(null);
	    				setBackgroundEX(rootView, new BitmapDrawable( getResources(), SharedData.mBitmapCache ));
	    				debug2( "", "anime...");
						// Set after the background is replaced, on the first draw.
						ACT.setTapTime(1000L);
					    return true;
	                }
			    } );
		    }
    	} catch( Exception e )
    	{
    	}

    	// Every layout except the big icon gets the card color on its root view. The color is 0
    	// without a "log" object, and failures are ignored.
    	if( layoutId != R.layout.fragment_player_big_icon )
    	{
	        try {
	            View view = rootView.findViewById( R.id.root );
	            int cardColor = 0;
                if(SharedData.mAttendEntity.has("log")==true) {
                    JSONObject log = SharedData.mAttendEntity.getJSONObject("log");
                    cardColor = APP.getCardColorNo(log);
                }
               	if( view != null )
		        	APP.changeCardBackgroundColorView(view, cardColor);
	        } catch( Exception e )
    		{
    		}
    	}

        return rootView;
    }

	/*
	 * Fragment for one player screen. The layout it shows is held in layoutId, and the action bar and
	 * title are built to match that layout.
	 */
	@Override
	public void onResume() {
		super.onResume();
		debug("onResume res="+Integer.toString( layoutId, 16 ));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				setActionBar( layoutId);
				// The forbidden-count notice applies only to the player layout and only when the
				// player is not an admin. The comment list instead refreshes through
				// refreshForbidden.
				if( layoutId == R.layout.fragment_player){   //プレイヤー画面の場合のみ
					if(!ACT.isAdminPlayer()){
						TextView msg = (TextView)rootView.findViewById( R.id.forbidden_message);
						if( msg != null){
							if( ACT.countForbidden() > 0)
								msg.setVisibility(View.VISIBLE);
							else
								msg.setVisibility(View.GONE);
						}
					}
				}else if( layoutId == R.layout.fragment_player_comment_list){
					refreshForbidden( null,null);
				}
			}
		});
	}

	// The graph's redraw timer goes with the view; a view made again starts a new one.
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (lineTimer != null) {
			lineTimer.cancel();
			lineTimer = null;
		}
	}

	public void setTitle(){
		int colorNo = 0;
		try {
	        ImageView balloonImage = (ImageView)rootView.findViewById(R.id.balloon_number);
	        colorNo = 0;
	        if( SharedData.mCommentEntity != null){
	        	if( SharedData.mCommentEntity.has("log")){
	                colorNo = APP.getCardColorNo(SharedData.mCommentEntity);
	        	}else if( SharedData.mCommentEntity.has("color1") == true){
	                colorNo = APP.getCardColorNo(SharedData.mCommentEntity);
	        	}
	        }

            APP.changeBallonNumberImage( balloonImage, colorNo);
            View cview = rootView.findViewById(R.id.root);
            if( cview != null){
            	APP.changeCardBackgroundColorView(cview, colorNo);
            }
        }catch(Exception e){}


		try {
			TextView mtext = (TextView)rootView.findViewById(R.id.memo_message);
			if( mtext != null){
				JSONObject jobj = null;
				if( SharedData.mCommentEntity != null){
            		jobj = SharedData.mCommentEntity;
            	}
        		if( jobj != null){
        			String msg = "";
        			if( !ResponUtil.getJsonStringByName(jobj, "memo").equals("")){
        				msg = ResponUtil.getJsonStringByName(jobj, "memo");
        			}
        			// A non-empty pubmemo replaces memo. Only pubmemo has the literal text "null"
        			// turned into an empty string.
        			if( !ResponUtil.getJsonStringByName(jobj, "pubmemo").equals("")){
        				msg = ResponUtil.getJsonStringByName(jobj, "pubmemo");
        				if( msg.equals("null"))
        					msg = "";
        			}
        			if( msg != null)
        				mtext.setText( msg);
        		}
			}
		}catch(Exception e){}

		// When checkValidUntil holds, the method returns before the header is touched. The memo
		// view keeps whatever text and visibility it had before.
		if(ResponUtil.checkValidUntil(SharedData.mAttendEntity) == true){
			return;
		}

		// ヘッダーテキスト（リンク付き）
        TextView text = (TextView)rootView.findViewById(R.id.memo);
        if( text != null){
        	try {
        		JSONObject jobj = null;
        		if( SharedData.mCommentEntity != null){
            		jobj = SharedData.mCommentEntity;
            	}
        		if( jobj != null){
        			// The null check must come before equals. An empty or missing header leaves
        			// the view unchanged.
        			if( ResponUtil.getJsonStringByName(jobj, "header") == null)
        				return;
        			if( ResponUtil.getJsonStringByName(jobj, "header").equals(""))
        				return;

        			text.setMovementMethod( LinkMovementMethod.getInstance());
        			text.setText( ResponUtil.getJsonStringByName(jobj, "header"));
        			text.setVisibility(View.VISIBLE);
        			text.setLinkTextColor( Color.parseColor("#00aaff"));
        			LinkUtils.autoLink(text, new LinkUtils.OnClickListener() {
        				@Override
        				public void onClicked() {}
        				@Override
        				public void onLinkClicked(final String link) {
        					debug("リンククリック:"+link);
        				}
        			});
        		}
        	}catch(Exception e){}

        }
	}

	public void closeGraphArea(){
		if( layoutId == R.layout.fragment_player){
			// Only card type 2 has a graph area. CardTypeEX picks graph_area or graph_area3. This
			// method only plays the animation and never changes visibility.
			if( ACT.GetCardType() == 2){
				if( ACT.GetCardTypeEX() == 0){
					LinearLayout graph_area = (LinearLayout)rootView.findViewById(R.id.graph_area);
					if( graph_area != null){
						if( graph_area.getVisibility() == View.VISIBLE){
							Animation anim = AnimationUtils.loadAnimation(ACT, R.anim.transin_y_bottom_up );
							anim.setFillEnabled(true);
							graph_area.startAnimation(anim);
						}
					}
				}else{
						LinearLayout graph_area = (LinearLayout)rootView.findViewById(R.id.graph_area3);
						if( graph_area != null){
							if( graph_area.getVisibility() == View.VISIBLE){
								Animation anim = AnimationUtils.loadAnimation(ACT, R.anim.transin_y_bottom_up );
								anim.setFillEnabled(true);
								graph_area.startAnimation(anim);
							}
						}
				}
			}
		}
	}

	private void setActionBar( int resId) {
		debug2("", " ******************* setActionBar&"+resId);
		debug("setActionBar res="+Integer.toString( resId, 16));
		int type = ACT.GetCardType();
		// The layout last passed in is kept here. Note that the first branch below tests resId,
		// while the later branches test the field layoutId.
		actionBarLayoutID = resId;
		ActionBar actionBar = ACT.getSupportActionBar();
		ACT.getSupportActionBar().setDisplayShowTitleEnabled(false);
	    ACT.getSupportActionBar().setDisplayShowHomeEnabled(false);
	    ACT.getSupportActionBar().setDisplayShowCustomEnabled(true);
	    ACT.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    ACT.getSupportActionBar().setDisplayUseLogoEnabled(false);
	    ACT.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

	    debug2("", "getMode="+ACT.getMode()+","+ACT.GetCardType());
	    if( resId == R.layout.fragment_player || resId == R.layout.fragment_player_type3){
	    	debug2("", "player3");
	    	// In any view mode other than 0, the display options above stay applied but the custom
	    	// view is left as it was.
	    	if(ACT.getViewMode() != 0)
	    		return;

	    	if( ACT.getMode() == 0){
		    	debug("setActionBar play start");
			    View view = ACT.getLayoutInflater().inflate(R.layout.actionbar_player_start, null);
		    	actionBar.setCustomView(view);
		    	// After setCustomView, the view's parent is the AppCompat Toolbar. Its padding and
		    	// content insets are zeroed so the custom bar spans the full width.
		    	final Toolbar parent = (Toolbar) view.getParent();
		    	parent.setPadding(0, 0, 0, 0);
		    	parent.setContentInsetsAbsolute(0, 0);

			    ImageButton btn = (ImageButton) actionBar.getCustomView().findViewById(R.id.btnActionBack);
			    btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Taps are ignored while tapFlag is set, so one press leads to at most
							// one back action.
							if( tapFlag == true)
								return;

							setTapFlag();
							ACT.actionBack();
						}
				});
	    	}else{
		    	debug("setActionBar play start2");
		    	View view;
		    	if(ResponUtil.checkValidUntil(SharedData.mAttendEntity) == true){
		    		view = ACT.getLayoutInflater().inflate(R.layout.actionbar_player_live, null);
		    	}else{
		    		view = ACT.getLayoutInflater().inflate(R.layout.actionbar_player_replay, null);
		    	}
		    	actionBar.setCustomView( view);
		    	Toolbar parent = (Toolbar) view.getParent();
		    	parent.setPadding(0, 0, 0, 0);
		    	parent.setContentInsetsAbsolute(0, 0);
		    	TextView text = (TextView) actionBar.getCustomView().findViewById(R.id.title);
		    	if( ACT.isAdminPlayer() == true)
		    		text.setText( text.getText().toString()+" - Admin");

			    ImageButton btn = (ImageButton) actionBar.getCustomView().findViewById(R.id.btnActionBack);
			    btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if( tapFlag == true)
								return;

							setTapFlag();
							ACT.actionBack();
						}
				});
		    	// A non-zero CardTypeEX is treated as type 3, which makes the question-list button
		    	// appear.
		    	if(  ACT.GetCardTypeEX() != 0)
		    		type = 3;
			    if( type == 3 || type == 6 || type == 4){
				    //設問一覧用
				    ImageButton abuttonq = (ImageButton) actionBar.getCustomView().findViewById(R.id.btnActionQuestion);
				    abuttonq.setVisibility(View.VISIBLE);
				    abuttonq.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// checkTapTime is tested before tapFlag. A tap it rejects does not
								// set the flag.
								if( ACT.checkTapTime() == true)
									return;

								if( tapFlag == true)
									return;

								setTapFlag();

								// From view mode 0 this opens the question list. From any other
								// mode it pops the current fragment instead.
								if( ACT.getViewMode() == 0){
									ACT.openQuestions();
								}else{
									debug2("", "++++++++pop1");
									popFunction();
									ACT.popFragment();
								}
							}
					});
			    }
		    	ACT.invalidateOptionsMenu();
	    	}
	    }else if( (layoutId == R.layout.fragment_player_aggregated) || (layoutId == R.layout.fragment_player_comment_list) || (layoutId == R.layout.fragment_player_multi)){
	    	debug2("", "comment_list");
	    	// Only view modes 1, 5 and 7 get the aggregated bar. Every other mode returns without
	    	// changing it.
	    	if(ACT.getViewMode() == 1 || ACT.getViewMode() == 5 || ACT.getViewMode() == 7){
	    	}else{
	    		return;
	    	}
	    	debug("setActionBar aggregated || comment_list  stack="+SharedData.mEntryAnswer.length());
		    View view = ACT.getLayoutInflater().inflate(R.layout.actionbar_player_aggregated, null);
	    	actionBar.setCustomView(view);
	    	final Toolbar parent = (Toolbar) view.getParent();
	    	parent.setPadding(0, 0, 0, 0);
	    	parent.setContentInsetsAbsolute(0, 0);

		    ImageButton btn = (ImageButton) actionBar.getCustomView().findViewById(R.id.btnActionBack);
		    btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if( ACT.checkTapTime() == true)
							return;

						if( tapFlag == true)
							return;

						setTapFlag();
						debug2("", "++++++++pop2");
						popFunction();
						ACT.popFragment();
					}
			});

	        try{
	        	TextView text = (TextView) actionBar.getCustomView().findViewById(R.id.title);
		    	// mEntryAnswer is read as a flat list of pairs: question name, then answer. At
		    	// length 2 to 4 the first pair is used (indices 0 and 1). At length 5 or more the
		    	// second pair is used (indices 2 and 3).
		    	if( SharedData.mEntryAnswer.length() >= 2){
			        int idx2 = 1;
			        String qName = SharedData.mEntryAnswer.getString(idx2 - 1);
			        String ans = SharedData.mEntryAnswer.getString(idx2 + 0);
			        if( SharedData.mEntryAnswer.length() > 4){
				        idx2 = 3;
				        qName = SharedData.mEntryAnswer.getString(idx2 - 1);
				        ans = SharedData.mEntryAnswer.getString(idx2 + 0);
			        }

			        int qCount = 0;
			        // If the question is missing, getJSONObject throws. The catch below then
			        // leaves the title unchanged.
			        JSONObject quesObj = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(qName);
			        if( quesObj.has("choice") && !quesObj.isNull("choice")){
			        	JSONArray new_answers = quesObj.getJSONArray("choice");
			        	qCount = new_answers.length();
			        	// An answer that matches a choice is replaced by its 1-based position. For
			        	// example, choices ["A","B","C"] with answer "B" give "2". An answer with
			        	// no match keeps its text.
			        	for( int j=0; j<new_answers.length(); j++){
			        		String choice = new_answers.getString(j);
			        		if( choice != null){
			        			if( choice.equals(ans)){
			        				ans = Integer.toString(j + 1);
			        				break;
			        			}
			        		}
			        	}
			        }

			        // For these types, "%" in the template becomes the upper-cased question name
			        // and "$" becomes the answer. A STAR answer uses the comment title instead.
			        if( type == 3 || type == 6 || type == 4){
			        	debug2("", "title? = "+qName+","+SharedData.mEntryAnswer.length());
			        	if( ans.toUpperCase().equals("STAR")){
			        		text.setText( getText(R.string.player_title_comment2).toString());
			        	}else{
			        		String title = getText(R.string.player_title_aggregated2).toString();
			        		title = title.replace("%", qName.toUpperCase()).replace("$", ans);
			        		text.setText( title);
			        	}
			        }else if( type == 2){
			        	// Any other text here makes parseInt throw NumberFormatException, and the
			        	// catch leaves the title as it was.
			        	if( ans.equals("") || ans.equals("NA")){
			        		text.setText( getText(R.string.player_title_aggregated4).toString());
			        	}else{
			        		int val = Integer.parseInt(ans);
			        		// When a question has no choices, qCount stays 0, so every positive
			        		// value takes this branch.
			        		if( val > qCount){
			        			text.setText( getText(R.string.player_title_aggregated4).toString());
			        		}else{
				        		String title = "";
				        		// With CardTypeEX 0, only the last digit is shown. For example, 12
				        		// shows as "2".
				        		if( ACT.GetCardTypeEX() == 0)
				        			title = getText(R.string.player_title_aggregated3).toString().replace("%", Integer.toString(val % 10));
				        		else
				        			title = getText(R.string.player_title_aggregated3).toString().replace("%", Integer.toString(val));
				        		text.setText( title);
			        		}
			        	}
			        }
		    	}else{
			        // With fewer than two entries, only the question name is used. An empty array
			        // throws here, and the title is left unchanged.
			        String qName = SharedData.mEntryAnswer.getString(0);
			        if( layoutId == R.layout.fragment_player_comment_list){
			        	if( qName.toUpperCase().equals("STAR")){
			        		text.setText( getText(R.string.player_title_comment2).toString());
			        	}else{
			        		String title = getText(R.string.player_title_comment).toString();
			        		title = title.replace("%", qName.toUpperCase());
			        		text.setText( title);
			        	}
			    	}else{
			        	text.setText( getText(R.string.player_title_aggregated1).toString().replace("%", qName.toUpperCase()));
			    	}
		    	}
		    	actionBar.getCustomView().invalidate();
	        }catch(Exception e){}
	    }else if( layoutId == R.layout.fragment_player_big_icon){
		    View view;
	    	if(ResponUtil.checkValidUntil(SharedData.mAttendEntity) == true){
	    		view = ACT.getLayoutInflater().inflate(R.layout.actionbar_player_live, null);
	    	}else{
	    		view = ACT.getLayoutInflater().inflate(R.layout.actionbar_player_replay, null);
	    	}
	    	actionBar.setCustomView(view);
	    	Toolbar parent = (Toolbar) view.getParent();
	    	parent.setPadding(0, 0, 0, 0);
	    	parent.setContentInsetsAbsolute(0, 0);

		    ImageButton btn = (ImageButton) actionBar.getCustomView().findViewById(R.id.btnActionBack);
		    btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if( ACT.checkTapTime() == true)
							return;

						if( tapFlag == true)
							return;

						setTapFlag();
						debug2("", "++++++++pop6");
						popFunction();
						ACT.popFragment3();
					}
			});
	    	ACT.invalidateOptionsMenu();
	    }else if( layoutId == R.layout.fragment_player_answers || layoutId == R.layout.fragment_player_answers_type2 || layoutId == R.layout.fragment_player_answers_type3_multi ){
	    	debug2("", "player2");
	    	debug("setActionBar answers   stack="+SharedData.mEntryAnswer.length());
	    	if( type == 2){
			    ACT.invalidateOptionsMenu();
	    	}
	    }
	}

	/**
	 * This redraws only the title text, for the aggregated, comment-list and multi layouts. It
	 * uses the action bar of whatever activity is attached, and returns when there is none.
	 */
	public void setActionBar_TITLE() {
	    View label = null;
	    int resId = actionBarLayoutID;

	    ActionBar actionBar = null;
	    try{
	        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
	        if( activity == null)
	        	return;
	        actionBar = activity.getSupportActionBar();
	    }catch(Exception e){
	    }
		if( actionBar == null)
			return;

		int type = ACT.GetCardType();
	    debug2("" , "mode2="+ACT.getViewMode()+",resID="+resId+",player=2131427448,2131427460,2131427449,2131427457");
	    if( (layoutId == R.layout.fragment_player_aggregated) || (layoutId == R.layout.fragment_player_comment_list) || (layoutId == R.layout.fragment_player_multi)){
	        try{
	        	label = actionBar.getCustomView().findViewById(R.id.title);
		    	TextView text = (TextView)label;
		    	debug2("", "stack..."+SharedData.mEntryAnswer.length());
		    	// The pair thresholds here are two higher than in setActionBar. At length 4 to 6
		    	// the first pair is used. At length 7 or more the pair at indices 2 and 3 is used.
		    	if( SharedData.mEntryAnswer.length() - 2>= 2){
			        int idx2 = 1;
			        String qName = SharedData.mEntryAnswer.getString(idx2 - 1);
			        String ans = SharedData.mEntryAnswer.getString(idx2 + 0);
			        if( SharedData.mEntryAnswer.length() - 2 > 4){
				        idx2 = 3;
				        qName = SharedData.mEntryAnswer.getString(idx2 - 1);
				        ans = SharedData.mEntryAnswer.getString(idx2 + 0);
			        }
			        int qCount = 0;
			        JSONObject quesObj = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(qName);
			        if( quesObj.has("choice") && !quesObj.isNull("choice")){
			        	JSONArray new_answers = quesObj.getJSONArray("choice");
			        	qCount = new_answers.length();

			        	for( int j=0; j<new_answers.length(); j++){
			        		String choice = new_answers.getString(j);
			        		if( choice != null){
			        			if( choice.equals(ans)){
			        				ans = Integer.toString(j + 1);
			        				break;
			        			}
			        		}
			        	}
			        }
			        // Unlike setActionBar, this branch has no STAR case. Every answer goes through
			        // the aggregated2 template.
			        if( type == 3 || type == 6 || type == 4){
			        	String title = getText(R.string.player_title_aggregated2).toString();
			        	title = title.replace("%", qName.toUpperCase()).replace("$", ans);
			        	text.setText( title);
			        }else if( type == 2){
			        	if( ans.equals("") || ans.equals("NA")){
			        		text.setText( getText(R.string.player_title_aggregated4).toString());
			        	}else{
			        		int val = Integer.parseInt(ans);
			        		if( val > qCount){
			        			text.setText( getText(R.string.player_title_aggregated4).toString());
			        		}else{
				        		String title = "";
				        		if( ACT.GetCardTypeEX() == 0)
				        			title = getText(R.string.player_title_aggregated3).toString().replace("%", Integer.toString(val % 10));
				        		else
				        			title = getText(R.string.player_title_aggregated3).toString().replace("%", Integer.toString(val));
				        		text.setText( title);
			        		}
			        	}
			        }
		    	}else{
			        String qName = SharedData.mEntryAnswer.getString(0);
			        debug2("", "qName = "+qName);
			        if( layoutId == R.layout.fragment_player_comment_list){
			        	if( qName.toUpperCase().equals("STAR")){
			        		text.setText( getText(R.string.player_title_comment2).toString());
			        	}else{
			        		String title = getText(R.string.player_title_comment).toString();
			        		title = title.replace("%", qName.toUpperCase());
			        		text.setText( title);
			        	}
			    	}else{
			        	text.setText( getText(R.string.player_title_aggregated1).toString().replace("%", qName.toUpperCase()));
			    	}
		    	}
		    	actionBar.getCustomView().invalidate();
	        }catch(Exception e){}
	    }
	}

	public void refreshView(){
		debug("refreshView "+ACT.getViewMode());
		// Only view mode 0 is refreshed. Other modes keep their current bar and content.
		if( ACT.getViewMode() != 0)
			return;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				setActionBar( layoutId);

		        // The default entry animation is a scale. Types 3, 6 and 4 slide in along x
		        // instead.
		        Animation anim = AnimationUtils.loadAnimation(ACT, R.anim.scalein_xy);
		    	int type = ACT.GetCardType();
		        if( type == 3){
		        	anim = AnimationUtils.loadAnimation(ACT, R.anim.transin_x );
		        }else if( type == 6){
		        	anim = AnimationUtils.loadAnimation(ACT, R.anim.transin_x );
		        }else if( type == 4){
		        	anim = AnimationUtils.loadAnimation(ACT, R.anim.transin_x );
		        }

				// The animation is started before the window is made visible, so it plays from its
				// first frame once the window is shown.
				contentWindow.startAnimation( anim);
				contentWindow.setVisibility(View.VISIBLE);

				if( layoutId == R.layout.fragment_player){   //プレイヤー画面の場合のみ
					debug("refreshView fragment_player");
					if(!ACT.isAdminPlayer()){
						TextView msg = (TextView)rootView.findViewById( R.id.forbidden_message);
						if( msg != null){
							if( ACT.countForbidden() > 0)
								msg.setVisibility(View.VISIBLE);
							else
								msg.setVisibility(View.GONE);
						}
					}
				}

				PlayerButtonArrowView playArrows = (PlayerButtonArrowView)rootView.findViewById( R.id.play_arrows);
				if( playArrows != null){
					playArrows.setVisibility(View.VISIBLE);
					playArrows.startAnimation();
				}
			}
		});
	}

	/**
	 * Updates star state for the given answer, or for every answer row when answerId is null or
	 * empty. The path taken depends on the layout this fragment shows. Every exception is
	 * swallowed.
	 */
	public void refreshStar(String answerId) {
		debug( "refreshStar" + " answerId=" + answerId + " res=" + Integer.toString(layoutId, 16) );
		try {	
			if (layoutId == R.layout.fragment_player || 
				layoutId == R.layout.fragment_player_comment_list) {
				// In fragment_player, only type 2 cards hold their answers as rows in liveContent.
				// The comment list layout always does.
				if (ACT.GetCardType() == 2 || layoutId == R.layout.fragment_player_comment_list) {
					LinearLayout parent = (LinearLayout)rootView.findViewById(R.id.liveContent);
					if (parent != null) {
						int childCount = parent.getChildCount();
						for (int i=0; i<childCount; i++) {
							try {
							    View c = parent.getChildAt(i);
							    if (c.getTag() != null) {
							    	String tagId = (String)c.getTag();
							    	// A tag that is not a String, or is not numeric, throws here.
							    	// The per-child catch skips only that child, and the loop goes
							    	// on to the next one.
							    	if (tagId != null && tagId.length() > 0 && Integer.parseInt(tagId) >= 0) {
							    		if (answerId != null && answerId.length() > 0) {
							    			if (tagId.equals(answerId)) {
										    	ACT.getGrantStarOnAnswer(answerId);									    	
										    	refreshStarOnAnswerWindow(c);
									    		// Answer IDs are taken as unique in the list, so the
									    		// refresh stops at the first child whose tag
									    		// matches.
									    		break;
							    			}
							    		 } else {
									    	// 回答IDの指定が無い場合は全件を更新する
									    	ACT.getGrantStarOnAnswer(answerId);									    	
									    	refreshStarOnAnswerWindow(c);
							    		 }
							    	}
							    }
							} catch (Exception ex) {
							}
						}
					}
				}
			} else if (layoutId == R.layout.fragment_player_big_icon) {
				refreshStarControlOnAnswer(answerId);
			} else if (layoutId == R.layout.fragment_player_answers ||
					   layoutId == R.layout.fragment_player_answers_type2 ||
					   layoutId == R.layout.fragment_player_answers_type3_multi) {
				refreshStarControlOnAnswer(answerId);
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Sets the hidden (forbidden) look of answers for the current card type and layout. For
	 * fragment_player_type3, only the area of questionName is checked. Every exception is
	 * swallowed.
	 */
	public void refreshForbidden(String questionName, String answerId) {
		debug("refreshForbidden res=" + Integer.toString(layoutId, 16) );
		try {
			int cardType = ACT.GetCardType();
			if (layoutId == R.layout.fragment_player || 
				layoutId == R.layout.fragment_player_comment_list) {
				if (cardType == 2 || layoutId == R.layout.fragment_player_comment_list) {
					LinearLayout parent = (LinearLayout)rootView.findViewById(R.id.liveContent);
					if (parent != null) {
						int childCount = parent.getChildCount();
						
						for (int i=0; i<childCount; i++) {
							try {
								View chldView = parent.getChildAt(i);
							    // Here the tag on each row is the answer ID itself.
							    if ( layoutId == R.layout.fragment_player ) {  // 子ビューのタグが回答ID
								    if (chldView.getTag() != null) {
								    	String tagId = (String)chldView.getTag();
								    	if (tagId != null && tagId.length() > 0 && Integer.parseInt(tagId) >= 0) {
											refreshForbiddenOnCommentListWindow(chldView, questionName, tagId, cardType);
								    	}
								    }
							    } else {  // 回答IDはユーザーデータのJSONに入っている
							        // In the comment list, rows without both the user data tag and
							        // the question name tag are skipped.
							        JSONObject jso = (JSONObject)chldView.getTag(R.id.TAG_USER_DATA);
							    	String qname = (String)chldView.getTag(R.id.TAG_QUESTION_NAME);
							    	
							        if (jso != null && qname != null) {
							        	String tagId = ResponUtil.getJsonStringByName(jso, "answerid");
										if (tagId != null && tagId.length() > 0 && Integer.parseInt(tagId) >= 0) {
											refreshForbiddenOnCommentListWindow(chldView, questionName, tagId, cardType);
										}
							        }
							    }
							} catch (Exception ex) {
							}
						}
					}
				}
			} else if (layoutId == R.layout.fragment_player_type3) {
				// The area ID is looked up by name, e.g. "q1" gives "q1_area". getIdentifier
				// returns 0 when no such ID exists, and then nothing changes.
				int id = ACT.getResources().getIdentifier(questionName + "_area", "id", ACT.getPackageName());
				if (id != 0) {
				     FrameLayout area = (FrameLayout)rootView.findViewById(id);
				     if (area != null) {
						  JSONObject jso = (JSONObject)area.getTag(R.id.TAG_USER_DATA);
					      if (jso != null) {
					           String answerId2 = ResponUtil.getJsonStringByName(jso, "answerid");
					      	   
					           if (answerId2 != null && answerId2.length() > 0 && Integer.parseInt(answerId2) >= 0) {
				 			    	if (ACT.checkForbidden(questionName, ResponUtil.getJsonStringByName(jso, "answerid"))) {
					        		    area.setBackgroundResource(R.drawable.player_entity_forbidden_bg);
				 			    	} else {
				 			    		area.setBackgroundResource(R.drawable.player_entity_bg);
				 			    	}
					        	}
					      }
				     }
				}
			} else if (layoutId == R.layout.fragment_player_big_icon) {
				// Only card types 2, 3, 4 and 6 are handled. Any other type leaves the view as it
				// is.
				if (cardType == 2) {
					refreshForbiddenOnAnswerWindowType2(questionName, answerId);
				} else 
				if (cardType == 3 || cardType == 6 || cardType == 4) {
					refreshForbiddenOnAnswerWindowType3(questionName, answerId);
				}
			} else if (layoutId == R.layout.fragment_player_answers ||
					   layoutId == R.layout.fragment_player_answers_type2 ||
					   layoutId == R.layout.fragment_player_answers_type3_multi) {
				if (cardType == 2) {
					refreshForbiddenOnAnswerWindowType2(questionName, answerId);
				} else 
				if (cardType == 3 || cardType == 6 || cardType == 4) {
					refreshForbiddenOnAnswerWindowType3(questionName, answerId);
				}
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Styles one comment row as hidden or visible. A null question name or answer ID returns with
	 * nothing changed. If the row has no comment view, the exception is printed and none of the
	 * row is updated.
	 */
	public void refreshForbiddenOnCommentListWindow(View rv, String questionName, String answerId, int cardType) {
		if (questionName == null || answerId == null) return;
		try {
			debug("refreshForbiddenOnCommentListWindow qname=" + questionName + " answerId=" + answerId);
			LinearLayout commentWindow = (LinearLayout)rv.findViewById(R.id.comment);
			TextView textWindow = (TextView)rv.findViewById(R.id.answer);
			TextView answerWindow = (TextView)rv.findViewById(R.id.answer_id);
			ImageView breathWindow = (ImageView)rv.findViewById(R.id.breath);

			boolean forbidden = false;
			// Types 3, 4 and 6 check only the given question.
			if (cardType == 3 || cardType == 6 || cardType == 4) {
				if (ACT.checkForbidden(questionName, answerId)) {
					forbidden = true;
				}
			} else if (cardType == 2) {
				// A type 2 card counts as hidden when its answer is hidden under either q1 or q2,
				// whatever questionName was passed.
				if (ACT.checkForbidden("q1", answerId) || ACT.checkForbidden("q2", answerId)) {
					forbidden = true;
				}
			}
			
			// Detaches the old background drawable from this view before it is replaced. The same
			// step is repeated for each view below.
			commentWindow.getBackground().setCallback(null);
			if (forbidden) {
				commentWindow.setBackgroundResource(R.drawable.player_entity_forbidden_bg);
			} else {
				commentWindow.setBackgroundResource(R.drawable.player_entity_bg);
			}
			
			if (textWindow != null) {
  			    textWindow.getBackground().setCallback(null);
  			    if (forbidden) {
  			    	textWindow.setBackgroundResource(R.drawable.default_border_bottom_hidden);
  			    } else {
  			    	textWindow.setBackgroundResource(R.drawable.default_border_bottom);
  			    }
  			    
				// Padding is converted from dp to px and rounded by adding 0.5 before the cast.
				float density = ACT.getResources().getDisplayMetrics().density;

				// setBackgroundResource replaces the view's padding with the new drawable's
				// padding, so padding is set again after it. At density 2.0 the sides get
				// (int)(12.5) = 12 px and the bottom gets (int)(25.0) = 25 px.
				textWindow.setPadding((int)(6 * density + 0.5f),
								      (int)(6 * density + 0.5f),
								      (int)(6 * density + 0.5f),
								      (int)((6 * density + 0.5f) * 2));
				
  			    Resources res = APP.getResources();
  			    if (forbidden) {
  			    	// Dark mode changes only the hidden colours. Visible rows get the same colours
  			    	// in both modes.
  			    	if (checkDarkMode()) {
		      			textWindow.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
		      			TextView v = (TextView)rv.findViewById(R.id.studentId);
	      				if (v != null) v.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
		      			v =  (TextView)rv.findViewById(R.id.disp_slash);
	      				if (v != null) v.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
		      			v =  (TextView)rv.findViewById(R.id.displayName);
	      				if (v != null) v.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
		      			v =  (TextView)rv.findViewById(R.id.select_text);
	      				if (v != null) v.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
  			    	} else {
		      			textWindow.setTextColor(res.getColor(R.color.asPlayerCardTextColor));
		      			TextView v =  (TextView)rv.findViewById(R.id.studentId);
	      				if (v != null) v.setTextColor(res.getColor(R.color.asPlayerIDTextColor));
		      			v =  (TextView)rv.findViewById(R.id.disp_slash);
	      				if (v != null) v.setTextColor(res.getColor(R.color.asPlayerIDTextColor));
		      			v =  (TextView)rv.findViewById(R.id.displayName);
	      				if (v != null) v.setTextColor(res.getColor(R.color.asPlayerIDTextColor));
		      			v =  (TextView)rv.findViewById(R.id.select_text);
	      				if (v != null) v.setTextColor(res.getColor(R.color.asPlayerCardTextColor));
  			    	}
  			    } else {
  			    	textWindow.setTextColor(res.getColor(R.color.asPlayerCardTextColor));
  			    	TextView v =  (TextView)rv.findViewById(R.id.studentId);
      				if (v != null) v.setTextColor(res.getColor(R.color.asPlayerIDTextColor));
	      			v =  (TextView)rv.findViewById(R.id.disp_slash);
      				if (v != null) v.setTextColor(res.getColor(R.color.asPlayerIDTextColor));
	      			v =  (TextView)rv.findViewById(R.id.displayName);
      				if (v != null) v.setTextColor(res.getColor(R.color.asPlayerIDTextColor));
	      			v =  (TextView)rv.findViewById(R.id.select_text);
      				if (v != null) v.setTextColor(res.getColor(R.color.asPlayerCardTextColor));
  			    }
			}
			
			if (answerWindow != null) {
				answerWindow.getBackground().setCallback(null);
				if (forbidden) {
					answerWindow.setBackgroundResource(R.drawable.yellow_border_bottom_hidden);
				} else {
					answerWindow.setBackgroundResource(R.drawable.yellow_border_bottom);
				}
			}

			if (breathWindow != null) {
				breathWindow.getDrawable().setCallback(null);
				 if (forbidden) {
					 breathWindow.setImageResource(R.drawable.p_triangle_comment_close);
				 } else {		    	
					 breathWindow.setImageResource(R.drawable.p_triangle_comment_other);
				 }
				breathWindow.invalidate();
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Styles the single answer window of a type 2 card. A null question name or answer ID returns
	 * with nothing changed.
	 */
	public void refreshForbiddenOnAnswerWindowType2(String questionName, String answerId) {
		if (questionName == null || answerId == null) return;
		try {
			debug("refreshForbiddenOnAnswerWindowType2" + " answerId=" + answerId);
			LinearLayout answerWindow = (LinearLayout)rootView.findViewById(R.id.content);
			TextView cardWindow = (TextView)rootView.findViewById(R.id.answer_id);
			LinearLayout q2w = (LinearLayout)rootView.findViewById(R.id.q2);
			
			boolean forbidden = false;
			
			if (ACT.checkForbidden("q1", answerId) || ACT.checkForbidden("q2", answerId)) {
				forbidden = true;
			}
			
			debug("refreshForbiddenOnAnswerWindowType2" + " forbidden=" + forbidden);

			// If the content view or its background is missing, the outer catch ends the refresh
			// before any colour is set.
			answerWindow.getBackground().setCallback(null);
			if (forbidden) {
				answerWindow.setBackgroundResource(R.drawable.player_entity_forbidden_bg);

	  			Resources res = APP.getResources();
				try {
					TextView v = (TextView)rootView.findViewById(R.id.answer);
					if (v != null) v.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
					// Tries q1_text through q10_text. IDs that this layout does not contain find
					// no view and are skipped by the null check.
					for (int iq=0; iq<10; iq++) {
						int id = ACT.getResources().getIdentifier("q"+(iq+1)+"_text", "id", ACT.getPackageName());
				        TextView t = (TextView)rootView.findViewById(id);
						if (t != null) t.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
					}
	      			v =  (TextView)rootView.findViewById(R.id.select_text);
	      			if (v != null) v.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
					v =  (TextView)rootView.findViewById(R.id.studentId);
	      			if (v != null) v.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
					v =  (TextView)rootView.findViewById(R.id.disp_slash);
	      			if (v != null) v.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
					v =  (TextView)rootView.findViewById(R.id.displayName);
	      			if (v != null) v.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
				} catch (Exception ex) {
				}

			} else {
				answerWindow.setBackgroundResource(R.drawable.player_entity_bg);

	  			Resources res = APP.getResources();
				try {
					TextView v = (TextView)rootView.findViewById(R.id.answer);
					if (v != null) v.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
					for (int iq=0; iq<10; iq++) {
						int id = ACT.getResources().getIdentifier("q"+(iq+1)+"_text", "id", ACT.getPackageName());
				        TextView t = (TextView)rootView.findViewById(id);
						if (t != null) t.setTextColor(res.getColor(R.color.asPlayerCardTextColor));
					}
	      			v =  (TextView)rootView.findViewById(R.id.select_text);
	      			if (v != null) v.setTextColor(res.getColor(R.color.asPlayerIDTextColor));

					v =  (TextView)rootView.findViewById(R.id.studentId);
	      			if (v != null) v.setTextColor(res.getColor(R.color.asPlayerIDTextColor));
					v =  (TextView)rootView.findViewById(R.id.disp_slash);
	      			if (v != null) v.setTextColor(res.getColor(R.color.asPlayerIDTextColor));
					v =  (TextView)rootView.findViewById(R.id.displayName);
	      			if (v != null) v.setTextColor(res.getColor(R.color.asPlayerIDTextColor));
				} catch (Exception ex) {
				}

			}
			debug("refreshForbiddenOnAnswerWindowType2 DEB3");
			// q2w exists only in some layouts, so its background is set only when it is found.
			if (q2w != null) {
  			    Resources res = APP.getResources();
				if (forbidden) {
					q2w.setBackgroundColor(res.getColor(R.color.asPlayerCellBGColor));
				} else {
					q2w.setBackgroundColor(res.getColor(R.color.asPlayerCardColor));
				}
			}
			
			if (cardWindow != null) {
				cardWindow.getBackground().setCallback(null);
				if (forbidden) {
					cardWindow.setBackgroundResource(R.drawable.yellow_border_bottom_hidden);
				} else {
					cardWindow.setBackgroundResource(R.drawable.yellow_border_bottom);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Paints the card for the forbidden or normal state, recolors its texts, then shows one cell
	 * per answer pair of each question. Only the last entry of SharedData.mEntryAnswer is used. If
	 * that list is empty, or any step outside the per-question loop throws, the method stops
	 * silently.
	 */
	public void refreshForbiddenOnAnswerWindowType3
    	(String questionnaireId, String answerId){
		if (questionnaireId == null || answerId == null) {
			return;
		}
		try {
			debug("refreshForbiddenOnAnswerWindow answerId=" + answerId);
			JSONObject questions =
					SharedData.mAttendEntity.getJSONObject("questions");
			//全回答結果
			JSONObject entry_ans =
				SharedData.mEntryAnswer.getJSONObject(SharedData.mEntryAnswer.length() - 1);
			//指定した回答のみの結果データ
			JSONArray anss = entry_ans.getJSONArray("answers");
			
	        //指定した回答IDビュー
	        LinearLayout content = (LinearLayout) rootView.findViewById(R.id.content);
	        LinearLayout content_top = (LinearLayout) rootView.findViewById(R.id.content_top);
	        LinearLayout content_bottom = (LinearLayout) rootView.findViewById(R.id.content_bottom);
	        TextView answer_id = (TextView) rootView.findViewById(R.id.answer_id);

	        //コンテンツ
	        if(content != null){
	        	// The old background's callback is cleared before it is replaced. A view without a
	        	// background throws here, and the outer catch then abandons the whole refresh.
	        	content.getBackground().setCallback(null);
		        if(ACT.checkForbidden(questionnaireId,answerId)){
		        	content.setBackgroundResource(R.drawable.player_entity_forbidden_bg_middle);
		        }else{
		        	content.setBackgroundResource(R.drawable.player_entity_bg_middle);
		        }
	        }
	        //コンテンツ・トップ
	        if(content_top != null){
	        	content_top.getBackground().setCallback(null);
		        if(ACT.checkForbidden(questionnaireId,answerId)){
		        	content_top.setBackgroundResource(R.drawable.player_entity_forbidden_bg_top);
		        }else{
		        	content_top.setBackgroundResource(R.drawable.player_entity_bg_top);
		        }
	        }
	        //コンテンツ・ボトム
	        if(content_bottom != null){
	        	content_bottom.getBackground().setCallback(null);
		        if(ACT.checkForbidden(questionnaireId,answerId)){
		        	content_bottom.setBackgroundResource(R.drawable.player_entity_forbidden_bg_bottom);
		        }else{
		        	content_bottom.setBackgroundResource(R.drawable.player_entity_bg_bottom);
		        }
	        }
	        //回答ID
	        if(answer_id != null){
	        	answer_id.getBackground().setCallback(null);
		        if(ACT.checkForbidden(questionnaireId,answerId)){
		        	answer_id.setBackgroundResource(R.drawable.yellow_border_bottom_hidden);
		        }else{
		        	answer_id.setBackgroundResource(R.drawable.yellow_border_bottom);
		        }
	        }
	        
	        //文字の色変更
	        if(ACT.checkForbidden(questionnaireId,answerId)){

				Resources r = APP.getResources();

	        	//メインテキストビューを取得する
	            TextView tx,tv;
				try {
		            tv = (TextView) rootView.findViewById(R.id.answer);
		            if(tv!=null){
		            	tv.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
		            }

		            // Only q1 to q10 and choices 1 to 15 are looked up by name, so texts beyond
		            // those ranges keep their color. The null checks skip names that match no
		            // view.
		            for(int j=0;j<10;j++){
		            	//質問
		            	int resId =
		            			ACT.getResources().getIdentifier
		            			("q" + (j+1) + "_text", "id", ACT.getPackageName());
		            	tx = (TextView) rootView.findViewById(resId);
		            	if(tx!=null){
		            		tx.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
		            	}
		            	//選択肢
		            	for(int l=1;l<16;l++){
			            	int resId2 =
			            			ACT.getResources().getIdentifier
			            			("q" + (j+1) + "_" + l + "_text", "id", ACT.getPackageName());
			            	tx = (TextView) rootView.findViewById(resId2);
			            	if(tx!=null){
			            		tx.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
			            	}
		            	}
		            }
				
		            tv = (TextView) rootView.findViewById(R.id.studentId);
		            if(tv!=null){
		            	tv.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
		            }
		            tv = (TextView) rootView.findViewById(R.id.disp_slash);
		            if(tv!=null){
		            	tv.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
		            }
		            tv = (TextView) rootView.findViewById(R.id.displayName);
		            if(tv!=null){
		            	tv.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
		            }
				}catch(Exception  e){}
				
	        }else{
				Resources r = APP.getResources();
	        	//メインテキストビューを取得する
	            TextView tx,tv;
				try {
					tv = (TextView) rootView.findViewById(R.id.answer);
					if(tv!=null){
						tv.setTextColor(r.getColor(R.color.asPlayerHiddenTextColor));
					}
		            
		            for(int j=0;j<10;j++){
		            	//質問
		            	int resId =
		            			ACT.getResources().getIdentifier
		            			("q" + (j+1) + "_text", "id", ACT.getPackageName());

		            	tx = (TextView) rootView.findViewById(resId);
		            	if(tx!=null){
		            		tx.setTextColor(r.getColor(R.color.asPlayerCardTextColor));
		            	}
		            	//選択肢
		            	for(int l=1;l<16;l++){

			            	int resId2 =
			            			ACT.getResources().getIdentifier
			            			("q" + (j+1) + "_" + l + "_text", "id", ACT.getPackageName());
			            	tx = (TextView) rootView.findViewById(resId2);
			            	if(tx!=null){
			            		tx.setTextColor(r.getColor(R.color.asPlayerCardTextColor));
			            	}
		            	}
		            }
		            //「選択してください」
		            tv = (TextView) rootView.findViewById(R.id.select_text);
		            if(tv!=null){
		            	tv.setTextColor(r.getColor(R.color.asPlayerIDTextColor));
		            }
		            tv = (TextView) rootView.findViewById(R.id.studentId);
		            if(tv!=null){
		            	tv.setTextColor(r.getColor(R.color.asPlayerIDTextColor));
		            }
		            tv = (TextView) rootView.findViewById(R.id.disp_slash);
		            if(tv!=null){
		            	tv.setTextColor(r.getColor(R.color.asPlayerIDTextColor));
		            }
		            tv = (TextView) rootView.findViewById(R.id.displayName);
		            if(tv!=null){
		            	tv.setTextColor(r.getColor(R.color.asPlayerIDTextColor));
		            }
				}catch(Exception  e){}
	        }

			//選択されたものをすべて取得する
			HashMap<String,String> answersk =
					new HashMap<String,String>();

			JSONArray ans1;
			if(anss != null){
				String qname = "";
				String ansval = "";

				for(int i = 0; i < anss.length(); i++){
					ans1 = anss.getJSONArray(i);

					Log.d("","ans1 = " + ans1);
							
					if(ans1 != null && ans1.length() >= 2){
						qname = ans1.getString(0);
						ansval = ans1.getString(1);
						
						if(qname != null && ansval != null){
							if(!questions.isNull(qname)){//nullでなければ
								answersk.put(qname,ansval);
							}else{
								if(ansval.equals("0")){
									answersk.put(qname,ansval);
								}
							}
						}
					}
				}

			}

			JSONArray param_list = questions.names();

			//データがあるか
			for (int k=0; k < param_list.length(); k++) {

				// Each question has its own try, so a failure on one is logged and the remaining
				// questions are still processed.
				try{
					String key = param_list.getString(k);//項目名取得
					
					if(key != null){
						JSONObject obj = questions.getJSONObject(key);//項目データ取得
						if(obj == null)continue;

						//この項目の回答データ数
						int anssperset = 0;

						// Counts the answer pairs for this question, ignoring pairs shorter than
						// two. Three pairs for q2 show the cells q2, q2_1 and q2_2, each with a
						// matching _text view.
						if(anss!=null){
							for(int i=0;i < anss.length(); i++){
								ans1 = anss.getJSONArray(i);
								
								if(ans1 != null && ans1.length() >= 2){
									String key2 =  ans1.getString(0);
									String cand = ans1.getString(1);
									
									if (key2 != null && cand != null && key2.equals(key)) {
										anssperset++;
									}

								}
							}
						}

							//アンケートの要素値がある分ループ(tr内にあるtdのid)
							for(int yy = 0; yy < anssperset; yy++){
								
								int resId = 0;
								if(yy == 0){
									resId =
											ACT.getResources().getIdentifier
											(key,
											"id", ACT.getPackageName());
								}else{
									resId =
											ACT.getResources().getIdentifier
											(key + "_" + (yy),
											"id", ACT.getPackageName());//q1_1,q1_2,...に対応するresId
								}
								
								if(resId != 0){
									LinearLayout cell = (LinearLayout) rootView.findViewById(resId);
									//セルの表示
									if(cell != null){
										cell.setVisibility(LinearLayout.VISIBLE);
									}
					
									int txid = 0;
									if(yy == 0){
										txid =
												ACT.getResources().getIdentifier
												(key + "_text",
												"id", ACT.getPackageName());//q[1-max]_textに対応するresId
									}else{
										txid =
												ACT.getResources().getIdentifier
												(key + "_" + (yy)  + "_text",
												"id", ACT.getPackageName());//q[1-max]_[1-max]_textに対応するresId
									}
									if(txid != 0){
										TextView text = null;
										text = (TextView) rootView.findViewById(txid);
										if(text != null ){
											// Cells of other questions are colored by their own
											// forbidden state for this entry's answerid. Cells of
											// questionnaireId keep their background, and nothing
											// is recolored when the text view is missing.
											if(!key.equals(questionnaireId)){
												
												Resources r = APP.getResources();
												
												if(ACT.checkForbidden(key,ResponUtil.getJsonStringByName(entry_ans,"answerid"))){
													cell.setBackgroundColor(r.getColor(R.color.asPlayerCellBGColor));
												}else{
													cell.setBackgroundColor(r.getColor(R.color.asPlayerCardColor));
												}
												
											}
										}
									}
								}
							}//要素ループ　終わり
					}
			         } catch(Exception  e){
			         	debug("questions error[" + k +"] e=" + e);
				     }//データループ終わり
			     }//データループ

		}catch(Exception e){

		}
	}

	public void refreshStarOnAnswerWindow(View baloonview){
		
		try {

			// The balloon's tag must hold the answer id as a String. Any other tag type throws and
			// the whole refresh is skipped.
			String answerId = (String) baloonview.getTag();

			if(answerId != null){
				debug("refreshStarOnAnswerWindow answerId=" + answerId);
				// スター数とスターアイコン
				TextView starnum = (TextView) baloonview.findViewById(R.id.star_num);
				ImageView staricon = (ImageView) baloonview.findViewById(R.id.star);

				if (starnum != null) {

					// Text that is not a number counts as 0, so the first refresh animates from 0
					// whenever the real count is not 0.
					int before_count = 0;
					if (starnum.getText() != null) {
						try {
							before_count = Integer.parseInt(starnum.getText().toString());
						} catch (Exception ex) {
							before_count = 0;
						}
					}

					int gstar = ACT.getGrantStarOnAnswer(answerId);
					int my_gstar = 0;
					String numstar = Integer.toString(gstar);
					
					starnum.setText(numstar);

					if( before_count != gstar){
						animCountUpDown(before_count,gstar,starnum,70);
					}
					
					// Color rule: the "My" color when the user has given stars, color2 when only
					// others have, and the base color when there are none. Without a star icon,
					// my_gstar stays 0 and color2 is used.
					if (gstar > 0) {
						if(staricon != null){
							my_gstar = ACT.getMyGrantStarOnAnswer(answerId);
						}

						Resources r = APP.getResources();
						if(my_gstar > 0){
							starnum.setTextColor(r.getColor(R.color.asPlayerStarTextColorMy));
						}else{
							starnum.setTextColor(
									r.getColor(R.color.asPlayerStarTextColor2));
						}
					}else{
						starnum.setTextColor(
								APP.getResources().getColor(R.color.asPlayerStarTextColor));
					}
				}

				if(staricon != null){

					//答えに対して自分が付けたスター数
					int my_gstar2 = ACT.getMyGrantStarOnAnswer(answerId);

					// A star view without a drawable throws here, and the catch skips the icon
					// change and its animation.
					staricon.getDrawable().setCallback(null);
				
					if(my_gstar2 > 0 ){
						staricon.setImageResource(R.drawable.p_star_self_onbaloon);
					}else{
						staricon.setImageResource(R.drawable.p_star_other_onbaloon);
					}
					Animation record_anim = AnimationUtils.loadAnimation(ACT,R.anim.scalein_xy_star);
					record_anim.setDuration(100);
					record_anim.setFillAfter(false);
					record_anim.setFillEnabled(false);
					staricon.startAnimation(record_anim);
					
				}

			}

		} catch (Exception e) {

		}

	}

	/**
	 * Updates the star control only when its JSONObject tag carries the same answerid. Any other
	 * answer id just logs.
	 */
	public void refreshStarControlOnAnswer(String answerId){

		TextView starnum = null;
		ImageView staricon = null;

		try {
				debug("refreshStarControlOnAnswer answerId="
					+ answerId +" res=" + Integer.toString(layoutId,16));
	    	
				View sv = rootView.findViewById(R.id.starControl);
				if(sv!=null){
					debug("refreshStarControlOnAnswer DEB1");
					JSONObject tag = (JSONObject)sv.getTag();
	
					String anid = ResponUtil.getJsonStringByName(tag,"answerid");
	
					starnum = (TextView) rootView.findViewById(R.id.star_num);
					staricon = (ImageView) rootView.findViewById(R.id.star);
	
					ImageView star1 = (ImageView) rootView.findViewById(R.id.star1);
					ImageView star2 = (ImageView) rootView.findViewById(R.id.star2);
					ImageView star3 = (ImageView) rootView.findViewById(R.id.star3);
	
					if(starnum != null){
						debug("refreshStarControlOnAnswer DEB2");
						ArrayList<ImageView> stars = new ArrayList<ImageView>();
						stars.add(star3);
						stars.add(star2);
						stars.add(star1);
	
						if(answerId != null && anid != null){
							debug("refreshStarControlOnAnswer DEB3");
							if(answerId.equals(anid)){
	
								debug("refreshStarControlOnAnswer DEB4");
	
								int before_count = 0;
								if (starnum.getText() != null) {
									try {
										before_count = Integer.parseInt(starnum.getText().toString());
									} catch (Exception ex) {
										before_count = 0;
									}
								}
	
								int gstar = ACT.getGrantStarOnAnswer(answerId);
								String numstar = Integer.toString(gstar);
								
								starnum.setText(numstar);
	
								if( before_count != gstar){
									animCountUpDown(before_count,gstar,starnum,70);
								}
	
								if(staricon != null){
	
									//答えに対して自分が付けたスター数
									int my_gstar2 = ACT.getMyGrantStarOnAnswer(answerId);
	
									staricon.getDrawable().setCallback(null);
								
									if(my_gstar2 > 0 ){
										staricon.setImageResource(R.drawable.p_star_self_onbaloon);
									}else{
										staricon.setImageResource(R.drawable.p_star_other_onbaloon);
									}
	
									Animation record_anim = AnimationUtils.loadAnimation(ACT,R.anim.scalein_xy_star);
									record_anim.setDuration(100);
									record_anim.setFillAfter(false);
									record_anim.setFillEnabled(false);
									staricon.startAnimation(record_anim);
	
									if(gstar > 0){
	
										Resources r = APP.getResources();
	
										if(my_gstar2 > 0){
											starnum.setTextColor(r.getColor(R.color.asPlayerStarTextColorMy));
										}else{
											starnum.setTextColor(
													r.getColor(R.color.asPlayerStarTextColor2));
										}
	
									}else{
										starnum.setTextColor(
												APP.getResources().getColor(R.color.asPlayerStarTextColor));
									}
	
								}
							}
	
							int total = ACT.getMyStarTotal();
			 				debug("refreshStarControlOnAnswer star=" + ACT.getMyStarGrant() + "/" + total);
							debug("refreshStarControlOnAnswer DEB5");
						}
					}
				}
    	} catch(Exception  e){
    		debug("refreshStarControlOnAnswer error e=" + e);
    	}
	}
	
	
    //拡大縮小
    public void animPieGraph(float start,float end,final PieGraph pie,long time){
    	
		try {
			ValueAnimator anim = ValueAnimator.ofFloat(start, end);

			anim.setDuration(time);

			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {

	                float vall = (Float) ((ValueAnimator) animation).getAnimatedValue();

					pie.setScaleX(vall);
					pie.setScaleY(vall);

	                // The last frame always delivers exactly end. So a shrink that ends at 0 or
	                // below hides the graph once it finishes, while a grow never hides it.
	                if(end == vall){
	                	if(vall <= 0){
	                		pie.setVisibility(PieGraph.INVISIBLE);
	                	}
	                }

	                pie.invalidate();
				}
			});
			anim.start();
		} catch (Exception e) {
			debug("setBarGraph error=" + e);
		}
    	
    }
    
    /**
     * width2 is the full bar width. Progress 1 leaves no right padding, so the bar is shown full.
     */
    public void animBarGraph(float start,float end,final View baloon,final View bar,final int width2,long time){
    	
		try {
			ValueAnimator anim = ValueAnimator.ofFloat(start, end);

			anim.setDuration(time);

			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					try {

		                float vall = (Float) ((ValueAnimator) animation).getAnimatedValue();

		                // Progress below 0.08 snaps to 0, so very short bars show as empty. The
		                // right padding is the unfilled part: with width2 200, a value of 0.5
		                // leaves padding 100, and 0.05 gives the full 200.
		                if(vall < 0.08f)
		                	vall = 0.0f;
	
						bar.setPadding(bar.getPaddingLeft(), bar.getPaddingTop(), 
									(int)(width2 * (1 - vall)), bar.getPaddingBottom());

						bar.invalidate();

					} catch (Exception e) {

					}
				}
			});
			anim.start();
		} catch (Exception e) {
			debug("setBarGraph error=" + e);
		}
    	
    }
    
    //バーのアルファ変化用
    public void animAlphaBarGraph(float start,float end,final ImageView bar,long time,long sttime,int repeat){
    	
		try {
			ValueAnimator anim = ValueAnimator.ofFloat(start, end);

			anim.setDuration(time);
			anim.setStartDelay(sttime);
			anim.setRepeatCount(repeat);

			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					try {
		                float vall = (Float) ((ValueAnimator) animation).getAnimatedValue();
			
						// Negative values use their magnitude, so a range of -1 to 1 fades out and
						// back in (alpha 1, then 0, then 1). A repeat count repeats that whole
						// cycle, and ValueAnimator.INFINITE loops it.
						if(vall < 0.0f){
							bar.setAlpha(-vall);
						}else{
							bar.setAlpha(vall);
						}

						bar.invalidate();

					} catch (Exception e) {

					}
				}
			});
			anim.start();
		} catch (Exception e) {
			debug("animAlphaBarGraph error=" + e);
		}
    }
    
    //円グラフ要素のアルファ変化用
    public void animAlphaPieGraph(float sttime,float edtime,final PieGraph pieg,final PieSlice pie,long time,long startdlal,int repeat){
    	
		try {
			ValueAnimator anim = ValueAnimator.ofFloat(sttime, edtime);

			anim.setDuration(time);
			anim.setStartDelay(startdlal);
			anim.setRepeatCount(repeat);

			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					try {
		                float vall = (Float) ((ValueAnimator) animation).getAnimatedValue();
			
						if(vall < 0.0f){
							pie.setAlpha(-vall);
						}else{
							pie.setAlpha(vall);
						}

						pieg.invalidate();

					} catch (Exception e) {

					}
				}
			});
			anim.start();
		} catch (Exception e) {
			debug("animAlphaBarGraph error=" + e);
		}
    }
    
    //ウィンドウの出現アニメーション
    public void animWinScakeInY(float start,float end,final View win,final int height,final long time){
    	
		try {
			ValueAnimator anim = ValueAnimator.ofFloat(start, end);

			anim.setDuration(time);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());

			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					try {
		                float vall = (Float) ((ValueAnimator) animation).getAnimatedValue();
						
		                win.setPivotX(0f);
		                win.setPivotY(0f);
		                
		                //まずは0.0-0.5
		                if(vall < 1.0f){
			                win.setScaleX(vall);
			                vall = vall * 0.5f;
			                win.setScaleY(vall);

			                //高さ
	            			((LinearLayout.LayoutParams) win.getLayoutParams()).height = (int) (height * vall);
	 		                win.requestLayout();

	 		           }else{
	 		                vall = vall - 1.0f;
	 		                vall = (vall * 0.5f)+ 0.5f ;

	 		                win.setScaleX(1.0f);
			                win.setScaleY(vall);

	 		                 //高さ
	            			((LinearLayout.LayoutParams) win.getLayoutParams()).height = (int) (height * vall);
	 		                win.requestLayout();
	 		          }
		                
		                win.setVisibility(LinearLayout.VISIBLE);

		                win.invalidate();

					} catch (Exception e) {

					}
				}
			});

            // The window is collapsed and GONE before the first frame, and every frame makes it
            // VISIBLE again. The cast below needs a LinearLayout parent. With any other parent it
            // throws before anim.start, so no animation runs and only the error is logged.
            win.setScaleX(0.0f);
            win.setScaleY(0.0f);
            //高さ
			((LinearLayout.LayoutParams) win.getLayoutParams()).height = 0;
            win.requestLayout();

          //初期は非表示
            win.setVisibility(LinearLayout.GONE);

			anim.start();

		} catch (Exception e) {
			debug("animWinScakeInY error=" + e);
		}
    	
    }
    //カウントアップダウン用
    public void animCountUpDown(int s,final int l,final TextView txt,final long ti){
    	
		try {
          //アニメーションのセット
  		final AnimationSet star_out_anim = new AnimationSet(true);

		// Count-up animations are used only when the old value is lower. An equal or higher value
		// uses the count-down set.
		Animation record_anim = AnimationUtils.loadAnimation(ACT,(s<l) ? R.anim.countup_out_star : R.anim.countdown_out_star);
		Animation record_anim2 = AnimationUtils.loadAnimation(ACT,R.anim.fadeout);//フェードアウト用

		star_out_anim.setDuration(ti);
		star_out_anim.setFillAfter(true);
		star_out_anim.setFillEnabled(true);

		star_out_anim.addAnimation(record_anim);
		star_out_anim.addAnimation(record_anim2);

		txt.startAnimation(star_out_anim);
		// The old value is put back while the out-animation plays, even though callers have
		// already set the new one. The new value is shown again only in the delayed step below.
		txt.setText(Integer.toString(s));
		
		// The inner classes capture this final copy of the starting value to choose between the up
		// and down in-animations.
		final int st = s;
		star_out_anim.setAnimationListener(
			new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {

					// mHandler starts as null and must be assigned before any count animation
					// ends, or this post throws inside the listener. The 3 ms delay runs the swap
					// on a later message.
					mHandler.postDelayed(
						new Runnable(){
				            @Override
				            public void run() {
				            	txt.setVisibility(TextView.INVISIBLE);

					    		final AnimationSet star_in_anim = new AnimationSet(true);

					    		Animation record_anim = AnimationUtils.loadAnimation(ACT,(st<l) ? R.anim.countup_in_star : R.anim.countdown_in_star);

					    		record_anim.setDuration(ti);
					    		txt.startAnimation(record_anim);

				    	    	txt.setText(Integer.toString(l));
				    	    	txt.setVisibility(TextView.VISIBLE);

				            }
				        },3
				    );
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}
			}
			);

		} catch (Exception e) {
			debug("animAlphaBarGraph error=" + e);
		}
    }

	/*
	 * Shows answer cards and their bar and pie graphs. ACT and APP are static, so all instances share
	 * the same activity and app.
	 */
	/**
	 * タイプ２のグラフ表示処理
	 * @param _userdata
	 * @param animFlag
	 */
	public void nextAnswerCardType2(JSONObject _userdata, boolean animFlag) {
		try {
			debug("nextAnswerCardType2 start.");
			debug2("","nextAnswerCardType2 start.");
			
			liveUserNow = _userdata;
			// _userdata must be non-null. A null here throws before the null check and goes to the
			// catch.
			debug(_userdata.toString(4));
			if (liveUserNow != null) {

				if(SharedData.mAttendEntity.has("questions")){
					JSONObject questionsObj = SharedData.mAttendEntity.getJSONObject("questions");
					// 通常表示
					JSONArray answers1 = liveUserNow.getJSONArray("answers");
					HashMap<String,String> ansMap = new HashMap<String,String>();
					if(answers1!=null){
						
						// Each answer is a [key, value] pair, and pairs shorter than 2 are
						// skipped. A pair is kept only if its key names a non-null question, or if
						// its value is "0". A repeated key overwrites the earlier value.
						for(int i = 0; i < answers1.length(); i++){

							JSONArray one =  answers1.getJSONArray(i);
							if(one!=null && one.length() >= 2){
								
								String key = one.getString(0);
								String ans = one.getString(1);
								debug2("","answer="+i+":"+key+","+ans);
								if(key != null && ans != null){
									
									if(questionsObj.isNull(key) == false){
										ansMap.put(key, ans);
									}else{
										if(ans.equals("0")){
											// NA パターン
											ansMap.put(key, ans);
										}
									}
								}
								
							}

						}
						
						
					}	
					LinearLayout graphLayout = (LinearLayout) rootView.findViewById(R.id.graph_area);
					LinearLayout graphLayoutLarge = (LinearLayout) rootView.findViewById(R.id.graph_area_large);
					
					// Card types other than 0 use the *3 graph areas. Type 2 is comment-only and
					// has no graph.
					if(ACT.GetCardTypeEX() != 0){
						graphLayout = (LinearLayout) rootView.findViewById(R.id.graph_area3);
						graphLayoutLarge = (LinearLayout) rootView.findViewById(R.id.graph_area_large3);
					}
					
					if(ACT.GetCardTypeEX() == 2){
						// コメントのみ
						graphLayout = null;
						graphLayoutLarge = null;
					}
					
					if(animFlag == true && graphLayout!=null){
						debug("open graph start.....");
						// 最初のみにアニメーションする。
						Animation anim = AnimationUtils.loadAnimation(ACT,R.anim.transin_y_bottom_up);
						anim.setFillEnabled(true);
						
						// グラフをオンにする
						graphLayout.startAnimation(anim);
						graphLayout.setVisibility(View.VISIBLE);
	
							// まずは幅を決める。
							View temp = graphLayout.findViewById(R.id.c1_graph);
							TextView c_sum = (TextView) graphLayout.findViewById(R.id.c1_sum);
							ImageView c_icon = (ImageView) graphLayout.findViewById(R.id.c1_icon);
							// The usable bar length is the row width minus the icon and count
							// widths. For example, 600 − 60 − 40 gives 480 px. The views must
							// already be laid out, otherwise this is 0.
							smallBarWidth = temp.getWidth() - c_icon.getWidth() - c_sum.getWidth();
							// With no answers counted yet, the first small row stays hidden.
							if(smallGraphMax == 0){
								temp.setVisibility(View.GONE);
							}
	
							// graphLayoutLarge is assumed present whenever graphLayout is present.
							temp = graphLayoutLarge.findViewById(R.id.c1_graph);
							c_sum = (TextView) graphLayoutLarge.findViewById(R.id.c1_sum);
							c_icon = (ImageView) graphLayoutLarge.findViewById(R.id.c1_icon);
							largeBarWidth = temp.getWidth() - c_icon.getWidth() - c_sum.getWidth();
	
							// 必要ない場所の非表示
							temp.setVisibility(View.GONE);
							
						// 各種イベント作成
						setTapSmallGraph(graphLayout);
						setTapLargeGraph(graphLayoutLarge);
					}
						
					if(ACT.isAdminPlayer() == false){
						TextView forbiddenMessage = (TextView) rootView.findViewById(R.id.forbidden_message);
						if(forbiddenMessage!=null){
							if(ACT.countForbidden() > 0 ){
								forbiddenMessage.setVisibility(View.VISIBLE);
							}else{
								forbiddenMessage.setVisibility(View.GONE);
							}
						}
					}
				
					
					int lid = R.layout.player_default_comment_type2;
					if(ACT.GetCardTypeEX() == 1){
						lid = R.layout.player_default_comment_type2_3;
					}
					
					// Admins always get the full comment layout. Others get it only when the
					// comment answer is non-empty; otherwise they get a mini layout.
					boolean comflag = false;
					if(ACT.isAdminPlayer()==true){	
						comflag = true;
					}else{

						if(ACT.GetCardTypeEX() != 0){
							if(ACT.GetCardTypeEX() == 1){
								// In type 1, the comment is q2 when q1 has choices, and q1
								// otherwise.
								JSONObject q1Obj = questionsObj.getJSONObject("q1");
								if(q1Obj!=null){
									// 選択肢の取得
									if(q1Obj.has("choice")==true && q1Obj.isNull("choice")==false
											&& ansMap.containsKey("q2")==true && ansMap.get("q2").length() > 0 ){
										comflag = true;
									}
								}else{
									if(ansMap.containsKey("q1") == true && ansMap.get("q1").length() > 0){
										comflag = true;
									}
								}
								
								if(comflag==false){
									lid = R.layout.player_default_comment_type2_mini2;
								}
							
							}
							else{
	
								JSONObject q1Obj = questionsObj.getJSONObject("q1");
								
								if(q1Obj!=null){
									if(ansMap.containsKey("q1") == true && ansMap.get("q1").length() > 0){
										comflag = true;
									}
								}
								
								if(comflag==false){
									lid = R.layout.player_default_comment_type2_mini;
								}
							}
						}else{
							if(ansMap.containsKey("q2")==true && ansMap.get("q2").length() > 0 ){
								comflag = true;
							}else{
								lid = R.layout.player_default_comment_type2_mini;
							}	
						}
					
						// The user's own answer always uses the "my" layout and always shows its
						// comment.
						if(ResponUtil.getJsonStringByName(_userdata, "username")!=null && 
								SharedData.mWelvatroUserId2.equals(ResponUtil.getJsonStringByName(_userdata, "username"))){
							// 自分の場合
							lid = R.layout.player_my_comment_type2;
							if(ACT.GetCardTypeEX() == 1){
								lid = R.layout.player_my_comment_type2_3;
							}
							comflag = true;
						}
					}	
						
					View answerItem = ACT.getLayoutInflater().inflate(lid, null);
					
					LinearLayout win = null;
					win = (LinearLayout) rootView.findViewById(R.id.liveContent);
					
					// Returning here happens before the card is queued or added, so the lists stay
					// unchanged.
					if(win == null){
						return;
					}
									
					TextView answer = (TextView) answerItem.findViewById(R.id.answer);
					
					TextView answerIdTextView = (TextView) answerItem.findViewById(R.id.answer_id);
					ImageView ansIconView = (ImageView) answerItem.findViewById(R.id.answer_icon);
					FrameLayout fLayout = (FrameLayout) answerItem.findViewById(R.id.control);
					ImageView breath = (ImageView) answerItem.findViewById(R.id.breath);
					
					TextView starNum = (TextView) answerItem.findViewById(R.id.star_num);
					ImageView star = (ImageView) answerItem.findViewById(R.id.star);
					
					TextView select_text = (TextView) answerItem.findViewById(R.id.select_text);
					
					int ansIconId = ACT.getResources().getIdentifier("p_num_notselected", "drawable", ACT.getPackageName());
					Boolean valFlag = false;

					// 回答
					if( ACT.GetCardTypeEX() == 2 ){
						valFlag = false;
						ansIconId = 0;
						ansIconView.setVisibility(View.INVISIBLE);
					}else if (ansMap.containsKey("q1")  && ( ansMap.get("q1").length() > 0 &&  ansMap.get("q1").equals("NA")==false)) {
						valFlag = true;
					} else if(ACT.GetCardTypeEX() != 0) {
						// ミニグラフタイプ
						valFlag = true;
					}
					String cId = "";
					if (valFlag == true) {

						if(ACT.GetCardTypeEX() == 1 && select_text!=null){
							select_text.setText(ansMap.get("q1"));	
							select_text.setVisibility(View.INVISIBLE);
						}
						
						if ( ACT.GetCardTypeEX() == 0) {
							// The icon name comes straight from the q1 value. For example, "3"
							// gives p_num_selected_3_tx. An unknown name makes getIdentifier
							// return 0, and the icon is then left unchanged below.
							ansIconId = ACT.getResources().getIdentifier( "p_num_selected_" + ansMap.get("q1")+ "_tx", "drawable", ACT.getPackageName());
						}else if( ACT.GetCardTypeEX() == 1){
							// 大きなコメントタイプ
							int index = 0;
							boolean found = false;
							JSONObject q1Obj = questionsObj.getJSONObject("q1");
							String selected = "";
							if(q1Obj!=null){
								// 選択肢の取得
								if(q1Obj.has("choice")==true && q1Obj.isNull("choice")==false){
									selected = ansMap.get("q1");
									JSONArray choices = q1Obj.getJSONArray("choice");
									debug2("","ans = " + selected);
									for(int j = 0; j < choices.length(); j++){
										String choice = choices.getString(j);
										debug2("","" + choice);
										if(choice!=null){
											if(selected.equals(choice)){
												found = true;
												break;
											}
											index++;
										}
									}
								}
							}
							// 見つからない場合は先頭の選択肢
							if(found == false){
								index = 0;
							}
							if(ACT.GetCardTypeEX() == 1){
								ansIconId = ACT.getResources().getIdentifier( "p_num_selected_" + (index+1)+ "_tx", "drawable", ACT.getPackageName());	
							}else{	
								ansIconId = ACT.getResources().getIdentifier( "p_num_selected_" + (index+1)+ "_tx", "drawable", ACT.getPackageName());	
							}

						}
						
						// グラフ処理
						if (graphLayout != null) {

							cId = "c" +  ansMap.get("q1");
							int index = 0;
							
							// Type 0 answers are the numbers 1 to 10, with "0" standing for the
							// tenth value. For example, "3" becomes index 2 and "0" becomes -1,
							// then 9. A non-numeric answer makes parseInt throw into the outer
							// catch.
							if ( ACT.GetCardTypeEX() == 0) {		
								index = Integer.parseInt(ansMap.get("q1"));
								
								// 1~10
								index = index - 1;
								if(index == -1){
									index = 9;
								}	
							}else if(ACT.GetCardTypeEX() == 1){
								// 大きなコメントタイプ
								JSONObject q1Obj = questionsObj.getJSONObject("q1");
								String selected = "";
								boolean found = false;
								index = 0;
								if(q1Obj!=null){
									// 選択肢の取得
									if(q1Obj.has("choice")==true && q1Obj.isNull("choice")==false){
										selected = ansMap.get("q1");
										JSONArray choices = q1Obj.getJSONArray("choice");
										debug2("","ans = " + selected);
										for(int j = 0; j < choices.length(); j++){
											String choice = choices.getString(j);
											debug2("","" + choice);
											if(choice!=null){
												if(selected.equals(choice)){
													found = true;
													break;
												}
												index++;
											}
										}
									}
								}
								// 見つからない場合は先頭の選択肢
								if(found == false){
									index = 0;
								}
								// The bar prefix is the 1-based choice position. For example, the
								// second choice gives "c2" and the tenth gives "c10".
								cId = "c" + (index+1);
							}else{
								cId = "";
							}
							
							debug2("",index+","+cId);
							
							// The tenth bar's view ids use the prefix c0, so "c10" is renamed
							// before any id lookup.
							if(cId.equals("c10")){
								cId = "c0";		
							}

							int resId = 0;
							
							if (cId.equals("") == false ) {
								
								
								if(cId.equals("c10")){
									resId = ACT.getResources().getIdentifier( "c0" + "_graph", "id", ACT.getPackageName());
								}else{
									resId = ACT.getResources().getIdentifier( cId + "_graph", "id", ACT.getPackageName());
								}
								
							}

							// 他のバーの更新前の比率計算用
							int oldGraphMax = smallGraphMax;
							
							
							debug("Bar graph DEB1 prefix=" + cId);
							debug2("","Bar graph DEB1 prefix=" + cId +"," + resId+","+index);

							if (resId != 0 && index >= 0) {

								View gView = graphLayout.findViewById(resId);
								
								debug2("","view?");

								if (gView != null) {
									
									int resId2 =  ACT.getResources().getIdentifier( cId + "_icon", "id", ACT.getPackageName());								
									
									if ( ACT.GetCardTypeEX() == 1 ) {
										if (cId.equals("c0")) {
										}
									}
									
									
									debug2("","icon?"+resId2);
									if (resId2 != 0) {
										ImageView ansIconView2 = (ImageView) gView.findViewById(resId2);
										
										// The maximum never drops below 2, so the very first
										// answer fills half a bar rather than all of it. For
										// example, a count of 0 becoming 1 with max 2 gives a
										// ratio of 0.5.
										if (smallGraphMax < 2) {
											smallGraphMax = 2;
										}

										// A count of 0 or less from the activity's aggregate hides
										// the row.
										int mSum = ACT.getAggregatedListSum("q1", index);
										
										debug2("","index=" + index+ "," +mSum + "/" + smallGraphMax);
										
										// ユーザが未回答の場合は非表示
										if(mSum <= 0){
											gView.setVisibility(View.GONE);										
										}else{
											
											float befBar = 0;
											float flt = 0;

											int cSumResId = 0;
											if (cId.equals("c10")) {
												cSumResId = ACT.getResources().getIdentifier( "c0" + "_sum", "id", ACT.getPackageName());
											} else {
												if(cId.equals("")==false){
													cSumResId = ACT.getResources().getIdentifier( cId + "_sum", "id", ACT.getPackageName());	
												}
											}

											debug2("","cSumResId = " + cSumResId);
											
											if(cSumResId != 0 ){
												TextView c_sum = (TextView) gView.findViewById(cSumResId);
												if (c_sum != null) {
													debug2("","c_sum!=null");
													// The bar's current count is read back from its
													// label text, so the label doubles as the stored
													// count. parseInt throws if the text is not a plain
													// integer, which abandons the whole card through the
													// outer catch.
													String sumText1 = c_sum.getText().toString();
													int sum1 = Integer.parseInt(sumText1);
	
													if (sum1 < 0) {
														sum1 = 0;
													}
	
													if (smallGraphMax > 0) {
														befBar = (float) sum1 / smallGraphMax;
													}
	
													// Counts this answer. befBar is the ratio before and
													// flt the ratio after. For example, sum1 3 with max
													// 4 gives 0.75; sum2 4 keeps max 4 and gives 1.0.
													// With sum1 4, the max rises to 5 and the other bars
													// shrink in the loop below.
													int sum2 = sum1 + 1;
													if (smallGraphMax < sum2) {
														smallGraphMax = sum2;
													}
	
													debug("Bar graph " + sum2 + "/" + smallGraphMax);
	
													if (smallGraphMax > 0) {
														flt = (float) sum2 / smallGraphMax;
													}
	
													c_sum.setText(Integer.toString(sum2));
	
												}
											}
											
											int	bResId = ACT.getResources().getIdentifier(cId+ "_bar", "id", ACT.getPackageName());
											int	pResId = ACT.getResources().getIdentifier( cId+ "_pop", "id", ACT.getPackageName());
											int	sResId = ACT.getResources().getIdentifier( cId+ "_sum", "id", ACT.getPackageName());

											if (bResId != 0 && pResId != 0 && sResId != 0 && resId2 != 0) {

												ImageView bar_ = (ImageView) gView.findViewById(bResId);
												FrameLayout pop_ = (FrameLayout) gView.findViewById(pResId);
												TextView sum_ = (TextView) gView.findViewById(sResId);

												if (bar_ != null && pop_ != null && sum_ != null && ansIconView2 != null) {

													// (3)アニメーション
													int oldVisi = gView.getVisibility();
													
													int backNum = 0;
													// A row that is not yet visible is receiving its
													// first answer. It gets its background image, the
													// icon pop-in and a bar that grows from 0.
													if(oldVisi != View.VISIBLE){

														// 画像変更
														backNum = ACT.getResources().getIdentifier("p_tx_" + ansMap.get("q1"), "drawable", ACT.getPackageName());
														if (backNum != 0) {

															Bitmap bmp = BitmapFactory.decodeResource(ACT.getResources(), backNum);
															// createScaledBitmap rejects a width of 0, so
															// smallBarWidth must already have been measured by
															// an earlier call with animFlag set.
															Bitmap scaled = Bitmap.createScaledBitmap(bmp, smallBarWidth, smallBarWidth, false);
															// The scaled bitmap can be the same object as the
															// source when no resize is needed. The source is
															// recycled only when it is a separate copy.
															if (bmp != scaled) {
																bmp.recycle();
															}
															BitmapDrawable bg = new BitmapDrawable(ACT.getResources(),scaled);
															bg.setTileModeX(Shader.TileMode.CLAMP);
															bg.setTileModeY(Shader.TileMode.CLAMP);
															bg.setLevel(100);
															setBackgroundEX(bar_,bg);
														}

														Animation anim2 = AnimationUtils.loadAnimation(ACT, R.anim.scalein_xy);
														anim2.setFillEnabled(true);
														ansIconView2.setAnimation(anim2);

														gView.setVisibility(View.VISIBLE);
														animBarGraph(0.0f,flt, bar_,pop_,smallBarWidth, 300L);
													}else{
														// A bar that is already shown animates only when its
														// ratio actually changed.
														if (flt != befBar) {
															animBarGraph(befBar,flt, bar_,pop_,smallBarWidth, 300L);
														}
													}
													// アニメーション
													animAlphaBarGraph(1.0f,-1,bar_,200L,700L,1);

													// 大きなグラフの表示
													if(graphLayoutLarge!=null){
														
														// The large graph is refreshed only while it is on
														// screen.
														if(graphLayoutLarge.getVisibility()==View.VISIBLE){
															
															debug2("","dai g**********************");
															setGraphLargeEX(graphLayoutLarge,"q1");	
															
															ImageView bar2 = (ImageView) graphLayoutLarge.findViewById(ACT.getResources().getIdentifier(cId+ "_bar", "id", ACT.getPackageName()));
															// アニメーション
															animAlphaBarGraph(1.0f,-1,bar2,200L,700L,1);
															
															PieGraph pieGraph = (PieGraph)graphLayoutLarge.findViewById(R.id.pieGraph);
															if(pieGraph!=null){
																ArrayList<PieSlice> slices = pieGraph.getSlices();
																Log.d("","************** pie size="+slices.size()+","+ansMap.get("q1"));
																// Pie slice titles are the raw q1 value for type 0
																// and the 1-based choice position for the other
																// types.
																if(ACT.GetCardTypeEX()==0){
																	
																	for(int t = 0; t < slices.size(); t++){
																		PieSlice pie = slices.get(t);
																		if(pie.getTitle().equals( ansMap.get("q1") )==true){
																			animAlphaPieGraph(1.0f,-1,pieGraph,pie,200L,100L,1);
																			break;	
																		}
																	}
																}else{
																	
																	for(int t = 0; t < slices.size(); t++){
																		PieSlice pie = slices.get(t);
																		if(pie.getTitle().equals( "" + (index+1) )==true){
																			animAlphaPieGraph(1.0f,-1,pieGraph,pie,200L,100L,1);
																			break;	
																		}
																	}	
																}
																
															}
														}
													}
													
												}
											}
											
										}
										
									}
								}
							}

							// 現行のバー表示を更新する。
							if (cId.equals("") == false) {
								// Rescales every other visible bar from its ratio under
								// oldGraphMax to its ratio under the new smallGraphMax, so all
								// bars share one scale. The loop covers c1..c9, c0 for the tenth
								// value, then c11 and c12. For example, a bar holding 2 under an
								// old max of 4 moves from 0.5 to 0.4 when the max becomes 5.
								for (int i2 = 0; i2 < 12; i2++) {

									// 1~10
									int i3 = i2 + 1;
									String bar = "c" + Integer.toString(i3 == 10 ? 0 : i3);

									if (cId.equals(bar)==true) {
										// 同じ場合はなにもしない
									} else {

										int alRes1 = ACT.getResources().getIdentifier(bar + "_graph","id", ACT.getPackageName());

										if (alRes1 != 0) {
											View alView = graphLayout.findViewById(alRes1);
											if (alView != null) {
												if (alView.getVisibility() == View.VISIBLE) {

													int aSum_ = ACT.getResources().getIdentifier(	bar + "_sum", "id", ACT.getPackageName());
													if (aSum_ != 0) {
														TextView	c_sum2 = (TextView) alView.findViewById(aSum_);
														if (c_sum2 != null) {
															String sumText2 = c_sum2.getText().toString();
															int aSum = Integer.parseInt(sumText2);

															if (aSum < 0) {
																aSum = 0;
															}
															float ua = 0;
															
															if (oldGraphMax > 0) {
																ua = (float) aSum/ oldGraphMax;
															}

															int bResId = ACT.getResources().getIdentifier(bar + "_bar", "id", ACT.getPackageName());
															int pResId = ACT.getResources().getIdentifier( bar + "_pop", "id", ACT.getPackageName());

															if (bResId != 0&& pResId != 0) {

																ImageView bar_ = (ImageView) alView.findViewById(bResId);
																FrameLayout pop_ = (FrameLayout) alView.findViewById(pResId);

																if (bar_ != null && pop_ != null	&& c_sum2 != null) {

																	// (3)アニメーション
																	float ba__ = (float) aSum / smallGraphMax;
																	animBarGraph(ua,ba__, bar_,pop_,smallBarWidth, 200L);

																}
															}
														}
													}

												}
											}
										}
									}

								}
							}

						}

					}
					
					// The old drawable's callback is detached before the image is replaced. The
					// icon stays invisible until the delayed fade-in.
					if (ansIconId != 0 && ansIconView != null) {
						ansIconView.getDrawable().setCallback(null);
						ansIconView.setImageResource(ansIconId);
						ansIconView.setVisibility(View.INVISIBLE);
					}
					
					if(ResponUtil.getJsonStringByName(_userdata, "answerid")!=null){
						
						// A forbidden answer is dropped here for non-admins before the card is
						// added. The graph above has already counted it.
						if(ACT.checkForbidden("q1",ResponUtil.getJsonStringByName(_userdata, "answerid"))==true
								||
								ACT.checkForbidden("q2",ResponUtil.getJsonStringByName(_userdata, "answerid"))==true	
							){
							
							LinearLayout comment = (LinearLayout) answerItem.findViewById(R.id.comment);
							if(ACT.isAdminPlayer()==false){
								return;
							}
							
							// 非表示
							Resources res = APP.getResources();

							
							comment.getBackground().setCallback(null);
							comment.setBackgroundResource(R.drawable.player_entity_forbidden_bg);
		
							if(answer!=null){
								answer.getBackground().setCallback(null);
								answer.setBackgroundResource(R.drawable.default_border_bottom_hidden);
								// Padding is 6dp rounded to pixels, and the bottom padding is
								// twice that. For example, density 2.0 gives 12.5, so 12 px on the
								// top and sides, and 25 px at the bottom.
								int padding = (int) ((6 * ACT.getResources().getDisplayMetrics().density) + 0.5f);
								int paddingButtom = (int) (((6 * ACT.getResources().getDisplayMetrics().density) + 0.5f) * 2.0f);
								answer.setPadding(padding,padding,padding,paddingButtom);
								
								if(checkDarkMode()){
									answer.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
								}else{
									answer.setTextColor(res.getColor(R.color.asPlayerCardTextColor));	
								}
								if(checkDarkMode()){	
									TextView tempTxt = (TextView) answerItem.findViewById(R.id.studentId);
									if(tempTxt!=null){
										tempTxt.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));	
									}
									tempTxt = (TextView) answerItem.findViewById(R.id.disp_slash);
									if(tempTxt!=null){
										tempTxt.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));	
									}
									tempTxt = (TextView) answerItem.findViewById(R.id.displayName);
									if(tempTxt!=null){
										tempTxt.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));	
									}
									tempTxt = (TextView) answerItem.findViewById(R.id.displayName);
									if(tempTxt!=null){
										tempTxt.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));	
									}
									tempTxt = (TextView) answerItem.findViewById(R.id.select_text);
									if(tempTxt!=null){
										tempTxt.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));	
									}
								}
								
								
							}

							if(answerIdTextView!=null){
								answerIdTextView.getBackground().setCallback(null);
								answerIdTextView.setBackgroundResource(R.drawable.yellow_border_bottom_hidden);
							}
							if (breath!=null) {
								breath.getDrawable().setCallback(null);
								breath.setImageResource(R.drawable.p_triangle_comment_close);
							}
						}
					}
					
					
					// The comment lives in q2, except on comment-only cards, where it is q1.
					String key = "q2";
					if(ACT.GetCardTypeEX() == 2) {
						key = "q1";
					}
					
					if (comflag == true && answer!=null ) {
						if (ansMap.containsKey(key) == true) {
							answer.setText(ansMap.get(key));
							answer.setLinkTextColor(Color.parseColor("#00aaff"));	

							// 最大行数
							final TextView txtAnswer = answer;
							
							final View mainView = answerItem;
							
							// Cuts the comment to 4 lines ending in "…", on the first layout pass
							// only. mIsPassedOnce makes every later pass a no-op, but the listener
							// stays registered.
							answer.getViewTreeObserver().addOnGlobalLayoutListener(
						            new ViewTreeObserver.OnGlobalLayoutListener() {
						                final int MAX_LINES = 4;
						                final String REPLACER = "…";
						                private boolean mIsPassedOnce = false;
						                @Override
						                public void onGlobalLayout() {
						                    if (mIsPassedOnce)
						                        return;
	
						                    if (txtAnswer.getLineCount() > MAX_LINES) {
						                        final Layout mTextLayout = txtAnswer.getLayout();
						                        final int mEllipsizeIndex = mTextLayout.getLineEnd(MAX_LINES - 1);
						                        final int mIndexToReplace = mIsPassedOnce ? mEllipsizeIndex : mEllipsizeIndex - REPLACER.length();
						                        final CharSequence mText = txtAnswer.getText();
						                        CharSequence mCs;
						                        if (mIsPassedOnce && isTooShortToReplace(mText, mEllipsizeIndex)) {
						                            mCs = mText.subSequence(0, mIndexToReplace - 1) + REPLACER;
						                        }
						                        else {
						                            mCs = mText.subSequence(0, mIndexToReplace) + REPLACER;
						                        }
						                        txtAnswer.setText(mCs);
						                        
						                        // Links are applied only to the truncated text. A
						                        // tap outside a link opens the answer under the
						                        // comment key, q1 for comment-only cards and q2
						                        // otherwise.
						                        if(ACT.GetCardTypeEX() == 2){
						                        	LinkUtils.autoLink(txtAnswer, new LinkUtils.OnClickListener() {
								                		@Override
								                	    public void onLinkClicked(String url) {
								                			debug("リンククリック:"+url);
								                	    }
								                    	@Override
								                        public void onClicked() {
								                    		PlayerFragment.this.setTapAnswersB(mainView,"q1",_userdata);
								                		}
								                	});
						                        }else{
							                        LinkUtils.autoLink(txtAnswer, new LinkUtils.OnClickListener() {
								                		@Override
								                	    public void onLinkClicked(String url) {
								                			debug("リンククリック:"+url);
								                	    }
								                    	@Override
								                        public void onClicked() {
								                    		PlayerFragment.this.setTapAnswersB(mainView,"q2",_userdata);
								                		}
								                	});
						                        }
						                        mIsPassedOnce = true;
						                    }
						                    else {
						                        mIsPassedOnce = true;
						                    }
						                }
						                
						                /**
						                 * TextViewの文字列が短すぎないかをチェックする
						                 * @param cs
						                 * @param truncateIndex
						                 * @return true 短すぎる
						                 * 			false うまくいく
						                 */
						                private boolean isTooShortToReplace(final CharSequence cs, final int truncateIndex) {
						                    if (mIsPassedOnce)
						                        return false;
						                    
						                    final String truncateChar = String.valueOf(cs.charAt(truncateIndex));
						                    
						                    if (REPLACER.equals(truncateChar))
						                        return true;
						                    return isAnASCII(truncateChar);
						                }
						                
						                /**
						                 * 文字列がASCIIかチェックする
						                 * @param c
						                 * @return true ASCII
						                 * 			false マルチバイトなど
						                 */
						                private boolean isAnASCII(final String c) {
						                    if (mIsPassedOnce)
						                        return false;
						                    final Pattern mPattern = Pattern.compile("^[\\p{ASCII}]$");
						                    final Matcher mMatcher = mPattern.matcher(c);
						                    return mMatcher.find();
						                }
						            }
						        );
							
						} else {
							answer.setText("");
						}
						
						// The answer stays hidden until the delayed fade-in.
						answer.setVisibility(View.INVISIBLE);
						answer.invalidate();

					}
					if (breath != null) {
						breath.setVisibility(View.INVISIBLE);
					}

					// starnum
					if (starNum != null) {

						int sNum = 0;

						if (ResponUtil.getJsonStringByName(_userdata,	"answerid") != null) {
							answerItem.setTag(ResponUtil.getJsonStringByName(_userdata,	"answerid"));
							// The count shows every star on this answer. A star the user gave
							// themselves switches the icon and text color.
							sNum = ACT.getGrantStarOnAnswer(ResponUtil.getJsonStringByName(_userdata,	"answerid"));
							starNum.setText(Integer.toString(sNum));
						} else {
							starNum.setText("0");
						}

						if (star != null) {
							int mySNum = ACT.getMyGrantStarOnAnswer(ResponUtil.getJsonStringByName(_userdata,	"answerid"));

							star.getDrawable().setCallback(null);

							if (mySNum > 0) {
								star.setImageResource(R.drawable.p_star_self_onbaloon);
							} else {
								star.setImageResource(R.drawable.p_star_other_onbaloon);
							}

							if (sNum > 0) {
							} else {
								starNum.setTextColor(APP.getResources().getColor(	R.color.asPlayerStarTextColor));
							}

							if (sNum > 0) {
								Resources res = APP.getResources();
								if (mySNum > 0) {
									starNum.setTextColor(res.getColor(R.color.asPlayerStarTextColorMy));
								} else {
									starNum.setTextColor(res.getColor(R.color.asPlayerStarTextColor2));
								}
							} else {
							}

						}

					}

					// answerIdTextView is used without a null check, so every card layout must
					// contain answer_id.
					if (ResponUtil.getJsonStringByName(_userdata,	"order") != null) {
						answerIdTextView.setText(ResponUtil.getJsonStringByName(_userdata,"order"));
					} else {
						answerIdTextView.setText("");
					}

					
					// タップイベントの追加
					if (comflag == true ) {
						setTapAnswers(answerItem, key, _userdata);
					} else {
						setTapAnswers(answerItem, key, _userdata);
					}

					answerIdTextView.setVisibility(View.INVISIBLE);

					// ユーザ情報コントロールを非表示にする。
					if (fLayout != null) {
						fLayout.setVisibility(View.INVISIBLE);
					}

					// User details are shown only to admins or on the user's own card, and only
					// when userdata is present and non-null.
					if ((ACT.isAdminPlayer() == true	|| lid == R.layout.player_my_comment_type2 
							|| lid == R.layout.player_my_comment_type2_3)
							&& _userdata.has("userdata") && _userdata.isNull("userdata") == false) {
						// ユーザ情報の公開
						
						// studentId displayName
						Boolean nFlag = false;
						Boolean oFlag = false;
						JSONObject obj = _userdata.getJSONObject("userdata");

						View temp = answerItem.findViewById(R.id.user_control);
						TextView studentId = (TextView) answerItem.findViewById(R.id.studentId);
						
						TextView displayName = (TextView) answerItem.findViewById(R.id.displayName);
						
						TextView dispSlash = (TextView) answerItem.findViewById(R.id.disp_slash);

						temp.setVisibility(View.VISIBLE);

						boolean adminP= false;
						// With account 1, adminP is always false, so studentId is blanked and the
						// name shows either the "you" text or the own-comment label. nFlag enables
						// the name fields, and oFlag chooses between those two labels.
						if (SharedData.mCurrentAccountNum == 1) {
							// 本人

							if (ACT.isAdminPlayer() == true) {

								if (dispSlash != null) {
									dispSlash.setVisibility(View.INVISIBLE);
								}

												
								nFlag = false;
							}else{
								nFlag = true;
							}
							
							if(lid == R.layout.player_my_comment_type2 || lid == R.layout.player_my_comment_type2_3) {
								if (dispSlash != null) {
									dispSlash.setVisibility(View.INVISIBLE);
								}
								
								oFlag = false;
							}
							else {
								oFlag = true;
							}
							
							adminP = false;
						}else{
							// For other accounts, admins see the real studentId and name, and
							// everyone else sees the "you" text.
							adminP = ACT.isAdminPlayer();
							if(adminP==false && dispSlash!=null){
								dispSlash.setVisibility(View.INVISIBLE);
							}	
							oFlag = true;
							nFlag = true;
						}

						if (nFlag == true ) {

							if ( studentId != null   && ResponUtil.getJsonStringByName(obj,
									"studentId") != null && oFlag == true) {
								if (adminP == true) {
									studentId.setText(ResponUtil
											.getJsonStringByName(obj,
													"studentId"));
								} else {
									studentId.setText("");
								}
							}

							if (  displayName != null ) {

								// Japanese uses displayName and other languages use displayNameEn.
								// A missing field leaves the inflated text as it was.
								if (SharedData.isJapanese()) {
									if (ResponUtil
											.getJsonStringByName(obj,
													"displayName") != null) {

										if (oFlag == true) {

											if (adminP == true) {

												displayName
														.setText(ResponUtil
																.getJsonStringByName(
																		obj,
																		"displayName"));
											} else {
												displayName
														.setText(getText(
																R.string.player_user_name_you)
																.toString());
											}

										} else {
											displayName
													.setText(getText(
															R.string.player_my_comment_name)
															.toString());
										}

									}
								} else {
									if (ResponUtil
											.getJsonStringByName(obj,
													"displayNameEn") != null) {

										if (oFlag == true) {

											if (adminP == true) {

												displayName
														.setText(ResponUtil
																.getJsonStringByName(
																		obj,
																		"displayNameEn"));
											} else {
												displayName
														.setText(getText(
																R.string.player_user_name_you)
																.toString());
											}

										} else {
											displayName
													.setText(getText(
															R.string.player_my_comment_name)
															.toString());
										}

									}
								}

							}
						}

					}

					final View mainView = answerItem;
					final LinearLayout contentWin = win;

					// (4)GlobalLayoutリスナーをセット
					ViewTreeObserver vto = mainView.getViewTreeObserver();
					// Runs once after the new card's first layout. The listener is removed first
					// so the remove and re-add below cannot trigger it again.
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {

							// (5)リスナー削除
							mainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

							// (6)ポップアップビューを一旦リストから削除して再追加
							// スタックの一番上にポップアップがくるようになる
							contentWin.removeView(mainView);
							
							mainView.setPivotY(0.f);
							
							contentWin.addView(mainView, 0);

							// (7)ポップアップビューをふんわりフェードインさせる
							animWinScakeInY(0.0f,2.0f, mainView,mainView.getHeight(),800);

							// Releases the lock set before addView and checks for cards that have
							// scrolled out of view.
							dispViewLockFlag = false;
							checkOffFlag = true;
							setScrollEventCallNo(1);
							checkOutScreenView();
						}
					});

					// The flag list and userQueue2 are prepended in step with the card order.
					// dispViewLockFlag stays true until the layout callback above runs.
					dispViewFlags.add(0, "0");
					userQueue2.add(0, _userdata);
					dispViewLockFlag = true;
					win.addView(answerItem);

					// ansIconId 0 means the card has no answer icon, so only the other parts fade
					// in. Both paths wait 800 ms, matching the 800 ms card scale-in.
					if(ansIconId==0){

						// 必要なもの一斉表示
						final TextView txtAnswerId  = answerIdTextView;
						final  TextView txtAnswer = answer;
						final TextView txtSelect = select_text;
						 final FrameLayout ctrlFrame = fLayout;
						 final ImageView imgBreath = breath;
							
						// mHandler must be set before this call.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {

								Animation anim2 = AnimationUtils
										.loadAnimation(ACT,
												R.anim.fadein);
								anim2.setDuration(500);
								anim2.setFillEnabled(true);
								if(txtAnswerId!=null){
									txtAnswerId.startAnimation(anim2);
									txtAnswerId.setVisibility(View.VISIBLE);
								}
								if (txtAnswer != null) {
									txtAnswer.startAnimation(anim2);
									txtAnswer.setVisibility(View.VISIBLE);
								}
								if (txtSelect != null) {
									txtSelect.startAnimation(anim2);
									txtSelect.setVisibility(View.VISIBLE);
								}
								if (ctrlFrame != null) {
									ctrlFrame.startAnimation(anim2);
									ctrlFrame.setVisibility(View.VISIBLE);
								}
								
								if (imgBreath != null) {
									imgBreath.startAnimation(anim2);
									imgBreath.setVisibility(View.VISIBLE);
								}

							}
						}, 800);

					}else{
						
						// 必要なもの一斉表示
						final TextView txtAnswerId  = answerIdTextView;
						final  TextView txtAnswer = answer;
						final TextView txtSelect = select_text;
						 final FrameLayout ctrlFrame = fLayout;
						 final ImageView imgBreath = breath;
						 final ImageView iconAnswer = ansIconView;
							
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {

								Animation anim2 = AnimationUtils
										.loadAnimation(ACT,
												R.anim.fadein);
								anim2.setDuration(500);
								anim2.setFillEnabled(true);
								if(iconAnswer!=null){
									iconAnswer.startAnimation(anim2);
									iconAnswer.setVisibility(View.VISIBLE);
								}
								
								if(txtAnswerId!=null){
									txtAnswerId.startAnimation(anim2);
									txtAnswerId.setVisibility(View.VISIBLE);
								}
								if (txtAnswer != null) {
									txtAnswer.startAnimation(anim2);
									txtAnswer.setVisibility(View.VISIBLE);
								}
								if (txtSelect != null) {
									txtSelect.startAnimation(anim2);
									txtSelect.setVisibility(View.VISIBLE);
								}
								if (ctrlFrame != null) {
									ctrlFrame.startAnimation(anim2);
									ctrlFrame.setVisibility(View.VISIBLE);
								}
								
								if (imgBreath != null) {
									imgBreath.startAnimation(anim2);
									imgBreath.setVisibility(View.VISIBLE);
								}

							}
						}, 800);

					}
				}

			}
		}

		catch (Exception e) {
			// JSON, parse and view errors all end here. Cards and graph counts already changed are
			// not rolled back.
			e.printStackTrace();
			
			debug("nextAnswerCardType2 error e="+e);
		}

	}

	/*
	 * Reads questions from SharedData.mAttendEntity and draws one user's answers into views looked up
	 * by name, as <question>_area, _icon, _qtext, _graph and _freetext.
	 */
	// Answer カード開く(出現)
	public void nextAnswerCardType3(final JSONObject _userdata,
			final boolean quick, boolean _doAgg) {

		// Opens one user's answer card: for each question, it updates that question's pie graph or
		// free-text view from the user's answers. Without quick, the area, icon and question text
		// are not opened here; with _doAgg, a graph is still animated when this user left the
		// question unanswered.
		try {
			debug("nextAnswerCardType3 start." + quick);// for debug

			JSONObject questions;

			// A null user, or an attend entity without "questions", leaves every view untouched.
			if (_userdata == null) {
				return;
			}

			if (!SharedData.mAttendEntity.has("questions")) {
				return;
			}

			questions = SharedData.mAttendEntity.getJSONObject("questions");

			String itemName = null;
			int itemID = 0;

			JSONArray answers = _userdata.getJSONArray("answers");
			// Set before the questions null check, so it holds this user even when nothing is
			// drawn.
			liveUserNow = _userdata;

			if (questions == null) {
				return;
			}
			for (int i = 0; i < questions.names().length(); i++) {
				// Each question has its own try, so a failure logs and moves on to the next
				// question rather than ending the card.
				try {
					final String qName = questions.names().getString(i);
					if (qName == null) {
						continue;
					}
					JSONObject question = questions.getJSONObject(qName);

					if (question == null) {
						continue;
					}

					itemName = qName + "_area";
					// An id of 0 means the layout has no view with that name; the question's area
					// is then null.
					itemID = ACT.getResources().getIdentifier(itemName, "id",
							ACT.getPackageName());
					final FrameLayout area;
					if (itemID != 0) {
						area = ((FrameLayout) rootView.findViewById(itemID));
					} else {
						area = null;
					}

					if (quick) {
						if (area != null) {

							if (question.has("choice")
									&& !question.isNull("choice")) {

								this.setTapAggregated(area, qName);
							} else {

								if (T3_COMMENT_BUTTON_SWITCH) {
									this.setTapAnswers(area, qName, null);
								} else {
									this.setTapCommentList(area, qName);
								}
							}

							Animation animAnswerOpen = AnimationUtils
									.loadAnimation(ACT, R.anim.scalein_y);
							animAnswerOpen.setFillEnabled(true);
							area.startAnimation(animAnswerOpen);
							area.setVisibility(View.VISIBLE);
							area.invalidate();
						}

						itemName = qName + "_icon";
						itemID = ACT.getResources().getIdentifier(itemName,
								"id", ACT.getPackageName());
						if (itemID != 0) {
							ImageButton icon = (ImageButton) rootView
									.findViewById(itemID);

							if (icon != null) {
								if (question.has("choice")
										&& !question.isNull("choice")) {

									this.setTapAggregated(icon, qName);
								} else {
									this.setTapCommentList(icon, qName);
								}
								Animation animAnswerOpen = AnimationUtils
										.loadAnimation(ACT, R.anim.scalein_xy);
								// The icon and the question text start 500 ms after the area, so
								// they appear once the area has begun to open.
								animAnswerOpen.setStartOffset(500);
								animAnswerOpen.setFillEnabled(true);
								icon.setAnimation(animAnswerOpen);
								icon.setVisibility(View.VISIBLE);
								icon.invalidate();
								itemName = qName + "_qtext";
								itemID = ACT.getResources().getIdentifier(
										itemName, "id", ACT.getPackageName());
								if (itemID != 0) {
									TextView atext = (TextView) rootView
											.findViewById(itemID);
									if (atext != null) {
										atext.setTextColor(APP.getResources()
												.getColor(
														R.color.asPlayerCardTextColor));

										String text1 = "";
										if (question.has("text")
												&& !question.isNull("text")) {
											text1 = question.getString("text");
										}
										atext.setText(text1);
										Animation animAnswerOpen2 = AnimationUtils
												.loadAnimation(ACT,
														R.anim.fadein);

										animAnswerOpen2.setStartOffset(500);
										animAnswerOpen2.setFillEnabled(true);
										atext.setAnimation(animAnswerOpen2);
									}
								}
							}
						}// end if itemID
					}// end if (quick)

					/*
					 * 配列更新
					 * 回答は[問題名, 回答]の配列でくる
					 */
					HashMap<String, String> answerList = new HashMap<String, String>();
					// The map is rebuilt for every question, but only the entry for qName is read
					// below. Pairs shorter than two, with null parts, or naming a question that is
					// missing or null are skipped.
					if (answers != null) {
						for (int ii = 0; ii < answers.length(); ii++) {
							JSONArray answer = answers.getJSONArray(ii);
							if (answer == null) {
								continue;
							}
							if (answer.length() < 2) {
								continue;
							}
							String qn = answer.getString(0);
							String an = answer.getString(1);
							if (qn == null) {
								continue;
							}
							if (an == null) {
								continue;
							}
							if (questions.isNull(qn)) {// このquestionはない
								continue;
							}
							// For a multi-select question the answers collect into a JSON array
							// string. For example, ["q1","A"] and then ["q1","C"] give
							// "[\"A\",\"C\"]". For a single-select question the last pair wins.
							if (ACT.getChoiceType(qn) == 1) {// 複数
								if (answerList.containsKey(qn)) {// すでにキーとして存在
									String aa = answerList.get(qn);// JSONで入っている
									JSONArray aArray = new JSONArray(aa);
									aArray.put(an);
									answerList.put(qn, aArray.toString());
								} else {
									JSONArray aArray = new JSONArray();
									aArray.put(an);
									answerList.put(qn, aArray.toString());
								}
							} else {// 単一
								answerList.put(qn, an);// 後勝ち
							}
						}
					}

					if (question.has("choice")
							&& !question.isNull("choice")) {

						if (ACT.getChoiceType(qName) == 1) {//複数選択
							// Maps each choice text to its position as a string, for example
							// "A"->"0" and "B"->"1". If two choices have the same text, the later
							// position is kept.
							HashMap<String, String> choice2set = new HashMap<String, String>();
							JSONArray choices2 = question
									.getJSONArray("choice");
							for (int j = 0; j < choices2.length(); j++) {// 選択肢順に
								String itemName2 = choices2.getString(j);
								if (itemName2 != null) {
									choice2set.put(itemName2,
											Integer.toString(j));
								}

							}
							itemName = qName + "_graph";
							itemID = ACT.getResources().getIdentifier(itemName,
									"id", ACT.getPackageName());

							if (itemID != 0) {
								PieGraph _pieGraph = (PieGraph) rootView
										.findViewById(itemID);

								if (_pieGraph != null) {
									if (answerList.containsKey(qName)) {
										String _u_ans2_str = answerList
												.get(qName);
										JSONArray _u_ans2 = null;
										try {
											_u_ans2 = new JSONArray(
													_u_ans2_str);
										} catch (Exception e1) {
										}
										_pieGraph.setGraphMode(1);

										for (int k = 0; k < _u_ans2
												.length(); k++) {
											String an2 = _u_ans2.get(k)
													.toString();

											Log.d("", "u_ans = " + k + ","
													+ an2);
											boolean addFlag = false;
											ArrayList<PieSlice> slices = _pieGraph
													.getSlices();
											// 1.すでに存在するかチェック
											for (int l = 0; l < slices.size(); l++) {
												PieSlice slice = slices.get(l);
												// Slices are matched by title, so each choice text
												// has at most one slice. In quick mode the shown
												// value rises at once, not only through the delayed
												// animateToGoalValues.
												if (slice.getTitle().equals(
														"" + an2)) {
													slice.setGoalValue(slice
															.getGoalValue() + 1);
													if (quick) {
														slice.setValue(slice
																.getValue() + 1);
													}

													// 既存があるのでアニメーション開始

													this.animAlphaPieGraph(
															1.0f, -1.0f,
															_pieGraph, slice,
															200,
															1500, 1);

													addFlag = true;
													break;
												}
											}

											if (!addFlag) {// 新規追加
												// 何番目か和の計算
												if (choice2set.containsKey(an2)) {
													int id3 = Integer.parseInt(choice2set
															.get(an2));

													PieSlice slice = new PieSlice();
													slice.setSelectedColor(Color
															.parseColor("#fffffe"));
													slice.setTitle(an2);
													// The color comes from the choice's position in the
													// choice array, not from the order in which answers
													// arrive.
													slice.setColor(colorTBL[id3]);
													slice.setIndexID(id3);
													slice.setGoalValue(1);
													if (quick) {
														slice.setValue(1);
													}

													ArrayList<PieSlice> slices2 = _pieGraph
															.getSlices();
													if (slices2 != null
															&& slices2.size() > 0) {
														// Keeps slices in choice order. numAdd counts the
														// leading slices whose choice index is at most id3.
														// For example, with slices for choices 0, 2 and 3
														// and id3 = 1, numAdd is 1 and the new slice goes
														// between 0 and 2. Every existing slice title must
														// be a current choice; otherwise parseInt fails and
														// the question is abandoned through the catch.
														int numAdd = 0;
														for (int a = 0; a < slices2
																.size()
																&& id3 >= Integer
																		.parseInt(choice2set.get(slices2.get(a)
																				.getTitle())); a++) {
															numAdd++;
														}
														slices2.add(numAdd, slice);
													} else {
														_pieGraph.addSlice(slice);
													}

													// 既存分でアニメーション開始
													this.animAlphaPieGraph(
															1.0f, -1.0f,
															_pieGraph, slice, 200,
															1500, 1);
												}
											}

											final PieGraph dpg = _pieGraph;
											final boolean _quick = quick;

											// One refresh is posted per answer. Each run cancels
											// any running animation and restarts toward the goal
											// values, after 1000 ms when quick and 500 ms
											// otherwise.
											mHandler.postDelayed(new Runnable() {
												public void run() {

													if (dpg.isAnimating()) {
														dpg.cancelAnimating();
													}

													dpg.setDuration(300);

													dpg.animateToGoalValues();
													dpg.setVisibility(View.VISIBLE);
													dpg.invalidate();
												}
											}, (_quick ? 1000 : 500));
										} // END FOR
									} else if (_doAgg) {
										final PieGraph dpg = _pieGraph;
										final boolean _quick = quick;

										mHandler.postDelayed(new Runnable() {
											public void run() {

												if (dpg.isAnimating()) {
													dpg.cancelAnimating();
												}

												dpg.setDuration(300);

												dpg.animateToGoalValues();
												dpg.setVisibility(View.VISIBLE);
												dpg.invalidate();
											}
										}, (_quick ? 1000 : 500));
									}
								}
							}
						} else {// END IF 単数/複数

							HashMap<String, String> choice2set = new HashMap<String, String>();
							JSONArray choices2 = question
									.getJSONArray("choice");
							for (int j = 0; j < choices2.length(); j++) {// 選択肢順に
								String itemName2 = choices2.getString(j);
								if (itemName2 != null) {
									choice2set.put(itemName2,
											Integer.toString(j));
								}
							}

							itemName = qName + "_graph";
							itemID = ACT.getResources().getIdentifier(itemName,
									"id", ACT.getPackageName());
							if (itemID != 0) {
								PieGraph _pieGraph = (PieGraph) rootView
										.findViewById(itemID);
								if (_pieGraph != null) {

									if (answerList.containsKey(qName)) {

										ArrayList<PieSlice> slices = _pieGraph
												.getSlices();
										boolean addFlag = false;
										for (int l = 0; l < slices.size(); l++) {

											PieSlice slice = slices.get(l);
											if (slice.getTitle().equals(
													answerList.get(qName))) {
												slice.setGoalValue(slice
														.getGoalValue() + 1);
												if (quick) {
													slice.setValue(slice
															.getValue() + 1);
												}
												this.animAlphaPieGraph(
														1.0f,
														-1.0f,
														_pieGraph,
														slice,
														200,
														1500,
														1);
												addFlag = true;
												break;
											}
										}

										if (!addFlag) {// add new

											// 何番目か和の計算
											String id2 = answerList.get(qName);

											if (choice2set.containsKey(id2)) {
												int id3 = Integer.parseInt(choice2set
														.get(id2));

												PieSlice slice = new PieSlice();
												slice.setSelectedColor(Color
														.parseColor("#fffffe"));
												slice.setTitle(id2);
												// Single-select slices take no colorTBL color. They
												// use drawable p_tx_<position+1>; the third choice,
												// id3 = 2, looks up p_tx_3. The background is left
												// unset when no such drawable exists.
												int green_id = ACT
														.getResources()
														.getIdentifier(
																"p_tx_"
																		+ (id3 + 1),
																"drawable",
																ACT.getPackageName());
												if (green_id != 0) {
													slice.setBackground(green_id);
												}

												slice.setGoalValue(1);
												if (quick) {
													slice.setValue(1);
												}

												ArrayList<PieSlice> slices2 = _pieGraph
														.getSlices();
												if (slices2 != null
														&& slices2.size() > 0) {
													int numAdd = 0;
													// Same ordered insertion as the multi-select branch,
													// with the same rule that slice titles must be
													// current choices.
													for (int a = 0; a < slices2
															.size()
															&& id3 >= Integer
																	.parseInt(choice2set.get(slices2.get(a)
																			.getTitle())); a++) {
														numAdd++;
													}
													slices2.add(numAdd, slice);
												} else {
													_pieGraph
															.addSlice(slice);
												}

												// 既存分でアニメーション開始
												this.animAlphaPieGraph(
														1.0f, -1.0f, _pieGraph,
														slice, 200, 1500, 1);
											}
										}
										final PieGraph dpg = _pieGraph;
										final boolean _quick = quick;
										mHandler.postDelayed(new Runnable() {
											public void run() {
												if (dpg.isAnimating()) {
													dpg.cancelAnimating();
												}

												dpg.setDuration(300);

												dpg.animateToGoalValues();
												dpg.setVisibility(View.VISIBLE);
												dpg.invalidate();
												}
										}, (_quick ? 1000 : 500));
									} else if (_doAgg) {// END IF CHECK
										final PieGraph dpg = _pieGraph;
										final boolean _quick = quick;
										mHandler.postDelayed(new Runnable() {
											public void run() {
												if (dpg.isAnimating()) {
													dpg.cancelAnimating();
												}

												dpg.setDuration(300);

												dpg.animateToGoalValues();
												dpg.setVisibility(View.VISIBLE);
												dpg.invalidate();
											}
										}, (_quick ? 1000 : 500));
									}

								}
							}// END IF ID
						}// END IF SINGLE

					} else {

						// FREE ANSWER

						itemName = qName + "_freetext";
						itemID = ACT.getResources().getIdentifier(itemName,
								"id", ACT.getPackageName());

						if (itemID != 0) {
							final TextView _freetext = (TextView) rootView
									.findViewById(itemID);
							if (_freetext != null) {

								// The admin player still sees forbidden answers, with a distinct
								// background. Other players skip them entirely, leaving the
								// previous free text in place.
								if (ACT.isAdminPlayer()) {
									Resources res = null;
									res = APP.getResources();

									// 判定
									if (ACT.checkForbidden(
											qName,
											ResponUtil.getJsonStringByName(
													_userdata, "answerid"))) {
										// 強制隠し
										int resID = R.drawable.player_entity_forbidden_bg;
										area
												.setBackgroundResource(resID);
										// In dark mode a hidden answer takes the hidden text color
										// instead of the normal card color.
										if (checkDarkMode()) {
											_freetext.setTextColor(res
													.getColor(R.color.asPlayerHiddenTextColor));
										} else {
											_freetext.setTextColor(res
													.getColor(R.color.asPlayerCardTextColor));
										}
									} else {
										int resID = R.drawable.player_entity_bg;
										area.setBackgroundResource(resID);
										_freetext.setTextColor(res
												.getColor(R.color.asPlayerCardTextColor));
									}

									if (T3_COMMENT_BUTTON_SWITCH) {
										this.setTapAnswers(area, qName,
												_userdata);
									} else {
										this.setTapCommentList(area, qName);
									}
								} else {// END IF PLAYERLEVEL

									// 強制隠し時はここでstop
									if (ACT.checkForbidden(
											qName,
											ResponUtil.getJsonStringByName(
													_userdata, "answerid"))) {
										continue;
									}

									if (T3_COMMENT_BUTTON_SWITCH) {
										this.setTapAnswers(area, qName,
												_userdata);
									} else {
										this.setTapCommentList(area, qName);
									}

								}// END IF
								// The old text slides and fades out. 300 ms after that ends, the
								// new text is set and slides in, so the change happens while the
								// view is hidden.
								AnimationSet aset = new AnimationSet(true);
								Animation tout = AnimationUtils.loadAnimation(
										ACT, R.anim.transout_y);
								Animation fout = AnimationUtils.loadAnimation(
										ACT, R.anim.fadeout);

								aset.setFillAfter(true);
								aset.setFillEnabled(true);
								aset.addAnimation(tout);
								aset.addAnimation(fout);
								_freetext.startAnimation(aset);
								aset.setAnimationListener(new Animation.AnimationListener() {
									public void onAnimationEnd(
											Animation paramAnimation) {
										mHandler.postDelayed(
												new Runnable() {
													public void run() {
														_freetext
																.setVisibility(View.INVISIBLE);
														AnimationSet aset = new AnimationSet(
																true);
														Animation tout = AnimationUtils
																.loadAnimation(
																		ACT,
																		R.anim.transin_y);
														Animation fout = AnimationUtils
																.loadAnimation(
																		ACT,
																		R.anim.fadein);

														aset.setFillAfter(true);
														aset.setFillEnabled(true);
														aset.addAnimation(tout);
														aset.addAnimation(fout);
														_freetext
																.startAnimation(tout);
														if (answerList
																.containsKey(qName)) {// 回答あり
															_freetext
																	.setText(answerList
																			.get(qName));

															// An empty answer shows the "no answer" string
															// rather than blank text.
															if (answerList
																	.get(
																			qName)
																	.equals("")) {
																_freetext
																		.setText(getText(R.string.player_freetext_none));
															}

															// Text longer than six lines is cut at the end of
															// the sixth line, dropping one more character, and
															// "…" is appended. If the sixth line ends at offset
															// 240, the first 239 characters are kept. The
															// listener stays registered; mIsPassedOnce makes
															// later layouts return at once.
															_freetext
																	.getViewTreeObserver()
																	.addOnGlobalLayoutListener(
																			new ViewTreeObserver.OnGlobalLayoutListener() {
																				private static final int MAX_LINES = 6;
																				private static final String REPLACER = "…";
																				private boolean mIsPassedOnce = false;

																				@Override
																				public void onGlobalLayout() {
																					if (mIsPassedOnce) {
																						return;
																					}

																					if (_freetext
																							.getLineCount() > MAX_LINES) {
																						// ReplacerとAscをチェックし、消去文字数を考える
																						final int position = _freetext
																								.getLayout()
																								.getLineEnd(
																										MAX_LINES - 1);

																						int _delIndex;
																						if (mIsPassedOnce) {
																							_delIndex = position;
																						} else {
																							_delIndex = position - 1;
																						}
																						CharSequence cs = _freetext
																								.getText();
																						if (mIsPassedOnce
																								&& isTooShortToReplace(
																										cs,
																										position)) {
																							_delIndex--;
																						}

																						String substring = cs
																								.subSequence(
																										0,
																										_delIndex)
																								+ REPLACER;
																						_freetext
																								.setText(substring);

																						// Links are applied to the shortened text. A tap
																						// outside a link goes to the B handlers, chosen by
																						// the same switch.
																						LinkUtils
																								.autoLink(
																										_freetext,
																										new LinkUtils.OnClickListener() {
																											public void onLinkClicked(
																													String linkText) {
																												debug("リンククリック:"
																														+ linkText);
																											}

																											public void onClicked() {
																												if (T3_COMMENT_BUTTON_SWITCH) {
																													setTapAnswersB(
																															area,
																															qName,
																															_userdata);
																												} else {
																													setTapCommentListB(
																															area,
																															qName);
																												}
																											}
																										});
																						// Set on both paths so the shortened text, which
																						// lays out again, is not cut a second time.
																						mIsPassedOnce = true;
																					} else {
																						mIsPassedOnce = true;
																					}
																				}

																				private boolean isTooShortToReplace(
																						CharSequence cs,
																						final int position) {
																					if (mIsPassedOnce) {
																						return false;
																					}
																					String seq = String
																							.valueOf(cs.charAt(position));
																					if (REPLACER
																							.equals(seq)) {
																						return true;
																					}
																					return isAnASCII(seq);
																				}

																				private boolean isAnASCII(
																						String seq) {
																					if (mIsPassedOnce) {
																						return false;
																					}
																					return Pattern
																							.compile(
																									"^[\\p{ASCII}]$")
																							.matcher(
																									seq)
																							.find();
																				}
																			});

														} else {// 回答ない

															// Without an answer, the placeholder is shown only
															// when the user data has no "dummy" string;
															// getString throws on a missing key. The text turns
															// grey in both cases.
															String options = null;

															try {
																options = _userdata
																		.getString("dummy");
															} catch (Exception e) {
															}

															if (options == null) {
																_freetext
																		.setText(getText(R.string.player_freetext_none));
															}
															_freetext.setTextColor(Color.parseColor("#888888"));
														}
														_freetext
																.setVisibility(View.VISIBLE);
													}
												},
												300);
									}

									// 何もしないでおｋ
									public void onAnimationRepeat(
											Animation paramAnimation) {
									}

									public void onAnimationStart(
											Animation paramAnimation) {
									}
								});
							}
						}
					}

				} catch (Exception e) {
					// The error log includes the question's index, so a failing question can be
					// found while the others still render.
					e.printStackTrace();
					debug("nextAnswerCardType3 error[" + i + "] e=" + e);
				}
			}// end for(questions)


		} catch (Exception e) {
			debug("nextAnswerCardType3 error e=" + e);
		}
	}

	/*
	 * Touch handlers for the player screen. Each setTap* method installs a listener that counts a
	 * DOWN/UP pair as a tap only when the finger is lifted within 500 ms and has not moved past a dp
	 * threshold. The *B variants run the same action directly, with no listener and no gesture test.
	 */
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

    /**
     * Toggles the forbidden state for one answer (btnActOne) or for all answers (btnActAll), keyed
     * by _qName and _answaerId.
     */
    private void setClickFobidden(View btn, final String _qName, final String _answaerId) {

        try {

            btn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    try {

                        // Only the admin player can toggle; for everyone else the tap does
                        // nothing.
                        if(!ACT.isAdminPlayer()) return;

                        // Any other view id is ignored.
                        if(v.getId()==R.id.btnActOne) {

                            if(ACT.checkForbidden(_qName,_answaerId)){

                                debug("removeForbidden key="+_qName+"_"+_answaerId+" set visible.");
                                ACT.removeForbidden(v,_qName,_answaerId,false);

                            }else{

                                debug("setClickFobidden key="+_qName+"_"+_answaerId+" set hidden.");
                                //setForbidden
                                ACT.setForbidden(v,_qName,_answaerId,false);

                            }

                        }else if(v.getId()==R.id.btnActAll) {
                            //allMode

                            if(ACT.checkForbidden(_qName,_answaerId)){

                                debug("removeForbidden key="+_qName+"_"+_answaerId+" set visible all.");
                                ACT.removeForbidden(v,_qName,_answaerId,true);

                            }else{

                                debug("setClickFobidden key="+_qName+"_"+_answaerId+" set hidden all.");
                                //setForbidden
                                ACT.setForbidden(v,_qName,_answaerId,true);

                            }

                        }

                    } catch (Exception e) {
                        debug("setClickFobidden error e=" + e);
                    }
                }
            });
        } catch (Exception e) {
            debug("setClickFobidden error e=" + e);
        }


    }

    /**
     * Card type decides what openAggregatedRefine receives: types 3, 4 and 6 pass the choice
     * title, and type 2 passes a choice number or the raw choice.
     */
    private void setClickAggregatedRefine(View btn, final String _qname,final String _choice) {

        try {

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {

                        if(tapFlag) return;
                        debug2("","Blur ERROR setClickAggregatedRefine");

                        if(ACT.checkTapTime())return;
                        // The tap lock is set before the view mode 4 check, so a tap in that mode
                        // still blocks further taps.
                        ACT.setTapTime(5000L);

                        setTapFlag();

                        if(ACT.getViewMode()==4) return;
                        APP.applyBlur(ACT, rootView, ACT.getBottomActionBarView());

                        int type=ACT.GetCardType();

                        debug("OnClickAggregatedRefine type" +type+" q="+_qname+" choice="+_choice);

                        JSONObject jsqlabel = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(_qname);

                        JSONArray _choices = jsqlabel.getJSONArray("choice");

                        if(type==3){

                            // _choice is a 1-based number string, so "1" gives index 0. A
                            // non-numeric value or an index past the array throws and is only
                            // logged.
                            int idx=Integer.parseInt(_choice)-1;

                            // A choice of "0" or below opens nothing.
                            if(idx<0) return;

                              String actTitle = _choices.getString(idx);
                              QButtonDISP(false);
                              ACT.openAggregatedRefine(_qname,actTitle);

                            debug("OnClickAggregatedRefine type3 OK.");

                        }else if(type==2){

                            if(ACT.GetCardTypeEX()!=0){

                                ACT.removeStackAll();

                                // The list is reset when it is null or holds fewer than two
                                // entries; otherwise _qname is appended to the existing entries.
                                if(SharedData.mEntryAnswer==null||SharedData.mEntryAnswer.length()<2){

                                    SharedData.mEntryAnswer=new JSONArray();

                                }
                                SharedData.mEntryAnswer.put(_qname);

                                String tapChoiceMatsimaCardru=_choice;
                                debug2("","btn touch"+_qname+","+tapChoiceMatsimaCardru);
                                String choice2=_choice;
                                // This maps the choice text to its 1-based position. For choices
                                // ["A","B","C"], "B" becomes "2". With no match, the original text
                                // is passed on.
                                if(jsqlabel.has("choice")&&!jsqlabel.isNull("choice")) {
                                    // arrayで定義されている
                                    JSONArray choiceArray = jsqlabel.getJSONArray("choice");
                                    for (int j = 0; j < choiceArray.length(); j++) {
                                        String tmpChoice = choiceArray.getString(j);
                                        if (tmpChoice != null && tmpChoice.equals(_choice)) {
                                            //該当に一致　連番にするため＋１する
                                            choice2 = "" + (j + 1);
                                            break;

                                        }
                                    }
                                }
                                debug2("","btn touch"+_qname+","+choice2);


                                QButtonDISP(false);
                                ACT.openAggregatedRefine(_qname,choice2);

                                debug("OnClickAggregatedRefine type2 OK.");

                            }else{

                                ACT.removeStackAll();

                                if(SharedData.mEntryAnswer==null||SharedData.mEntryAnswer.length()<2){

                                    SharedData.mEntryAnswer=new JSONArray();

                                }
                                SharedData.mEntryAnswer.put(_qname);


                                QButtonDISP(false);
                                ACT.openAggregatedRefine(_qname,_choice);

                                debug("OnClickAggregatedRefine type2 OK.");
                            }


                        }else if(type==4||type==6){

                            int idx=Integer.parseInt(_choice)-1;
                            if(idx<0) return;

                            String actTitle = _choices.getString(idx);
                            QButtonDISP(false);
                            ACT.openAggregatedRefine(_qname,actTitle);

                            debug("OnClickAggregatedRefine type3 OK.");

                        }

                    } catch (Exception e) {
                        debug("OnClickAggregatedRefine error e=" + e);
                    }
                }
            });
        } catch (Exception e) {
            debug("setClickAggregatedRefine error e=" + e);
        }


    }

    /**
     * This pops cnt fragments after popFunction. A cnt of zero or less still runs popFunction but
     * pops nothing.
     */
    private void setClickPopBack(View btn, final int cnt) {

        try {

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {

                        // Here the tap time is checked before tapFlag, and no new tap time is set.
                        if(ACT.checkTapTime())return;
                        if(tapFlag) return;

                        // The flag is set before popping so that repeat taps during the pops are
                        // ignored.
                        setTapFlag();

                        debug2("","++++++++pop7");
                        popFunction();

                        for(int i=0;i<cnt;i++){
                            ACT.popFragment();
                        }

                    } catch (Exception e) {
                        debug("OnClickPopBack error e=" + e);
                    }
                }
            });
        } catch (Exception e) {
            debug("setClickPopBack error e=" + e);
        }
    }

	/*
	 * This fragment draws the enlarged answer graph for one question: a pie graph and per-choice bars,
	 * switched with a toggle. ACT and APP are static and must be set before setGraphLarge runs.
	 */
    // 拡大グラフへ表示設定
    @SuppressWarnings("deprecation")
    public void setGraphLarge(View gArea, final String qName) {
        PieGraph qGraph = null;
        int cardType = 0;
        try {
            debug("setGraphLarge start " + qName);
            debug2("","setGraphLarge start " + qName);
            // A missing question or choice array throws here, and the outer catch ends the method.
            final JSONArray clist = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(qName).getJSONArray("choice");

            // Final copies let the listeners below capture the graph and card type.
            final PieGraph qGraph2 = (PieGraph)gArea.findViewById(R.id.pieGraph);
            qGraph = qGraph2;
            cardType = ACT.GetCardType();
            final int cardType2 = cardType;

            // graphL_Sum must have at least 12 slots. A null or shorter array throws here, and the
            // outer catch ends the method before anything is drawn. Choices at index 12 or above
            // throw at their own assignment and are dropped by the per-choice catch.
            graphL_MaxSum = 0;
            for(int i=0; i<12; i++){
                graphL_Sum[i] = 0;
            }

            if (qGraph != null) {
                qGraph.removeSlices();
                qGraph.setDrawTitle(true);
                qGraph.setFontColor(APP.getResources().getColor(R.color.asGraphTextColor));
            }

            ToggleButton btnGraphChange = (ToggleButton)gArea.findViewById(R.id.btnGraphChange);
            if(btnGraphChange != null){
                if(cardType == 2) {
                    // The initial check state is set before the listener below is attached, so
                    // setting it does not run the toggle animation. cardType 2 starts unchecked
                    // and every other type starts checked, matching the start-up animations
                    // further down.
                    btnGraphChange.setChecked(false);
                    graphL_btnF = false;
                }
                else {
                    btnGraphChange.setChecked(true);
                    graphL_btnF = true;
                }
                //表示群切り替え
                btnGraphChange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Changes are ignored while the button is disabled or when they come from
                        // another view.
                        if(!buttonView.isEnabled())return;
                        if(buttonView.getId() != R.id.btnGraphChange)return;

                        graphL_btnF = isChecked;
                        try {
                            ACT.getAggregatedSum(qName);
                            int l_max = ACT.getAggregatedMaxSum(qName);
                            // The scale is floored at 2 so a single answer never fills a whole
                            // bar. A max of 1 gives sum 1 a weight of 1/2 = 0.5, while a max of 5
                            // gives sum 3 a weight of 0.6.
                            int base_max = (l_max < 2) ? 2 : l_max;
                            //グラフ
                            if(isChecked){

                                qGraph2.setVisibility(View.VISIBLE);
                                animPieGraph(0,1f,qGraph2, 300);
                            }
                            else{

                                animPieGraph(1f,0f,qGraph2, 200);
                            }

                            if (clist != null && clist.length() > 0) {
                                for (int i=0; i< clist.length(); i++) {
                                    String c_name = "c" + clist.getString(i);

                                    if(cardType2 == 3 || cardType2 == 6|| cardType2 == 4){
                                        c_name = "c" + Integer.toString(i+1);
                                    }
                                    // For extended cards the name is the 1-based position with the
                                    // tenth mapped to c0: i=2 gives c3, i=9 gives c0, i=10 gives
                                    // c11. This check is separate from the card type test above,
                                    // so it overrides that test.
                                    if(ACT.GetCardTypeEX() != 0){
                                        int en = i+1;
                                        if(en == 10){
                                            c_name = "c" + Integer.toString(0);
                                        }else{
                                            c_name = "c" + Integer.toString(en);
                                        }

                                    }

                                    int sum = ACT.getAggregatedListSum(qName, i);
                                    float bWeight = 0;
                                    bWeight = (base_max > 0) ? ((float) sum / (float) base_max) : 0.0f;

                                    // Row views are looked up by resource name, built from c_name
                                    // plus _graph, _bar, _pop, _sum and _icon. An id missing from
                                    // the layout resolves to 0, and that choice's bar is left
                                    // untouched with no error. Renaming these layout ids breaks
                                    // the link.
                                    int chId = ACT.getResources().getIdentifier(c_name + "_graph", "id", ACT.getPackageName());
                                    if(0 != chId){
                                        gArea.findViewById(chId);
                                        //棒グラフ要素
                                        int bId = ACT.getResources().getIdentifier(c_name + "_bar", "id", ACT.getPackageName());
                                        final int pId = ACT.getResources().getIdentifier(c_name + "_pop", "id", ACT.getPackageName());
                                        int ctId = ACT.getResources().getIdentifier(c_name + "_sum", "id", ACT.getPackageName());
                                        int cId = ACT.getResources().getIdentifier(c_name + "_icon", "id", ACT.getPackageName());
                                        if(bId != 0 && pId != 0 && ctId != 0 && cId != 0){
                                            ImageView bGroup = (ImageView)gArea.findViewById(bId);
                                            FrameLayout bLayout = (FrameLayout)gArea.findViewById(pId);
                                            TextView txsum = (TextView)gArea.findViewById(ctId);
                                            ImageView icon = (ImageView)gArea.findViewById(cId);

                                            if(bGroup != null && bLayout != null && txsum != null && icon != null){
                                                //アニメーション
                                                if(isChecked){
                                                    animBarGraph(bWeight,0,bGroup,bLayout,largeBarWidth,300);
                                                }
                                                else{
                                                    animBarGraph(0,bWeight,bGroup,bLayout,largeBarWidth,300);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            debug("btnGraphChange.setOnCheckedChangeListener error=" + e);
                        }
                    }});
            }

            if (clist != null && clist.length() > 0) {
                ACT.getAggregatedSum(qName);
                int l_max = ACT.getAggregatedMaxSum(qName);
                // This uses the same floor of 2 as the toggle listener, and graphL_MaxSum keeps
                // the floored value, not the raw maximum.
                final int base_max = (l_max < 2) ? 2 : l_max;
                graphL_MaxSum = base_max;

                for (int i=0; i< clist.length(); i++) {
                    try {
                        String c_name = "c" + clist.getString(i);

                        if(cardType == 3||cardType == 6|| cardType == 4){
                            c_name = "c" + Integer.toString(i+1);
                        }
                        else if(ACT.GetCardTypeEX() != 0){
                            c_name = "c" + Integer.toString(i+1);
                            if(c_name.equals("c10")) c_name = "c0";
                        }

                        if (qGraph != null) {
                            //円グラフ要素
                            int sum = ACT.getAggregatedListSum(qName, i);
                            graphL_Sum[i] = sum;
                            // Choices with no answers get no slice, so slice positions need not
                            // match choice indexes. For that reason the click handler works from
                            // titles, not positions.
                            if (sum > 0) {

                                PieSlice slice = new PieSlice();
                                // For cardType 2 without EX, the colour index follows the choice
                                // index. Otherwise one index is skipped from the 11th choice on,
                                // so i=10 takes colour 11.
                                if(ACT.GetCardType() == 2&&ACT.GetCardTypeEX() == 0){
                                    slice.setSelectedColor(ResponUtil.getChoiceCoilor(i));
                                }else if(i>=10){
                                    slice.setSelectedColor(ResponUtil.getChoiceCoilor(i+1));
                                }else{
                                    slice.setSelectedColor(ResponUtil.getChoiceCoilor(i));
                                }

                                if(cardType == 3||cardType == 6|| cardType == 4){
                                    slice.setTitle(Integer.toString(i+1));
                                }
                                else if(ACT.GetCardTypeEX() != 0){
                                    slice.setTitle(Integer.toString(i+1));
                                }
                                else{
                                    slice.setTitle(clist.getString(i));
                                }

                                //pic
                                int p_id = ACT.getResources().getIdentifier("p_tx_" + (i+1), "drawable", ACT.getPackageName());
                                if(p_id != 0){
                                    slice.setBackground(p_id);
                                    slice.setBitmapSize(largeBarWidth, largeBarWidth);
                                }

                                //割合
                                slice.setGoalValue(sum);
                                // Every slice starts at value 1; the answer counts are applied by
                                // animateToGoalValues after the loop.
                                slice.setValue(1);		//アニメーション用初期値

                                // タイトルの番号順に挿入位置を決める
                                ArrayList<PieSlice> slices =qGraph.getSlices();
                                // Once any slice exists, slice titles must parse as integers.
                                // Insertion keeps slices in ascending title order: with titles 1
                                // and 3 present, choice i=1 (title 2) goes to position 1. A
                                // non-numeric label throws, and the per-choice catch drops this
                                // slice along with its bar and click handler.
                                if(slices != null && slices.size() > 0){
                                    int en = 0;

                                    if(ACT.GetCardTypeEX() ==0){
                                        for(int j=0;j< slices.size();j++){
                                            int en2 = Integer.parseInt(slices.get(j).getTitle());
                                            if((i+1) < en2) break;
                                            en++;
                                        }
                                    }
                                    else {
                                        for(int j=0;j< slices.size();j++){
                                            if((i+1) < Integer.parseInt(slices.get(j).getTitle())) break;
                                            en++;
                                        }
                                        debug2("","en = " + i);
                                    }

                                    slices.add(en,slice);
                                }
                                else{
                                    qGraph.addSlice(slice);
                                }
                            }

                            final PieGraph graph1= qGraph;
                            final int cardType3 = cardType;
                            final JSONArray clist2 = clist;
                            qGraph.setOnSliceClickedListener(new PieGraph.OnSliceClickedListener() {
                                @Override
                                public void onClick(int _index) {
                                    debug("OnClick pieGraph  _index=" + _index);
                                    if(_index < 0) return;
                                    try{
                                        debug2("","Blur ERROR setGraphLarge setOnSliceClickedListener");
                                        // setTapTime is called before the scale, tapFlag and
                                        // view-mode checks, so it runs even for clicks those
                                        // checks reject.
                                        if(ACT.checkTapTime()){return;}
                                        ACT.setTapTime(5000);

                                        // A click while the pie is not at full scale is ignored.
                                        if (graph1.getScaleX() != 1f) return;

                                        PieSlice piec = graph1.getSlice(_index);
                                        if(piec != null){
                                            if(tapFlag) return;
                                            // The tap flag is set before the view-mode check, so a
                                            // click in view mode 4 still sets it without opening
                                            // anything.
                                            setTapFlag();

                                            if(ACT.getViewMode() == 4) return;
                                            APP.applyBlur(ACT, rootView, ACT.getBottomActionBarView());

                                            // For cardType 2 the slice title itself is passed as
                                            // the refine value. That is the choice label, or its
                                            // 1-based number for extended cards.
                                            if(cardType3 == 2){

                                                ACT.removeStackAll();

                                                if(ACT.GetCardTypeEX() != 0){

                                                    // The shared answer list is replaced when it is null
                                                    // or holds fewer than two entries, then qName is
                                                    // appended. A list of one entry becomes [qName]; a
                                                    // list of two grows to three.
                                                    if(SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() < 2){
                                                        SharedData.mEntryAnswer = new JSONArray();
                                                    }
                                                    SharedData.mEntryAnswer.put(qName);
                                                    String text = piec.getTitle();

                                                    debug2("","btn push = " + text);

                                                    QButtonDISP(false);
                                                    ACT.openAggregatedRefine(qName, text);
                                                    debug("pieGraph OnClick type2 q=" + qName + " choice=" + text);
                                                }
                                                else{

                                                    if(SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() < 2){
                                                        SharedData.mEntryAnswer = new JSONArray();
                                                    }

                                                    SharedData.mEntryAnswer.put(qName);
                                                    String text = piec.getTitle();
                                                    QButtonDISP(false);
                                                    ACT.openAggregatedRefine(qName, text);
                                                    debug("pieGraph OnClick type2 q=" + qName + " choice=" + text);
                                                }
                                            }
                                            else if(cardType3 == 3||cardType3 == 6 || cardType3 == 4){
                                                // Titles here are 1-based positions, so title "3"
                                                // selects clist entry 2. A title of 0 or less opens
                                                // nothing.
                                                int index = Integer.parseInt(piec.getTitle());
                                                if(index -1 >= 0){
                                                    String cmd = clist2.getString(index-1);
                                                    QButtonDISP(false);
                                                    ACT.openAggregatedRefine(qName, cmd);
                                                    debug("pieGraph OnClick  type3 q=" + qName + " choice=" + cmd);

                                                }
                                            }
                                        }

                                    }catch(Exception e){
                                        debug("qGraph click[" + _index + "] e=" + e);
                                    }
                                }});

                            // At start-up, cardType 2 hides the pie and grows the bars, while
                            // other types show the pie and collapse the bars.
                            if(cardType ==2){
                                animPieGraph(1,0,qGraph, 200);
                            }else{
                                animPieGraph(0, 1, qGraph, 300);
                            }
                        }

                        //棒グラフ要素
                        int chId = ACT.getResources().getIdentifier(c_name + "_graph", "id", ACT.getPackageName());
                        debug2("","barC = " + i + "," + chId + "," + ACT.getPackageName() + "," + c_name);
                        if(chId != 0){
                            View f = gArea.findViewById(chId);
                            if(f != null) {
                                int sum = ACT.getAggregatedListSum(qName, i);
                                graphL_Sum[i] = sum;
                                float bWeight = (base_max > 0) ? ((float) sum / (float) base_max) : 0.0f;

                                boolean includeOtherDisp = (cardType == 3 || cardType == 6 || cardType == 4);
                                // Types 3, 4 and 6 show a row for every choice even at zero
                                // answers; other types hide rows that have no answers.
                                if (includeOtherDisp == true || sum > 0) {

                                    f.setVisibility(View.VISIBLE);
                                    int ctId = ACT.getResources().getIdentifier(c_name + "_sum", "id", ACT.getPackageName());
                                    if (ctId != 0) {
                                        TextView sumText = (TextView) gArea.findViewById(ctId);
                                        if (sumText != null) {
                                            sumText.setText(Integer.toString(sum));
                                        }
                                    }
                                    int bId = ACT.getResources().getIdentifier(c_name + "_bar", "id", ACT.getPackageName());
                                    final int pId = ACT.getResources().getIdentifier(c_name + "_pop", "id", ACT.getPackageName());
                                    int cId = ACT.getResources().getIdentifier(c_name + "_icon", "id", ACT.getPackageName());
                                    if (bId != 0 && pId != 0 && cId != 0 && ctId != 0) {
                                        ImageView bGroup = (ImageView) gArea.findViewById(bId);
                                        FrameLayout bLayout = (FrameLayout) gArea.findViewById(pId);
                                        TextView txsum = (TextView) gArea.findViewById(ctId);
                                        ImageView icon = (ImageView) gArea.findViewById(cId);

                                        if (bGroup != null && bLayout != null && txsum != null && icon != null) {
                                            String cmd = clist.getString(i);
                                            int p_id = ACT.getResources().getIdentifier("p_tx_" + cmd, "drawable", ACT.getPackageName());

                                            // Types 3, 4 and 6 use the 1-based position for both
                                            // the bar image and the refine value; other types use
                                            // the choice label.
                                            if (cardType == 3 || cardType == 6 || cardType == 4) {
                                                cmd = Integer.toString(i + 1);
                                                p_id = ACT.getResources().getIdentifier("p_tx_" + cmd, "drawable", ACT.getPackageName());
                                            }

                                            if (p_id != 0) {
                                                Bitmap bitmap = BitmapFactory.decodeResource(ACT.getResources(), p_id);
                                                Bitmap bitmapD = Bitmap.createScaledBitmap(bitmap, largeBarWidth, largeBarWidth, false);
                                                // createScaledBitmap may hand back the source bitmap
                                                // itself when no scaling is needed. The source is
                                                // recycled only when a new bitmap was made, so the
                                                // bitmap kept for the drawable is never recycled.
                                                if (bitmap != bitmapD) bitmap.recycle();
                                                bitmap = bitmapD;
                                                Resources res2 = ACT.getResources();
                                                BitmapDrawable bitmapDrawable = new BitmapDrawable(res2, bitmap);
                                                bitmapDrawable.setTileModeX(Shader.TileMode.CLAMP); // リピード表示しない
                                                bitmapDrawable.setTileModeY(Shader.TileMode.CLAMP); // リピード表示しない
                                                bitmapDrawable.setLevel(100);     // level: 0 - 10000    0は非表示
                                                this.setBackgroundEX(bGroup, bitmapDrawable);
                                            }
                                            //クリック設定
                                            setClickAggregatedRefine(icon, qName, cmd);
                                            setClickAggregatedRefine(bGroup, qName, cmd);
                                            setClickAggregatedRefine(txsum, qName, cmd);

                                            if (cardType == 2) {
                                                animBarGraph(0, bWeight, bGroup, bLayout, largeBarWidth, 300);
                                            } else {
                                                animBarGraph(bWeight, 0, bGroup, bLayout, largeBarWidth, 200);
                                            }
                                            debug(c_name + " w=" + largeBarWidth);
                                        }
                                    }
                                } else {
                                    f.setVisibility(View.GONE);
                                    //表示しない bar要素
                                    f.invalidate();
                                }
                            }
                        }
                    }
                    catch (Exception e1) {
                        e1.printStackTrace();
                        debug("Comp error[" + i + "] e=" + e1);
                    }

                }

                //無回答
                TextView txsum = (TextView)gArea.findViewById(R.id.cNA_sum);
                FrameLayout bLayout = (FrameLayout)gArea.findViewById(R.id.cNA_pop);
                ImageView bGroup = (ImageView)gArea.findViewById(R.id.cNA_bar);
                ImageView icon = (ImageView)gArea.findViewById(R.id.cNA_icon);

                if(txsum != null && bLayout != null && icon != null && bGroup != null){
                    // The no-answer count sits one past the last choice: with 4 choices it is read
                    // at index 4 and refined with "5". At zero the count and icon are hidden, but
                    // the bar itself stays.
                    int sum = ACT.getAggregatedListSum(qName, clist.length());
                    if(sum > 0) {
                        txsum.setText(Integer.toString(sum));

                        String cmd = Integer.toString(clist.length()+1);
                        setClickAggregatedRefine(icon, qName, cmd);
                        setClickAggregatedRefine(bGroup, qName, cmd);
                        setClickAggregatedRefine(txsum, qName, cmd);
                    }
                    else{
                        txsum.setVisibility(View.INVISIBLE);
                        icon.setVisibility(View.INVISIBLE);
                    }
                }
            }

            //グラフ再描画
            try{
                // If the area has no pieGraph, qGraph is null and this block ends in the catch
                // below without a redraw.
                if(qGraph.isAnimating()) qGraph.cancelAnimating();

                qGraph.setDuration(500);
                qGraph.animateToGoalValues();
                qGraph.invalidate();
            }
            catch(Exception e){
                debug("setGraphLarge error e=" + e);
            }
        }
        catch (Exception e) {
            debug("setGraphLarge error e=" + e);
        }

    }

	/*
	 * Shows incoming answer cards and keeps the small and large answer graphs in step with them. ACT
	 * and APP are static and shared by every instance.
	 */
    static void debug(String str){
        boolean debugFlag = SharedData.DEBUG;
    }

    static private void debug2(String tag,String str){
        Log.d("Respon PlayerFragment",str);
    }

    /**
     * Builds one answer card for _userdata, updates the small and large graphs for its q1 answer,
     * and adds the card to the top of liveContent. Any exception, such as a missing JSON key or a
     * non-numeric count, is logged and ends the method. This can happen after the graphs have
     * already been updated.
     */
    public void nextAnswerCardType2_SKIP(JSONObject _userdata,boolean firstFlag){
        try{
            debug("nextAnswerCardType2 start.");

            liveUserNow = _userdata;

            debug(_userdata.toString(4));

            if(liveUserNow == null)
                return;

            if(!SharedData.mAttendEntity.has("questions"))
                return;

            JSONObject questions = SharedData.mAttendEntity.getJSONObject("questions");

            // A card without "answers" throws here and is dropped by the catch.
            JSONArray answers = liveUserNow.getJSONArray("answers");

            HashMap<String, String> answerHash = new HashMap<String, String>();

            if(answers != null){
                // Each entry is a [question id, answer] pair, and shorter entries are skipped. A
                // pair is kept when its question exists with a non-null value in questions. It is
                // also kept when the answer is "0", even for an unknown question. A repeated
                // question id keeps the last answer.
                for(int i = 0;i < answers.length();i++){
                    JSONArray tmpArray = answers.getJSONArray(i);
                    if(tmpArray != null && tmpArray.length() >= 2){
                        String no = tmpArray.getString(0);
                        String ans = tmpArray.getString(1);
                        if(no != null && ans != null){
                            if(!questions.isNull(no)) {
                                answerHash.put(no,ans);
                            }else if(ans.equals("0")){
                                answerHash.put(no,ans);
                            }
                        }
                    }
                }
            }

            LinearLayout lLayout = null;
            LinearLayout lLayout2 = null;
            int resID;

            lLayout = (LinearLayout)rootView.findViewById(R.id.graph_area);

            lLayout2 = (LinearLayout)rootView.findViewById(R.id.graph_area_large);
            if(ACT.GetCardTypeEX() != 0) {
                lLayout = (LinearLayout) rootView.findViewById(R.id.graph_area3);

                lLayout2 = (LinearLayout) rootView.findViewById(R.id.graph_area_large3);
            }

            // Only the first card slides the graph area in and measures bar widths. Later cards
            // reuse smallBarWidth, largeBarWidth and the running smallGraphMax.
            if(firstFlag) {
                if (lLayout != null) {
                    debug("open graph start.....");
                    Animation set = AnimationUtils.loadAnimation(ACT, R.anim.transin_y_bottom_up);
                    set.setFillEnabled(true);
                    lLayout.startAnimation(set);
                    lLayout.setVisibility(View.VISIBLE);

                    //バーグラフの初期化の設定
                    View gView = lLayout.findViewById(R.id.c1_graph);
                    TextView tmpView = (TextView) lLayout.findViewById(R.id.c1_sum);
                    ImageView tmpIcon = (ImageView) lLayout.findViewById(R.id.c1_icon);
                    // Resets the scale shared by all small bars.
                    smallGraphMax = 0;
                    // The usable bar length is the c1 row width minus its icon and its count
                    // label, for example 600 - 80 - 40 = 480 px. Widths are read before the row is
                    // hidden, and are 0 if the area has not been laid out yet.
                    smallBarWidth = gView.getWidth() - tmpIcon.getWidth() - tmpView.getWidth();
                    gView.setVisibility(View.GONE);

                    gView = lLayout2.findViewById(R.id.c1_graph);
                    tmpView = (TextView) lLayout2.findViewById(R.id.c1_sum);
                    tmpIcon = (ImageView) lLayout2.findViewById(R.id.c1_icon);
                    largeBarWidth = gView.getWidth() - tmpIcon.getWidth() - tmpView.getWidth();
                    gView.setVisibility(View.GONE);

                    setTapSmallGraph(lLayout);
                    setTapLargeGraph(lLayout2);
                }
            }

            // Non-admin viewers see the forbidden notice whenever at least one answer is
            // forbidden.
            if(!ACT.isAdminPlayer()) {
                TextView tv = (TextView)rootView.findViewById(R.id.forbidden_message);
                if(tv != null) {
                    if (ACT.countForbidden() > 0) {
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

            View eachInput = null;
            int layoutId = R.layout.player_default_comment_type2;

            if(ACT.GetCardTypeEX() == 1){
                layoutId = R.layout.player_default_comment_type2_3;
            }

            Boolean foundFlag = true;
            Boolean blankFlag = true;
            String selector = "q1";

            // Non-admin viewers get a layout chosen by card type. Type 1 needs a "choice" list on
            // q1 and a non-empty q2. Other non-zero types need a non-empty q1, and type 0 needs a
            // non-empty q2. Failing the check picks a mini layout. Admins always get the default
            // layout, and foundFlag stays true.
            if(!ACT.isAdminPlayer()) {
                if (ACT.GetCardTypeEX() != 0) {
                    if (ACT.GetCardTypeEX() == 1) {
                        // getJSONObject throws when the key is absent, so a questions object
                        // without "q1" ends the whole card through the catch.
                        JSONObject qParam = questions.getJSONObject(selector);
                        if (qParam != null) {
                            if (qParam.has("choice") && !qParam.isNull("choice")) {
                                if (answerHash.containsKey("q2")) {
                                    if (answerHash.get("q2").length() <= 0) {
                                        foundFlag = false;
                                    }
                                } else {
                                    foundFlag = false;
                                }
                            } else {
                                foundFlag = false;
                            }
                        } else {
                            if (answerHash.containsKey("q1")) {
                                if (answerHash.get("q1").length() <= 0) {
                                    foundFlag = false;
                                }
                            } else {
                                foundFlag = false;
                            }
                        }
                        if (!foundFlag) {    //回答が空
                            layoutId = R.layout.player_default_comment_type2_mini2;
                        }
                    } else {
                        JSONObject qParam = questions.getJSONObject(selector);
                        if (qParam != null) {
                            if (answerHash.containsKey("q1")) {
                                if (answerHash.get("q1").length() <= 0) {
                                    foundFlag = false;
                                }
                            } else {
                                foundFlag = false;
                            }
                            if (!foundFlag) {    //回答が空
                                layoutId = R.layout.player_default_comment_type2_mini;
                            }
                        } else {
                            foundFlag = false;
                        }
                    }
                } else {
                    if (answerHash.containsKey("q2")) {
                        if (answerHash.get("q2").length() <= 0) {
                            foundFlag = false;
                        }
                    } else {
                        foundFlag = false;
                    }
                    if (!foundFlag) {    //回答が空
                        layoutId = R.layout.player_default_comment_type2_mini;
                    }
                }

                //自分の投稿
                if(ResponUtil.getJsonStringByName(_userdata, "username") != null && SharedData.mWelvatroUserId2.equals(ResponUtil.getJsonStringByName(_userdata, "username"))){
                    layoutId = R.layout.player_my_comment_type2;
                    if(ACT.GetCardTypeEX() == 1) {
                        layoutId = R.layout.player_my_comment_type2_3;
                    }
                    foundFlag = true;
                }
            }

            eachInput = ACT.getLayoutInflater().inflate(layoutId, null);

            String tmpStr = "";

            // Returning here adds no card, and only the first-card graph setup above has run.
            LinearLayout lt = (LinearLayout)rootView.findViewById(R.id.liveContent);
            if(lt == null)
                return;

            final LinearLayout scrollWin = lt;

            TextView answer = (TextView)eachInput.findViewById(R.id.answer);
            TextView answerID = (TextView)eachInput.findViewById(R.id.answer_id);

            ImageView icon = (ImageView)eachInput.findViewById(R.id.answer_icon);
            FrameLayout control = (FrameLayout)eachInput.findViewById(R.id.control);
            ImageView breath = (ImageView)eachInput.findViewById(R.id.breath);

            TextView star_num = (TextView)eachInput.findViewById(R.id.star_num);
            ImageView star = (ImageView)eachInput.findViewById(R.id.star);

            int math_resId;
            {
                TextView tx = (TextView) eachInput.findViewById(R.id.select_text);

                // This is the default image for an unanswered card. A 0 here leaves the icon
                // untouched at both the image swap and the final reveal.
                math_resId = ACT.getResources().getIdentifier("p_num_notselected", "drawable", ACT.getPackageName());

                if(ACT.GetCardTypeEX() == 2){
                    // Type 2 cards have no number icon. Clearing math_resId keeps the icon from
                    // being swapped and from being shown again at the end.
                    icon.setVisibility(View.INVISIBLE);

                    math_resId = 0;
                } else {
                    // Only type 0 can be blank: an answer to q1 that is missing, empty or "NA"
                    // leaves blankFlag set. Types other than 0 and 2 always count as answered.
                    // Type 2 never leaves blankFlag unset, so its graph is never touched.
                    if (answerHash.containsKey("q1") && (answerHash.get("q1").length() > 0 && !answerHash.get("q1").equals("NA"))){
                        blankFlag = false;
                    } else {
                        if(ACT.GetCardTypeEX() != 0){
                            blankFlag = false;
                        }
                    }

                    if (!blankFlag) {
                        if (ACT.GetCardTypeEX() == 1) {
                            if (tx != null) {
                                tx.setText(answerHash.get("q1"));
                            }
                        }

                        if (ACT.GetCardTypeEX() != 2) {
                            if (ACT.GetCardTypeEX() == 0) {

                                // The image name comes straight from the answer, so "3" gives
                                // p_num_selected_3_tx. When no such drawable exists, getIdentifier
                                // returns 0 and the icon is left untouched.
                                math_resId = ACT.getResources().getIdentifier("p_num_selected_" + answerHash.get("q1") + "_tx", "drawable", ACT.getPackageName());

                                //存在しないIDかもしれない
                            } else {    //多肢選択型
                                // index is the position of the answer among the choices, so the
                                // third choice gives p_num_selected_3_tx. If nothing matches,
                                // index falls back to 0 and the first choice's image is used.
                                JSONObject qParam = questions.getJSONObject("q1");
                                int index = 0;
                                boolean matched = false;
                                if (qParam != null) {
                                    if (qParam.has("choice") && !qParam.isNull("choice")) {
                                        String ans = answerHash.get("q1");
                                        JSONArray tmpArray = qParam.getJSONArray("choice");

                                        debug2("", "ans = " + ans);

                                        for (int i = 0; i < tmpArray.length(); i++) {
                                            String tmpValue = tmpArray.getString(i);

                                            debug2("", "" + tmpValue);

                                            if (tmpValue == null)
                                                continue;

                                            if (ans.equals(tmpValue)) {
                                                matched = true;
                                                break;
                                            }
                                            index++;
                                        }
                                    }
                                }
                                if (!matched) {
                                    index = 0;
                                }

                                if (ACT.GetCardTypeEX() == 1) {
                                    math_resId = ACT.getResources().getIdentifier("p_num_selected_" + (index + 1) + "_tx", "drawable", ACT.getPackageName());
                                } else {
                                    math_resId = ACT.getResources().getIdentifier("p_num_selected_" + (index + 1) + "_tx", "drawable", ACT.getPackageName());
                                }
                            }
                        }
                    }
                }

                // The small bar graph changes only for an answered card, and only when the graph
                // area was found.
                if(!blankFlag && lLayout != null){
                    tmpStr = "c"+answerHash.get("q1");

                    // Type 0 maps the numeric answer to a zero-based slot: "1" gives 0, and "0"
                    // gives -1, which becomes slot 9. A non-numeric answer throws here and the
                    // card is dropped by the catch. An answer such as "-1" gives slot -2, and the
                    // bar update is skipped.
                    if(ACT.GetCardTypeEX() == 0) {
                        resID = Integer.parseInt(answerHash.get("q1")) - 1;
                        if (resID == -1)
                            resID = 9;
                    }else if(ACT.GetCardTypeEX() == 1) {
                        JSONObject qParam = questions.getJSONObject("q1");
                        resID = 0;
                        boolean matched = false;
                        if (qParam != null) {
                            if (qParam.has("choice") && !qParam.isNull("choice")) {
                                String ans = answerHash.get("q1");
                                JSONArray tmpArray = qParam.getJSONArray("choice");

                                debug2("", "ans = " + ans);

                                for (int i = 0; i < tmpArray.length(); i++) {
                                    String tmpValue = tmpArray.getString(i);

                                    debug2("", "" + tmpValue);

                                    if (tmpValue == null)
                                        continue;

                                    if (ans.equals(tmpValue)) {
                                        matched = true;
                                        break;
                                    }

                                    resID++;
                                }
                            }
                        }
                        if (!matched) {
                            resID = 0;
                        }
                        // The prefix is the choice position plus one, so the third choice gives
                        // "c3". An answer not in the list counts as the first choice.
                        tmpStr = "c"+(resID+1);
                    }else{
                        tmpStr = "";
                        resID = 0;
                    }

                    // The tenth row uses ids with prefix c0, so choice 10 is redirected to it. A
                    // type 0 answer of "10" is redirected the same way, which matches slot 9.
                    if (tmpStr.equals("c10")) {
                        tmpStr = "c0";
                    }

                    // Row ids are built from the prefix, for example c3_graph, c3_icon, c3_sum,
                    // c3_bar and c3_pop. A 0 from getIdentifier skips that part.
                    int gResID = ACT.getResources().getIdentifier(tmpStr + "_graph", "id", ACT.getPackageName());

                    // This is the scale before this vote is counted. The loop below uses it as the
                    // start point when it rescales every other row.
                    int makeMaxCnt = smallGraphMax;

                    debug("Bar graph DEB1 prefix="+tmpStr);

                    if (gResID != (int) 0 && resID >= 0) {
                        View kLayout = lLayout.findViewById(gResID);
                        if (kLayout != null) {
                            int iResID = ACT.getResources().getIdentifier(tmpStr + "_icon", "id", ACT.getPackageName());

                            if (iResID != (int) 0) {
                                ImageView iconImg = (ImageView) kLayout.findViewById(iResID);
                                // The scale never drops below 2, so the first vote draws a
                                // half-length bar. Label 0 gives start 0, count 1, max 2 and end
                                // 0.5.
                                if (smallGraphMax < 2) {
                                    smallGraphMax = 2;
                                }

                                // A slot whose aggregated q1 count is 0 is hidden instead of
                                // drawn.
                                if (ACT.getAggregatedListSum("q1", resID) > 0) {

                                    int gtxtResID = ACT.getResources().getIdentifier(tmpStr + "_sum", "id", ACT.getPackageName());
                                    float start = 0.0f, end = 0.0f;
                                    if (gtxtResID != (int) 0) {

                                        TextView txtView = (TextView) kLayout.findViewById(gtxtResID);
                                        if (txtView != null) {
                                            String strVal = txtView.getText().toString();
                                            // The running count for this row is kept only in its
                                            // sum label, so it is parsed back from the text. A
                                            // label that is not an integer throws, and the rest of
                                            // the card is dropped by the catch.
                                            int tmpIntVal = Integer.parseInt(strVal);
                                            if (tmpIntVal < 0) {
                                                tmpIntVal = 0;
                                            }
                                            if (smallGraphMax > 0) {
                                                // start is the bar's old fraction and end its new
                                                // one, both against smallGraphMax. For example,
                                                // label 3 with max 4 gives start 0.75; the count
                                                // becomes 4, the max stays 4 and end is 1.0. With
                                                // label 4 and max 4, the max grows to 5 and both
                                                // ends are 1.0, so no width animation runs.
                                                start = ((float) tmpIntVal / (float) (smallGraphMax));
                                            }

                                            tmpIntVal++;

                                            if (smallGraphMax < tmpIntVal) {
                                                smallGraphMax = tmpIntVal;
                                            }

                                            debug("Bar graph " + tmpIntVal + "/" + smallGraphMax);

                                            if (smallGraphMax > 0) {
                                                end = ((float) tmpIntVal / (float) (smallGraphMax));
                                            }

                                            txtView.setText(Integer.toString(tmpIntVal));
                                        }
                                    }

                                    int resID_bar = ACT.getResources().getIdentifier(tmpStr + "_bar", "id", ACT.getPackageName());
                                    int resID_pop = ACT.getResources().getIdentifier(tmpStr + "_pop", "id", ACT.getPackageName());
                                    int resID_sum = ACT.getResources().getIdentifier(tmpStr + "_sum", "id", ACT.getPackageName());

                                    if (resID_bar != (int) 0 && resID_pop != (int) 0 && resID_sum != (int) 0 && iResID != (int) 0) {
                                        ImageView barView = (ImageView) kLayout.findViewById(resID_bar);
                                        FrameLayout popLayoutView = (FrameLayout) kLayout.findViewById(resID_pop);
                                        TextView sumtxtView = (TextView) kLayout.findViewById(resID_sum);

                                        if (barView != null && popLayoutView != null && sumtxtView != null && iconImg != null) {

                                            // A row already on screen grows from its old fraction
                                            // and then flashes. A row shown for the first time
                                            // gets a square answer image smallBarWidth on each
                                            // side and a scale-in icon, and grows from 0.
                                            if (kLayout.getVisibility() == View.VISIBLE) {
                                                if (end != start) {
                                                    animBarGraph(start, end, barView, popLayoutView, smallBarWidth, 300);
                                                }
                                                animAlphaBarGraph(1, -1, barView, 200, 700, 1);
                                            } else {
                                                int tResID = ACT.getResources().getIdentifier("p_tx_" + answerHash.get("q1"), "drawable", ACT.getPackageName());
                                                if (tResID != (int) 0) {
                                                    Bitmap b = BitmapFactory.decodeResource(ACT.getResources(), tResID);
                                                    Bitmap bit2 = Bitmap.createScaledBitmap(b, smallBarWidth, smallBarWidth, false);
                                                    // createScaledBitmap can return the source itself
                                                    // when no scaling is needed. The source is therefore
                                                    // recycled only when a new bitmap came back.
                                                    if (b != bit2) b.recycle();
                                                    BitmapDrawable bd2 = new BitmapDrawable(ACT.getResources(), bit2);
                                                    bd2.setTileModeX(Shader.TileMode.CLAMP);
                                                    bd2.setTileModeY(Shader.TileMode.CLAMP);

                                                    bd2.setLevel(100);
                                                    setBackgroundEX(barView, bd2);
                                                }

                                                Animation set = AnimationUtils.loadAnimation(ACT, R.anim.scalein_xy);
                                                set.setFillEnabled(true);
                                                iconImg.setAnimation(set);

                                                kLayout.setVisibility(View.VISIBLE);
                                                animBarGraph(0, end, barView, popLayoutView, smallBarWidth, 300);
                                                animAlphaBarGraph(1, -1, barView, 200, 700, 1);
                                            }

                                            debug2("", "set g");

                                            // The large graph is rebuilt for q1 first. If it is on
                                            // screen, the matching bar and the pie slice whose
                                            // title equals the raw answer then flash.
                                            setGraphLargeEX(lLayout2, "q1");

                                            if (lLayout2 != null) {
                                                if (lLayout2.getVisibility() == View.VISIBLE) {
                                                    // resID now holds a view id. The slot index is not
                                                    // used after this point.
                                                    resID = ACT.getResources().getIdentifier(tmpStr + "_bar", "id", ACT.getPackageName());
                                                    ImageView bar = (ImageView) lLayout2.findViewById(resID);
                                                    animAlphaBarGraph(1, -1, bar, 200, 700, 1);

                                                    PieGraph graph = (PieGraph) lLayout2.findViewById(R.id.pieGraph);
                                                    if (graph != null) {
                                                        PieSlice tmpSlice = null;
                                                        ArrayList<PieSlice> slices = graph.getSlices();
                                                        for (int i = 0; i < slices.size(); i++) {
                                                            tmpSlice = slices.get(i);
                                                            if (tmpSlice.getTitle().equals(answerHash.get("q1"))) {
                                                                animAlphaPieGraph(1, -1, graph, tmpSlice, 200, 1500, 1);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    kLayout.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    //毎回同じものを更新しなくていい
                    String oldStr = "";
                    // Rows c1 to c12, with the tenth row named c0 as above. Every visible row
                    // other than the one just voted is rescaled from count/old max to count/new
                    // max. For example, a row holding 2 shrinks from 0.5 to 0.4 when the max grows
                    // from 4 to 5.
                    for(int i = 1;i <= 12;i++){
                        oldStr = "c"+i;
                        if(i == 10)
                            oldStr = "c0";
                        if(!tmpStr.equals(oldStr)){
                            gResID = ACT.getResources().getIdentifier(oldStr+"_graph", "id", ACT.getPackageName());
                            if(gResID != 0){
                                View graphView = lLayout.findViewById(gResID);
                                if (graphView != null) {
                                    if (graphView.getVisibility() == View.VISIBLE) {
                                        int gtxtResID = ACT.getResources().getIdentifier(oldStr + "_sum", "id", ACT.getPackageName());
                                        if (gtxtResID != (int) 0) {
                                            TextView txtView = (TextView) graphView.findViewById(gtxtResID);
                                            if (txtView != null) {
                                                int cCount = Integer.parseInt(txtView.getText().toString());
                                                if (cCount < 0) {
                                                    cCount = 0;
                                                }
                                                float tmpStart = 0.0f;
                                                if (makeMaxCnt > 0) {
                                                    tmpStart = ((float) cCount / (float) (makeMaxCnt));
                                                }

                                                int resID_bar = ACT.getResources().getIdentifier(oldStr + "_bar", "id", ACT.getPackageName());
                                                int resID_pop = ACT.getResources().getIdentifier(oldStr + "_pop", "id", ACT.getPackageName());

                                                if (resID_bar != (int) 0 && resID_pop != (int) 0) {
                                                    ImageView barView = (ImageView) graphView.findViewById(resID_bar);
                                                    FrameLayout popLayoutView = (FrameLayout) graphView.findViewById(resID_pop);
                                                    if (barView != null && popLayoutView != null && txtView != null) {
                                                        float end = (float) cCount / (float) (smallGraphMax);

                                                        animBarGraph(tmpStart, end, barView, popLayoutView, smallBarWidth, 200);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }


                }
            }

            // The number image is swapped while hidden and revealed only after the card is added
            // below.
            if(icon != null && math_resId != 0){
                icon.getDrawable().setCallback(null);
                icon.setImageResource(math_resId);
                icon.setVisibility(View.INVISIBLE);
            }

            String answer_id = ResponUtil.getJsonStringByName(_userdata, "answerid");
            if(answer_id != null){
                // For non-admin viewers, a forbidden answer under either question is not added at
                // all, although the graph counts above are already updated. Admins get the card
                // restyled as hidden.
                if(ACT.checkForbidden("q1",answer_id)
                        || ACT.checkForbidden("q2",answer_id)){
                    LinearLayout comment = (LinearLayout)eachInput.findViewById(R.id.comment);
                    if(!ACT.isAdminPlayer()){
                        return;
                    }else {
                        Resources res = APP.getResources();

                        comment.getBackground().setCallback(null);

                        comment.setBackgroundResource(R.drawable.player_entity_forbidden_bg);

                        if(answer != null) {
                            answer.getBackground().setCallback(null);
                            answer.setBackgroundResource(R.drawable.default_border_bottom_hidden);
                            // Pads by 6 dp rounded to pixels. At density 2.0 the top and sides get
                            // 12 px and the bottom gets (int)(12.5 * 2) = 25 px.
                            int pad = (int)((ACT.getResources().getDisplayMetrics().density * 6)+0.5f);
                            answer.setPadding(pad, pad, pad, (int)(((ACT.getResources().getDisplayMetrics().density * 6)+0.5f)*2));
                            // Dark mode uses the hidden text colour for the answer and all name
                            // labels. Otherwise only the answer changes colour.
                            if(checkDarkMode()){
                                answer.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
                            }else {
                                answer.setTextColor(res.getColor(R.color.asPlayerCardTextColor));
                            }

                            if (checkDarkMode()) {
                                TextView sId = (TextView) eachInput.findViewById(R.id.studentId);
                                if (sId != null) {
                                    sId.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
                                }
                                TextView slash = (TextView)eachInput.findViewById(R.id.disp_slash);
                                if (slash != null) {
                                    slash.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
                                }
                                TextView dName = (TextView)eachInput.findViewById(R.id.displayName);
                                if(dName != null) {
                                    dName.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
                                }
                                TextView dnAdmin = (TextView) eachInput.findViewById(R.id.displayName);
                                if (dnAdmin != null) {
                                    dnAdmin.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
                                }

                                TextView selTx = (TextView) eachInput.findViewById(R.id.select_text);
                                if (selTx != null) {
                                    selTx.setTextColor(res.getColor(R.color.asPlayerHiddenTextColor));
                                }
                            }
                        }


                        if(answerID != null){
                            answerID.getBackground().setCallback(null);
                            answerID.setBackgroundResource(R.drawable.yellow_border_bottom_hidden);
                        }
                        if(breath != null) {
                            breath.getDrawable().setCallback(null);
                            breath.setImageResource(R.drawable.p_triangle_comment_close);
                        }

                    }
                }
            }

            // Type 2 shows the q1 answer as its text, and every other type shows q2.
            if(ACT.GetCardTypeEX() != 2) {
                selector = "q2";
            }
            if(foundFlag){
                if(answer != null) {
                    if(answerHash.containsKey(selector)){
                        String messageStr = answerHash.get(selector);
                        answer.setText(messageStr);
                        answer.setLinkTextColor(Color.parseColor("#00aaff"));
                            final TextView txtAnswer = answer;
                            final View mainView = eachInput;
                            answer.getViewTreeObserver()
                            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                // The cut runs once, on the first layout of the answer text.
                                private boolean mIsPassedOnce = false;
                                private static final int MAX_LINES = 4;
                                private static final String REPLACER = "…";

                                @Override
                                public void onGlobalLayout() {
                                    if (mIsPassedOnce)
                                        return;

                                    if (txtAnswer.getLineCount() > MAX_LINES) {
                                        // getLineEnd(3) is the offset just past the fourth line,
                                        // and one more character is dropped to make room for the
                                        // ellipsis. For example, an offset of 120 keeps the first
                                        // 119 characters plus "…".
                                        int lineEndIndex = txtAnswer.getLayout().getLineEnd(MAX_LINES - 1);
                                        // In case of too short characters per line,
                                        // this handling is essential not to fall in infinite loop.
                                        if (!mIsPassedOnce) {
                                            --lineEndIndex;
                                        }

                                        CharSequence originalText = txtAnswer.getText();
                                        CharSequence trimmedText = originalText.subSequence(0,
                                                mIsPassedOnce && isTooShortToReplace(originalText, lineEndIndex) ? --lineEndIndex : lineEndIndex) + REPLACER;

                                        txtAnswer.setText(trimmedText);
                                        // Links and the tap handler are attached here only when
                                        // the text was cut. Type 2 cards pass q1 to
                                        // setTapAnswersB, and other types pass q2.
                                        if(ACT.GetCardTypeEX() == 2) {
                                            LinkUtils.autoLink(txtAnswer, new LinkUtils.OnClickListener() {
                                                @Override
                                                public void onLinkClicked(String url) {
                                                    PlayerFragment.debug("リンククリック:"+url);
                                                }

                                                @Override
                                                public void onClicked() {
                                                    setTapAnswersB(mainView, "q1", _userdata);
                                                }
                                            });

                                        }else {
                                            LinkUtils.autoLink(txtAnswer, new LinkUtils.OnClickListener() {
                                                @Override
                                                public void onLinkClicked(String url) {
                                                    PlayerFragment.debug("リンククリック:"+url);
                                                }

                                                @Override
                                                public void onClicked() {
                                                    setTapAnswersB(mainView, "q2", _userdata);
                                                }
                                            });
                                        }
                                        mIsPassedOnce = true;
                                    } else {
                                        mIsPassedOnce = true;
                                    }
                                }

                                private boolean isTooShortToReplace(CharSequence text, int lineEndIndex) {
                                    if (mIsPassedOnce)
                                        return false;

                                    String lastChar = String.valueOf(text.charAt(lineEndIndex));
                                    return REPLACER.equals(lastChar) || isAnASCII(lastChar);
                                }

                                // The regular expression to check if the string consists of only ASCII
                                private boolean isAnASCII(String text) {
                                    if (mIsPassedOnce)
                                        return false;

                                    return Pattern.compile("^[\\p{ASCII}]$").matcher(text).find();
                                }

                            });
                    }else{
                        answer.setText("");
                    }
                    // The answer stays hidden until the card is in the list and is shown again
                    // near the end of this method.
                    answer.setVisibility(View.INVISIBLE);
                    answer.invalidate();
                }
            }
            if(breath != null) {
                breath.setVisibility(View.INVISIBLE);
            }

            if(star_num != null){
                int num = 0;
                if(ResponUtil.getJsonStringByName(_userdata, "answerid") != null) {
                    eachInput.setTag(ResponUtil.getJsonStringByName(_userdata, "answerid"));
                    num = ACT.getGrantStarOnAnswer(ResponUtil.getJsonStringByName(_userdata, "answerid"));
                    star_num.setText(Integer.toString(num));
                }else{
                    star_num.setText("0");
                }

                if(star != null){
                    int mnum = ACT.getMyGrantStarOnAnswer(ResponUtil.getJsonStringByName(_userdata, "answerid"));

                    star.getDrawable().setCallback(null);
                    if(mnum > 0){
                        star.setImageResource(R.drawable.p_star_self_onbaloon);
                    }else{
                        star.setImageResource(R.drawable.p_star_other_onbaloon);
                    }
                    // The star count is plain when there are no stars. It uses the own-star colour
                    // when the viewer has starred the answer, and another colour otherwise.
                    if(num > 0){
                        Resources resources = APP.getResources();
                        if(mnum > 0){
                            star_num.setTextColor(resources.getColor(R.color.asPlayerStarTextColorMy));
                        }else {
                            star_num.setTextColor(resources.getColor(R.color.asPlayerStarTextColor2));
                        }
                    }else{
                        star_num.setTextColor(APP.getResources().getColor(R.color.asPlayerStarTextColor));
                    }
                }
            }

            if(ResponUtil.getJsonStringByName(_userdata, "order") != null){
                answerID.setText(ResponUtil.getJsonStringByName(_userdata, "order"));
            }else{
                answerID.setText("");
            }

            if(foundFlag){
                setTapAnswers(eachInput,selector,_userdata);
            }else{
                setTapAnswers(eachInput, selector, _userdata);
            }

            answerID.setVisibility(View.INVISIBLE);

            if(control != null) {
                control.setVisibility(View.INVISIBLE);
            }

            {
                // Names are filled only for admin viewers or the viewer's own post. The card must
                // also carry a "userdata" object.
                if(ACT.isAdminPlayer() || layoutId == R.layout.player_my_comment_type2 || layoutId == R.layout.player_my_comment_type2_3) {
                    if (_userdata.has("userdata") && !_userdata.isNull("userdata")) {

                        JSONObject userdata = _userdata.getJSONObject("userdata");

                        View user_control = eachInput.findViewById(R.id.user_control);

                        TextView studentId = (TextView) eachInput.findViewById(R.id.studentId);
                        TextView displayName = (TextView) eachInput.findViewById(R.id.displayName);

                        user_control.setVisibility(View.VISIBLE);

                        Boolean idChk = true;
                        Boolean isAdmin = true;
                        Boolean isSame = true;

                        TextView slash = (TextView) eachInput.findViewById(R.id.disp_slash);

                        // With one account, admins show no id or name (idChk is false). The
                        // viewer's own post then shows the fixed own-comment name, with the id
                        // untouched and the slash hidden. With more accounts, admins see the real
                        // student id and name. Non-admins see an empty id, the "you" name and no
                        // slash.
                        if (SharedData.mCurrentAccountNum == 1) {
                            if (ACT.isAdminPlayer()) {
                                idChk = false;

                                if (slash != null) {
                                    slash.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                idChk = true;
                            }
                            isAdmin = false;
                            if (layoutId == R.layout.player_my_comment_type2 || layoutId == R.layout.player_my_comment_type2_3) {
                                isSame = false;

                                if (slash != null) {
                                    slash.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                isSame = true;
                            }
                        } else {
                            idChk = true;
                            isSame = true;

                            if (ACT.isAdminPlayer()) {
                                isAdmin = true;
                            } else {
                                isAdmin = false;
                                //隠せ
                                if (slash != null) {
                                    slash.setVisibility(View.GONE);
                                }
                            }
                        }
                        if (idChk) {
                            if(studentId != null && ResponUtil.getJsonStringByName(userdata, "studentId") != null && isSame) {
                                if (isAdmin) {
                                    studentId.setText(ResponUtil.getJsonStringByName(userdata, "studentId"));
                                } else {
                                    studentId.setText("");
                                }
                            }

                            if(displayName != null) {
                                // Japanese uses displayName and other languages use displayNameEn.
                                // If that field is missing, the label keeps its layout text.
                                if (SharedData.isJapanese()) {
                                    if (ResponUtil.getJsonStringByName(userdata, "displayName") != null) {
                                        if (isSame) {
                                            if (isAdmin) {
                                                displayName.setText(ResponUtil.getJsonStringByName(userdata, "displayName"));
                                            } else {
                                                displayName.setText(getText(R.string.player_user_name_you).toString());
                                            }
                                        }else{
                                            displayName.setText(getText(R.string.player_my_comment_name).toString());
                                        }
                                    }
                                } else {
                                    if (ResponUtil.getJsonStringByName(userdata, "displayNameEn") != null) {
                                        if (isSame) {
                                            if (isAdmin) {
                                                displayName.setText(ResponUtil.getJsonStringByName(userdata, "displayNameEn"));
                                            } else {
                                                displayName.setText(getText(R.string.player_user_name_you).toString());
                                            }
                                        }else{
                                            displayName.setText(getText(R.string.player_my_comment_name).toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }

            {
                ViewTreeObserver vto = eachInput.getViewTreeObserver();
                final View mainView = eachInput;

                // Runs once after the card's first layout. It moves the card from the end of
                // liveContent to index 0, turns bouncing back on and releases the lock set below.
                // It then checks which cards are off screen.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        removeGlobalOnLayoutListener(mainView, this);
                        ((BounceScrollView) rootView.findViewById(R.id.scrollview)).setBounceMode(true);
                        scrollWin.removeView(mainView);
                        scrollWin.addView(mainView, 0);

                        dispViewLockFlag = false;

                        checkOffFlag = true;
                        setScrollEventCallNo(1);
                        checkOutScreenView();

                    }
                });

            }
            // The card is added at the end and moved to the top by the listener above once it is
            // laid out.
            scrollWin.addView(eachInput);

            // Index 0 in both lists matches the card's final place at the top of liveContent.
            dispViewFlags.add(0,(String)"0");
            userQueue2.add(0,_userdata);

            // The lock and the disabled bounce hold from here until the listener above runs. That
            // happens on the layout pass after this method returns.
            dispViewLockFlag = true;	//フレームワークにおいてはここでロック
            BounceScrollView sView = (BounceScrollView)rootView.findViewById(R.id.scrollview);
            sView.setBounceMode(false);


            // Parts hidden earlier are shown now that the card is in the list. The icon is shown
            // only when an image was set.
            if(icon != null && math_resId != 0){
                icon.setVisibility(View.VISIBLE);
            }

            if(answerID != null)
                answerID.setVisibility(View.VISIBLE);

            if(answer != null)
                answer.setVisibility(View.VISIBLE);

            if(control != null) {
                control.setVisibility(View.VISIBLE);
            }

            if(breath != null) {
                breath.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
            debug("nextAnswerCardType2 error e="+e);
        }
    }

	/**
	 * Puts a comment at the front only when its answers contain the question named by the last
	 * entry of mEntryAnswer. Otherwise, or on any exception, nothing is queued.
	 */
	public void nextComment_dummy(JSONObject _userdata2,View res) {
		
		try {
			if(_userdata2==null) return;
			if(res==null) return;
			
			boolean findQuestion = false;
			
			debug2("", "nextComment start. res="+Integer.toString(layoutId,16));
			SharedData.mAttendEntity.getJSONObject("questions");
			String qName = null;
			qName = SharedData.mEntryAnswer.getString(SharedData.mEntryAnswer.length()-1);
			
			ACT.GetCardType();	
			{
				
					findQuestion = true;

				if(findQuestion==true) {
					JSONArray answers = _userdata2.getJSONArray("answers");
					if(answers!=null) {
						boolean findAnswer = false;
						for(int i2=0;i2<answers.length() ;i2++) {
							JSONArray ans = answers.getJSONArray(i2);
							if(ans != null && ans.length()>=2) {
								String q = ans.getString(0);	
								String an = ans.getString(1);	
								if(q!=null && an!=null) {
									if(q.equals(qName)) {
										findAnswer=true;
									}
								}
							}
						}
						if(findAnswer==false) return;
					}
				}

			}
			if(findQuestion==true) {
				LinearLayout l = (LinearLayout)res;
				
				String answerid = ResponUtil.getJsonStringByName(_userdata2, "answerid");
				debug2("", ">>>>dummy"+answerid);
				
				// Both lists are prepended so that the same index in dispViewFlags and userQueue2
				// refers to the same comment.
				dispViewFlags.add(0,"1");
				
				userQueue2.add(0,_userdata2);
				
				setDummyComment(l,0,400);
				dispViewLockFlag = false;
				checkOffFlag=true;
				setScrollEventCallNo(2);	
			}
		} catch (Exception e) {
			debug("nextComment error e="+e);
		}
	}

	/**
	 * Same as nextComment_dummy, but answers are matched against qName2 instead of the last entry
	 * of mEntryAnswer.
	 */
	public void nextComment_dummySTAR(JSONObject _userdata2,View res,String qName2) {
		
		try {
			if(_userdata2==null) return;
			if(res==null) return;
			
			boolean findQuestion = false;
			
			debug2("", "nextComment start. res="+Integer.toString(layoutId,16));
			debug2("", "qName="+qName2);
			SharedData.mAttendEntity.getJSONObject("questions");
			String qName=qName2;
			ACT.GetCardType();	
			{
				
					findQuestion = true;

				if(findQuestion ==true) {
					JSONArray answers = _userdata2.getJSONArray("answers");
					if(answers!=null) {
						boolean findAnswer = false;
						for(int i2=0;i2<answers.length() ;i2++) {
							JSONArray ans = answers.getJSONArray(i2);
							if(ans != null && ans.length()>=2) {
								String q = ans.getString(0);	
								String an = ans.getString(1);	
								debug2("", q+":"+an);
								if(q!=null && an!=null) {
									if(q.equals(qName)) {
										findAnswer=true;
									}
								}
							}
						}
						if(findAnswer==false) return;
					}
				}

			}
			if(findQuestion==true) {
				LinearLayout l = (LinearLayout)res;
				
				String answerid = ResponUtil.getJsonStringByName(_userdata2, "answerid");
				debug2("", ">>>>dummy"+answerid);
				
				dispViewFlags.add(0,"1");
				
				userQueue2.add(0,_userdata2);
				
				setDummyComment(l,0,400);
				dispViewLockFlag = false;
				checkOffFlag=true;
				setScrollEventCallNo(2);	
			}
		} catch (Exception e) {
			debug("nextComment error e="+e);
		}
	}
	
	/**
	 * Builds one comment view for _userdata2 and inserts it into res at nextIndex. Every failure
	 * is caught and logged, and since the view is added as the last step, a failure leaves res
	 * unchanged.
	 */
	public void nextComment_ONE(JSONObject _userdata2,View res,int nextIndex) {
		
		try {
			if(_userdata2==null) return;
			if(res==null) return;
			
			
			debug("nextComment start. res="+Integer.toString(layoutId,16));
			JSONObject questions = SharedData.mAttendEntity.getJSONObject("questions");
			String qName = null;
			// An empty mEntryAnswer gives index -1, which throws and ends the method through the
			// catch.
			qName = SharedData.mEntryAnswer.getString(SharedData.mEntryAnswer.length()-1);
			
			// For a star entry the question used is the first of q1 to q10 whose choice is null;
			// if none is null, qName ends as q10. A missing qN makes getJSONObject throw, so no
			// comment is added.
			if(qName.equals("star")) {
				for(int i=0;i<10;i++) {
					qName = "q"+(i+1);
					JSONObject jAns = questions.getJSONObject(qName);
					if(jAns != null) {
						if(jAns.isNull("choice")==true) {
								break;
						}
					}
				}
			}
			int cardType = ACT.GetCardType();
			int commentLayoutId;

			// Card type 2 uses the type2 layout, or type2_3 when GetCardTypeEX is 1. Every other
			// card type uses the default layout.
			if(cardType==2) {
				
				commentLayoutId=R.layout.player_default_comment_type2;
				
					if(ACT.GetCardTypeEX()==1) {
						commentLayoutId=R.layout.player_default_comment_type2_3;
					}
			} else {
				
				commentLayoutId=R.layout.player_default_comment;
			}
			
			// For non-admin viewers, an empty answer to qName switches to the mini layout for any
			// card type. Having no non-empty answer does the same on card types 3, 4 and 6.
			if(ACT.isAdminPlayer()==false) {
				
				JSONArray answers = _userdata2.getJSONArray("answers");
				if(answers!=null) {
					boolean findAnswer = false;
					for(int i2=0;i2<answers.length() ;i2++) {
						JSONArray ans = answers.getJSONArray(i2);
						if(ans != null && ans.length()>=2) {
							String q = ans.getString(0);	
							String an = ans.getString(1);	
							if(q!=null && an!=null) {
								if(q.equals(qName)) {
									if(an.length()>0) {
										findAnswer=true;
									} else {
										
										commentLayoutId=R.layout.player_default_comment_type2_mini3;
									}
								}
							}
						}
					}
					if(findAnswer==false) {
						if(cardType==3 || cardType==6 || cardType==4) {
							
							commentLayoutId=R.layout.player_default_comment_type2_mini3;
						}
					}
				}
			}

			// The viewer's own comment takes a my-comment layout, and this overrides any mini
			// layout chosen above.
			if(ACT.isAdminPlayer()==false && ResponUtil.getJsonStringByName(_userdata2, "username") != null && SharedData.mWelvatroUserId2.equals(ResponUtil.getJsonStringByName(_userdata2, "username"))) {
				
				if(cardType==2) {
					if(ACT.GetCardTypeEX()==1) {
						commentLayoutId=R.layout.player_my_comment_type2_3;
					} else  {
						commentLayoutId=R.layout.player_my_comment_type2;
					}
				} else  {
					commentLayoutId=R.layout.player_my_comment;
				}
			}
			
			
			View root2 = ACT.getLayoutInflater().inflate(commentLayoutId,null);
			root2.findViewById(R.id.comment);
			TextView answer = (TextView)root2.findViewById(R.id.answer);
			TextView answer_id = (TextView)root2.findViewById(R.id.answer_id);
			FrameLayout control = (FrameLayout)root2.findViewById(R.id.control);
			ImageView breath = (ImageView)root2.findViewById(R.id.breath);
			ImageView answerIcon = (ImageView)root2.findViewById(R.id.answer_icon);
			TextView tvStar = (TextView)root2.findViewById(R.id.star_num);
			ImageView iStar = (ImageView)root2.findViewById(R.id.star);
			root2.findViewById(R.id.control);
			View userLayoutName = root2.findViewById(R.id.user_control);
			View userLayoutStar = root2.findViewById(R.id.starWrapper);

			TextView selectText = (TextView) root2.findViewById(R.id.select_text);
			// qCount counts questions that have no choices. The star count is shown only when
			// exactly one such question exists; otherwise the star wrapper is removed from the
			// layout.
			int qCount=0;
			if (questions != null) {
				
				for (int i = 0; i < questions.names().length(); i++) {
					String key = questions.names().getString(i);
					if(key==null) continue;
					JSONObject jo2 = questions.getJSONObject(key);
					if(jo2!=null) {
						if(!jo2.has("choice") || jo2.isNull("choice")==true) {
							qCount++;
						}
					}
				}
			}
			if(ACT.isAdminPlayer() && ACT.checkForbidden(qName, ResponUtil.getJsonStringByName(_userdata2, "answerid"))) {
				
				refreshForbiddenOnCommentListWindow( root2,  qName,
						 ResponUtil.getJsonStringByName(_userdata2, "answerid"),cardType);			}
			
			if(answerIcon!=null) {
				// The old drawable's callback is cleared before it is replaced, so it no longer
				// refers to this view.
				answerIcon.getDrawable().setCallback(null);
				answerIcon.setImageResource(R.drawable.p_num_notselected);	
				answerIcon.setVisibility(View.INVISIBLE);
			}
				
			if(answer_id!=null) {
				
				if(ResponUtil.getJsonStringByName(_userdata2, "order")!=null) {
					answer_id.setText(ResponUtil.getJsonStringByName(_userdata2, "order"));
				} else {
					answer_id.setText("");					
				}
			}
				
			if(qCount==1) {
				if(tvStar!=null) {
					if(ResponUtil.getJsonStringByName(_userdata2, "answerid")!=null) {
						int cn = ACT.getGrantStarOnAnswer(ResponUtil.getJsonStringByName(_userdata2, "answerid"));
						tvStar.setText(Integer.toString(cn));
						root2.setTag(ResponUtil.getJsonStringByName(_userdata2, "answerid"));
						if(iStar!=null) {
							int cnMy = ACT.getMyGrantStarOnAnswer(ResponUtil.getJsonStringByName(_userdata2, "answerid"));
							iStar.getDrawable().setCallback(null);
							if(cnMy>0) {
								iStar.setImageResource(R.drawable.p_star_self_onbaloon);
							} else {
								iStar.setImageResource(R.drawable.p_star_other_onbaloon);
							}
							// A non-zero count uses the own color when the viewer gave a star and
							// the other color when not. A zero count uses the plain color.
							if(cn>0) {
								Resources r = APP.getResources();
								if(cnMy>0) {
									tvStar.setTextColor(r.getColor(R.color.asPlayerStarTextColorMy));
								} else {
									tvStar.setTextColor(r.getColor(R.color.asPlayerStarTextColor2));	
								}
							} else {
								tvStar.setTextColor(APP.getResources().getColor(R.color.asPlayerStarTextColor));
							}
						}
					}
					else {
						tvStar.setText("0");	
					}
				}
			} else {
				
				
				userLayoutStar.setVisibility(View.GONE);
			}

			if(answer!=null) {
				answer.setText("");
				JSONArray answers = _userdata2.getJSONArray("answers");
				if(answers!=null) {
					boolean findAnswer = false;
					
						// Admins always count as having an answer, so the tap handler is set even
						// when the answer is empty.
						if(ACT.isAdminPlayer()) findAnswer=true;
					for(int i2=0;i2<answers.length() ;i2++) {
						JSONArray ans = answers.getJSONArray(i2);
						if(ans != null && ans.length()>=2) {
							String q = ans.getString(0);	
							String an = ans.getString(1);	
							
							if(q!=null && an!=null) {
								
								if(q.equals(qName)) {
									
										
										answer.setText(an);
										if(an.length()>0) {
											findAnswer=true;
										}
																				
										ViewTreeObserver observer = answer.getViewTreeObserver();
										final TextView txtAnswer = answer;
										final View mainView = root2;
										final String qName2=qName;
										final JSONObject _userdata3 = _userdata2;
										// Cuts the answer text to MAX_LINES lines with an ellipsis once it has been laid out
										observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
											private static final int MAX_LINES = 4;
											private static final String REPLACER = "…";
											private boolean mIsPassedOnce = false;
											
											@Override
											public void onGlobalLayout() {
												// The listener stays registered and fires on every
												// layout pass, including the one caused by setText
												// below, so this flag limits the cut to the first
												// pass.
												if(mIsPassedOnce){ 
													return;
												}
												if (txtAnswer.getLineCount() > MAX_LINES) {
													// getLineEnd(3) is the end offset of the fourth
													// line, matching MAX_LINES. mIsPassedOnce is false
													// at this point, so one character before that end is
													// also dropped: with the fourth line ending at 120,
													// characters 0 to 118 are kept and then the ellipsis
													// is added.
													final int end = txtAnswer.getLayout().getLineEnd(3);
													final int firstPattern = mIsPassedOnce ? end : end -1;
													final CharSequence sequence = txtAnswer.getText();
													final int secondPattern = mIsPassedOnce && isTooShortToReplace(sequence, end) ? firstPattern-1 : firstPattern;
													final String replacedText = sequence.subSequence(0, secondPattern) + REPLACER;
													txtAnswer.setText(replacedText);
												
													// Links are applied to the shortened text. A tap
													// outside a link calls setTapAnswersB with this
													// comment's view, question name and user data.
													LinkUtils.autoLink(  txtAnswer
												           ,new LinkUtils.OnClickListener() { 
														        @Override
														        public void onLinkClicked(String str) {
														            debug("リンククリック:"+str);
														            
														        }
														        @Override
														        public void onClicked()  {
														        	
														        	setTapAnswersB(mainView,qName2,_userdata3);
														        }
												           }
												    );
												
													mIsPassedOnce = true;
												} else {
													mIsPassedOnce = true;
												}
											}
											private boolean isTooShortToReplace(final CharSequence sequence, final int lineEnd){
												if(mIsPassedOnce) return false;
												if(REPLACER.equals(String.valueOf(sequence.charAt(lineEnd)))){
													return true;
												}
												return isAnASCII(String.valueOf(sequence.charAt(lineEnd)));
											}
											private boolean isAnASCII(final String str){
												if(mIsPassedOnce) return false;
												final Pattern p = Pattern.compile("^[\\p{ASCII}]$");
												return p.matcher(str).find();
											}
										});
								} else if(cardType==2 && q.equals("q1") && answerIcon!=null) {
		
											// When GetCardTypeEX is non-zero, the icon is the
											// 1-based position of the answer among q1's non-null
											// choices: a match on the third choice gives
											// p_num_selected_3_tx. When it is 0, the answer text
											// goes into the name, so "2" gives
											// p_num_selected_2_tx.
											int resourceId=0;
										
											if(ACT.GetCardTypeEX()!=0) {
												JSONObject jAns = questions.getJSONObject("q1");
												int selectNum2=0;
												boolean findChoice=false;
												if(jAns != null) {
													if(jAns.has("choice") && !jAns.isNull("choice")) {
														selectNum2=0;
														JSONArray ch = jAns.getJSONArray("choice");
														debug2("","ans = "+ans);
														for(int i=0;i<ch.length();i++) {
															String c = ch.getString(i);
															debug2("",""+c);
															if(c!=null) {
																if(an.equals(c)) {
																	findChoice=true;
																	break;
																}
																selectNum2++;	
															}
														}
													}
												}
												// An answer missing from the choices falls back to the first icon
												if(findChoice==false) {
													selectNum2=0;
												}

												if(ACT.GetCardTypeEX()==1) {
														resourceId=ACT.getResources().getIdentifier("p_num_selected_"+(selectNum2+1)+"_tx", "drawable", ACT.getPackageName());	
													} else {
														resourceId=ACT.getResources().getIdentifier("p_num_selected_"+(selectNum2+1)+"_tx", "drawable", ACT.getPackageName());
													}
												}
											 else {
												resourceId=ACT.getResources().getIdentifier("p_num_selected_"+an+"_tx", "drawable", ACT.getPackageName());	
											}
											// getIdentifier returns 0 when no drawable has that
											// name, and the icon then stays as the not-selected
											// image.
											if(resourceId!=0) {
												answerIcon.getDrawable().setCallback(null);	
												answerIcon.setImageResource(resourceId);	
											}
								}
							}
						}
					}
					
					// Only admins with no answer skip the tap handler; they get the user data
					// tagged on the view instead.
					if(findAnswer==true) {
						setTapAnswers(root2,qName,_userdata2);
					} else if(ACT.isAdminPlayer()==false) {
						setTapAnswers(root2,qName,_userdata2);
					} else {
						root2.setTag(R.id.TAG_USER_DATA, _userdata2);
					}

				answer.setVisibility(View.INVISIBLE);
				answer_id.setVisibility(View.INVISIBLE);
				control.setVisibility(View.INVISIBLE);				
				breath.setVisibility(View.INVISIBLE);				
				
			if(ACT.isAdminPlayer()==true || commentLayoutId==R.layout.player_my_comment||commentLayoutId==R.layout.player_my_comment_type2||commentLayoutId==R.layout.player_my_comment_type2_3) 
			{
				// Names are filled only for admins and for the viewer's own comments, and only
				// when userdata is present and not null.
				if(_userdata2.has("userdata") && !_userdata2.isNull("userdata")) {
					JSONObject userData = _userdata2.getJSONObject("userdata");
								
					TextView studentId = (TextView)root2.findViewById(R.id.studentId);
					TextView displayName = (TextView)root2.findViewById(R.id.displayName);
					
					boolean showInfo=true;
					boolean showUserInfo=true;
					boolean showInfoLoginName;
					TextView tvSlash = (TextView)root2.findViewById(R.id.disp_slash);
					
					// With a single account, admins show no user info, and the viewer's own type2
					// comment shows the my-comment label. Login names are never shown.
					if(SharedData.mCurrentAccountNum==1) {
						
						if(ACT.isAdminPlayer()==true) {
							if(tvSlash!=null) {
								tvSlash.setVisibility(View.INVISIBLE);
							}
							showInfo=false;
						}
						
						if(commentLayoutId==R.layout.player_my_comment_type2||commentLayoutId==R.layout.player_my_comment_type2_3) {
							if(tvSlash!=null) {
								tvSlash.setVisibility(View.INVISIBLE);
							}
							
							showUserInfo=false;
						}
						showInfoLoginName=false;
					
					}else {
						
						// With several accounts, login names are shown only to admins. For
						// everyone else the slash is removed from the layout.
						showInfoLoginName = ACT.isAdminPlayer();
						
						if(showInfoLoginName==false) {
							
							if(tvSlash!=null) {
								tvSlash.setVisibility(View.GONE);
							}
							
						}
					}
						
					if(showInfo==true) {
					
						// The student id is cleared unless login names are shown.
						if(studentId != null && ResponUtil.getJsonStringByName(userData, "studentId")!=null) {
							if(showUserInfo==true) {
								if(showInfoLoginName==true) {
									studentId.setText(ResponUtil.getJsonStringByName(userData, "studentId"));
								} else {
									studentId.setText("");
								}					
							}
						}
						if(displayName != null ) {
							// The Japanese or English display name is chosen by language. If the
							// matching key is missing, the name view is left as inflated.
							if(SharedData.isJapanese()) {
								if(ResponUtil.getJsonStringByName(userData, "displayName")!=null) {
									if(showUserInfo==true) {
										if(showInfoLoginName==true) {
											displayName.setText(ResponUtil.getJsonStringByName(userData, "displayName"));
										} else {
											
											displayName.setText(getText(R.string.player_user_name_you).toString());
										}													
									} else {
										
										displayName.setText(getText(R.string.player_my_comment_name).toString());
									}
								}
							} else {
								if(ResponUtil.getJsonStringByName(userData, "displayNameEn")!=null) {
									if(showUserInfo==true) {
										if(showInfoLoginName==true) {
											displayName.setText(ResponUtil.getJsonStringByName(userData, "displayNameEn"));
										} else {
											
											displayName.setText(getText(R.string.player_user_name_you).toString());
										}
									} else {
										
										displayName.setText(getText(R.string.player_my_comment_name).toString());
									}
								}
							}
						}
					}
		
					userLayoutName.setVisibility(View.VISIBLE);
				
				}
			}
			{
				if(answerIcon!=null) {
					answerIcon.setVisibility(View.VISIBLE);
				}
				answer_id.setVisibility(View.VISIBLE);
				answer.setVisibility(View.VISIBLE);
				control.setVisibility(View.VISIBLE);
				breath.setVisibility(View.VISIBLE);
	
				if(findAnswer==true) {
					// Card type 2 taps open q2 rather than qName. Types 3, 4 and 6 use qName, and
					// other types get no handler here.
					if(cardType==2) 
					{
						setTapAnswers(root2,"q2",_userdata2);	
					} else if(cardType==3 ||cardType==6 || cardType == 4) 
					{
						setTapAnswers(root2,qName,_userdata2);	
					}
					
				}

			// res must be a LinearLayout; any other view throws and is caught, so nothing is
			// added.
			LinearLayout l = (LinearLayout)res;
			l.addView(root2,nextIndex);	
		}
				}
			}
		
		} catch (Exception e) {
			debug("nextComment error e="+e);
		}
	}

	/**
	 * Builds one comment view from map, puts it at the top of the LinearLayout v and fades its
	 * parts in 800 ms later. A null map or v, or any exception while building, ends the method
	 * before the fade-in is posted.
	 */
	public void nextCommentB(JSONObject map, View v) {
		final TextView answer;
		final TextView answer2;
		final FrameLayout arrival2;
		final ImageView breath2;
		final ImageView answer_icon;
		try {

			debug2("", "nextCommentB 1 = " + map);
			if (map == null) {
				return;
			}

			if (v == null) {
				return;
			}

			debug("nextComment start. res="
					+ Integer.toString(layoutId, 16));

			JSONObject questions = SharedData.mAttendEntity
					.getJSONObject("questions");
			// The answer shown is the pair in "answers" whose first item equals the last entry of
			// mEntryAnswer. An empty mEntryAnswer throws here and ends the method through the
			// catch.
			String absAnswerIdName = SharedData.mEntryAnswer
					.getString(SharedData.mEntryAnswer.length() - 1);

			int viewId = R.layout.player_default_comment;
			int cType = ACT.GetCardType();
			if (cType == 2) {
				viewId = R.layout.player_default_comment_type2;
			}

			// 空欄ならミニモード
			if(!ACT.isAdminPlayer()){
				JSONArray json = (JSONArray)map.getJSONArray("answers");
				if(json != null){
					boolean isAnswer = false;
					for(int i=0; i<json.length(); i++){
						JSONArray g = json.getJSONArray(i);
						if(g != null && g.length() >= 2){

							String k = g.getString(0);
							String m = g.getString(1);
							if(k != null && m != null && k.equals(absAnswerIdName)){
								if(m.length() > 0){
									isAnswer = true;
								}else{
									viewId = R.layout.player_default_comment_type2_mini3;
								}
							}
						}
					}

					if(isAnswer == false){
						viewId = R.layout.player_default_comment_type2_mini3;
					}
				}
			}

			// 自分のコメントは専用のレイアウト
			if(!ACT.isAdminPlayer()){
				if(ResponUtil.getJsonStringByName(map, "username") != null){
					if (SharedData.mWelvatroUserId2.equals(ResponUtil.getJsonStringByName(map, "username"))) {
						if (cType == 2) {
							viewId = R.layout.player_my_comment_type2;
						}else{
							viewId = R.layout.player_my_comment;
						}
					}
				}
			}

			final View win2 = ACT.getLayoutInflater().inflate(viewId, null);

			win2.findViewById(R.id.comment);
			final TextView comment_text = (TextView) win2.findViewById(R.id.answer);					// コメントを表示するTextView
			final TextView answer_id_text = (TextView) win2.findViewById(R.id.answer_id);
			final FrameLayout userControl = (FrameLayout) win2.findViewById(R.id.control);
			final ImageView breath = (ImageView) win2.findViewById(R.id.breath);
			final ImageView num_icon = (ImageView) win2.findViewById(R.id.answer_icon);

			TextView comment_text_star_num = (TextView)win2.findViewById(R.id.star_num);
			ImageView comment_star = (ImageView)win2.findViewById(R.id.star);

			win2.findViewById(R.id.control);

			android.view.View control2 = win2.findViewById(R.id.user_control);
			android.view.View control3 = win2.findViewById(R.id.starWrapper);

			// 選択肢のない質問の数を数える
			int selected = 0;
			if(questions != null){
				// This counts questions whose "choice" is missing or null; the star area is shown
				// only when the count is exactly 1.
				for (int i = 0; i < questions.names().length(); i++) {
					String key = questions.names().getString(i); // key=質問名。

					if(key != null){
						JSONObject q = questions.getJSONObject(key);

						if(q != null){
							if(q.has("choice") == false || q.isNull("choice")){
								selected++;
							}
						}
					}
				}
			}

			if (ACT.isAdminPlayer() == true) {

				// 非表示指定の回答なら表示を切り替える
				if (ACT.checkForbidden(absAnswerIdName, ResponUtil.getJsonStringByName(map, "answerid")) == true) {
					refreshForbiddenOnCommentListWindow(win2, absAnswerIdName, ResponUtil.getJsonStringByName(map, "answerid"), cType);
				}
			}

			if(num_icon != null){
				// The old drawable's callback is detached before the image is replaced.
				num_icon.getDrawable().setCallback(null);

				num_icon.setImageResource(R.drawable.p_num_notselected);
				num_icon.setVisibility(View.INVISIBLE);
			}

			// 番号
			if(answer_id_text != null){

				if (ResponUtil.getJsonStringByName(map, "order") != null) {
					answer_id_text.setText(ResponUtil
							.getJsonStringByName(map, "order"));
				} else {
					answer_id_text.setText("");
				}
			}


			if(selected == 1){

				// スター数
				if(comment_text_star_num != null){

					if(ResponUtil.getJsonStringByName(map, "answerid") != null){
						int grantedStar = ACT.getGrantStarOnAnswer(ResponUtil
								.getJsonStringByName(map, "answerid"));
						comment_text_star_num.setText(Integer.toString(grantedStar));
						win2.setTag(ResponUtil.getJsonStringByName(map, "answerid"));


						if (comment_star != null) {

							// 自分が付けたスター数
							int mystar = ACT.getMyGrantStarOnAnswer(ResponUtil.getJsonStringByName(
									map, "answerid"));

							comment_star.getDrawable().setCallback(null);
							if(mystar > 0){
								comment_star.setImageResource(R.drawable.p_star_self_onbaloon);
							}else{
								comment_star.setImageResource(R.drawable.p_star_other_onbaloon);
							}

							// With zero stars the text uses asPlayerStarTextColor. With at least
							// one star it uses asPlayerStarTextColorMy if this user gave one,
							// otherwise asPlayerStarTextColor2.
							if(grantedStar > 0){
								Resources r = APP.getResources();
								if(mystar > 0){
									comment_text_star_num.setTextColor(r.getColor(R.color.asPlayerStarTextColorMy));
								}else{
									comment_text_star_num.setTextColor(r.getColor(R.color.asPlayerStarTextColor2));
								}
							}else{
								comment_text_star_num.setTextColor(APP.getResources().getColor(R.color.asPlayerStarTextColor));
							}
						}

					}else{
						comment_text_star_num.setText("0");
					}
				}


			}else{
				// 選択肢のない質問が1つでないならスターは表示しない
				control3.setVisibility(View.GONE);
			}


			// Without an answer TextView nothing is added to v, and the lock is not set.
			if(comment_text == null){
				return;
			}


			// 回答
			comment_text.setText("");
			JSONArray answers = (JSONArray)map.getJSONArray("answers");
			if(answers == null){
				return;
			}
			boolean clickable = false;
			// Admins can always tap a comment; for others, a non-empty answer also makes it
			// clickable.
			if(ACT.isAdminPlayer()){
				clickable = true;
			}

			for(int i=0; i<answers.length(); i++){
				JSONArray g = answers.getJSONArray(i);
				if(g != null && g.length() >= 2){

					String k = g.getString(0);
					String m = g.getString(1);
					if(k != null && m != null){
						if (k.equals(absAnswerIdName)) {
							comment_text.setText(m);

							if(m.length() > 0){
								clickable = true;
							}

							// レイアウト後、4行を超える回答は省略する
							final TextView txtAnswer = comment_text;
							final View mainView = win2;
							// This listener is never removed. mIsPassedOnce makes every call after
							// the first return at once, including the layout caused by its own
							// setText.
							comment_text.getViewTreeObserver()
									.addOnGlobalLayoutListener(
											new ViewTreeObserver.OnGlobalLayoutListener() {
												private static final String REPLACER = "…";
												private static final int MAX_LINES = 4;
												private boolean mIsPassedOnce = false;

												@Override
												public void onGlobalLayout() {
													if (mIsPassedOnce == true) { //2回目以降なら抜ける
														return;
													}
													// 4行を超えるなら
													if (txtAnswer.getLineCount() > 4) {
														// Worked example: if the fourth line ends at index
														// 120, characters 0 to 118 are kept and "…" is
														// appended, giving 120 characters.
														int lineEndIndex = txtAnswer.getLayout().getLineEnd(MAX_LINES - 1);
														int endIndex = lineEndIndex;
														if (mIsPassedOnce == true) {
															// nothing.
														} else{
															endIndex -= 1;
														}

														CharSequence sb = txtAnswer.getText();
														if (mIsPassedOnce == true && isTooShortToReplace(sb, lineEndIndex)) {
															endIndex -= 1;
														}
														sb = sb.subSequence(0, endIndex) + REPLACER;

														// set.
														txtAnswer.setText(sb);


														// Links are set again on the shortened text, and a
														// plain tap goes to setTapAnswersB. Text of four
														// lines or fewer skips this.
														LinkUtils.autoLink(txtAnswer, new LinkUtils.OnClickListener() {
															@Override
															public void onLinkClicked(String url) {
																debug("リンククリック:" + url);
															}

															@Override
															public void onClicked() {
																setTapAnswersB(mainView, absAnswerIdName, map);
															}
														});
														// set active.
														mIsPassedOnce = true;
													}else{
														// set active.
														mIsPassedOnce = true;
													}

												}

												private boolean isTooShortToReplace(final CharSequence sb, final int lineEndIndex) {

													if (mIsPassedOnce == true) {
														return false;
													}

													String lastChar = String.valueOf(sb.charAt(lineEndIndex));
													if (REPLACER.equals(lastChar) == true) {
														return true;
													}
													return isAnASCII(lastChar);
												}

												private boolean isAnASCII(String targetStr) {

													if (mIsPassedOnce == true) {
														return false;
													}

													// \p{ASCII} - 半角文字
													Pattern p = Pattern.compile("^[\\p{ASCII}]$");

													Matcher m = p.matcher(targetStr);
													return m.find();
												}


											}
									);
						// 選択肢１の番号
						}else if (cType == 2 && k.equals("q1")) {
							if(num_icon != null){
								// The drawable name is built from the answer value, so "3" looks
								// up p_num_selected_3_tx. getIdentifier returns 0 when no such
								// drawable exists, and p_num_notselected then stays.
								int resId = ACT.getResources().getIdentifier("p_num_selected_" + m  + "_tx","drawable", ACT.getPackageName());
								if(resId != 0){
									// 古いものを先にクリア
									num_icon.getDrawable().setCallback(null);
									num_icon.setImageResource(resId);
								}
							}
						}
					}
				}
			}


			debug2("", "nextCommentB 2");

			debug2("", "nextCommentB 3");

			if(clickable){

				setTapAnswers(win2, absAnswerIdName, map);

			}else{

				if(ACT.isAdminPlayer() == false){
					setTapAnswers(win2, absAnswerIdName, map);
				}else{

					// adminでブランクの場合はデータだけ保持する
					win2.setTag(R.id.TAG_USER_DATA, map);
				}

			}


			// These are hidden now so that the delayed runnable can fade them in; answer_icon was
			// already made invisible above.
			answer = comment_text;
			answer2 = answer_id_text;
			arrival2 = userControl;
			breath2 = breath;
			answer_icon = num_icon;

			answer.setVisibility(View.INVISIBLE);
			answer2.setVisibility(View.INVISIBLE);
			arrival2.setVisibility(View.INVISIBLE);
			breath2.setVisibility(View.INVISIBLE);



			// 名前は管理者か自分のコメントにだけ出す
			if (ACT.isAdminPlayer() == true || viewId == R.layout.player_my_comment  || viewId == R.layout.player_my_comment_type2) {

				if(map.has("userdata") && !map.isNull("userdata")){
					JSONObject j = map.getJSONObject("userdata");

					// 学籍番号・表示名
					TextView comment_text_ani = (TextView) win2
							.findViewById(R.id.studentId);
					TextView comment_text_ali = (TextView) win2
							.findViewById(R.id.displayName);
					TextView slash = (TextView) win2
							.findViewById(R.id.disp_slash);
					boolean showAni = true;
					boolean showAli = true;
					boolean showRealName;

					// With account number 1, admins get no student ID, the own type2 layout gets
					// no name, and real names are never shown.
					if(SharedData.mCurrentAccountNum == 1){

						if(ACT.isAdminPlayer()){
							if(slash != null){
								slash.setVisibility(View.INVISIBLE);
							}
							showAni = false;
						}

						if(viewId == R.layout.player_my_comment_type2 || viewId == R.layout.player_my_comment_type2_3 ){
							showAli = false;
							if(slash != null){
								slash.setVisibility(View.INVISIBLE);
							}
						}

						showRealName = false;

					}else{
						// With any other account number, real names are shown only to admins;
						// everyone else sees the "you" string.
						showRealName = ACT.isAdminPlayer();

						// Admin以外はスラッシュを隠す
						if(showRealName == false){
							if(slash != null){
								slash.setVisibility(View.GONE);
							}
						}

					}

					if(showAni){
						if (comment_text_ani != null) {
							if(ResponUtil.getJsonStringByName(j, "studentId") != null && showAli){
								if(showRealName){
									comment_text_ani.setText(ResponUtil
											.getJsonStringByName(j, "studentId"));
								}else{

									comment_text_ani.setText("");

								}

							}
						}

						if (comment_text_ali != null) {
							if(SharedData.isJapanese()){

								if(ResponUtil.getJsonStringByName(j, "displayName") != null){
									if(showAli){
										if(showRealName){
											comment_text_ali.setText(ResponUtil
													.getJsonStringByName(j, "displayName"));
										}else{
											comment_text_ali.setText(getText(R.string.player_user_name_you).toString());
										}
									}else{
										comment_text_ali.setText(getText(R.string.player_my_comment_name).toString());
									}
								}
							}else{

								if(ResponUtil.getJsonStringByName(j, "displayNameEn") != null){
									if(showAli){
										if(showRealName){
											comment_text_ali.setText(ResponUtil
												.getJsonStringByName(j, "displayNameEn"));
										}else{
											comment_text_ali.setText(getText(R.string.player_user_name_you).toString());
										}
									}else{
										comment_text_ali.setText(getText(R.string.player_my_comment_name).toString());
									}
								}
							}
						}
					}

					control2.setVisibility(View.VISIBLE);
				}

			}


			final View mainView = win2;
			final LinearLayout contentWin = (LinearLayout)v;
			// This is registered before addView so it runs on the first layout after insertion,
			// when getHeight() is valid for the scale animation. It removes itself so it runs only
			// once.
			mainView.getViewTreeObserver().addOnGlobalLayoutListener(
				    new ViewTreeObserver.OnGlobalLayoutListener()
				    {
					  @Override public void
					  onGlobalLayout()
					  {
						  mainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);


						  // 先頭に挿入
						  contentWin.removeView(mainView);
						  contentWin.addView(mainView, 0);


						  animWinScakeInY(0, 2, mainView, mainView.getHeight(), 1000);

						  // This releases the lock set after addView once the view has been laid
						  // out.
						  dispViewLockFlag = false;

						  setScrollEventCallNo(2);
						  checkOffFlag = true;
						  checkOutScreenView2(1);
						  debug2("", "anim end");
					  }
				 }
			);


			((LinearLayout) v).addView(win2);

			// Flags and maps are inserted at index 0, the same position the view takes, so index i
			// in both lists refers to the same comment.
			dispViewFlags.add(0, "0");		// フラグは0にセットしておく
			userQueue2.add(0, map);

			// 表示アニメーションが終わるまでロックする
			dispViewLockFlag = true;
			debug2("", "set view");

			}catch(Exception e){
				debug("nextComment error e="
						+ e);

				return;
			}


			try{
			// Reached only when building succeeded. All five parts share one Animation instance,
			// so they fade in together after 800 ms.
			mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {

		// フェードイン
		final Animation mAnimation2 = AnimationUtils.loadAnimation(ACT, R.anim.fadein);
		mAnimation2.setDuration(500);
		mAnimation2.setFillEnabled(true);

						if(answer_icon != null){
							answer_icon.startAnimation(mAnimation2);
							answer_icon.setVisibility(View.VISIBLE);
						}
						if(answer2 != null){
							answer2.startAnimation(mAnimation2);
							answer2.setVisibility(View.VISIBLE);
						}
						if(answer != null){
							answer.startAnimation(mAnimation2);
							answer.setVisibility(View.VISIBLE);
						}
						if(arrival2 != null){
							arrival2.startAnimation(mAnimation2);
							arrival2.setVisibility(View.VISIBLE);
						}
						if(breath2 != null){
							breath2.startAnimation(mAnimation2);
							breath2.setVisibility(View.VISIBLE);
						}

			}
			}, 800);
			}catch(Exception e){
			}
	}

    public void nextCommentB_SKIP(JSONObject userdata, View view)
	{
		if(userdata!=null && view!=null)
		{
			final TextView txtAnswer;
			final ImageView iconAnswer;
			final TextView txtAnswerId;
			final FrameLayout ctrlFrame;
			final ImageView imgBreath;
			try
			{
				int resNo1;
				debug("nextComment start. res=" + Integer.toString(layoutId,16));

				JSONObject  questions	= SharedData.mAttendEntity.getJSONObject("questions");
				// The current question is the last entry of mEntryAnswer. If that array is empty,
				// getString(-1) throws, the catch below returns, and no card is added.
				String question	= SharedData.mEntryAnswer.getString(SharedData.mEntryAnswer.length() - 1);
				int cardType = ACT.GetCardType();
				int	    question_count=0;
				resNo1 = R.layout.player_default_comment;
				if(cardType==2)
				{
					resNo1 = R.layout.player_default_comment_type2;
				}
				if(ACT.isAdminPlayer())
				{
				}
				else
				{
				    JSONArray answers = userdata.getJSONArray("answers");
					if(answers!=null)
					{
						 boolean found =false;
						 for(int i=0;i<answers.length();i++)
						 {
							 JSONArray answer2 = answers.getJSONArray(i);
							 if((answer2!=null) && (answer2.length() >= 2))
							 {
								 String q_key = answer2.getString(0);
								 String a_key = answer2.getString(1);
								 if(q_key!=null && a_key!=null && q_key.equals(question))
								 {
									 if ( a_key.length() > 0 )
									 {
										 found = true;
									 }
									 else
									 {
										 // An empty answer to the current question forces the mini
										 // layout. A later non-empty match sets found but does not
										 // restore the earlier layout.
										 resNo1 = R.layout.player_default_comment_type2_mini3;
									 }
								 }
							 }
						 }
						 if(!found)
						 {
							 resNo1 = R.layout.player_default_comment_type2_mini3;
						 }
					}
					
				}

				if(questions!=null)
				{
				    // This counts questions that have no "choice" value. Stars are shown only when
				    // exactly one such question exists. For an empty questions object, names()
				    // returns null, so the loop throws and no card is added.
				    for (int i = 0 ; i < questions.names().length() ; ++ i)
				    {
				    	String qstr1 = questions.names().getString(i);
				    	if(qstr1!=null)
				    	{
				    		 JSONObject jobj1  = questions.getJSONObject(qstr1);
				    		 if(jobj1!=null)
				    		 {
				    			 if((jobj1.has("choice"))==false||(jobj1.isNull("choice")==true))
				    			 {
				    				 question_count++;
				    			 }
				    		 }
				    	}
				    }
				}
				// A non-admin's own comment overrides any layout chosen above, including the mini
				// one.
				if(!ACT.isAdminPlayer()&&(ResponUtil.getJsonStringByName(userdata, "username")!=null))
				{
					if(SharedData.mWelvatroUserId2.equals(ResponUtil.getJsonStringByName(userdata, "username")))
					{
						 if(cardType==2)
						  {
				    		 resNo1 = R.layout.player_my_comment_type2;
						  }
						 else
						 {
					    	 resNo1 = R.layout.player_my_comment;
						 }
					}
				}
				View cview =  ACT.getLayoutInflater().inflate(resNo1,null);
				cview.findViewById(R.id.comment);
				txtAnswer      = (TextView)cview.findViewById(R.id.answer);
				txtAnswerId      = (TextView)cview.findViewById(R.id.answer_id);
				ctrlFrame	= (FrameLayout)cview.findViewById(R.id.control);
				imgBreath	= (ImageView)cview.findViewById(R.id.breath);
				iconAnswer = (ImageView)cview.findViewById(R.id.answer_icon);
				final TextView textStarNum = (TextView)cview.findViewById(R.id.star_num);
				final ImageView imageStar =  (ImageView)cview.findViewById(R.id.star);
				cview.findViewById(R.id.control);
				final View userControl =  cview.findViewById(R.id.user_control);
				final View wrapStar =  cview.findViewById(R.id.starWrapper);
				if(ACT.isAdminPlayer()&&ACT.checkForbidden(question,ResponUtil.getJsonStringByName(userdata, "answerid")))
				{
					refreshForbiddenOnCommentListWindow(cview,question,ResponUtil.getJsonStringByName(userdata, "answerid"),cardType);
				}
				if(iconAnswer!=null)
				{
					// Detaches the old drawable's callback before its image is replaced.
					iconAnswer.getDrawable().setCallback(null);
					iconAnswer.setImageResource(R.drawable.p_num_notselected);
					iconAnswer.setVisibility(View.INVISIBLE);
				}
				if(txtAnswerId!=null)
				{
					if(ResponUtil.getJsonStringByName(userdata, "order") != null)
					{
						txtAnswerId.setText(ResponUtil.getJsonStringByName(userdata, "order"));
					}
					else
					{
						txtAnswerId.setText("");
					}
				}
				if(question_count==1)
				{
					if(textStarNum!=null)
					{
						if(ResponUtil.getJsonStringByName(userdata, "answerid")!=null)
						{
							int count_star=ACT.getGrantStarOnAnswer(ResponUtil.getJsonStringByName(userdata, "answerid"));
							textStarNum.setText(Integer.toString(count_star));
							cview.setTag(ResponUtil.getJsonStringByName(userdata, "answerid"));
							if(imageStar!=null)
							{
								int my_count_star=ACT.getMyGrantStarOnAnswer(ResponUtil.getJsonStringByName(userdata, "answerid"));
								imageStar.getDrawable().setCallback(null);
								if(my_count_star > 0)
								{
									imageStar.setImageResource(R.drawable.p_star_self_onbaloon);
								}
								else
								{
									imageStar.setImageResource(R.drawable.p_star_other_onbaloon);
								}
								if(count_star>0)
								{
									Resources res = APP.getResources();
									if(my_count_star > 0)
									{
										textStarNum.setTextColor(res.getColor(R.color.asPlayerStarTextColorMy));
									}
									else
									{
										textStarNum.setTextColor(res.getColor(R.color.asPlayerStarTextColor2));
									}
								}
								else
								{
									textStarNum.setTextColor(APP.getResources().getColor(R.color.asPlayerStarTextColor));
						
								}
							}
						}
						else
						{
							textStarNum.setText("0");
						}
					}
				}
				else
				{
					wrapStar.setVisibility(View.GONE);
				}
				if(txtAnswer!=null)
				{
					txtAnswer.setText("");
				}
				else
				{
					// Without an answer view, the method returns before the card is added to the
					// container.
					return;
				}
			    JSONArray answers = userdata.getJSONArray("answers");
				if(answers==null)
				{
					return;
				}
				 // For admins this starts true, so setTapAnswers is attached to every admin card.
				 boolean txt_find=ACT.isAdminPlayer();
				 for(int i=0;i<answers.length();i++)
				 {
					 JSONArray answer2 = answers.getJSONArray(i);
					 if((answer2!=null) && (answer2.length() >= 2))
					 {
						 String q_key = answer2.getString(0);
						 String a_key = answer2.getString(1);
						 if(q_key!=null && a_key!=null)
						 {
							 if(q_key.equals(question))
							 {
								 txtAnswer.setText(a_key);
								 if ( a_key.length() > 0 )
								 {
									 txt_find=true;
								 }
								 ViewTreeObserver vto2 = txtAnswer.getViewTreeObserver();
								 final View cview2 = cview;
								 final String question2=question;
								 final JSONObject userdata2=userdata;
								 vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
									/** 折り畳む行数 */
									private static final int MAX_LINES = 4;
									/** 省略を表す文字 */
									private static final String REPLACER = "…";
									/** 一度処理したかを判定 */
									private boolean mIsPassedOnce = false;
								  @Override
								  public void onGlobalLayout() 
								  {
								    if (mIsPassedOnce){
								      return;
								    }
								    // MAX_LINES行を超える場合は末尾を省略文字に置き換える
								    if (txtAnswer.getLineCount() > MAX_LINES) 
								    {
								      final int lastLineIndex = (MAX_LINES - 1);
								      int lineEnd = txtAnswer.getLayout().getLineEnd(lastLineIndex);
								      int lastCharIndex = mIsPassedOnce ? lineEnd : lineEnd - 1;
								      String text = txtAnswer.getText().subSequence(
								          0, lastCharIndex + (mIsPassedOnce && isTooShortToReplace(txtAnswer.getText(), lineEnd) ? -1 : 0)).toString() + REPLACER;
								      
								      txtAnswer.setText(text);
								      
								      // Taps on plain text, not on a link, go to setTapAnswersB
								      // with this card's data.
								      LinkUtils.autoLink(txtAnswer, new LinkUtils.OnClickListener() {
										  
											@Override
											public void onLinkClicked(String url) {
												debug("リンククリック:"+url);
											}

											@Override
											public void onClicked() {
												setTapAnswersB(cview2, question2, userdata2);
											}
										});
								      
								      mIsPassedOnce = true;
								    } else
								    {
								      mIsPassedOnce = true;
								    }
								  }
								  
								  // 0.5文字幅の文字の場合、Replacerを後ろにつけずに、"…"のみにする
								  private boolean isTooShortToReplace(CharSequence text, int lastSubSequenceIndex) {
								    if (mIsPassedOnce) {
								      return false;
								    }
								    final String lastCharOfSubString = String.valueOf(text.charAt(lastSubSequenceIndex));
								    
								    if (REPLACER.equals(lastCharOfSubString)
								        || isAnASCII(lastCharOfSubString)) {
								      return true;
								    }
								    return false;
								  }
								  
								  private boolean isAnASCII(String lastChar) {
								    if (mIsPassedOnce) {
								      return false;
								    }
								    return Pattern.compile("^[\\p{ASCII}]$").matcher(lastChar).find();
								  }
								});
							 }
							 else if((cardType==2)&&(q_key.equals("q1")))
							 {
								 	if(iconAnswer!=null)
									{
										int idx=ACT.getResources().getIdentifier("p_num_selected_" + a_key +"_tx", "drawable", ACT.getPackageName());
										if(idx!=0)
									    {	
									    	iconAnswer.getDrawable().setCallback(null);
											iconAnswer.setImageResource(idx);
									    }
									}
							 }
						 }
					 }
			    }
			    if(txt_find)
			    {
			    	setTapAnswers(cview,question,userdata);
			    }
				else
				{
					if(!ACT.isAdminPlayer())
				    {
						setTapAnswers(cview,question,userdata);
					}
					else
					{
						cview.setTag(R.id.TAG_USER_DATA, userdata);
					}
				}
				//answer 表示なし
				txtAnswer.setVisibility(View.INVISIBLE);
				txtAnswerId.setVisibility(View.INVISIBLE);
				//control 表示なし
				ctrlFrame.setVisibility(View.INVISIBLE);
				//呼吸点 表示なし
				imgBreath.setVisibility(View.INVISIBLE);
				//ユーザ名設定
				if((ACT.isAdminPlayer()||resNo1 == R.layout.player_my_comment||resNo1 == R.layout.player_my_comment_type2)&&userdata.has("userdata") && (userdata.isNull("userdata")==false))
				{
					JSONObject userdata2 = userdata.getJSONObject("userdata");
					TextView studentId_tx=(TextView)cview.findViewById(R.id.studentId);
					TextView displayName_tx=(TextView)cview.findViewById(R.id.displayName);
					boolean sisei;
					boolean kaiketu;
					boolean showRealName;
					TextView dispSlash_tx=(TextView)cview.findViewById(R.id.disp_slash);
					// With account number 1, an admin sets no names at all. For a non-admin's own
					// type-2 card, sisei is false, and player_my_comment_name is shown instead of
					// a name. In the other case, only admins see real names and ids, and everyone
					// else sees player_user_name_you.
					if(SharedData.mCurrentAccountNum==1)	
					{
						if(ACT.isAdminPlayer())	
						{
							if(dispSlash_tx!=null)
							{
								dispSlash_tx.setVisibility(View.INVISIBLE);
							}
							kaiketu=false;
						}
						else
						{
							kaiketu=true;
						}
						if(resNo1 != R.layout.player_my_comment_type2 && resNo1 != R.layout.player_my_comment_type2_3)
						{
							sisei=true;
						}
						else
						{
							if(dispSlash_tx!=null)
							{
								dispSlash_tx.setVisibility(View.INVISIBLE);
							}
							sisei=false;
						}
						showRealName=false;
					}
					else
					{
						showRealName=ACT.isAdminPlayer();
						if(!showRealName && dispSlash_tx!=null)
						{
							dispSlash_tx.setVisibility(View.GONE);
						}
						sisei=true;
						kaiketu=true;
					}
					if(kaiketu)
					{
						if(studentId_tx!=null && ResponUtil.getJsonStringByName(userdata2, "studentId")!=null && sisei)
						{
							if(showRealName)
							{
								studentId_tx.setText(ResponUtil.getJsonStringByName(userdata2, "studentId"));
							}
							else
							{
								studentId_tx.setText("");
							}
						}
						if(displayName_tx!=null)
						{
							if(SharedData.isJapanese())
							{
								if(ResponUtil.getJsonStringByName(userdata2, "displayName")!=null)
								{
									if(sisei)
									{
										if(showRealName)
										{
											displayName_tx.setText(ResponUtil.getJsonStringByName(userdata2, "displayName"));
										}
										else
										{
											displayName_tx.setText(getText(R.string.player_user_name_you).toString());
										}
									}
									else
									{
										displayName_tx.setText(getText(R.string.player_my_comment_name).toString());
									}
								}
							}
							else
							{
								if(ResponUtil.getJsonStringByName(userdata2, "displayNameEn")!=null)
								{
									if(sisei)
									{
										if(showRealName)
										{
											displayName_tx.setText(ResponUtil.getJsonStringByName(userdata2, "displayNameEn"));
										}
										else
										{
											displayName_tx.setText(getText(R.string.player_user_name_you).toString());
										}
									}
									else
									{
										displayName_tx.setText(getText(R.string.player_my_comment_name).toString());
									}
								}
							}
						}
					}
					userControl.setVisibility(View.VISIBLE);
				}
				final LinearLayout contentWin = (LinearLayout)view;
				final View cview2 = cview;
				// レイアウト確定後に先頭へ移動する
				cview.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
	                @Override
	                public void onGlobalLayout() 
	                {
	                	BounceScrollView scrollView = (BounceScrollView)rootView.findViewById(R.id.scrollview);
	                	Boolean _bounce = true;
		        		scrollView.setBounceMode(_bounce);
	                    removeGlobalOnLayoutListener(cview2, this);
	                    contentWin.removeView(cview2);
	                    contentWin.addView(cview2,0);
						dispViewLockFlag = false;
	                    setScrollEventCallNo(2);
	                    checkOffFlag    = _bounce;
	                    checkOutScreenView2(1);
	                }
	            });
				
				((LinearLayout)view).addView(cview);	
				// These lists are kept parallel to the container's children, newest first. "0"
				// marks a real card. nextCommentB_SKIP2 adds "1" for a dummy entry.
				// dispViewLockFlag stays true until the layout listener above clears it.
				dispViewFlags.add(0,"0");
				userQueue2.add(0,userdata);
				dispViewLockFlag = true;
		        BounceScrollView scrollView = (BounceScrollView)rootView.findViewById(R.id.scrollview);
		        scrollView.setBounceMode(true);
			}
			catch(Exception e)
			{
				debug("nextComment error e=" + e);
				return;
			}
			try
			{
				// One 50 ms fade-in animation object is shared by all five views. If posting
				// fails, the exception is swallowed and those views stay invisible.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {

						Animation animation = AnimationUtils.loadAnimation(ACT, R.anim.fadein); 
	               		animation.setDuration(50);
	                	animation.setFillEnabled(true);
                		if(iconAnswer!=null)
                		{
                			iconAnswer.startAnimation(animation);
                			iconAnswer.setVisibility(View.VISIBLE);
                		}	
                		if(txtAnswerId!=null)
                		{
                			txtAnswerId.startAnimation(animation);
                			txtAnswerId.setVisibility(View.VISIBLE);
                		}	
                		if(txtAnswer!=null)
                		{
                			txtAnswer.startAnimation(animation);
                			txtAnswer.setVisibility(View.VISIBLE);
                		}
                		if(ctrlFrame!=null)
                		{
                			ctrlFrame.startAnimation(animation);
                			ctrlFrame.setVisibility(View.VISIBLE);
                		}
                		if(imgBreath!=null)
                		{
                			imgBreath.startAnimation(animation);
                			imgBreath.setVisibility(View.VISIBLE);
                		}
                		
					}
	            }, 100);
			}
			catch(Exception e)
			{
				
			}
		}
	}


    /**
     * Records the user with flag "1" and inserts a dummy entry at index 0 instead of inflating a
     * real card. This keeps the flag list, the user queue and the children in the same order.
     */
    public void nextCommentB_SKIP2(JSONObject userdata, View view)
	{
		if(userdata!=null && view!=null)
		{
			try
			{
				debug("nextComment start. res=" + Integer.toString(layoutId,16));

			    dispViewFlags.add(0,"1");
			    userQueue2.add(0,userdata);
				setDummyComment((LinearLayout)view,0,50);
			}
			catch(Exception e)
			{
				debug("nextComment error e=" + e);
				return;
			}

			
		}
	}

    /**
     * Grows win from zero height. Its layout params must be LinearLayout.LayoutParams. Scale and
     * height use value / 0.5, so an animated value of 0.5 means full size. For example, with
     * gheight 200, a value of 0.25 gives scaleY 0.5 and a height of 100, and a value of 0.5 gives
     * 200.
     */
    public  void animWinScakeInY2(float start, final float end, final View win ,final int gheight, long duration)  
    {
    	try
    	{
    		ValueAnimator va = ValueAnimator.ofFloat(start, end);
        	va.setDuration(duration);
        	va.setInterpolator(new AccelerateDecelerateInterpolator());
        	va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        		@Override
        		public void onAnimationUpdate(ValueAnimator animation) {
        			try
        			{
            			// Exceptions within a single frame are swallowed, so one bad frame does
            			// not stop the animation.
            			float value = (Float) animation.getAnimatedValue();
            			win.setPivotX(0);
	                    win.setPivotY(0);
            			float div=(float)(value/0.5f);
            			win.setScaleX(1.0f);
            			win.setScaleY(div);
            			LinearLayout.LayoutParams params22 = (LinearLayout.LayoutParams)win.getLayoutParams();
            			params22.height = (int)(gheight*div);
            			win.requestLayout();
                        // The view was set GONE before start and becomes visible on the first
                        // update.
                        win.setVisibility(View.VISIBLE);
            			win.invalidate();
        			}
        			catch(Exception e)
        			{
        			}
        		}
        	});	 
        	// Collapsing before start means no frame is drawn at full size before the first
        	// update.
        	win.setScaleX(0.0f);
			win.setScaleY(0.0f);
        	LinearLayout.LayoutParams params22 = (LinearLayout.LayoutParams)win.getLayoutParams();
			params22.height=0;
   			win.requestLayout();
            win.setVisibility(View.GONE);
    		va.start();
    	}
    	catch(Exception e)
    	{
    		debug("animWinScakeInY error=" + e);
    	}
    }

    /**
     * Builds one answer card from _userdata and inserts it into liveContent at _position. Returns
     * false when the questions object is absent, or when the answer is forbidden and the viewer is
     * not an admin. Returns true otherwise, including after any caught exception, which is only
     * logged. APP and ACT are static and must be set before this runs.
     */
    public boolean 	nextAnswerCardType2_remake(JSONObject _userdata, boolean isFirst, int _position) {
        try {
            String question = null;

            debug("nextAnswerCardType2 start.");

            JSONObject attendEntity = null;
            liveUserNow = _userdata;
            debug(_userdata.toString(4));

            if(liveUserNow == null) {
                return false;
            }

            if(!SharedData.mAttendEntity.has("questions")) {
                return false;
            }

            attendEntity = SharedData.mAttendEntity.getJSONObject("questions");
            HashMap<String, String> answerMap = new HashMap<String, String>();

            // Each "answers" entry is an array of [questionId, answer]; entries with fewer than 2
            // elements are skipped. An answer is kept when its id has a non-null entry under
            // "questions". For any other id, only the value "0" is kept.
            JSONArray answerArray = liveUserNow.getJSONArray("answers");
            if (answerArray != null) {
                for(int i = 0; i < answerArray.length(); i++) {
                    JSONArray tmp	= answerArray.getJSONArray(i);
                    if(tmp != null && tmp.length() >= 2) {
                        String id 		= tmp.getString(0);
                        String answer2   = tmp.getString(1);
                        if(id != null && answer2 != null) {
                            if(!attendEntity.isNull(id)) {
                                answerMap.put(id, answer2);
                            } else {
                                if(answer2.equals("0")) {
                                    answerMap.put(id, answer2);
                                }
                            }
                        }
                    }
                }
            }

            if(!ACT.isAdminPlayer()) {
                TextView forbidden_message = (TextView)rootView.findViewById(R.id.forbidden_message);
                if(forbidden_message != null) {
                    if(ACT.countForbidden() > 0) {
                        forbidden_message.setVisibility(View.VISIBLE);
                    } else {
                        forbidden_message.setVisibility(View.GONE);
                    }
                }
            }

            // Layout choice: type 1 uses the _3 variant. Non-admin viewers get a mini layout when
            // the answer text for the card type is missing. A card whose "username" equals
            // SharedData.mWelvatroUserId2 always ends on a "my comment" layout and counts as
            // answered, overriding the earlier choice.
            int layoutID = R.layout.player_default_comment_type2;
            if(ACT.GetCardTypeEX() == 1) {
                layoutID = R.layout.player_default_comment_type2_3;
            }
            boolean existAnswerKey = false;
            boolean isMyAnswer = false;

            // Admin viewers always get the full card with its answer text.
            if(ACT.isAdminPlayer()) {
                existAnswerKey = true;
                isMyAnswer = true;
            } else {
                // Type 0 keeps the answer text in q2, and the icon number in q1.
                if(ACT.GetCardTypeEX() == 0) {
                    if(answerMap.containsKey("q2") && answerMap.get("q2").length() > 0) {
                        existAnswerKey = true;
                    } else {
                        layoutID = R.layout.player_default_comment_type2_mini;
                    }
                } else if(ACT.GetCardTypeEX() == 1) {
                    // getJSONObject throws when "q1" is missing or is not an object. That
                    // exception ends the method through the outer catch: no card is added and true
                    // is still returned.
                    JSONObject choices = attendEntity.getJSONObject("q1");
                    if(choices != null) {
                        // When q1 defines a choice list, the card counts as answered only if q2 is
                        // non-empty.
                        if(choices.has("choice") && !choices.isNull("choice") && answerMap.containsKey("q2") && answerMap.get("q2").length() > 0) {
                            existAnswerKey = true;
                        }
                    } else {
                        if(answerMap.containsKey("q1") && answerMap.get("q1").length() > 0) {
                            existAnswerKey = true;
                        }
                    }
                    if(!existAnswerKey) {
                        layoutID = R.layout.player_default_comment_type2_mini2;
                    }
                }	else {
                    if(attendEntity.getJSONObject("q1") != null) {
                        if(answerMap.containsKey("q1") && answerMap.get("q1").length() > 0) {
                            existAnswerKey = true;
                        }
                    }
                    if(!existAnswerKey) {
                        layoutID = R.layout.player_default_comment_type2_mini;
                    }

                }
                if(ResponUtil.getJsonStringByName(_userdata, "username") != null &&
                        SharedData.mWelvatroUserId2.equals(ResponUtil.getJsonStringByName(_userdata, "username"))) {
                    if(ACT.GetCardTypeEX() == 1) {
                        layoutID = R.layout.player_my_comment_type2_3;
                    } else {
                        layoutID = R.layout.player_my_comment_type2;
                    }
                    isMyAnswer = true;
                    existAnswerKey = true;
                }
            }

            View v = ACT.getLayoutInflater().inflate(layoutID, null);

            LinearLayout liveContent = (LinearLayout)rootView.findViewById(R.id.liveContent);
            if (liveContent != null) {
                final TextView txtAnswer = (TextView)v.findViewById(R.id.answer);
                final TextView answerID = (TextView)v.findViewById(R.id.answer_id);
                final ImageView answerIconImg = (ImageView)v.findViewById(R.id.answer_icon);
                final FrameLayout controlLayout = (FrameLayout)v.findViewById(R.id.control);
                ImageView txtBreath = (ImageView)v.findViewById(R.id.breath);
                TextView txtStarNum = (TextView)v.findViewById(R.id.star_num);
                ImageView imgStar = (ImageView)v.findViewById(R.id.star);
                TextView selectText = (TextView)v.findViewById(R.id.select_text);

                // Resource ids are resolved by name at runtime. An id of 0 means no icon: type 2
                // forces it, and the update at 230 is then skipped.
                int iconResID = ACT.getResources().getIdentifier("p_num_notselected", "drawable", ACT.getPackageName());
                boolean isSelect = false;


                if(ACT.GetCardTypeEX() == 2) {
                    answerIconImg.setVisibility(View.INVISIBLE);
                    iconResID = 0;
                } else {
                    // For type 0 the icon is only switched to a numbered one when q1 is non-empty
                    // and not "NA". Other types always take the numbered path.
                    if(answerMap.containsKey("q1") && answerMap.get("q1").length() > 0 && !answerMap.get("q1").equals("NA")) {
                            isSelect = true;
                    } else {
                        if(ACT.GetCardTypeEX() != 0) {
                            isSelect = true;
                        }
                    }
                }

              
                
                if(isSelect) {
                    if(ACT.GetCardTypeEX() == 1 && selectText != null) {
                        selectText.setText(answerMap.get("q1"));
                    }
                    // Type 0 builds the drawable name from the raw q1 value, so q1 "3" gives
                    // "p_num_selected_3_tx". getIdentifier returns 0 when no drawable has that
                    // name, and the check below then leaves the icon untouched.
                    if(ACT.GetCardTypeEX() == 0) {
                        iconResID  = ACT.getResources().getIdentifier("p_num_selected_" + answerMap.get("q1") + "_tx", "drawable", ACT.getPackageName());
                    } else if(ACT.GetCardTypeEX() == 1){
                        JSONObject choices = attendEntity.getJSONObject("q1");
                        int count = 0;
                        if(choices != null) {
                            if(choices.has("choice") && !choices.isNull("choice")) {
                                String ans = answerMap.get("q1");
                                JSONArray choiceOpt = choices.getJSONArray("choice");
                                debug2("", "ans = "+ans);
                                // position among the non-null choices; stays 0 when nothing matches
                                int index = 0;
                                for (int i = 0; i < choiceOpt.length(); i++) {
                                    String str = choiceOpt.getString(i);
                                    debug2("", "" + str);
                                    if (str != null) {
                                        if(ans.equals(str)) {
                                            count = index;
                                            break;
                                        }
                                        index++;
                                    }
                                }
                            }
                        }
                        // count is the 0-based position among the choices and the drawable number
                        // is 1-based. With choices ["A","B","C"] and answer "B", count is 1 and
                        // the name is "p_num_selected_2_tx". An answer that matches no choice
                        // leaves count at 0 and gives "p_num_selected_1_tx".
                        iconResID  = ACT.getResources().getIdentifier("p_num_selected_" + (count + 1) + "_tx", "drawable", ACT.getPackageName());
                    } else {
                        JSONObject choices = attendEntity.getJSONObject("q1");
                        int count = 0;
                        if(choices != null) {
                            if(choices.has("choice") && !choices.isNull("choice")) {
                                String ans = answerMap.get("q1");
                                JSONArray choiceOpt = choices.getJSONArray("choice");
                                debug2("", "ans = "+ans);
                                // position among the non-null choices; stays 0 when nothing matches
                                int index = 0;
                                for (int i = 0; i < choiceOpt.length(); i++) {
                                    String str = choiceOpt.getString(i);
                                    debug2("", "" + str);
                                    if (str != null) {
                                        if(ans.equals(str)) {
                                            count = index;
                                            break;
                                        }
                                        index++;
                                    }
                                }
                            }
                        }
                        iconResID  = ACT.getResources().getIdentifier("p_num_selected_" + (count + 1) + "_tx", "drawable", ACT.getPackageName());
                    }
                }
                // setCallback(null) detaches the old drawable from the view before it is replaced.
                // The icon stays INVISIBLE until the card has been added to liveContent.
                if(iconResID != 0) {
                    if(answerIconImg != null) {
                        answerIconImg.getDrawable().setCallback(null);
                        answerIconImg.setImageResource(iconResID);
                        answerIconImg.setVisibility(View.INVISIBLE);
                    }
                }

               
                // An answer counts as forbidden when either its q1 or its q2 is flagged for this
                // answerid.
                String answerIdV = ResponUtil.getJsonStringByName(_userdata, "answerid");
                boolean isForbidden = false;
                if (answerIdV != null) {
                    isForbidden = ACT.checkForbidden("q1", answerIdV);
                    if (isForbidden == false) {
                        isForbidden = ACT.checkForbidden("q2", answerIdV);
                    }
                }
                // A forbidden answer is dropped for non-admins before the card is inserted. Admins
                // see it with the hidden background, border and text colours.
                if(isForbidden) {
                    LinearLayout commentContent = (LinearLayout)v.findViewById(R.id.comment);
                    if(!ACT.isAdminPlayer()) {
                        return false;
                    }
                    Resources resources = APP.getResources();
                    commentContent.getBackground().setCallback(null);
                    commentContent.setBackgroundResource(R.drawable.player_entity_forbidden_bg);

                    if (txtAnswer != null) {
                        if (txtAnswer != null) {
                            txtAnswer.getBackground().setCallback(null);
                            txtAnswer.setBackgroundResource(R.drawable.default_border_bottom_hidden);
                            // At density 2.0 this is 12.5, so 12 px goes on the left, top and
                            // right sides and 25 px on the bottom.
                            float FloatPadding = ACT.getResources().getDisplayMetrics().density * 6.0f + 0.5f;
                            int IntPadding = (int) FloatPadding;
                            txtAnswer.setPadding(IntPadding, IntPadding, IntPadding, (int)(FloatPadding*2.0f)); // 左、上、右、下
                            if(checkDarkMode()) {
                                txtAnswer.setTextColor(resources.getColor(R.color.asPlayerHiddenTextColor));
                            } else {
                                txtAnswer.setTextColor(resources.getColor(R.color.asPlayerCardTextColor));
                            }
                            if(checkDarkMode()) {
                                TextView txtv = (TextView)v.findViewById(R.id.studentId);
                                if(txtv != null) {
                                    txtv.setTextColor(resources.getColor(R.color.asPlayerHiddenTextColor));
                                }
                                txtv = (TextView)v.findViewById(R.id.disp_slash);
                                if(txtv != null) {
                                    txtv.setTextColor(resources.getColor(R.color.asPlayerHiddenTextColor));
                                }
                                txtv = (TextView)v.findViewById(R.id.displayName);
                                if(txtv != null) {
                                    txtv.setTextColor(resources.getColor(R.color.asPlayerHiddenTextColor));
                                }
                                txtv = (TextView)v.findViewById(R.id.displayName);
                                if(txtv != null) {
                                    txtv.setTextColor(resources.getColor(R.color.asPlayerHiddenTextColor));
                                }
                                txtv = (TextView)v.findViewById(R.id.select_text);
                                if(txtv != null) {
                                    txtv.setTextColor(resources.getColor(R.color.asPlayerHiddenTextColor));
                                }
                            }
                        }
                    }
                    if (answerID != null) {
                        answerID.getBackground().setCallback(null);
                        answerID.setBackgroundResource(R.drawable.yellow_border_bottom_hidden);
                    }
                    if (txtBreath != null) {
                        txtBreath.getDrawable().setCallback(null);
                        txtBreath.setImageResource(R.drawable.p_triangle_comment_close);
                    }
                }
              
                // q1 holds the text for type 2 and q2 holds it for the other types, matching the
                // layout rules above.
                if(ACT.GetCardTypeEX() == 2) {
                    question = "q1";
                } else {
                    question = "q2";
                }
               
                if (existAnswerKey && txtAnswer != null) {
                    if (answerMap.containsKey(question)) {
                        txtAnswer.setText(answerMap.get(question));
                        txtAnswer.setLinkTextColor(Color.parseColor("#00aaff"));
                        
                        // Long answers are cut to MAX_LINES after the first layout pass.
                        // mIsPassedOnce is set on that first call whatever the line count, so
                        // every later layout returns at once. The listener stays registered but
                        // does no further work.
                        txtAnswer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                            private static final String REPLACER = "…";
                            private static final int MAX_LINES = 4;
                            private boolean mIsPassedOnce = false;

                            @Override
                            public void onGlobalLayout() {
                                if (mIsPassedOnce) {
                                    return;
                                }

                                if (txtAnswer.getLineCount() > MAX_LINES) {
                                    int finalLineNum = MAX_LINES - 1;
                                    // The text is cut at the end of line index 3, minus one
                                    // character, and "…" is appended. For example, if that line
                                    // ends at offset 120, the first 119 characters are kept and
                                    // "…" follows. Links are then applied again to the shortened
                                    // text with LinkUtils.autoLink.
                                    int lastWordIndex = txtAnswer.getLayout().getLineEnd(finalLineNum);
                                    int firstWordIndex = 0;

                                    if (!mIsPassedOnce) {
                                        lastWordIndex -= 1;
                                    }

                                    CharSequence cs = txtAnswer.getText();

                                    if (mIsPassedOnce && isTooShortToReplace(cs, lastWordIndex)) {
                                        lastWordIndex -= 1;
                                    }
                                    String substr = cs.subSequence(firstWordIndex, lastWordIndex) + REPLACER;
                                    txtAnswer.setText(substr);

                                    if(ACT.GetCardTypeEX() == 2){
                                        LinkUtils.autoLink(txtAnswer, new LinkUtils.OnClickListener() {
                                            @Override
                                            public void onLinkClicked(String uri) {
                                                debug("リンククリック:" + uri);
                                            }
                                            @Override
                                            public void onClicked() {
                                                setTapAnswersB(v, "q1", _userdata);
                                            }
                                        });
                                    } else {
                                        LinkUtils.autoLink(txtAnswer, new LinkUtils.OnClickListener() {
                                            @Override
                                            public void onLinkClicked(String uri) {
                                                debug("リンククリック:" + uri);
                                            }
                                            @Override
                                            public void onClicked() {
                                                setTapAnswersB(v, "q2", _userdata);
                                            }
                                        });
                                    }

                                    mIsPassedOnce = true;
                                } else {
                                    mIsPassedOnce = true;
                                }
                            }

                            // Returns true when the character at lastWordIndex is "…" or a single
                            // ASCII character, and always returns false once the listener has run.
                            private boolean isTooShortToReplace(CharSequence cs, int lastWordIndex) {
                                if (mIsPassedOnce) {
                                    return false;
                                }

                                String lastWord = String.valueOf(cs.charAt(lastWordIndex));

                                if (REPLACER.equals(lastWord)) {
                                    return true;
                                }

                                if (isAnASCII(lastWord)) {
                                    return true;
                                }

                                return false;
                            }

                            private boolean isAnASCII(String lastWord) {
                                if (mIsPassedOnce) {
                                    return false;
                                }

                                // Matches exactly one ASCII character, because lastWord is a
                                // single char.
                                Pattern pattern = Pattern.compile("^[\\p{ASCII}]$");
                                Matcher matcher = pattern.matcher(lastWord);

                                if (matcher.find()) {
                                    return true;
                                }
                                return false;
                            }
                        });
                    } else {
                        txtAnswer.setText("");
                    }
                    
                    // Kept hidden until the card is inserted, then shown together with the icon,
                    // id, controls and breath image.
                    txtAnswer.setVisibility(View.INVISIBLE);
                    txtAnswer.invalidate();
                }

                if (txtBreath != null) {
                    txtBreath.setVisibility(View.INVISIBLE);
                }

               
                // Shows the total number of stars on this answerid, or "0" without an answerid. A
                // self-star icon and colour are used when the viewer has given a star to this
                // answer. A third colour is used when the total is 0.
                if(txtStarNum != null) {
                    int starsCount = 0;
                    if(ResponUtil.getJsonStringByName(_userdata, "answerid") != null) {
                        // The card view carries its answerid as its tag.
                        v.setTag(ResponUtil.getJsonStringByName(_userdata, "answerid"));
                        starsCount =  ACT.getGrantStarOnAnswer(ResponUtil.getJsonStringByName(_userdata, "answerid"));
                        txtStarNum.setText( Integer.toString(starsCount));
                    } else {
                        txtStarNum.setText("0");
                    }
                    if(imgStar != null) {
                        int myStarCount = ACT.getMyGrantStarOnAnswer(ResponUtil.getJsonStringByName(_userdata, "answerid"));
                        imgStar.getDrawable().setCallback(null);
                        if(myStarCount > 0) {
                            imgStar.setImageResource(R.drawable.p_star_self_onbaloon);
                        } else {
                            imgStar.setImageResource(R.drawable.p_star_other_onbaloon);
                        }
                        if(starsCount > 0) {
                            Resources resources = APP.getResources();
                            if(myStarCount > 0) {
                                txtStarNum.setTextColor(resources.getColor(R.color.asPlayerStarTextColorMy));
                            } else {
                                txtStarNum.setTextColor(resources.getColor(R.color.asPlayerStarTextColor2));
                            }
                        } else {
                            txtStarNum.setTextColor(APP.getResources().getColor(R.color.asPlayerStarTextColor));
                        }
                    }
                }

                // The card shows the answer's "order" value, or an empty string when it is absent.
                if(ResponUtil.getJsonStringByName(_userdata, "order") != null) {
                    answerID.setText(ResponUtil.getJsonStringByName(_userdata, "order"));
                } else {
                    answerID.setText("");
                }

                if(ACT.GetCardTypeEX() == 2) {
                    question = "q1";
                } else {
                    question = "q2";
                }
                if(isMyAnswer) {
                    setTapAnswers(v, question, _userdata);
                } else {
                    setTapAnswers(v, question, _userdata);
                }

                answerID.setVisibility(View.INVISIBLE);

                if (controlLayout != null) {
                    controlLayout.setVisibility(View.INVISIBLE);
                 }

                // The user name block is only filled in for admins and for the viewer's own card,
                // and only when "userdata" is a non-null object.
                if(ACT.isAdminPlayer() || (layoutID == R.layout.player_my_comment_type2 || layoutID == R.layout.player_my_comment_type2_3) ) {
                    if(_userdata.has("userdata") && !_userdata.isNull("userdata")) {
                        JSONObject userData = _userdata.getJSONObject("userdata");
                        View ct2 = v.findViewById(R.id.user_control);
                        TextView studentId = (TextView) v.findViewById(R.id.studentId);
                        TextView displayName = (TextView) v.findViewById(R.id.displayName);
                        ct2.setVisibility(View.VISIBLE);
                        boolean isActive = false;
                        boolean isBrowse = true;
                        boolean isFlag = false;

                        TextView txv = (TextView) v.findViewById(R.id.disp_slash);
                        // With one account, admins see no name and the slash is hidden. The own
                        // card shows the "my comment" label.
                        if (SharedData.mCurrentAccountNum == 1) {
                            if (ACT.isAdminPlayer()) {
                                if (txv != null) {
                                    txv.setVisibility(View.INVISIBLE);
                                }
                                isBrowse = false;
                            }
                            if (layoutID == R.layout.player_my_comment_type2 || layoutID == R.layout.player_my_comment_type2_3) {
                                isActive = false;
                                if (txv != null) {
                                    txv.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                isActive = true;
                            }

                        } else {
                            // With more than one account, admins see the real studentId and name.
                            // On the own card the studentId is cleared, the slash is removed from
                            // layout and the name reads as "you".
                            isActive = true;
                            isBrowse = true;
                            if (ACT.isAdminPlayer()) {
                                isFlag = true;
                            } else {
                                if (txv != null) {
                                    txv.setVisibility(View.GONE);
                                }
                            }
                        }


                        if (isBrowse) {
                            if (studentId != null && ResponUtil.getJsonStringByName(userData, "studentId") != null) {
                                if (isActive) {
                                    if (isFlag) {
                                        studentId.setText(ResponUtil.getJsonStringByName(userData, "studentId"));
                                    } else {
                                        studentId.setText("");
                                    }
                                }
                            }
                            if (displayName != null) {
                                // The Japanese or English name field is chosen by
                                // SharedData.isJapanese(). Even the fixed labels are only set when
                                // that source field is present.
                                if(SharedData.isJapanese()) {
                                    if (ResponUtil.getJsonStringByName(userData, "displayName") != null) {
                                        if (isActive) {
                                            if (isFlag) {
                                                displayName.setText(ResponUtil.getJsonStringByName(userData, "displayName"));
                                            } else {
                                                displayName.setText(getText(R.string.player_user_name_you).toString());
                                            }
                                        } else {
                                            displayName.setText(getText(R.string.player_my_comment_name).toString());
                                        }
                                    }
                                } else {
                                     if(ResponUtil.getJsonStringByName(userData, "displayNameEn") != null) {
                                        if (isActive) {
                                            if (isFlag) {
                                                displayName.setText(ResponUtil.getJsonStringByName(userData, "displayNameEn"));
                                            } else {
                                                displayName.setText(getText(R.string.player_user_name_you).toString());
                                            }
                                        } else {
                                            displayName.setText(getText(R.string.player_my_comment_name).toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                
                // The card is inserted at _position before its hidden parts are made visible, so
                // they appear together.
                liveContent.addView(v, _position);
                if(iconResID != 0) {
                    if (answerIconImg != null) {
                        answerIconImg.setVisibility(View.VISIBLE);
                    }
                }

                if (answerID != null) {
                    answerID.setVisibility(View.VISIBLE);
                }
                if (txtAnswer != null) {
                    txtAnswer.setVisibility(View.VISIBLE);
                }
                if (controlLayout != null) {
                    controlLayout.setVisibility(View.VISIBLE);
                }
                if (txtBreath != null) {
                    txtBreath.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            debug("nextAnswerCardType2 error e="+e);
        }
        return true;
    }

    /**
     * Scrolls back to 0 and clears oldScrollViewYpos; nothing happens while rootView is null.
     */
    public void setScrollViewY(int _y) {
        if(rootView != null) {
            BounceScrollView scrollView = (BounceScrollView)rootView.findViewById(R.id.scrollview);
            scrollView.setScrollViewY(0);
            oldScrollViewYpos = 0;
        }
    }

    /**
     * Returns true while the scroll view reports a negative Y. Otherwise oldScrollViewYpos is
     * cleared.
     */
    public Boolean getScrollViewY() {
        Boolean ret = false;
        if(rootView != null) {
            BounceScrollView scrollView = (BounceScrollView)rootView.findViewById(R.id.scrollview);
            if(scrollView.getScrollViewY() < 0) {
                ret = true;
            } else {
                oldScrollViewYpos = 0;
            }
        }
        return ret;
    }

	/**
	 * Returns the raw Y, or 0 while rootView is null. oldScrollViewYpos is cleared when Y is 0 or
	 * more.
	 */
	public int getScrollViewY2() {
		int ret = 0;
		if(rootView != null) {
			BounceScrollView scrollView = (BounceScrollView)rootView.findViewById(R.id.scrollview);
			ret = scrollView.getScrollViewY();
			if(scrollView.getScrollViewY() >= 0) {
				oldScrollViewYpos = 0;
			}
		}
		return ret;
	}

    /**
     * Same as getScrollViewY but reads getScrollViewY_check.
     */
    public Boolean getScrollViewY_check() {
        Boolean ret = false;
        if(rootView != null) {
            BounceScrollView scrollView = (BounceScrollView)rootView.findViewById(R.id.scrollview);
            if(scrollView.getScrollViewY_check() < 0) {
                ret = true;
            } else {
                oldScrollViewYpos = 0;
            }
        }
        return ret;
    }

    /**
     * Hands this fragment to the scroll view; rootView must already be set.
     */
    void setParentPtr() {
        BounceScrollView scrollView = (BounceScrollView)rootView.findViewById(R.id.scrollview);
        if(scrollView != null) {
            scrollView.setParentPtr(this);
        }
    }

    void setScrollEventCallNo(int callNo) {
        BounceScrollView scrollView = (BounceScrollView)rootView.findViewById(R.id.scrollview);
        if(scrollView != null) {
            scrollView.setScrollEventCallNo(callNo);
        }
    }

    /**
     * Returns 0 when the layout has no scroll view; rootView must already be set.
     */
    public int getScrollY() {
        BounceScrollView scrollView = (BounceScrollView)rootView.findViewById(R.id.scrollview);
        if(scrollView != null) {
            return scrollView.getScrollY();
        }
        return 0;
    }

    /**
     * Returns 0 when the layout has no scroll view; rootView must already be set.
     */
    public int getScrollHeight() {
        BounceScrollView scrollView = (BounceScrollView)rootView.findViewById(R.id.scrollview);
        if(scrollView != null) {
            return scrollView.getHeight();
        }
        return 0;
    }

    /**
     * Any exception, including rootView still being null, is swallowed, so the call then does
     * nothing.
     */
    public void topScrollView() {
        try {
            final BounceScrollView scrollView = (BounceScrollView)rootView.findViewById(R.id.scrollview);
            Log.d("","************** !!!");
            scrollView.setScrollY(0);
        } catch (Exception e) {
        }
    }

    /* ----------------------------------------------------------------------- */
    //  スクロールを先頭に戻す
    /* ----------------------------------------------------------------------- */

    // アニメーションで先頭に戻し、終了後に画面外のViewを整理する
    public void topScrollView2(){

        // The questions layout never gets the scroll-to-top animation.
        if(layoutId==R.layout.fragment_player_questions){return;}

        try {
            BounceScrollView scrollView = rootView.findViewById(R.id.scrollview);
            Log.d("","************** !!!");

            int scrollY = scrollView.getScrollY();

            // Nothing happens within 10px of the top, so no animation runs and no view is swapped.
            if(scrollY > 10){
                ObjectAnimator animX = ObjectAnimator.ofInt(scrollView, "scrollX", 0);
                ObjectAnimator animY = ObjectAnimator.ofInt(scrollView, "scrollY", 0);
                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(500);
                animatorSet.playTogether(animX, animY);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override public void onAnimationEnd(Animator animation) {
                        // The comment list is checked with mode 1, which uses each child's
                        // measured top. Other layouts go through the card type 2 check.
                        if(layoutId==R.layout.fragment_player_comment_list){
                            checkOutScreenView2(1);
                        }else{
                            checkOutScreenView();
                        }
                    }
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                });
                animatorSet.start();
            }
        }catch(Exception ex){}
    }


    // カードタイプ2のとき、画面外のViewをダミーに置き換え、画面内に戻ったViewを再生成する
    public void checkOutScreenView(){

        int cardType = ACT.GetCardType();

        // For example, with scrollY=1000 and scrollH=800, a child is rebuilt when its top is above
        // 100 and below 1800. Otherwise it may become a dummy.
        int offset = 500;
        int scrollY = getScrollY();
        int scrollH = this.getScrollViewHeight();

        if(this.dispViewLockFlag==true){
            return;
        }

        // Other card types are left unchanged here.
        if(cardType==2){

            LinearLayout layout = rootView.findViewById(R.id.liveContent);

            View v1a = null;

            int countTrue = 0;
            int MAX_SIZE = 10;

            for(int i=0;i<layout.getChildCount();i++){
                if(dispViewFlags.size()<=i){ continue; }

                // 表示しようとしているViewを取り出す
                v1a = layout.getChildAt(i);
                int localH = v1a.getTop();	//Y座標

                if(i==0){
                    localH = 0;
                }
                if(i==1){
                    localH = 0;
                }

                // 先頭と２本目は対象外
                if(i==0){ continue; }
                if(i==1){ continue; }

                // 範囲内
                if( (localH        <  scrollY+scrollH) &&
                        ((localH+offset) > scrollY-400)){

                    //　すでにダミー状態なら元に戻す
                    if(dispViewFlags.get(i).equals("1")==true){
                        debug2("","   ->IN"+i+","+localH+">"+(scrollY+scrollH)+"  "+(localH+offset)+"<"+(scrollY-400));

                        JSONObject mm = userQueue2.get(i);
                        View oldLayout = layout.getChildAt(i);

                        // The view is removed, and i is passed to the rebuild, so children,
                        // dispViewFlags and userQueue2 keep the same positions. An answer that is
                        // not rebuilt (one hidden since) keeps its placeholder.
                        layout.removeViewAt(i);
                        if(!nextAnswerCardType2_remake(mm,false,i)){
                            setDummyComment(layout,i,oldLayout.getHeight());
                            continue;
                        }

                        //戻す
                        oldLayout = null;
                        dispViewFlags.set(i,"0");
                    }
                // 範囲外ですが...
                }else{
                    if((localH        <= scrollY+scrollH) &&
                            ((localH+offset) >= scrollY)){
                        // 近いのでそのまま
                    }else{
                        // 範囲外なのでダミーに置き換える
                        if(countTrue<MAX_SIZE){
                            if(dispViewFlags.get(i).equals("0")==true){
                                debug2("","   ->OUT"+i+","+localH+">"+(scrollY+scrollH)+"  "+(localH+offset)+"<"+(scrollY));
                                // The height is read before removal so the dummy takes the same
                                // space. This keeps the views below at the same Y and the scroll
                                // position steady.
                                int cH = v1a.getHeight();
                                layout.removeViewAt(i);
                                setDummyComment(layout,i,cH);

                                dispViewFlags.set(i,"1"); // アラートオンにする
                                countTrue++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This returns true only when not locked and liveContent exists. It changes no views.
     */
    public boolean checkOutScreenView2_test(int mode){

        if(this.dispViewLockFlag==true){
            return false;
        }
        LinearLayout layout = rootView.findViewById(R.id.liveContent);
        if(layout==null){ return false; }

        return true;
    }


    // 画面外のViewをダミーに置き換え、画面内に戻ったViewを再生成する
    public void checkOutScreenView2(int mode){

        // A smaller offset than checkOutScreenView. With scrollY=1000 and scrollH=800, a child is
        // rebuilt only when its top is above 550 and below 1800.
        int offset = 50;
        int scrollY = this.getScrollY();
        int scrollH = this.getScrollViewHeight();

        if(this.dispViewLockFlag==true){
            return;
        }

        LinearLayout layout = rootView.findViewById(R.id.liveContent);

        if(layout==null) return;

        debug2("","checkOutScreenView2() ++++++++++++++++++++++++++++++++"+layout.getChildCount()+"&"+dispViewFlags.size());
        int countTrue = 0;
        int countTrue2 = 0;
        int MAX_SIZE = 10;
        int MAX_S = 10;

        for(int i=0;i<layout.getChildCount();i++){

            if(dispViewFlags.size()<=i){continue;}

            View v1a = layout.getChildAt(i);
            int localH = v1a.getTop();	//Y座標
            // Mode 0 uses i*50 instead of the measured top, so child 4 counts as being at 200.
            if(mode==0){
                localH = i*50;	//Y座標
            }

            // 先頭と２本目は表示中なら対象外
            if(i==0){
                if(dispViewFlags.get(i).equals("0")==true){
                    continue;
                }
            }
            if(i==1){
                if(dispViewFlags.get(i).equals("0")==true){
                    continue;
                }
            }
            // Child 0 is always treated as being at the top.
            if(i==0){ localH = 0; }
            // 範囲内
            if( (localH        <  scrollY+scrollH) &&
                    ((localH+offset) > scrollY-400) ){

                // At most 10 rebuilds and 10 replacements happen in one call.
                if(countTrue<MAX_SIZE){
                    //　既にアラート状態なら元に戻す
                    if(dispViewFlags.get(i).equals("1")==true){
                        JSONObject mm = userQueue2.get(i);
                        debug2("","   ->IN="+i+","+mm);
                        layout.removeViewAt(i);

                        if(ACT.GetCardType() ==2){
                            if(!nextAnswerCardType2_remake(mm,false,i)){
                                setDummyComment(layout,i,v1a.getHeight());
                                continue;
                            }
                        }else{
                            nextComment_ONE(mm,layout,i);
                        }

                        dispViewFlags.set(i,"0");
                        countTrue++;
                    }
                }
            }else{

                if( (localH        <= scrollY+scrollH) &&
                        ((localH+offset) >= scrollY) ){ }
                else{

                    if(countTrue2<MAX_S){
                        // 範囲外
                        if(dispViewFlags.get(i).equals("0")==true){
                            int xH = v1a.getHeight();
                            debug2("","   ->OUT="+i);
                            layout.removeViewAt(i);
                            setDummyComment(layout,i,xH);

                            dispViewFlags.set(i,"1");
                            countTrue2++;
                        }
                    }
                }
            }
        }

    }


    // 画面外のViewをダミーに置き換え、画面内に戻ったViewを再生成する（再生成は一度に5件まで）
    public void checkOutScreenView2B(int mode){

        int cardType = ACT.GetCardType();

        int offset = 50;
        int scrollY = this.getScrollY();
        int scrollH = this.getScrollViewHeight();

        LinearLayout layout = rootView.findViewById(R.id.liveContent);
        debug2("","checkOutScreenView2B() ++++++++++++++++++++++++++++++++"+layout.getChildCount()+"&"+dispViewFlags.size());

        int countTrue = 0;
        int countTrue2 = 0;

        // Rebuilding creates views, so it is capped at 5 per call. The loop stops once 5 are done,
        // and later children wait for the next call.
        int IN_SIZE = 5;
        int OUT_SIZE = 10;

        for(int i=0;i<layout.getChildCount();i++){
            if(dispViewFlags.size()<=i){ continue; }

            View v1a = layout.getChildAt(i);
            int localH = v1a.getTop();	//Y座標

            if(mode==0){
                localH = i*50;	//Y座標
            }

            // Child 0 is placed at the top before the skip test. It is skipped while it is real.
            if(i==0){ localH = 0; }

            if(i==0){ if (dispViewFlags.get(i).equals("0")==true) { continue; }}
            if(i==1){ if (dispViewFlags.get(i).equals("0")==true) { continue; }}

            debug2("", " checkOutScreenView2 = " + i + "," + v1a.getTop() + "<" + (scrollY + scrollH) + "//" + (v1a.getTop() + offset) + ">" + scrollY);
            // 範囲内
            if((localH         < scrollY+scrollH) &&
                ((localH+offset) > scrollY-400)    ){
                //　既にアラート状態なら元に戻す
                if (dispViewFlags.get(i).equals("1") == true) {
                    JSONObject mm = userQueue2.get(i);
                    View oldLayout = layout.getChildAt(i);

                    layout.removeViewAt(i);

                    debug2("", "   ->IN" + i+","+mm);

                    if(cardType ==2){
                        int flag2 = ACT.GetCardTypeEX();
                        if(flag2==0){
                            if(!nextAnswerCardType2_remake(mm,false,i)){
                                setDummyComment(layout,i,oldLayout.getHeight());
                                continue;
                            }
                        }else{
                            if(!nextAnswerCardType2_remake(mm,false,i)){
                                setDummyComment(layout,i,oldLayout.getHeight());
                                continue;
                            }
                        }
                    }else{
                        nextComment_ONE(mm,layout,i);
                    }

                    //戻す
                    oldLayout = null;
                    dispViewFlags.set(i, "0");
                    countTrue++;
                }
            }else{

                if( (localH         <= scrollY+scrollH) &&
                        ((localH+offset) >= scrollY)){ // OK
                    debug2("", "   ->KEEP");
                }else{

                    if(countTrue2 < OUT_SIZE) {
                        // 表示しないようにする
                        if (dispViewFlags.get(i).equals("0") == true) {
                            debug2("", "   ->OUT" + i);
                            int cH = v1a.getHeight();
                            layout.removeViewAt(i);
                            setDummyComment(layout, i, cH);
                            dispViewFlags.set(i, "1"); // アラートオンにする
                            countTrue2++;
                        }
                    }
                }
            }

            // Only rebuilds count toward this stop. Replacements are limited to OUT_SIZE
            // separately.
            if(countTrue>=IN_SIZE){ break; } // MAX
        }
    }


    // 元の高さを保った非表示のダミーViewを差し込む
    void setDummyComment(LinearLayout layout,int index,int cH){

        int colorID = 0xfff9ce20;

        View v1a = ACT.getLayoutInflater().inflate(R.layout.dummy_view, null);
        v1a.setBackgroundColor(colorID);
        v1a.setVisibility(View.INVISIBLE);

        // The view was inflated with no parent, so addView gives it LinearLayout parameters. That
        // is why the cast below works.
        layout.addView(v1a,index);
        v1a.setScaleX(1);// スケールを元に戻す
        v1a.setScaleY(1);

        LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams)v1a.getLayoutParams());
        // The height must equal the removed view's height, or later children move and getTop
        // values change.
        layoutParams.height = cH;
        layoutParams.width  = 10;
        v1a.requestLayout();

    }

    /**
     * グラフ（ラージ）の描画
     */
    public void setGraphLargeEX(View _V, String _qname) {
        try {
            //集計データの表示
            debug("setGraphLarge start "+_qname);
            // A missing "questions", question entry or "choice" array throws here, and the outer
            // catch ends the whole draw with nothing changed.
            JSONArray _clist = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(_qname).getJSONArray("choice");

            final PieGraph qPieGraph = (PieGraph)_V.findViewById(R.id.pieGraph);
            final int cardType = ACT.GetCardType();
            if(qPieGraph != null){
                qPieGraph.removeSlices();
                qPieGraph.setDrawTitle(true);
                qPieGraph.setFontColor(APP.getResources().getColor(R.color.asGraphTextColor));
            }

            if(_clist != null && _clist.length() > 0) {

                /**
                 * 比較処理で使う集計データ取得
                 */
                int _cnt = 0;
                ACT.getAggregatedSum(_qname);
                _cnt = ACT.getAggregatedMaxSum(_qname);
                // The current maximum is held at 2 or more, so the bar ratio below never divides
                // by zero or one. The previous maximum read next is held the same way.
                if(_cnt < 2){_cnt = 2;}
                int _max = this.graphL_MaxSum;
                if(_max < 2){_max = 2;}
                // Store the current maximum for the next call, so bars animate from last draw's
                // scale to this one. E.g. max 4 then 8, count 2 then 6: the bar moves from 0.5 to
                // 0.75.
                this.graphL_MaxSum = _cnt;

                int _answer = 0;
                for (int i = 0; i < _clist.length(); i++) {
                    try {
                        String _barStr = "c" + _clist.getString(i);
                        // Bar view ids use "c" plus a prefix. Card types 3, 6 and 4 use the
                        // 1-based choice number. Extended types do the same but map the tenth
                        // choice to "c0". Others use the choice value.
                        if(cardType == 3 || cardType == 6 || cardType == 4) {
                            int _tmpI = i+1;
                            _barStr = "c"+Integer.toString(_tmpI);
                        } else if(ACT.GetCardTypeEX() != 0) {
                            int _tmpI = i+1;
                            if(_tmpI == 10){
                                _barStr = "c"+Integer.toString(0);
                            }else{
                                _barStr = "c"+Integer.toString(_tmpI);
                            }
                        }

                        if(qPieGraph != null) {
                            int newSum = ACT.getAggregatedListSum(_qname, i);
                            // graphL_Sum[i] still holds the last drawn count here, so the slice
                            // can start from it. graphL_Sum must have at least as many entries as
                            // there are choices, or that choice fails into the catch below.
                            int oldSum = this.graphL_Sum[i];
                            this.graphL_Sum[i] = newSum;
                            if(newSum > 0){
                                PieSlice slice = new PieSlice();

                                // Choices from index 10 on take the colour one slot further along,
                                // skipping slot 10. The exception is card type 2 without an
                                // extended type, which always uses i.
                                if(ACT.GetCardType() == 2 && ACT.GetCardTypeEX() == 0) {
                                    slice.setSelectedColor(ResponUtil.getChoiceCoilor(i));
                                }else if(i < 10){
                                    slice.setSelectedColor(ResponUtil.getChoiceCoilor(i));
                                }else{
                                    slice.setSelectedColor(ResponUtil.getChoiceCoilor(i+1));
                                }

                                    // The insertion loop below parses every title as an int. A
                                    // non-numeric choice value as title throws there and skips the
                                    // rest of that choice, including its bar.
                                    if(cardType == 3 || cardType == 6 || cardType == 4) {
                                        slice.setTitle(Integer.toString(i + 1));
                                    }else{
                                        if (ACT.GetCardTypeEX() != 0) {
                                            slice.setTitle(Integer.toString(i + 1));
                                        } else {
                                            //選択肢の値を拾ってくる
                                            slice.setTitle(_clist.getString(i));
                                        }
                                    }
                                // getIdentifier returns 0 when no "p_tx_<n>" pattern exists, so
                                // the slice keeps its plain colour.
                                int pId = ACT.getResources().getIdentifier("p_tx_"+(i+1), "drawable", ACT.getPackageName());
                                if(pId != 0) {
                                    slice.setBackground(pId);    //背景画像セット
                                    slice.setBitmapSize(this.largeBarWidth, this.largeBarWidth);
                                }

                                // The slice starts at the old count and reaches the new one when
                                // animateToGoalValues runs after the loop.
                                slice.setGoalValue(newSum);
                                slice.setValue(oldSum);
                                final ArrayList<PieSlice> slices = qPieGraph.getSlices();
                                if (slices != null && slices.size() > 0) {
                                    PieSlice pS;
                                    int st;
                                    // タイトル番号の順になる挿入位置を探す
                                    if(ACT.GetCardTypeEX() == 0) {
                                        st = 0;

                                        for (int j = 0; j < slices.size(); j++) {
                                            pS = slices.get(j);
                                            debug2("", ""+pS.getTitle());
                                            if (Integer.parseInt(pS.getTitle()) > (i + 1)) {
                                                break;
                                            }
                                            st++;
                                        }

                                    }else {
                                        st = 0;
                                        for (int j = 0; j < slices.size(); j++) {
                                            pS = slices.get(j);
                                            debug2("", ""+pS.getTitle());
                                            if (Integer.parseInt(pS.getTitle()) > (i + 1)) {
                                                break;
                                            }
                                            st++;
                                        }
                                        debug2("", "en = "+ i);
                                    }
                                    slices.add(st, slice);
                                } else {
                                    qPieGraph.addSlice(slice);
                                }
                            }

                            // The listener is set again on each choice pass. Every copy captures
                            // the same question, choice list and card type.
                            qPieGraph.setOnSliceClickedListener(new PieGraph.OnSliceClickedListener() {
                                @Override
                                public void onClick(int _index) {
                                    debug2("","Blur ERROR setGraphLargeEX");

                                    // The 5000 ms tap time is set before any check below. So taps
                                    // that return early, such as those while scaled or in view
                                    // mode 4, still start it.
                                    if(ACT.checkTapTime()){
                                        return;
                                    }
                                    ACT.setTapTime(5000L);

                                    debug("OnClick pieGraph  _index="+_index);
                                    if(_index < 0){
                                        return;
                                    }

                                    PieSlice _slice = null;
                                    try {
                                        // Taps are ignored while the graph is scaled away from 1.
                                        if(qPieGraph.getScaleX() != (float)1)
                                            return;
                                        _slice = qPieGraph.getSlice(_index);
                                        if(_slice == null){
                                            return;
                                        }

                                        if(tapFlag){
                                            return;
                                        }

                                        // The flag is set before the view-mode test, so a tap in
                                        // view mode 4 still consumes it.
                                        setTapFlag();
                                        if(ACT.getViewMode() == 4){
                                            return;
                                        }

                                        APP.applyBlur(ACT,rootView, ACT.getBottomActionBarView());

                                        if(cardType == 2){
                                            ACT.removeStackAll();
                                            if(ACT.GetCardTypeEX() != 0){
                                                // An answer list with fewer than two entries is
                                                // replaced rather than extended before the question
                                                // name is added.
                                                if(SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() < 2 ){
                                                    SharedData.mEntryAnswer = new JSONArray();
                                                }
                                                SharedData.mEntryAnswer.put(_qname);
                                                String _ch = _slice.getTitle();
                                                debug2("", "btn push = "+ _ch);
                                                QButtonDISP(false);

                                               ACT.openAggregatedRefine(_qname, _ch);

                                                debug("pieGraph OnClick type2 q="+ _qname +" choice=" + _ch);
                                            }else{
                                                if(SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() < 2 ){
                                                    SharedData.mEntryAnswer = new JSONArray();
                                                }
                                                SharedData.mEntryAnswer.put(_qname);
                                                String _ch = _slice.getTitle();
                                                QButtonDISP(false);
                                                ACT.openAggregatedRefine(_qname, _ch);
                                                debug("pieGraph OnClick type2 q="+ _qname +" choice=" + _ch);
                                            }
                                        }else if(cardType == 3 || cardType == APP.CARDTYPE_PAIR || cardType == APP.CARDTYPE_MARK){
                                            // Numeric titles are 1-based; convert back to a choice
                                            // index. A title past the list end throws and is
                                            // caught below.
                                            int _i = Integer.parseInt(_slice.getTitle())-1;
                                            if(_i >= 0){
                                                String _ch = _clist.getString(_i);
                                                QButtonDISP(false);
                                                ACT.openAggregatedRefine(_qname, _ch);
                                                debug("pieGraph OnClick  type3 q="+ _qname +" choice=" + _ch);

                                            }
                                        }
                                    }catch(Exception et3){
                                        debug("qGraph click["+_index+"] e="+ et3);
                                    }
                                }
                            });


                        }
                        View parcentV = null;
                        int _id = 0;
                        _id = ACT.getResources().getIdentifier(_barStr+"_graph", "id", ACT.getPackageName());
                        debug2("","barB = "+ i + ","+_id+","+ ACT.getPackageName()+","+ _barStr);
                        if(_id != 0) {
                            parcentV = _V.findViewById(_id);
                            if(parcentV != null) {
                                _answer = ACT.getAggregatedListSum(_qname, i);
                                float _mul = 0.0f;
                                // _cnt is at least 2 here, so this always runs. E.g. 3 answers of
                                // a maximum 6 gives 0.5.
                                if(_cnt > 0)
                                    _mul = (float) _answer / (float) _cnt;

                                float _mul2 = 0.0f;
                                if(_max > 0)
                                    _mul2 = (float) this.graphL_Sum[i] / (float) _max;
                                // Record this count as the start value for the next call.
                                this.graphL_Sum[i] = _answer;

                                // 集計のない選択肢は隠す
                                if(cardType != 3 && cardType != APP.CARDTYPE_PAIR && cardType != APP.CARDTYPE_MARK && _answer <= 0) {
                                    parcentV.setVisibility(View.GONE);
                                    parcentV.invalidate();
                                    continue;
                                }
                                parcentV.setVisibility(View.VISIBLE);

                                int _sumId = ACT.getResources().getIdentifier(_barStr+"_sum", "id", ACT.getPackageName());
                                if(_sumId != 0){
                                    TextView _tv = (TextView)_V.findViewById(_sumId);
                                    if(_tv != null){
                                        _tv.setText(Integer.toString(_answer));
                                    }
                                }

                                int _barid = 0,_popID = 0,_iconId = 0;
                                _barid = ACT.getResources().getIdentifier(_barStr+"_bar", "id", ACT.getPackageName());
                                _popID = ACT.getResources().getIdentifier(_barStr+"_pop", "id", ACT.getPackageName());
                                _iconId = ACT.getResources().getIdentifier(_barStr+"_icon", "id", ACT.getPackageName());
                                // All four views must exist before a bar is drawn or made
                                // clickable.
                                if(_barid != 0 && _popID != 0 && _iconId != 0 && _sumId != 0){
                                    ImageView _barV = (ImageView)_V.findViewById(_barid);
                                    FrameLayout _popV = (FrameLayout)_V.findViewById(_popID);
                                    TextView _sumV = (TextView)_V.findViewById(_sumId);
                                    ImageView _iconV = (ImageView)_V.findViewById(_iconId);
                                    if(_barV != null && _popV != null && _sumV != null && _iconV != null) {
                                        String _resName = _clist.getString(i);

                                        int _drawableID = ACT.getResources().getIdentifier("p_tx_" + _resName, "drawable", ACT.getPackageName());
                                        // These card types look up the pattern by 1-based number.
                                        // _resName also becomes the refine key for the clicks
                                        // below, so they refine by number, not by choice value.
                                        if(cardType == 3 || cardType == APP.CARDTYPE_PAIR || cardType == APP.CARDTYPE_MARK) {
                                            _resName = Integer.toString( (i + 1) );
                                            _drawableID = ACT.getResources().getIdentifier("p_tx_" + _resName, "drawable", ACT.getPackageName());
                                        }

                                        if(_drawableID != 0){
                                                Bitmap mBitmap = BitmapFactory.decodeResource(ACT.getResources(), _drawableID);
                                                Bitmap newBitmap = Bitmap.createScaledBitmap(mBitmap, this.largeBarWidth,this.largeBarWidth,false);
                                                // createScaledBitmap may return its input when the
                                                // size already matches. Only a separate source is
                                                // recycled.
                                                if(mBitmap != newBitmap)    mBitmap.recycle();
                                                BitmapDrawable bd = new BitmapDrawable(ACT.getResources(), newBitmap);

                                                bd.setTileModeX(Shader.TileMode.CLAMP);
                                                bd.setTileModeY(Shader.TileMode.CLAMP);
                                                bd.setLevel(100);
                                                setBackgroundEX(_barV, bd);
                                        }

                                        //クリック設定
                                        setClickAggregatedRefine(_iconV, _qname, _resName);
                                        setClickAggregatedRefine(_barV, _qname, _resName);
                                        setClickAggregatedRefine(_sumV, _qname, _resName);

                                        // graphL_btnF must be set before this runs. Unboxing null
                                        // throws into the per-choice catch after the clicks are
                                        // already set.
                                        if(!this.graphL_btnF) {
                                            //アニメション
                                            animBarGraph(_mul2, _mul, _barV, _popV, this.largeBarWidth, 300);
                                        }

                                        debug(_barStr+ " w=" + this.largeBarWidth);
                                    }
                                }
                            }
                        }

                    } catch (Exception ee) {
                        ee.printStackTrace();
                        debug("Comp error[" + i + "] e=" + ee);
                    }
                }
                TextView _snumV = (TextView)_V.findViewById(R.id.cNA_sum);
                FrameLayout _snumPop = (FrameLayout)_V.findViewById(R.id.cNA_pop);
                ImageView _snumBar = (ImageView)_V.findViewById(R.id.cNA_bar);
                ImageView _sIconV = (ImageView)_V.findViewById(R.id.cNA_icon);
                if(_snumV != null && _snumPop != null && _sIconV != null && _snumBar != null) {
                    // The count past the last choice is the no-answer row. Its refine key is one
                    // past the choice count, e.g. 4 choices give index 4 and key "5".
                    _answer = ACT.getAggregatedListSum(_qname, _clist.length());
                    if(_answer > 0) {
                        _snumV.setText(Integer.toString(_answer));

                        int _cl = _clist.length() + 1;

                        String _resName = Integer.toString(_cl);
                        //クリック設定
                        setClickAggregatedRefine(_sIconV, _qname, _resName);
                        setClickAggregatedRefine(_snumBar, _qname, _resName);
                        setClickAggregatedRefine(_snumV, _qname, _resName);
                    }else{
                        // Bar and pop views stay as they were; only the count and icon are hidden.
                        _snumV.setVisibility(View.INVISIBLE);
                        _sIconV.setVisibility(View.INVISIBLE);
                    }
                }
            }

            /**
             * 円グラフを目標値までアニメーション
             */
            try{
                // Without a pie graph in the layout this throws, and the catch below absorbs it
                // after the bars are done.
                if(qPieGraph.isAnimating()){
                    qPieGraph.cancelAnimating();
                }
                qPieGraph.setDuration(500);
                qPieGraph.animateToGoalValues();
                qPieGraph.invalidate();


            }catch(Exception e3){
                debug("setGraphLarge error e="+e3);
            }

        } catch (Exception e) {
            debug("setGraphLarge error e=" + e);
        }

    }


    /**
     * Shows or hides the question button. This happens only on the two player layouts, in view
     * mode 0, with a nonzero mode, and for card types 3, pair or mark. Extended card types count
     * as type 3. Any failure to reach the action bar leaves the button unchanged.
     */
    void QButtonDISP(Boolean _b){
        int cardType = ACT.GetCardType();

        ActionBar actionBar;
        try{
            AppCompatActivity apMain = (AppCompatActivity)(getActivity());
            if(apMain == null){
                return;
            }
            actionBar = apMain.getSupportActionBar();
        }catch (Exception e){
            return;
        }
        if(actionBar == null){
            return;
        }

        debug2("","mode="+ACT.getViewMode() +",resID="+ this.actionBarLayoutID+",player="+ R.layout.fragment_player+","+R.layout.fragment_player_type3);


        if(this.actionBarLayoutID == R.layout.fragment_player || this.actionBarLayoutID == R.layout.fragment_player_type3) {
            if(ACT.getViewMode() != 0){
                return;
            }

            if(ACT.getMode() == 0){
                return;
            }

            debug("setActionBar play start2");

            if(ACT.GetCardTypeEX() != 0){
                cardType = 3;
            }
            if(cardType == 3 || cardType == APP.CARDTYPE_PAIR || cardType == APP.CARDTYPE_MARK) {

                ImageButton btnWait = (ImageButton)actionBar.getCustomView().findViewById(R.id.btnActionQuestion);
                if (_b) {
                     btnWait.setVisibility(View.VISIBLE);
                } else {
                      btnWait.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Brings back the question button that a graph tap hid, and resets the title.
     */
    void popFunction(){
        debug2("","popFunction *********************** ");
        QButtonDISP(true);
        setActionBar_TITLE();
    }

	/*
	 * Updates the per-question graphs and free-text views of the player screen from one live
	 * user's answer card.
	 */
/////////リソース//////////////////////////////////////////////////////////////////////////////////

//////////変数/////////////////////////////////////////////////////////////////////////////////////

        /////////////////////////////////////////////////////////////////////////////////
        // 新規回答取得->UI更新
        /////////////////////////////////////////////////////////////////////////////////
        public void nextAnswerCardType3_Count(JSONObject now, boolean bMyOwn) {
            try {
                debug("nextAnswerCardType3 start." + bMyOwn);
                if (now == null) {
                    return;
                }

                if (SharedData.mAttendEntity.has("questions") == false) {
                    return;
                }
                JSONObject questions = SharedData.mAttendEntity.getJSONObject("questions");
                JSONArray answers = now.getJSONArray("answers");
                // Stored only after the answers array has been read. If "answers" is missing,
                // getJSONArray throws, the outer catch ends the update, and the previous live user
                // is kept.
                liveUserNow = now;
                if (questions == null) {
                    return;
                }

                for (int index = 0; index < questions.names().length(); index++) {
                    // A failure on one question is logged and the loop moves on, so the other
                    // questions are still updated.
                    try {
                        String q_id = questions.names().getString(index); //q_id

                        if (q_id == null) {
                            continue;
                        }
                        JSONObject q = questions.getJSONObject(q_id);
                        if (q == null) {
                            continue;
                        }

                        //questionlistを設定して選択肢を更新
                        int resourceId;

                        FrameLayout f = null;
                        // Views are looked up by name as "<q_id>_area", "<q_id>_graph" and
                        // "<q_id>_freetext". An id of 0 means no such resource exists, and that
                        // part of the card is skipped.
                        resourceId = ACT.getResources().getIdentifier(
                                q_id + "_area", "id", ACT.getPackageName());
                        if (resourceId != 0) {
                            f = rootView.findViewById(resourceId);
                        }

                        //解答を集計
                        HashMap<String, String> map = new HashMap<>();
                        if (answers != null) {
                            for (int index2 = 0; index2 < answers.length(); index2++) {
                                JSONArray ans = answers.getJSONArray(index2);
                                if (ans == null) {
                                    continue;
                                }
                                // Each answer entry is read as [question id, answer, ...]. Entries
                                // with fewer than two items are skipped.
                                if (ans.length() < 2) {
                                    continue;
                                }
                                String q_id2 = ans.getString(0);
                                String ans2 = ans.getString(1);
                                if (q_id2 == null || ans2 == null) {
                                    continue;
                                }
                                // Answers for question ids missing from the attend entity are
                                // ignored.
                                if (questions.isNull(q_id2)) {
                                    continue;
                                }
                                //ここで解答を読む
                                if (ACT.getChoiceType(q_id2) == 1) { //選択肢
                                    //すでにある
                                    if (map.containsKey(q_id2)) {
                                        String val = map.get(q_id2);
                                        JSONArray v = new JSONArray(val);
                                        v.put(ans2); //解答を追加する
                                        String val2 = v.toString();
                                        map.put(q_id2, val2);
                                    } else {
                                        //ひとつ以上の選択肢
                                        JSONArray v = new JSONArray();
                                        v.put(ans2);
                                        String val2 = v.toString();
                                        map.put(q_id2, val2);
                                    }
                                } else {
                                    map.put(q_id2, ans2);
                                }
                            }
                        }

                        //選択肢を取得
                        if (q.has("choice") && q.isNull("choice") == false) {
                            // Choice-type 1 may carry several answers per question; each one is
                            // counted against its own slice.
                            if (ACT.getChoiceType(q_id) == 1) { // 選択肢あり
                                //選択肢の名称とindexを関連づける
                                HashMap<String, String> cmap = new HashMap<>();
                                JSONArray choice = q.getJSONArray("choice");
                                for (int c = 0; c < choice.length(); c++) {
                                    String name = choice.getString(c);
                                    if (name != null) {
                                        cmap.put(name, Integer.toString(c));
                                    }
                                }

                                //グラフの準備
                                resourceId = ACT.getResources().getIdentifier(
                                        q_id + "_graph", "id", ACT.getPackageName());
                                if (resourceId != 0) {
                                    PieGraph graph = rootView.findViewById(resourceId);
                                    if (graph != null) {
                                        if (map.containsKey(q_id)) {
                                            JSONArray u_ans = null;
                                            try {
                                                u_ans = new JSONArray(map.get(q_id));
                                            } catch (Exception e) {
                                                u_ans = null;
                                            }
                                            graph.setGraphMode(1);

                                            for (int c = 0; c < u_ans.length(); c++) {
                                                String user_answer = u_ans.get(c).toString();
                                                Log.d("", "u_ans = " + c + "," + u_ans.get(c).toString());

                                                boolean bFlag = false;
                                                ArrayList<PieSlice> plices = graph.getSlices();
                                                for (int slices = 0; slices < plices.size(); slices++) {
                                                    PieSlice slice = plices.get(slices);
                                                    String nameText = slice.getTitle();
                                                    if (nameText.equals("" + user_answer)) {
                                                        // Every matching answer raises the goal value, but
                                                        // the current value is raised only for the user's
                                                        // own answer.
                                                        float aValue = slice.getGoalValue();
                                                        aValue += 1.0f;
                                                        slice.setGoalValue(aValue);
                                                        if (bMyOwn) {
                                                            float val = slice.getValue();
                                                            val += 1.0f;
                                                            slice.setValue(val);
                                                        }
                                                        bFlag = true;
                                                        break;
                                                    }
                                                }
                                                // No slice exists yet for this answer. One is
                                                // created only when the answer is one of the
                                                // question's choices; other answers are not drawn.
                                                if (bFlag == false) {
                                                    String user_answer2 = u_ans.get(c).toString();
                                                    //選択肢にあるので追加する
                                                    if (cmap.containsKey(user_answer2)) {
                                                        int choiceSpan = Integer.parseInt(cmap.get(user_answer2));

                                                        PieSlice slice = new PieSlice();
                                                        slice.setSelectedColor(Color.parseColor("#FFFFFE"));
                                                        slice.setTitle(user_answer2);

                                                        // 色指定
                                                        slice.setColor(colorTBL[choiceSpan]);

                                                        // id
                                                        slice.setIndexID(choiceSpan);

                                                        // A new slice starts at 1. Its current value starts
                                                        // at 1 only for the user's own answer.
                                                        slice.setGoalValue(1.0f);
                                                        if (bMyOwn) {
                                                            slice.setValue(1.0f);
                                                        }
                                                        ArrayList<PieSlice> lst = graph.getSlices();
                                                        if (lst != null && lst.size() > 0) {
                                                            int ix = 0;
                                                            for (int i = 0; i < lst.size(); i++) {
                                                                PieSlice lc = lst.get(i);
                                                                int indexId = Integer.parseInt(cmap.get(lc.getTitle()));

                                                                // Slices are kept sorted by choice index: the new
                                                                // slice goes before the first existing slice with a
                                                                // larger index. With slices for choices 0 and 3, a
                                                                // new choice 2 is inserted at position 1. Every
                                                                // existing slice title must be a choice name, or
                                                                // parseInt fails and the catch below drops the rest
                                                                // of this question's update.
                                                                if (choiceSpan < indexId) {
                                                                    break;
                                                                }
                                                                ix++;
                                                            }
                                                            lst.add(ix, slice);
                                                        } else {
                                                            graph.addSlice(slice);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else { //その他の選択肢タイプ
                                //選択肢の名称とindexを関連づける
                                HashMap<String, String> cmap = new HashMap<>();
                                JSONArray choice = q.getJSONArray("choice");
                                for (int c = 0; c < choice.length(); c++) {
                                    String name = choice.getString(c);
                                    if (name != null) {
                                        cmap.put(name, Integer.toString(c));
                                    }
                                }

                                //グラフの準備
                                resourceId = ACT.getResources().getIdentifier(
                                        q_id + "_graph", "id", ACT.getPackageName());
                                if (resourceId != 0) {
                                    PieGraph graph = rootView.findViewById(resourceId);
                                    // For other choice types the map holds one answer string,
                                    // which is counted at most once.
                                    if (graph != null && map.containsKey(q_id)) {
                                        boolean bFlag = false;
                                        ArrayList<PieSlice> plices = graph.getSlices();
                                        for (int slices = 0; slices < plices.size(); slices++) {
                                            PieSlice slice = plices.get(slices);
                                            // Slices are matched to answers by title, which is the
                                            // choice name.
                                            if (slice.getTitle().equals(map.get(q_id))) {
                                                float aValue = slice.getGoalValue();
                                                aValue += 1.0f;
                                                slice.setGoalValue(aValue);
                                                if (bMyOwn) {
                                                    float val = slice.getValue();
                                                    val += 1.0f;
                                                    slice.setValue(val);
                                                }
                                                bFlag = true;
                                                break;
                                            }
                                        }
                                        // No slice exists yet, so one is added only for an answer
                                        // that names a choice.
                                        if (bFlag == false) {
                                            String user_answer = map.get(q_id);
                                            //選択肢にあるので追加する
                                            if (cmap.containsKey(user_answer)) {
                                                int choiceSpan = Integer.parseInt(cmap.get(user_answer));

                                                PieSlice slice = new PieSlice();
                                                slice.setSelectedColor(Color.parseColor("#FFFFFE"));
                                                slice.setTitle(user_answer);

                                                // 背景画像指定
                                                int drawableId = ACT.getResources().getIdentifier(
                                                        "p_tx_" + (choiceSpan + 1), "drawable", ACT.getPackageName());
                                                if (drawableId != 0) {
                                                    slice.setBackground(drawableId);
                                                }

                                                slice.setGoalValue(1.0f);
                                                if (bMyOwn) {
                                                    slice.setValue(1.0f);
                                                }
                                                ArrayList<PieSlice> lst = graph.getSlices();
                                                // With no slices yet, the slice is simply appended;
                                                // otherwise it is inserted in choice order, as in
                                                // the branch above.
                                                if (lst != null && lst.size() > 0) {
                                                    int ix = 0;
                                                    for (int i = 0; i < lst.size(); i++) {
                                                        PieSlice lc = lst.get(i);
                                                        int indexId = Integer.parseInt(cmap.get(lc.getTitle()));

                                                        if (choiceSpan < indexId) {
                                                            break;
                                                        }
                                                        ix++;
                                                    }
                                                    lst.add(ix, slice);
                                                } else {
                                                    graph.addSlice(slice);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            //フリーコメントを更新
                            resourceId = ACT.getResources().getIdentifier(
                                    q_id + "_freetext", "id", ACT.getPackageName());
                            if (resourceId != 0) {
                                TextView tv = (TextView) rootView.findViewById(resourceId);
                                if (tv != null) {
                                    // Admin players still see forbidden answers, marked with the
                                    // forbidden background. Their text colour depends on dark
                                    // mode.
                                    if (ACT.isAdminPlayer() == true) {
                                        Resources resources = APP.getResources();
                                        boolean flag = ACT.checkForbidden(q_id, ResponUtil.getJsonStringByName(now, "answerid"));
                                        if (flag) {
                                            f.setBackgroundResource(R.drawable.player_entity_forbidden_bg);
                                            if (checkDarkMode()) {
                                                tv.setTextColor(resources.getColor(R.color.asPlayerHiddenTextColor));
                                            } else {
                                                tv.setTextColor(resources.getColor(R.color.asPlayerCardTextColor));
                                            }
                                        } else {
                                            f.setBackgroundResource(R.drawable.player_entity_bg);
                                            tv.setTextColor(resources.getColor(R.color.asPlayerCardTextColor));
                                        }

                                        //ボタンイベント登録
                                        if (T3_COMMENT_BUTTON_SWITCH) {
                                            setTapAnswers(f, q_id, now);
                                        } else {
                                            setTapCommentList(f, q_id);
                                        }
                                    } else {
                                        //ほんのり表示の場合は回答表示しない
                                        boolean flag = ACT.checkForbidden(q_id, ResponUtil.getJsonStringByName(now, "answerid"));
                                        if (flag == true) {
                                            // Forbidden answers are hidden from non-admin players.
                                            // The continue skips the rest of this question, so the
                                            // text, tap handler and visibility stay as they were.
                                            continue;
                                        }

                                        //ボタンイベント登録
                                        if (T3_COMMENT_BUTTON_SWITCH) {
                                            setTapAnswers(f, q_id, now);
                                        } else {
                                            setTapCommentList(f, q_id);
                                        }
                                    }

                                    //フリーコメント回答を表示
                                    if (map.containsKey(q_id)) {
                                        tv.setText(map.get(q_id));
                                        // An empty answer shows the same placeholder as a missing
                                        // answer.
                                        if (map.get(q_id).equals("")) { //ないのとおなじ
                                            tv.setText(getText(R.string.player_freetext_none));
                                        }
                                        final TextView freeText = tv;
                                        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                                            private static final String REPLACER = "…";
                                            private static final int MAX_LINES = 6;
                                            private boolean mIsPassedOnce = false;

                                            @Override
                                            public void onGlobalLayout() {
                                                if (mIsPassedOnce) return;

                                                // Shows at most six lines. Links are applied again
                                                // after the text is replaced, because setText
                                                // discards the earlier link spans.
                                                if (freeText.getLineCount() > MAX_LINES) {
                                                    // 「…」引き算する前の位置
                                                    int indexBeforeCalculating = freeText.getLayout().getLineEnd(MAX_LINES - 1);
                                                    // 「…」引き算する位置
                                                    int indexInCalculating = mIsPassedOnce ? indexBeforeCalculating : indexBeforeCalculating - 1;

                                                    CharSequence truncatedWithReplacer = freeText.getText().subSequence(
                                                            0,
                                                            mIsPassedOnce && isTooShortToReplace(freeText.getText(), indexBeforeCalculating) ?
                                                                    indexInCalculating - REPLACER.length() :
                                                                    indexInCalculating) + REPLACER;
                                                    // 置換した文字列を設定する
                                                    freeText.setText(truncatedWithReplacer);

                                                    // リンクの部分を再度処理
                                                    LinkUtils.autoLink(freeText, new LinkUtils.OnClickListener() {
                                                        @Override
                                                        public void onClicked() {
                                                            // リンク以外クリック
                                                        }

                                                        @Override
                                                        public void onLinkClicked(String url) {
                                                            debug("リンククリック:" + url);
                                                        }
                                                    });
                                                    //一度修正
                                                    mIsPassedOnce = true;
                                                } else {
                                                    mIsPassedOnce = true;
                                                }
                                            }

                                            private boolean isTooShortToReplace(CharSequence fullText, int breakIndex) {
                                                if (mIsPassedOnce) return false;

                                                String lastLetter = String.valueOf(fullText.charAt(breakIndex));
                                                if (REPLACER.equals(lastLetter)) return true;
                                                return isAnASCII(lastLetter);
                                            }

                                            private boolean isAnASCII(String characters) {
                                                if (mIsPassedOnce) return false;

                                                return Pattern.compile("^[\\p{ASCII}]$").matcher(characters).find();
                                            }
                                        };
                                        freeText.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                                    } else { //回答がない
                                        //ダミー回答かどうかを調べる
                                        String str_dummy = null;
                                        try {
                                            // getString throws when the "dummy" key is absent,
                                            // which leaves str_dummy null. A dummy card keeps its
                                            // current text and is only greyed.
                                            str_dummy = now.getString("dummy");
                                        } catch (Exception e) {

                                        }
                                        //ダミー回答でない場合
                                        if (str_dummy == null) {
                                            tv.setText(getText(R.string.player_freetext_none));
                                        }
                                        //文字色を灰色に設定
                                        tv.setTextColor(Color.parseColor("#888888"));
                                    }

                                    //表示
                                    tv.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        debug("nextAnswerCardType3 error[" + index + "] e=" + e);
                    }
                }
            } catch (Exception e) {
                // Errors before the question loop, such as a missing "answers" array, end the
                // whole update and are only logged.
                debug("nextAnswerCardType3 error e=" + e);
            }
        }

    /**
     * The theme is passed as null, so theme attributes in the drawable are not resolved.
     */
    public Drawable getResourcesEX(Resources resources, int id) {
        return ResourcesCompat.getDrawable(resources, id, null);
    }

        public void setBackgroundEX(View target, Drawable drawable) {
            target.setBackground(drawable);
        }

        public void setAlphaEX(ImageView target, int value) {
            target.setImageAlpha(value);
        }

    public void removeGlobalOnLayoutListener(View fview, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
            fview.getViewTreeObserver().removeOnGlobalLayoutListener(
                    layoutListener);
        }

    // Timer task that redraws the line graph and the correlation graph when they have new data.
    public class lineGraphTimerTask_TYPE0 extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on a background thread, so the view work is posted back through
            // mHandler instead of touching the graphs here.
            // mHandler.post runs the task on the UI thread.
            mHandler.post(new Runnable() {
                public void run(){
                    LineGraph2 graph = (LineGraph2) rootView.findViewById(R.id.lineGraph);
                    // Redraws only when the graph reports a change, so idle ticks cost no
                    // invalidate.
                    if(graph.checkGraph()) {
                        // invalidate makes LineGraph2 redraw the line graph on its canvas.
                        graph.invalidate();
                    }

                    LineGraph3 graph3 = (LineGraph3) rootView.findViewById(R.id.correlationGraph);
                    if(graph3.checkGraph()) {
                        graph3.invalidate();
                    }
                }
            });
        }
    }

    public void initType6(){
        try {
            LinearLayout seekTextArea = (LinearLayout) rootView.findViewById(R.id.SeekText_area);
            TextView seekText = (TextView) rootView.findViewById(R.id.SeekText);
            LinearLayout tostTextArea = (LinearLayout) rootView.findViewById(R.id.TostText_area);
            TextView tostText = (TextView) rootView.findViewById(R.id.TostText);
            LinearLayout graphBtn2Area = (LinearLayout) rootView.findViewById(R.id.btnGraphChange2_area);
            Button graphBtn2 = (Button) rootView.findViewById(R.id.btnGraphChange2);
            seekTextArea.setVisibility(View.GONE);
            tostTextArea.setVisibility(View.GONE);
            graphBtn2Area.setVisibility(View.GONE);
            changeBtnMode = 1;
            graphBtn2.setText("正");
            /* toggle positive / negative correlation */
            graphBtn2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LineGraph3 graph3 = (LineGraph3) rootView.findViewById(R.id.correlationGraph);
                    Button graphBtn = (Button) rootView.findViewById(R.id.btnGraphChange2);
                    // Flips between 1 and -1; the label and changeBtnMode change together, then
                    // the graph gets the new sign.
                    if (changeBtnMode == 1) {
                        graphBtn.setText("負");
                        changeBtnMode = -1;
                    } else if (changeBtnMode == -1) {
                        graphBtn.setText("正");
                        changeBtnMode = 1;
                    }
                    graph3.setRelatedMode(changeBtnMode);
                }
            });

            // The question shown is always the last entry of mEntryAnswer; its choice list sets
            // the size of both graphs, the seek bar range and the visible choice rows.
            String qName = SharedData.mEntryAnswer.getString(SharedData.mEntryAnswer.length()-1);
            JSONObject qEntity = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(qName);
            JSONArray choiceAry = qEntity.getJSONArray("choice");

            ImageView image_view = (ImageView) rootView.findViewById(R.id.q_icon);
            if (image_view != null && qEntity.has("text") && !qEntity.isNull("text") &&
                    qEntity.getString("text").length() > 0){
                Resources r = ACT.getResources();
                int rId = 0;
                // The icon is found by resource name "label_" plus the question name; when no such
                // drawable exists the image is left as is.
                rId = r.getIdentifier("label_" + qName, "drawable", ACT.getPackageName());
                if (rId != 0) {
                    // Detaches the old drawable from the view before it is replaced, so it no
                    // longer calls back into the view.
                    image_view.getDrawable().setCallback(null);
                    image_view.setImageResource(rId);
                    image_view.invalidate();
                    image_view.setVisibility(View.VISIBLE);
                }
            }

            if (qEntity.has("text") && !qEntity.isNull("text") && qEntity.getString("text").length() > 0) {
                View view = (TextView) rootView.findViewById(R.id.question);
                if (null != view) {
                    ((TextView) view).setText(qEntity.getString("text"));
                }
            }

            final LineGraph2 lineGraph = (LineGraph2) rootView.findViewById(R.id.lineGraph);
            lineGraph.setSelectNum(choiceAry.length());
            lineGraph.setParent(this);
            lineGraph.setQuestionName(qName);
            lineGraph.setVisibility(View.GONE);

            LineGraph3 graph3 = (LineGraph3) rootView.findViewById(R.id.correlationGraph);
            graph3.setSelectNum(choiceAry.length());
            graph3.setParent(this);
            graph3.setQuestionName(qName);

            // Returning true consumes every touch, so the correlation graph's own touch handling
            // never runs.
            graph3.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            Log.d("","qName = "+qName);
            Log.d("",""+" = "+choiceAry);
            /* set number of each select */
            int[] selectNum = new int[16];
            for(int i=0;i<selectNum.length;i++){
                selectNum[i] = 0;
            }
            /* per user */
            int cnt = ACT.getUserAnswerCnt();
            // Each user's answer array may hold several choices, so the counts can sum to more
            // than the number of users, and a choice listed twice in one array is counted twice.
            for(int userIdx = 0; userIdx < cnt; userIdx++){
                JSONArray ansAry = ACT.getUserAnswer(qName, userIdx);
                Log.d("","ans = "+ansAry);
                /* set param */
                lineGraph.setParam(ansAry);
                graph3.setParam(ansAry);
                for(int i=0;i<ansAry.length();i++){
                    String ans2 = ansAry.get(i).toString();
                    for(int j=0;j<choiceAry.length();j++){
                        String choice_j = ""+choiceAry.get(j);
                        // Answers are matched to choices by their string form, so a value that
                        // differs only in type or spacing is not counted.
                        if(ans2.equals(choice_j)) {
                            selectNum[j]++;
                        }
                    }
                }
            }

            SeekBar seekBar = (SeekBar)rootView.findViewById(R.id.SeekBar01);
            seekBar.setProgress(0);
            // Progress 0 means no choice selected; 1..n maps to choice index 0..n-1 through
            // progress - 1.
            seekBar.setMax(choiceAry.length());
            seekBar.setVisibility(View.GONE);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                {
                    // -1 when the bar is at 0, which both graphs receive as their select choice.
                    int select_idx = progress - 1;
                    try {
                        boolean seekBarShow = false;
                        boolean seekBarHide = false;
                        // seekBarNo still holds the previous progress here: leaving 0 slides the
                        // single graph in, returning to 0 slides it out.
                        if(seekBarNo == 0) {
                            seekBarShow = true;
                        } else if(progress == 0) {
                            seekBarHide = true;
                        }
                        // Stored before the graphs update so the toggle handler can tell whether a
                        // choice is selected.
                        seekBarNo = progress;
                        Log.d("",""+select_idx);
                        /* change graph */
                        LineGraph3 graph3 = (LineGraph3) rootView.findViewById(R.id.correlationGraph);
                        graph3.setSelectChoice(select_idx);

                        /* change graph (single) */
                        final LineGraph2 graph = (LineGraph2) rootView.findViewById(R.id.lineGraph);
                        graph.setSelectChoice(select_idx);
                        final LinearLayout selText = (LinearLayout)rootView.findViewById(R.id.SeekText_area);
                        if(seekBarShow){
                            graph.resetPosition();
                            Animation ani_in = AnimationUtils.loadAnimation(ACT, R.anim.transin_y_bottom_up);
                            ani_in.setFillEnabled(false);
                            graph.startAnimation(ani_in);
                        } else if(seekBarHide){
                            try {
                                final AnimationSet seekTextAnimation = new AnimationSet(true);
                                Animation ani_in = AnimationUtils.loadAnimation(ACT, R.anim.transin_y_bottom_down);
                                ani_in.setFillEnabled(false);
                                seekTextAnimation.addAnimation(ani_in);
                                graph.startAnimation(seekTextAnimation);
                                seekTextAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    public void onAnimationStart(Animation a) {
                                    }
                                    public void onAnimationRepeat(Animation a) {
                                    }
                                    // Views are hidden only after the slide-out ends, otherwise
                                    // the animation would not be seen.
                                    public void onAnimationEnd(Animation a) {
                                        selText.setVisibility(View.GONE);
                                        graph.setVisibility(View.GONE);
                                    }
                                });
                            } catch(Exception e) {
                            }

                        }
                        if(progress!=0) {

                            final TextView new_bodyView = (TextView)rootView.findViewById(R.id.SeekText);
                            String original_bodyText = ""+getText(R.string.player_multi_select_num);
                            // The placeholder is replaced literally; String.format would reject
                            // the @ conversion.
                            original_bodyText = original_bodyText.replace("%1$@", progress+"");
                            selText.setVisibility(View.VISIBLE);
                            new_bodyView.setText(original_bodyText);
                            graph.setVisibility(View.VISIBLE);
                        }
                    } catch(Exception e){
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // Secondary progress marks where the user last let go of the bar.
                    seekBar.setSecondaryProgress(seekBar.getProgress());
                }
            });

            final ToggleButton toggleButton = (ToggleButton) rootView.findViewById(R.id.btnGraphChange);
            if(null != toggleButton){
                toggleButton.setChecked(false);
                graphL_btnF = false;
            }
            toggleButton.setVisibility(View.GONE);
            ((ToggleButton) toggleButton).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                    // Changes made while the button is disabled are ignored and leave graphL_btnF
                    // unchanged.
                    if (!button.isEnabled()) {
                        return;
                    }
                    int button_id = button.getId();
                    if (button_id == R.id.btnGraphChange) {
                        graphL_btnF = isChecked;

                        try{
                            LineGraph2 lineGraph = (LineGraph2)rootView.findViewById(R.id.lineGraph);
                            LineGraph3 graph3 = (LineGraph3)rootView.findViewById(R.id.correlationGraph);
                            LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.btnGraphChange2_area);
                            SeekBar seekBar = (SeekBar)rootView.findViewById(R.id.SeekBar01);
                            LinearLayout selText = (LinearLayout)rootView.findViewById(R.id.SeekText_area);
                            LinearLayout tstText = (LinearLayout)rootView.findViewById(R.id.TostText_area);
                            // Correlation mode hides the single graph, seek bar and texts, clears
                            // tostSelectID to -1 and resets the sign to positive, so each entry
                            // into this mode starts from mode 1.
                            if (graphL_btnF) {
                                graph3.setModeSwitch(1); // graph change
                                linearLayout.setVisibility(View.VISIBLE);
                                lineGraph.setVisibility(View.GONE);
                                seekBar.setVisibility(View.GONE);
                                tstText.setVisibility(View.GONE);
                                selText.setVisibility(View.GONE);
                                tostSelectID = -1;
                                Button graphBtn2 = (Button)rootView.findViewById(R.id.btnGraphChange2);
                                graphBtn2.setText("正");
                                changeBtnMode = 1;
                                graph3.setRelatedMode(changeBtnMode);

                            } else {
                                graph3.setModeSwitch(0);
                                linearLayout.setVisibility(View.GONE);
                                // Leaving correlation mode shows the single graph and its text
                                // again only if a choice was selected on the seek bar.
                                if(seekBarNo == 0) {
                                    lineGraph.setVisibility(View.GONE);
                                } else {
                                    lineGraph.setVisibility(View.VISIBLE);
                                    selText.setVisibility(View.VISIBLE);
                                }
                                seekBar.setVisibility(View.VISIBLE);
                            }
                        } catch(Exception e) {
                        }
                    }
                }
            });

            // Rows are looked up by resource name c1..c16 with the _answer, _aggregated_sum and
            // _aggregated_sum_pt suffixes; rows past the choice count are hidden.
            for (int i = 0; i < 16; i++) {
                String cid = "c" + (i + 1);
                int id = ACT.getResources().getIdentifier(cid, "id", ACT.getPackageName());
                LinearLayout choiceBase = (LinearLayout) rootView.findViewById(id);
                if (i < choiceAry.length()) {
                    choiceBase.setVisibility(View.VISIBLE);
                    id = ACT.getResources().getIdentifier(cid + "_answer", "id", ACT.getPackageName());
                    int id2 = ACT.getResources().getIdentifier(cid + "_aggregated_sum", "id", ACT.getPackageName());
                    int id3 = ACT.getResources().getIdentifier(cid + "_aggregated_sum_pt", "id", ACT.getPackageName());
                    TextView choiceTxt = (TextView) rootView.findViewById(id);
                    TextView countTxt = (TextView) rootView.findViewById(id2);
                    TextView countPtTxt = (TextView) rootView.findViewById(id3);
                    choiceTxt.setText("" + choiceAry.getString(i));
                    choiceTxt.setVisibility(View.VISIBLE);
                    countTxt.setText("" + selectNum[i]);
                    countTxt.setVisibility(View.VISIBLE);
                    if (cnt > 0) {
                        // Integer division truncates: 2 of 3 users gives (200 / 3) = 66%. With
                        // several answers per user the row totals can exceed 100%.
                        countPtTxt.setText("(" + (100 * selectNum[i]) / cnt + "%)");
                    } else {
                        // No users means no division, so every row shows 0% instead of throwing.
                        countPtTxt.setText("(0%)");
                    }
                    countPtTxt.setVisibility(View.VISIBLE);
                } else {
                    choiceBase.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Log.d("", "******************* ERROR");
        }
        // Runs after the catch, so the redraw timer starts even when the setup above failed
        // partway.
        nextAnswerCardTYPE0();
    }

    public void nextAnswerCardTYPE0() {
        try {
            animLineGraphTYPE0();
        } catch (Exception e) {
            e.printStackTrace();
            debug("nextAnswerCardType2 error e="+e);
        }
    }

    void animLineGraphTYPE0() {
        try {
            final LineGraph2 graph = (LineGraph2) rootView.findViewById(R.id.lineGraph);
            final LineGraph3 graph3 = (LineGraph3) rootView.findViewById(R.id.correlationGraph);
            // Only one timer per fragment, so repeated calls never stack redraw tasks.
            if (lineTimer == null) {
                lineTimer = new Timer();
                // Ticks every 20 ms with no initial delay, about 50 checks a second; it keeps
                // running until the view is destroyed.
                lineTimer.schedule(new lineGraphTimerTask_TYPE0(), 0, 20);
            }
        } catch (Exception e) {
        }
    }

    public Bitmap getIconImage(
            final int idx) {
        return ACT.getIconImage(idx);
    }

    public Bitmap getIconImage2(
            final int idx) {
        return ACT.getIconImage2(idx);
    }

    public Bitmap getIconImageS(
            final int idx) {
        return ACT.getIconImageS(idx);
    }

    public void topScrollView3(){
        try{

            // The questions layout is never scrolled.
            if(layoutId == R.layout.fragment_player_questions) return;

            BounceScrollView scrollView = (BounceScrollView)rootView.findViewById(R.id.scrollview);
            ObjectAnimator anim_scrollX = ObjectAnimator.ofInt( scrollView, "scrollX", 0);
            ObjectAnimator anim_scrollY = ObjectAnimator.ofInt( scrollView, "scrollY", 200);

            AnimatorSet animatorSet = new AnimatorSet();
            // Zero duration jumps straight to scroll (0, 200), but still ends through the listener
            // so the visibility check runs after the jump.
            animatorSet.setDuration(0);
            animatorSet.playTogether(anim_scrollX, anim_scrollY);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The comment list layout uses the variant with argument 1; every other layout
                    // uses the plain check.
                    if(layoutId == R.layout.fragment_player_comment_list) {
                        checkOutScreenView2(1);
                    } else {
                        checkOutScreenView();
                    }
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animatorSet.start();

        } catch (Exception e) {
        }
    }

    public boolean checkDarkMode(){
        boolean returnVal = true;
        try{
            int darkOrLightmode = APP.getResources().getColor(R.color.asDarkModeColor);
            // The low bit of the color value selects dark mode. If the lookup throws, the method
            // returns true.
            returnVal = ( darkOrLightmode & 0x01 ) != 0;
        } catch (Exception e) {
        }
        return returnVal;
    }

    public void setBGColor(){
        try{
            // Only the type3 layout gets card coloring; other layouts are left unchanged.
            if(layoutId == R.layout.fragment_player_type3) {
                // Stays 0 when there is no comment entity or it has neither "log" nor "color1";
                // the balloon and the card background always get the same value.
                int cardColor = 0;
                {
                    int layoutBalloonID = 0;
                    layoutBalloonID = R.id.balloon_number;
                    ImageView mainImageView = (ImageView)rootView.findViewById(layoutBalloonID);
                    if(SharedData.mCommentEntity != null){
                        if( SharedData.mCommentEntity.has("log")) {
                            cardColor = APP.getCardColorNo( SharedData.mCommentEntity);
                        } else if(SharedData.mCommentEntity.has("color1")) {
                            cardColor = APP.getCardColorNo( SharedData.mCommentEntity);
                        }
                    }
                    APP.changeBallonNumberImage(mainImageView, cardColor);
                }

                {
                    int layoutRootID = 0;
                    layoutRootID = R.id.root;
                    View rootView_ = rootView.findViewById(layoutRootID);
                    if(rootView_ != null){
                        APP.changeCardBackgroundColorView( rootView_, cardColor);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

	// Player screen: shows the answers of the live session as graphs.
    /**
     * Adds the answer of the given live user to the small bar graph.
     *
     * @param obj         the live user's data, holding its "answers"
     * @param isFirstTime whether the size of the small bar graph is to be measured first
     */
    public void nextAnswerCardType2_addGraph(JSONObject obj, boolean isFirstTime) {

        try {
            debug("nextAnswerCardType2 start.");
            debug2("", "nextAnswerCardType2 start.");
            // The user is stored before any check, so it stays set even when the method returns
            // early.
            this.liveUserNow = obj;

            debug(liveUserNow.toString(4));

            if (liveUserNow == null)
                return;

            if (!SharedData.mAttendEntity.has("questions"))
                return;

            JSONObject questionObject = SharedData.mAttendEntity.getJSONObject("questions");
            JSONArray answerJSON = liveUserNow.getJSONArray("answers");

            HashMap<String, String> answer = new HashMap<String, String>();

            if (answerJSON != null) {
                // each answer is a pair [item, answer]
                for (int nP = 0; nP < answerJSON.length(); nP++) {
                    JSONArray one = answerJSON.getJSONArray(nP);
                    if (one == null || one.length() < 2)
                        continue;

                    String item = one.getString(0);
                    String ans = one.getString(1);
                    debug2("", "answer=" + nP + ":" + item + "," + ans);

                    if (item != null && ans != null) {
                        // When the question has no entry for this item, only the answer "0" is
                        // kept. Items with an entry keep any answer.
                        if (questionObject.isNull(item)) {
                            if (ans.equals("0"))
                                answer.put(item, ans);
                        } else {
                            answer.put(item, ans);
                        }
                    }
                }
            }
            // Card type 0 draws into graph_area and other types into graph_area3. Type 2 has no
            // bar graph, so it neither measures nor draws.
            int nTmp = ACT.GetCardTypeEX() == 0 ? R.id.graph_area : R.id.graph_area3;
            LinearLayout graphArea = (LinearLayout) rootView.findViewById(nTmp);
            if (ACT.GetCardTypeEX() == 2)
                graphArea = null;

            if (isFirstTime) {

                if (graphArea != null) {
                    // (1.5) measure the size of the small bar graph
                    debug("open graph start.....");
                    View one = graphArea.findViewById(R.id.c1_graph);
                    TextView sum = (TextView) graphArea.findViewById(R.id.c1_sum);
                    ImageView icon = (ImageView) graphArea.findViewById(R.id.c1_icon);
                    // width left for the bar: the row minus its icon and its count
                    smallBarWidth = one.getWidth() - icon.getWidth() - sum.getWidth();
                    // c1 is hidden after measuring so that, like the other parts, it only appears
                    // through step (5) once it gets an answer.
                    one.setVisibility(android.view.View.GONE);
                }
            }

            LayoutInflater inflater = ACT.getLayoutInflater();
            int nType = ACT.GetCardTypeEX();

            int nLayoutID = R.layout.player_default_comment_type2;

            if(nType == 1)
                nLayoutID = R.layout.player_default_comment_type2_3;

            inflater.inflate(nLayoutID, null);


            LinearLayout liveContentLayout = (LinearLayout) rootView.findViewById(R.id.liveContent);
            if (liveContentLayout != null) {
                String AnswerPlaneName1 = "p_num_notselected";
                ACT.getResources().getIdentifier(AnswerPlaneName1, "drawable", ACT.getPackageName());


                // (2) find the graph part for the answer and update its bar graph
                // 2-2 :the result layout holds used and unused parts.
                //		search the right part for the answer and let it appear. (show)
                //		hidden ones stay as they are.

                boolean bHitType2 = false;

                // Type 2 never updates the bar graph. Type 0 only updates it for a non-empty q1
                // that is not "NA". Any other type always updates it.
                if (ACT.GetCardTypeEX() == 2)
                {
                    bHitType2 = false;
                } else if (answer.containsKey("q1") && answer.get("q1").length() > 0 && !answer.get("q1").equals("NA")) {
                    bHitType2 = true;
                } else if (ACT.GetCardTypeEX() != 0) {
                    bHitType2 = true;
                }

                if (bHitType2 && graphArea != null) {

                    int index = 0;
                    String cX = "";

                    if (ACT.GetCardTypeEX() == 0) {

                        // In card type 0, answers "1" to "9" map to index 0 to 8 and "0" maps to
                        // index 9, so q1 "3" gives index 2 and part c3, while q1 "0" gives index 9
                        // and part c0. A non-numeric q1 throws and ends the update through the
                        // catch below.
                        index = Integer.parseInt(answer.get("q1"));//0~9
                        index -= 1;
                        if (index == -1)
                            index = 9;
                        cX = "c" + answer.get("q1");
                    }
                    else if(ACT.GetCardTypeEX() == 1)
                    {
                        JSONArray choiceArray = null;

                        JSONObject object = questionObject.getJSONObject("q1");
                        if (object != null && object.has("choice") && !object.isNull("choice")) {

                            String ans = answer.get("q1");
                            choiceArray = object.getJSONArray("choice");
                            debug2("", "ans = " + ans);

                            // The index is the position of the answer in the choice list. With
                            // choices ["A","B","C"] and answer "B", index is 1 and the part is c2.
                            // If no choice matches, index stays 0 and part c1 is used.
                            for (int nC = 0; nC < choiceArray.length(); nC++) {
                                String choiceRel = choiceArray.getString(nC);
                                debug2("", "" + choiceRel);

                                if (choiceRel != null) {

                                    if (ans.equals(choiceRel)) {
                                        index = nC;
                                        break;
                                    }
                                }
                            }
                        }
                        cX = "c" + (index + 1);
                    }
                    debug2("", index + "," + cX);

                    // answer 10 is shown in the c0 part
                    if (cX.equals("c10"))
                    {
                        cX = "c0";
                    }

                    int idParent = 0;
                    if (!cX.equals("")) {
                        if (cX.equals("c10")) {
                            idParent = ACT.getResources().getIdentifier("c" + 0 + "_graph", "id", ACT.getPackageName());
                        } else {
                            idParent = ACT.getResources().getIdentifier(cX + "_graph", "id", ACT.getPackageName());
                        }
                    }
                    debug("Bar graph DEB1 prefix=" + cX);

                    debug2("", "Bar graph DEB1 prefix=" + cX + "," + idParent + "," + index);

                    if (idParent == 0 || index < 0)
                        return;


                    //1-1 :if the answer does not relate to any part, stop
                    //1-2 :search the part for the answer

                    View c_x_graph = graphArea.findViewById(idParent);// LinearLayout

                    debug2("", "view?");

                    if (c_x_graph == null)
                        return;

                    int cIconResId = ACT.getResources().getIdentifier(cX + "_icon", "id", ACT.getPackageName());
                    if(ACT.GetCardTypeEX()==1 && cX.equals("c0")){
                    }
                    debug2("", "icon?" + cIconResId);

                    if (cIconResId == 0)
                        return;

                    int cSumResId = 0;


                    //(3).
                    ImageView c_x_icon = ((ImageView) c_x_graph.findViewById(cIconResId));


                    // (2.5) the maximum is at least 2
                    if (smallGraphMax < 2)
                        smallGraphMax = 2;


                    int ansCount = ACT.getAggregatedListSum("q1", index);
                    debug2("", "index=" + index + "," + ansCount + "/" + smallGraphMax);

                    // The bar part is touched only while the count for this index is above zero.
                    if (ansCount > 0) {
                        if (cX.equals("c10")) {
                            cSumResId = ACT.getResources().getIdentifier("c" + 0 + "_sum", "id", ACT.getPackageName());
                        } else {
                            cSumResId = ACT.getResources().getIdentifier(cX + "_sum", "id", ACT.getPackageName());
                        }
                        debug2("", "cSumResId = " + cSumResId);
                        if (cSumResId != 0) {
                            TextView c_sum = (TextView) c_x_graph.findViewById(cSumResId);
                            if (c_sum != null) {
                                debug2("", "c_sum!=null");
                                // The count is read back from the text shown in the view. Text
                                // that is not a number throws, and a negative value is raised to 0
                                // before the new answer is added.
                                int txt = Integer.parseInt(c_sum.getText().toString());
                                if (txt < 0)
                                    txt = 0;

                                txt += 1;

                                // smallGraphMax grows to the largest count shown so far and never
                                // shrinks here.
                                if (smallGraphMax < txt)
                                    smallGraphMax = txt;

                                debug("Bar graph " + txt + "/" + smallGraphMax);

                                c_sum.setText(Integer.toString(txt));
                            }
                        }

                        //(4)
                        // bar, popup, sum and icon
                        int c_x_barRes = ACT.getResources().getIdentifier(cX + "_bar", "id", ACT.getPackageName());
                        int c_x_popRes = ACT.getResources().getIdentifier(cX + "_pop", "id", ACT.getPackageName());
                        int c_x_sumRes = ACT.getResources().getIdentifier(cX + "_sum", "id", ACT.getPackageName());

                        // Every id must resolve, otherwise nothing in the part is changed.
                        if (c_x_barRes == 0 || c_x_popRes == 0 || c_x_sumRes == 0 || cIconResId == 0) {
                            return;

                        }

                        ImageView c_x_bar = (ImageView) c_x_graph.findViewById(c_x_barRes);
                        FrameLayout c_x_popup = (FrameLayout) c_x_graph.findViewById(c_x_popRes);
                        TextView c_x_sum = (TextView) c_x_graph.findViewById(c_x_sumRes);


                        if (c_x_bar == null || c_x_popup == null || c_x_sum == null || c_x_icon == null)
                            return;
                        // bar, popup, sum and icon
                        if (c_x_graph.getVisibility() == View.VISIBLE) {

                        } else {

                            // (5) the part stays hidden until its first answer arrives; set up its bar then

                            String AnswerPlaneName = "p_tx_" + answer.get("q1");
                            int AnswerPlaneRes = ACT.getResources().getIdentifier(AnswerPlaneName, "drawable", ACT.getPackageName());
                            if (AnswerPlaneRes != 0) {
                                Bitmap bmTemp = BitmapFactory.decodeResource(ACT.getResources(), AnswerPlaneRes);

                                // The bar image is scaled to a square whose side is smallBarWidth.
                                // A width of 0 or less makes createScaledBitmap throw, which skips
                                // the rest of the update. The source is only recycled when a new
                                // bitmap came back, because the returned one may be the same
                                // object.
                                Bitmap bmp2 = Bitmap.createScaledBitmap(bmTemp, smallBarWidth, smallBarWidth, false);
                                if (bmTemp != bmp2)
                                    bmTemp.recycle();
                                bmTemp = bmp2;
                                bmp2 = null;

                                BitmapDrawable bd = new BitmapDrawable(ACT.getResources(), bmTemp);
                                bd.setTileModeX(Shader.TileMode.CLAMP);
                                bd.setTileModeY(Shader.TileMode.CLAMP);

                                bd.setLevel(100);

                                setBackgroundEX(c_x_bar, bd);
                            }

                            // (5-2) show the graph part
                            c_x_graph.setVisibility(View.VISIBLE);

                        }
                    }

                }

            }
        } catch (Exception error) {
            // Any failure ends the update at that point. Changes already made stay, such as a
            // count that was already raised.
            error.printStackTrace();
            debug("nextAnswerCardType2 error e=" + error);
        }

    }

    int getScrollViewHeight() {
        // This is a fixed height and is not measured from the content.
        return (4000 + 86);
    }
}
