package jp.welvatro.respon.view;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;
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

public class PlayerFragment extends Fragment {
	
	/**
	 * Parallel to userQueue2, with the newest comment at index 0.
	 */
	ArrayList<String> dispViewFlags = new ArrayList<String>();

	/**
	 * These are static, so every instance shares them, and they must be assigned before any
	 * nextComment method runs.
	 */
	static ResponApp APP;
	static PlayerActivity ACT;

	ArrayList<JSONObject>  userQueue2 = new ArrayList<JSONObject>();	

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
	
	int layoutId;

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
	 * Boxed Boolean fields, so comparing them with == compares objects rather than values.
	 */
	Boolean checkOffFlag=false;
	public	Boolean dispViewLockFlag = false;

}
