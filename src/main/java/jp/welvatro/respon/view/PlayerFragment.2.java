package jp.welvatro.respon.view;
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
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.echo.holographlibrary.PieGraph;

import java.util.ArrayList;
import java.util.HashMap;

import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.common.LinkUtils;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

// Player screen fragment. onCreateView builds the root view for each layout type
// (player card, multi, type3, aggregated, big icon, questions, answers, refine and
// comment list) and fills in its text, images and tap handlers.
public class PlayerFragment extends Fragment
{
	/**
	 * Recreated in each onCreateView; the aggregated branch posts its delayed graph drawing to it.
	 */
	Handler        mHandler      = null;
	/**
	 * Static and overwritten by every onCreateView, so all instances share the most recent
	 * application reference.
	 */
	static ResponApp      APP;
    public View    rootView      = null;
    /**
     * Static and reassigned on every onCreateView; listeners created here read it when they run,
     * not when they were created.
     */
    static PlayerActivity ACT;
	/**
	 * Selects both the layout inflated in onCreateView and the branch that fills it; this method
	 * never assigns it.
	 */
	int layoutId;

    LinearLayout   contentWindow = null;
    /**
     * Assigned only by the refine branch. Its Next button pushes this object with ACT.setStack.
     */
    JSONObject     stack         = null;

    ArrayList<String> dispViewFlags;

    ArrayList<JSONObject> userQueue2;

    /**
     * Set 100 ms after the aggregated view is built: c1 graph cell width minus its icon and sum
     * widths.
     */
    int largeBarWidth;

    /**
     * While set, the refine Next button ignores taps; setTapFlag sets it.
     */
    boolean tapFlag;

    /**
     * Reset to 0 on every view creation.
     */
    int smallGraphMax;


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

}
