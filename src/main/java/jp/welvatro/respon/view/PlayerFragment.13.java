package jp.welvatro.respon.view;

import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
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

	static PlayerActivity ACT;

	static ResponApp APP;

	Handler mHandler = null;

	int layoutId;

	ArrayList<String> dispViewFlags;

	ArrayList<JSONObject> userQueue2;

	public Boolean dispViewLockFlag;

	Boolean checkOffFlag;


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

}
