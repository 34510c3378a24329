package jp.welvatro.respon.view;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import java.util.ArrayList;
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

/**
 * Shows answer cards and their bar and pie graphs. ACT and APP are static, so all instances share
 * the same activity and app.
 */
public class PlayerFragment extends Fragment {

	static PlayerActivity ACT;
	static ResponApp APP;

	Handler mHandler = null;

	public View rootView = null;

	JSONObject liveUserNow = null;

	int smallBarWidth = 0;
	int largeBarWidth = 0;

	ArrayList<String> dispViewFlags;

	ArrayList<JSONObject> userQueue2;

	public Boolean dispViewLockFlag;
	Boolean checkOffFlag;

	int smallGraphMax;

	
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

}
