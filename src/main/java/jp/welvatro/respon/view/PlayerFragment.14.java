package jp.welvatro.respon.view;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.regex.Pattern;

import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.common.LinkUtils;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerFragment extends Fragment 
{
	static PlayerActivity ACT;
	static ResponApp APP;
	Handler mHandler = null;
	public View rootView = null;
	int layoutId;
	ArrayList<String> dispViewFlags;
	ArrayList<JSONObject> userQueue2;
	public Boolean dispViewLockFlag;
	Boolean checkOffFlag;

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

    
}
