package jp.welvatro.respon.view;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import java.util.ArrayList;
import java.util.HashMap;

import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerFragment extends Fragment {
	
	static PlayerActivity ACT = null;
	static ResponApp APP = null;
	Handler mHandler = null;
	public View rootView = null;
	int layoutId = 0;

	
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

}
