package jp.welvatro.respon.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.common.LinkUtils;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads questions from SharedData.mAttendEntity and draws one user's answers into views looked up
 * by name, as <question>_area, _icon, _qtext, _graph and _freetext.
 */
public class PlayerFragment extends Fragment {
	/**
	 * Chooses the tap handler: true uses setTapAnswers and false uses setTapCommentList, both for
	 * free-answer areas and for quick-opened areas without choices.
	 */
	static boolean T3_COMMENT_BUTTON_SWITCH;

	/** 選択肢の色テーブル */
	static int[] colorTBL = { -704409, -17920, -16728342, -6762496,
			-704409, -17920, -16728342, -6762496, -704409, -17920,
			-16728342, -6762496, -704409, -17920, -16728342, -6762496,
			-65536, -65536 };

	static PlayerActivity ACT;
	static ResponApp APP;

	/**
	 * Must be assigned before nextAnswerCardType3 runs, because every graph refresh and free-text
	 * swap is posted through it.
	 */
	Handler mHandler = null;

	/** 回答フォームのViewの親View */
	public View rootView = null;

	/** 現在のJSON */
	JSONObject liveUserNow = null;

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
}
