package jp.welvatro.respon.view;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.util.HashMap;
import java.util.regex.Matcher;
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
    
    static ResponApp 	APP = null;
    static PlayerActivity 		ACT = null;

    public View rootView = null;
    JSONObject liveUserNow = null;
	int oldScrollViewYpos;
    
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
}
