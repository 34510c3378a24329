package jp.welvatro.respon.view;

import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.common.ResponUtil;
import org.json.JSONObject;

public class PlayerFragment extends Fragment {
	/**
	 * These are shared by every instance. The refresh methods use them without a null check, so a
	 * missing value ends silently in the catch blocks.
	 */
	static PlayerActivity ACT;
	static ResponApp APP;
	public View rootView = null;
	
	/**
	 * This picks which refresh path runs. The methods compare it with R.layout values.
	 */
	int layoutId;
	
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

}
