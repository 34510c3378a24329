package jp.welvatro.respon;

import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.Timer;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.view.ASDialogFragment;
import jp.welvatro.respon.view.FragmentPagerAdapter;
import jp.welvatro.respon.view.PlayerButtonArrowView;
import jp.welvatro.respon.view.PlayerFragment;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity
		implements
		ASDialogFragment.OnASDialogListener {

	/////////////////////
	// Members
	/////////////////////
	ResponApp APP;

	Handler mHandler;

	Timer livePlayerTimer;	// 前進再生用タイマー
	Timer liveScrollViewTimer;	// 表示自動スクロール用タイマー

	int viewMode;

	int mode;
	int liveCommentMode;	// 4=自動再生

	Boolean pausePlayerFlag;
	Boolean pausePlayerFlag2;
	boolean btnCommentBtnCheck;

	Boolean setStartButtonF;	// Start表示済みかどうか

	public ArrayList<JSONObject> userQueue;
	int commentQueueCount;
	int commentQueueCountBase;

	View bottomActionBarView;

	ViewPager PG;
	FragmentPagerAdapter PG_ADP;
	Menu commentListMenu;
	int commentListViewMode;
	boolean btnPlayInitCheck;
	boolean hasForcusWindow;
	boolean isBackCommentList;

	CompoundButton.OnCheckedChangeListener PlayerToggleListener;
	CompoundButton.OnCheckedChangeListener CommentPlayerToggleListener;

	/////////////////////////////////////


	public View getBottomActionBarView() {
		return bottomActionBarView;
	}

	/**
	 * entry_count / entry_sum の表示を更新する
	 */
	public void refreshEntryCount() {
		// Nothing is drawn until the bottom bar has been inflated, so calls made before that are
		// dropped.
		if (bottomActionBarView != null) {
			int count = 0;
			int sum = 0;
			try {
				if (viewMode == 0 || viewMode == 6 || viewMode == 2) {
					count = getAggregationViewCount();
					try {
						sum = getAggregationTotal();
						debug2("","count set0?");
					} catch (Exception e) {
					}
				} else if (viewMode == 4) {
					// viewMode 4 has no count display, so the bar's views are left as they are.
					return;
				} else if (viewMode == 5) {
					count = commentQueueCount;
					sum = commentQueueCountBase;
					try {
						debug2("","count set4? = "+getAggregationViewCount());
						sum = checkGoRespon_LimitCount(sum);
					} catch (Exception e) {
					}
				} else if (viewMode == 1 || viewMode == 7) {	// 集計時
					// With fewer than 3 entries in mEntryAnswer, the count shown is capped at
					// 1000. For example, if the limited total is 1500, this shows 1000 / 1500.
					if (SharedData.mEntryAnswer.length() < 3) {
						count = getAggregationTotal();
						sum = checkGoRespon_LimitCount(count);
						// 表示件数は1000件まで
						if (sum >= 1000) {
							count = 1000;
						} else {
							count = sum;
						}
						try {
							debug2("","count set1?  "+getAggregationViewCount());
						} catch (Exception e) {

						}

					} else {
						// 3 or 4 entries read the counts from stack 0, and 5 or more read them
						// from stack 1. If "sum_all" cannot be read, sum stays 0 and is raised to
						// count below.
						if (SharedData.mEntryAnswer.length() < 5) {
							JSONObject stack = getStack(0);
							count = ResponUtil.getJsonIntByName(stack, "sum");
							try {
								sum = ResponUtil.getJsonIntByName(stack, "sum_all");
								debug2("","count set2?");
							} catch (Exception e) {

							}
						} else {
							JSONObject stack = getStack(1);
							count = ResponUtil.getJsonIntByName(stack, "sum");
							try {
								sum = ResponUtil.getJsonIntByName(stack, "sum_all");
								debug2("","count set3?");
							} catch (Exception e) {

							}
						}
					}
				}
			} catch (Exception e) {
				// 取得できなかった場合は件数と合計を揃える
				sum = count;
			}

			debug2("", "count " + count + ","+ sum);
			// The total shown is never smaller than the count. For example, 12 / 10 is shown as 12
			// / 12.
			if(count > sum){
				sum = count;
			}

			ToggleButton btnPlay = (ToggleButton) bottomActionBarView.findViewById(R.id.btnActionPlay);
			LinearLayout entry = (LinearLayout) bottomActionBarView.findViewById(R.id.entry);

			TextView countTxt = (TextView) bottomActionBarView.findViewById(R.id.entry_count);
			TextView sumTxt = (TextView) bottomActionBarView.findViewById(R.id.entry_sum);

			if (btnPlay != null) {
				btnPlay.setVisibility(View.VISIBLE);
			}
			if (entry != null) {
				entry.setVisibility(View.VISIBLE);
			}
			if (countTxt != null) {
				countTxt.setText(Integer.toString(count));
			}
			if (sumTxt != null) {
				sumTxt.setText(Integer.toString(sum));
			}

			bottomActionBarView.invalidate();// refresh

		}

	}


	public void refreshEntryCount_dummy(int cnt) {
		if (bottomActionBarView != null) {
			// This is posted through mHandler so the TextView is touched on the handler's thread.
			// It only ever raises the shown total, and text that cannot be parsed counts as 0.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						TextView sumTxt = (TextView) bottomActionBarView.findViewById(R.id.entry_sum);
						if (sumTxt != null) {
							int count = 0;
							try {
								String tmp = sumTxt.getText().toString();
								if (tmp != null && !tmp.equals("")) {
									count = Integer.parseInt(tmp);
								}
							} catch (Exception e) {

							}
							// 表示中の値より小さい場合は更新しない
							if (cnt >= count) {
								debug2("","count2 "+cnt);
								if (cnt > 1000) {
									sumTxt.setText(cnt + "");
								} else {
									sumTxt.setText(cnt + "");
								}
							}
						}
					} catch (Exception e) {
						Log.d("", e.toString() + "");
					}
				}
			});
		}
	}


	/**
	 * Only viewMode 5 reads these two fields in refreshEntryCount.
	 */
	public void setCommentCount(int count, int sum) {

		debug2("","************** setCommentCnt?" + count);
		debug2("", "********** getAggregationViewCount() B=" + count);

		commentQueueCount = count;
		commentQueueCountBase = sum;


		refreshEntryCount();

	}


	/////////////////////////////////////
	// Button Stuff
	/////////////////////////////////////
	/**
	 * 下部 Action Bar を生成して設定します。
	 */
	public boolean onCreateOptionsMenu2() {
		// Any existing bar is removed first so that a rebuild does not leave two bars in place.
		if(bottomActionBarView != null){
			removeActionBarView();
		}
		int type = GetCardType();

		// These early returns inflate no bar, so the refresh, setActionBarView and Start-arrow
		// steps at the end are skipped.
		if (mode == 0){
			return true;
		}
		else if (viewMode == 4) {
			return true;
		}
		else if (type == 2 && (viewMode == 2 || viewMode == 3)) {
			return true;
		}
		else if (viewMode == 5) {
			// Both branches build the same bar. The other branch also clears commentListMenu
			// first.
			if(commentListViewMode == 0) {
				bottomActionBarView = getLayoutInflater().inflate(R.layout.actionbar_player_bottom, null);
				try {
					String star = "";
					if (type == 3 || type == 6 || type == 4) {

						// The star list button is added only when the last mEntryAnswer element is
						// not "star" and the array holds exactly one element.
						if (SharedData.mEntryAnswer.length() >= 1){
							star = SharedData.mEntryAnswer.getString(SharedData.mEntryAnswer.length() - 1);
						}
						debug2("", star+ "," + SharedData.mEntryAnswer.length());
						if (!star.equals("star")) {
							if (SharedData.mEntryAnswer.length() == 1){
								setStarListButton();
							}
						}
					}
					debug2("", "comment2" + " = " + SharedData.mEntryAnswer.length() + "," + star);

				} catch (Exception e) {

				}
				debug2("","COMMENT_LIST button set,"+ btnCommentBtnCheck + ","+liveCommentMode);
				RadioGroup toggleGroup =
						(RadioGroup) bottomActionBarView.findViewById(R.id.toggleGroup);
				if (toggleGroup != null) {
					for (int i = 0; i < toggleGroup.getChildCount(); i++) {
						ToggleButton btn = (ToggleButton) toggleGroup.getChildAt(i);

						if (i == 0) {
							debug2("", "setChecked2");

							if (btnCommentBtnCheck == true) {


								btn.setChecked(true);
								ToggleButton_OnCheckedChangeListener();

								// playCommentPlayer runs only on a change into mode 4, so
								// rebuilding the bar while already in auto-play does not start it
								// again.
								if (liveCommentMode != 4) {
									liveCommentMode = 4;
									playCommentPlayer();
								}
								this.liveCommentMode = 4;
							} else {
								debug2("", "setChecked(false)2");
								btn.setChecked(false);
								ToggleButton_OnCheckedChangeListener();
								liveCommentMode = 6;
							}
						}
						debug2("","COMMENT_LIST listener,"+ btnCommentBtnCheck + ","+liveCommentMode);
						// The listener is attached after setChecked so that setting the initial
						// state does not fire CommentPlayerToggleListener.
						btn.setOnCheckedChangeListener(CommentPlayerToggleListener);
						btn.setEnabled(true);
					}
				}
			}
			else{
				commentListMenu = null;
				bottomActionBarView = getLayoutInflater().inflate(R.layout.actionbar_player_bottom, null);

				try {
					String star = "";
					if (type == 3 || type == 6 || type == 4) {

						if (SharedData.mEntryAnswer.length() >= 1) {
							star = SharedData.mEntryAnswer.getString(SharedData.mEntryAnswer.length() - 1);
						}
						debug2("", star + "," + SharedData.mEntryAnswer.length());
						if (!star.equals("star")) {
							if (SharedData.mEntryAnswer.length() == 1) {
								setStarListButton();
							}
						}
					}
					debug2("", "comment3" + " = " + SharedData.mEntryAnswer.length() + "," + star);

				} catch (Exception e) {

				}
				debug2("", "COMMENT_LIST button set," + btnCommentBtnCheck + "," + liveCommentMode);
				RadioGroup toggleGroup =
						(RadioGroup) bottomActionBarView.findViewById(R.id.toggleGroup);
				if (toggleGroup != null) {
					for (int i = 0; i < toggleGroup.getChildCount(); i++) {
						ToggleButton btn = (ToggleButton) toggleGroup.getChildAt(i);

						if (i == 0) {
							debug2("", "setChecked2");

							if (btnCommentBtnCheck == true) {


								btn.setChecked(true);
								ToggleButton_OnCheckedChangeListener();

								if (liveCommentMode != 4) {
									liveCommentMode = 4;
									playCommentPlayer();
								}
								this.liveCommentMode = 4;
							} else {
								debug2("", "setChecked(false)2");
								btn.setChecked(false);
								ToggleButton_OnCheckedChangeListener();
								liveCommentMode = 6;
							}
						}

						debug2("", "COMMENT_LIST listener," + btnCommentBtnCheck + "," + liveCommentMode);
						btn.setOnCheckedChangeListener(CommentPlayerToggleListener);
						btn.setEnabled(true);
					}

				}
			}
		}
		else if (mode == 7) {
			// The end layout is used here. Card types other than 3, 4 and 6 always get the star
			// list button.
			bottomActionBarView = getLayoutInflater().inflate(R.layout.actionbar_player_bottom_end, null);
			try {
				String star = "";
				if (type == 3 || type == 6 || type == 4) {

					if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() >= 1) {
						star = SharedData.mEntryAnswer.getString(SharedData.mEntryAnswer.length() - 1);
					}
					debug2("", star + "," + SharedData.mEntryAnswer.length());
					if (SharedData.mEntryAnswer == null) {
						setStarListButton();
					} else {
						if (!star.equals("star")) {
							if (star.equals("")) {
								setStarListButton();
							} else {
								if (SharedData.mEntryAnswer.length() == 1) {
									setStarListButton();
								}
							}
						}
					}
				} else {
					setStarListButton();
				}
				debug2("", "comment4" + " = " + SharedData.mEntryAnswer.length() + "," + star);

			} catch (Exception e) {

			}
		}
		else {

			bottomActionBarView = getLayoutInflater().inflate(R.layout.actionbar_player_bottom, null);

			debug2("","************** set player actionbar !!");
			try {

				String star = "";
				if (type == 3 || type == 6 || type == 4) {

					if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() >= 1) {
						star = SharedData.mEntryAnswer.getString(SharedData.mEntryAnswer.length() - 1);
					}
					debug2("", star + ",");
					if (SharedData.mEntryAnswer == null) {
						setStarListButton();
					} else {
						if (!star.equals("star")) {
							if (star.equals("")) {
								setStarListButton();
							} else {
								if (SharedData.mEntryAnswer.length() == 1) {
									setStarListButton();
								}
							}
						}
					}
				} else {
					setStarListButton();
				}
				debug2("", "comment5" + " = " + SharedData.mEntryAnswer.length() + "," + star);

			} catch (Exception e) {

			}


			debug2("","************** set player actionbar !!");

			if ((this.mode == 6 || this.mode == 5 )&& (type == 2)) {
				// This is a one-shot flag. It is cleared here so that a later rebuild does not
				// treat the screen as just returned to.
				if (APP.isAppOnTop() && hasForcusWindow &&  isBackCommentList == true) {	// 他画面から戻って
					isBackCommentList = false;
					btnPlayInitCheck = true;
				}
			}

			RadioGroup toggleGroup =
					(RadioGroup) bottomActionBarView.findViewById(R.id.toggleGroup);
			if (toggleGroup != null) {
				int viewCount = 0;
			if (GetCardType() == 3 || GetCardType() == 6 || GetCardType() == 4) {
				viewCount = getAggregationViewCount();


				int checkCount = commentQueueCount;
				debug2("", " checkCount=" + viewCount + " / " + checkCount);
				// When the queue count is ahead of the view, the view catches up. count is clamped
				// to userQueue.size() so that get(i) stays in range. For example, with a queue
				// count of 8, a view count of 5 and a queue size of 7, indices 5 and 6 are marked,
				// and only index 5 is counted.
				if (checkCount > viewCount) {
					int count = checkCount;
					if (count > userQueue.size()) {
						count = userQueue.size();
					}
					try {
						debug2("", "set Count...." + viewMode + "," + commentQueueCount);
						debug2("", " checkCount=" + viewCount + " / " + count);
						if (this.viewMode == 0) {
							// 未集計のカードを集計済みにする(最後の1件はカウントしない)
							for (int i = viewCount; i < count; i++) {
								JSONObject user = userQueue.get(i);
								if (!ResponUtil.getJsonBooleanByName(user, "Aggregated")) {
									if(i != count -1) {
										PlayerFragment fPlay = (PlayerFragment) PG_ADP.instantiateItem(PG, PG.getCurrentItem());
										debug2("", i + ":user = " + user);
										fPlay.nextAnswerCardType3_Count(user, false);
									}
									user.put("Aggregated", true);
								}

							}
						} else {
							debug2("","********** getAggregationViewCount() A="+ getAggregationViewCount());
							// Outside viewMode 0 nothing is counted; the queue count is simply
							// synced to the view.
							commentQueueCount = getAggregationViewCount();
						}

						if (userQueue.size() > 0) {
							// 最後に集計済みになったカードを表示する
							for (int index = userQueue.size() - 1; index >= 0; index--) {
								JSONObject user = userQueue.get(index);
								if (ResponUtil.getJsonBooleanByName(user, "Aggregated")) {
									debug2("", "TYPE3 count = " + index + ",///," + user);
									PlayerFragment f = (PlayerFragment) PG_ADP.instantiateItem(PG, PG.getCurrentItem());
									f.nextAnswerCardType3(user, false, true);
									break;
								}
							}
						}
					} catch (Exception e) {

					}
				}

				else {
					try {
						int countAll = checkCount;
						if (countAll > userQueue.size()) {
							countAll = userQueue.size();
						}
						Log.d("", "last_page? " + viewCount + "," + countAll + "," + viewMode);
						// countAll > 0 keeps index from becoming -1. When the view has already
						// caught up, the last card is counted again only if it is marked
						// Aggregated.
						if (countAll > 0 && viewCount == countAll) {
							if (viewMode == 0) {
								int index = countAll - 1;
								JSONObject user = userQueue.get(index);

								if (ResponUtil.getJsonBooleanByName(user, "Aggregated")) {
									PlayerFragment fPlay = (PlayerFragment) PG_ADP.instantiateItem(PG, PG.getCurrentItem());
									debug2("", index + ":user = " + user);
									fPlay.nextAnswerCardType3_Count(user, false);
								}
							}
						}
					} catch (Exception e) {

					}

				}



			}

				debug2("", "toggle count = " + toggleGroup.getChildCount() + ","
						+ "0" + "," + this.viewMode);

				for (int i = 0; i < toggleGroup.getChildCount(); i++) {

					ToggleButton btn = (ToggleButton) toggleGroup.getChildAt(i);

					// Buttons stay disabled while their state is set up and are enabled again once
					// the listener is attached.
					btn.setEnabled(false);
					if (i == 0) {
						// 前進再生
						if (((type == 2) || (PG.getCurrentItem() >= 1))
								&& viewMode == 0 &&
								(this.mode == 6 || this.mode == 5)) {
							// Running timers are cancelled before new ones are created, so that
							// each rebuild does not add another set of ticking tasks. The catch
							// also absorbs null timers before the first start.
							try {
								livePlayerTimer.cancel();
								livePlayerTimer = null;
								liveScrollViewTimer.cancel();
								liveScrollViewTimer = null;

							} catch (Exception e) {

							}

							debug("Start player play1.");

							debug2("", "create task2?" + pausePlayerFlag);

							// Both timers start after a 1500 ms delay. Type 2 then ticks every
							// 1000 ms and other types every 1500 ms. Scrolling runs every 100 ms.
							livePlayerTimer = new Timer();
							if(type == 2 ) {
								livePlayerTimer.schedule(
										new livePlayerTimerTask(), 1500, 1000);
							}
							else {
								livePlayerTimer.schedule(
										new livePlayerTimerTask(), 1500, 1500);
							}

							liveScrollViewTimer = new Timer();
							liveScrollViewTimer.schedule(
									new liveScrollViewTimerTask(), 100, 100);

							this.pausePlayerFlag2 = false;

							// A paused player is shown as mode 4, which checks the toggle below.
							if (pausePlayerFlag == true) {

								 this.mode = 4;
							}
						}

						debug2("", "setChecked1?" + this.mode);
						if (this.mode == 4) {
							debug2("", "setChecked(true)30");
							btn.setChecked(true);
							ToggleButton_OnCheckedChangeListener();

						} else {
							debug2("", "setChecked(false)3");
							btn.setChecked(false);
							ToggleButton_OnCheckedChangeListener();
						}
						debug2("", "setChecked1?end" + this.mode);


					}

					// This is attached after setChecked so that the initial state does not fire
					// PlayerToggleListener.
					btn.setOnCheckedChangeListener(PlayerToggleListener);
					btn.setEnabled(true);
				}
			}

		}

		if(this.mode == 3){
			// The arrows are shown only once, while setStartButtonF is still false.
			if(setStartButtonF == false) {	// Start表示は一度だけ行う
				setStartButtonF  = true;
				PlayerButtonArrowView playArrows = (PlayerButtonArrowView) findViewById(R.id.play_arrows);
				if(playArrows != null){
					playArrows.setVisibility(View.VISIBLE);
				}
			}
		}

		// Counts are refreshed into the newly inflated bar before it is installed.
		refreshEntryCount();
		setActionBarView(bottomActionBarView);

		// This cast requires the root of both bar layouts to be a RelativeLayout. Clipping is
		// turned off so that children can draw outside the bar's bounds.
		RelativeLayout layout = (RelativeLayout) bottomActionBarView;
		layout.setClipChildren(false);
		layout.setClipToPadding(false);
		debug("onCreateOptionsMenu end.");

		debug2("","ページサクセイ4");

		return true;
	}


	/*
	 * コメントリストViewModeの初期化を行う
	 */
	public void initCommentListView() {
		try {
			// This asks the activity to rebuild its options menu. A failure is only logged.
			invalidateOptionsMenu();
			debug2("","invalidateOptionsMenu() ok");
		} catch (Exception e) {
			debug2("","invalidateOptionsMenu() error");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		debug("onOptionsItemSelected(" + item.getItemId() + ")");

		return super.onOptionsItemSelected(item);
	}

}
