package jp.welvatro.respon.view;

import android.graphics.Color;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.common.LinkUtils;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for one player screen. The layout it shows is held in layoutId, and the action bar and
 * title are built to match that layout.
 */
public class PlayerFragment extends Fragment {
	Handler mHandler = null;

	public View rootView = null;
	int layoutId;

	boolean tapFlag;
	LinearLayout contentWindow = null;
    int actionBarLayoutID;

    /**
     * These are static, so every instance shares one activity and one app reference. Both must be
     * assigned before any method here runs.
     */
    static PlayerActivity ACT;
    static ResponApp APP;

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
}
