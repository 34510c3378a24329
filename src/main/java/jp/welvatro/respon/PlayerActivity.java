package jp.welvatro.respon;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.common.WebSocketClient;
import jp.welvatro.respon.view.ASDialogFragment;
import jp.welvatro.respon.view.FragmentPagerAdapter;
import jp.welvatro.respon.view.PlayerButtonArrowView;
import jp.welvatro.respon.view.PlayerFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that plays back answers and comments in a pager, switching the visible view with
 * fragments opened by layout id and driving playback from timers and the play toggle.
 */
public class PlayerActivity extends AppCompatActivity
		implements ASDialogFragment.OnASDialogListener
{

	/**
	 * View mode values are plain ids compared only for equality. Their numbers do not follow
	 * declaration order.
	 */
	public static final int VIEW_MODE_PLAYER = 0;
	public static final int VIEW_MODE_AGGREGATED = 1;
	public static final int VIEW_MODE_ANSWERS = 2;
	public static final int VIEW_MODE_ANSWERS_COMMENT = 3;
	public static final int VIEW_MODE_COMMENT_LIST = 5;
	public static final int VIEW_MODE_MULTI_GRAPH = 7;
	public static final int VIEW_MODE_QUESTIONS = 6;
	public static final int VIEW_MODE_AGGREGATED_REFINE = 4;

	// 再生モード
	public static final int MODE_START = 0;			// 開始準備中
	public static final int MODE_CONNECTING = 1;	// 接続中

	public static final int MODE_LOADING = 2;		// ロード中
	public static final int MODE_PLAY_READY = 3;	// ロード完了
	public static final int MODE_PLAY_PAUSE_REQ = 5;// 一時停止要求
	public static final int MODE_PLAY_PAUSE = 6;	// 一時停止中
	/**
	 * The mode numbers do not follow the flow (playing is 4, pause request is 5), so compare modes
	 * by equality, not by range.
	 */
	public static final int MODE_PLAY     = 4;		// 再生中
	public static final int MODE_PLAY_END = 7;		// 再生終了
	public static final int MODE_PLAY_DESTROY = 8;	// 破棄予約
	public static final int MODE_ERROR = 99;		// 接続エラー
	public static final int MODE_ERROR_NOCONNECT = 97; // 接続エラー（未接続）
	public static final int MODE_ERROR_REJECT= 98;	// 接続エラー（拒否）

	public static final int MODE_ERROR_LOCK = 96;	// ロック中
	public static final int MODE_ERROR_LOCK_TEMPORARY = 95;	// 一時ロック中
	public static final int MODE_ERROR_LOCK_PARMANENT = 94;	// 永久ロック中


	ResponApp APP;
	AppCompatActivity ACT;
	
	public Boolean SkipMode = true;

	ViewPager PG;
	FragmentPagerAdapter PG_ADP;
	Handler mHandler;

	WebSocketClient SOC = null;

	boolean mShutdownDialogF = false;
	
	// 再生モード
	int mode = MODE_START;						// 0:スタート準備 1:準備中 2:ロード中 3:スタンバイ(TAPでスタート) 4:再生中 5:pause
	int liveCommentMode = VIEW_MODE_ANSWERS_COMMENT;
	int viewMode    = VIEW_MODE_PLAYER;			// 0:プレイ画面 1:グラフ画面 2:コメント画面
	
	View bottomActionBarView = null;
	
	Timer liveScrollViewTimer = null;
	Timer livePlayerTimer = null;
	Timer liveCommentTimer = null;
	Timer liveCommentScrollTimer = null;
	Boolean pausePlayerFlag = false;
	Boolean pausePlayerFlag2 = false;
	
	ArrayList<String> logQueue = new ArrayList<String>();					// 送信backQueue

	public ArrayList<org.json.JSONObject> userQueue = new ArrayList<org.json.JSONObject>();			// 投稿一時保存（内部利用）
	HashMap<String,ArrayList<ArrayList<org.json.JSONObject>>> aggregatedMap = new HashMap<String,ArrayList<ArrayList<org.json.JSONObject>>>(); // key:order array:chunck
	ArrayList<org.json.JSONObject> commentQueue = new ArrayList<org.json.JSONObject>(); // my comment(post)one way
	int commentQueueCount = 0;
	int commentQueueCountBase = 0;
	int commentQueueCountSTAR_BK = -1;

	HashMap<String, org.json.JSONObject> starQueue = new HashMap<String, org.json.JSONObject>();
	HashMap<String, org.json.JSONObject> forbiddenMap = new HashMap<String, org.json.JSONObject>();
	org.json.JSONObject aggregationData = null;

	String mCardId = null;
	String mSecretKey = null;
	int mMyStarsTotal = 0;	// 公開状態
	int mMyStarsGrant = 0;  // 未グランド分
	int mMyCardType = 0;
	int mMyCardTypeEX = 0;
	boolean isAdminPlayer = false;
	boolean enableAdminPlayer = false;

	ArrayList<org.json.JSONObject> stackList = new ArrayList<org.json.JSONObject>();

	DialogFragment mDialog;

	
	View commentRootView = null;
	PlayerFragment currentFragment = null;
	PlayerFragment currentFragment2 = null;
	PlayerFragment commentListFragment = null;
	PlayerFragment commentListFragmentSTAR = null;
	boolean starPlayer = false;
	boolean btnPlayInitCheck = false;
	boolean hasForcusWindow = false;
	boolean isBackCommentList = false;

	
	int[] fragmentsResId = {
			R.layout.fragment_player,
			};

	ArrayList<String> dispViewFlags = new ArrayList<String>();
	public ArrayList<String> dispViewFlagsSUB = new ArrayList<String>();
	
	boolean btnCommentBtnCheck = false;
	boolean commentPlayerTimer1STF = false;
	boolean commentPlayerTimer1STF2 = false;
	boolean player1STF = false;
	boolean LivePlayer1stAnimeF = false;

	boolean startPlayerSkipF = false;

	JSONObject cacheJSONObject = null;
	int cacheJSONCount = 0;

	int aggregationCount = 0;
	
	boolean invalidateF = false;
	Boolean setStartButtonF = false;

	Menu commentListMenu = null;
	
	int commentListViewMode = 0;  // 0=通常モード 1=リサイズモード

	boolean forbiddenReadF = false;

	boolean starNetStatF = false;
	long starNetTime = 0;

	
	@Override
	public void onPause(){
		super.onPause();
		// Any exception from the leave hint is ignored so pausing always finishes.
		try {
			if(APP!=null) APP.onUserLeaveHint2();
		}catch(Exception e){}
	}

	@Override
	public void onResume(){
		super.onResume();
		// The menu is refreshed only on the first resume of this instance. Posting it lets the
		// call run after onResume returns.
		if(!invalidateF){
			invalidateF = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() { invalidateOptionsMenu(); }
			});
		}
		// While the flag stays set, the shutdown dialog is shown again on every resume.
		if(mShutdownDialogF){
			setShutdownDialog();
		}
	}
	

	CompoundButton.OnCheckedChangeListener PlayerToggleListener =
			new CompoundButton.OnCheckedChangeListener(){
		
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			debug2("","hit2?" + isChecked);
			debug("onCheckedChanged DEB1");
			if(viewMode==PlayerActivity.VIEW_MODE_QUESTIONS) return;
			// This is set before the enabled check, so the programmatic reverts below, which run
			// with the button disabled, still update it.
			btnCommentBtnCheck = isChecked;
			
			// The reverts below disable the button around setChecked, so this return keeps those
			// programmatic changes from re-entering the play logic.
			if(!button.isEnabled()) return;

			debug2("","chk1");

			switch(button.getId()) {
			case R.id.btnActionPlay:

				debug2("","chk2");

				if (isChecked) {
					// Runs once per activity: the first play shows the star list button and sets
					// the tap time to 3000.
					if (player1STF == false) {
						player1STF = true;
						dispStarListButton(true);
						setTapTime(3000);
					}

					PlayerFragment pg = (PlayerFragment) PG_ADP.instantiateItem(PG, PG.getCurrentItem());

					if(currentFragment!=null){
						Log.d("","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!3");
						currentFragment.topScrollView2();
					}

					if(commentListFragment!=null){
						Log.d("","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!4");
						commentListFragment.topScrollView2();
					}

					if(pg!=null){
						pg.topScrollView2();
					}

				}

				// The play button only acts in the player view. Elsewhere any change is undone and
				// nothing else happens.
				if(viewMode!=PlayerActivity.VIEW_MODE_PLAYER){
					
					debug2("","chk3");
					
					button.setEnabled(false);
					debug2("","setChecked(false)20");
					button.setChecked(!isChecked);
					button.setEnabled(true);
					return;
				}

				debug("onCheckedChanged DEB2");
				
				if(isChecked==true){
					
					debug("onCheckedChanged DEB3 mode=" + mode);
					// Playback starts only from ready, paused or pause-requested. Any other mode
					// puts the button back to unchecked.
					if(mode!=MODE_PLAY_READY && mode!=MODE_PLAY_PAUSE && mode!=MODE_PLAY_PAUSE_REQ){
						button.setEnabled(false);
						debug2("","setChecked(false)5");
						button.setChecked(false);
						button.setEnabled(true);
						return;
					}
					
					debug("onCheckedChanged DEB4 hasForcusWindow=" + hasForcusWindow);
					// Playback also needs the app in front and the window focused. Otherwise the
					// check is undone.
					if (APP.isAppOnTop()==false || hasForcusWindow==false) {
						button.setEnabled(false);
						debug2("","setChecked(false)6");
						button.setChecked(false);
						button.setEnabled(true);
						return;
					}
					
					debug( "PlayButton checked mode=" + mode );
	        		
					int cardType = GetCardType();
	
	            	// Cancels the timers from an earlier play so only one set of tasks runs. A
	            	// missing timer throws here and the exception is ignored.
	            	try {
	            		livePlayerTimer.cancel();
	            		livePlayerTimer = null;
	            		liveScrollViewTimer.cancel();
	            		liveScrollViewTimer = null;
	            	}catch(Exception e){}
	
	            	debug("Start player play2.");
	
	        		debug2("","create task");

					// Card types 3, 4 and 6 do not use the comment skip start. They page forward
					// instead, below.
					if(cardType!=3 && cardType!=6 && cardType!=4) {
						startPlayerSkipComment();
					}
	
	    			livePlayerTimer	= new Timer();
	    			// The first tick comes after 800 ms, then every 1000 ms for card type 2 and
	    			// every 1500 ms for other types.
	    			if(cardType==2){
    	    			livePlayerTimer.schedule(new livePlayerTimerTask(), 800, 1000);
	    			}else{
		    			livePlayerTimer.schedule(new livePlayerTimerTask(), 800, 1500);
	    			}

	    			liveScrollViewTimer	= new Timer();
	    			// The scroll task runs every 100 ms, starting after 100 ms.
	    			liveScrollViewTimer.schedule(new liveScrollViewTimerTask(), 100, 100);
	    			
	    			mode = MODE_PLAY;
	    			
    				PlayerButtonArrowView ar = (PlayerButtonArrowView)findViewById(R.id.play_arrows);
    				if(ar!=null){
    					ar.setVisibility(View.GONE);
    				}

					// For these card types, playback moves from the first page to the second.
					if((cardType==3 || cardType==6 || cardType==4)) {
						if (PG.getCurrentItem() == 0) {
							PG.setCurrentItem(PG.getCurrentItem() + 1, true);
						}

						// With no queued posts, an empty dummy answer is pushed once, after the
						// same 800 ms delay as the first player tick. starPlayer keeps it from
						// repeating.
						if (userQueue.size() <= 0 && starPlayer == false) {

							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {

									try {

										PlayerFragment pg = (PlayerFragment) PG_ADP.instantiateItem(PG, PG.getCurrentItem());

										org.json.JSONObject jsonObject = new JSONObject();
										jsonObject.put("answers", new JSONArray());
										jsonObject.put("dummy", true);

										pg.nextAnswerCardType3(jsonObject, true, false);
									} catch (Exception e) {
									}
								}
							}, 800);

							starPlayer = true;
						}
					}
	    			
	    		}else{
	    			debug("pausePlayer PRE mode=" + mode);

					debug2("","pause...");

					// The first uncheck after btnPlayInitCheck is set is used up here instead of
					// pausing. For card type 2, in the player view and while playing, it only
					// requests a pause.
					if(btnPlayInitCheck){
						btnPlayInitCheck = false;
						int cardType = GetCardType();
						if(cardType==2) {
							if (viewMode == VIEW_MODE_PLAYER && mode == MODE_PLAY) {
								mode = MODE_PLAY_PAUSE_REQ;
							}
						}
					}else{
	        			pausePlayer();
					}
	    		}
        		
				break;
			default:
				break;
			}
		}
		
		
	};
	
	
	CompoundButton.OnCheckedChangeListener CommentPlayerToggleListener =
			new CompoundButton.OnCheckedChangeListener(){
				
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {

			debug2("","hit?");
			
			if(!button.isEnabled()) return;

			switch(button.getId()) {
			case R.id.btnActionPlay:

				if (isChecked) {
					PlayerFragment pg = (PlayerFragment) PG_ADP.instantiateItem(PG, PG.getCurrentItem());

					if(currentFragment!=null){
						Log.d("","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!3");
						currentFragment.topScrollView2();
					}
					if(commentListFragment!=null){
						Log.d("","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!4");
						commentListFragment.topScrollView2();
					}

					if(pg!=null){
						pg.topScrollView2();
					}
				}

				// The comment player only acts in the comment list view. Elsewhere the change is
				// undone.
				if(viewMode!=PlayerActivity.VIEW_MODE_COMMENT_LIST){
					button.setEnabled(false);
					debug2("","setChecked(false)21");
					button.setChecked(!isChecked);
					button.setEnabled(true);
					return;
				}
				
				if(isChecked==true){
					debug2("","hit?3 = " + liveCommentMode + "," + liveCommentMode);
					if(liveCommentMode!=VIEW_MODE_ANSWERS_COMMENT && liveCommentMode!=VIEW_MODE_QUESTIONS && liveCommentMode!=VIEW_MODE_COMMENT_LIST){
						debug2("","hit?4");
						button.setEnabled(false);
						debug2("","setChecked(false)7");
						button.setChecked(false);
						button.setEnabled(true);
						if(btnCommentBtnCheck) return;
					}
					btnCommentBtnCheck = true;
					playCommentPlayer();
	        	}else{
	        		btnCommentBtnCheck = false;
					pauseCommentPlayer();
	        	}
        		
				break;
			default:
				break;
			}
		}
		
		
	};
	
	
	Boolean loopCheckFlag = false;				// 循環を判定するためのフラグ
	int loopTopCount = 2;
	int scrollViewCheckWait = 0;
	int scrollViewCheckWait_Main = 0;
	int oldScrollY = 0;
	long tapTime = 0;
			
	public void openFragment(int resId){

		debug("openFragment 1 res=" + Integer.toString(resId, 16));
		
		debug2("","openFragment...");

		debug2("","opne checkCount =" + commentQueueCount);

		int cardType = GetCardType();

		// open後のviewModeを判定
		FragmentManager fragmentManager = getSupportFragmentManager();
		if(resId==R.layout.fragment_player_multi){
			viewMode = PlayerActivity.VIEW_MODE_MULTI_GRAPH;
		}else if(resId==R.layout.fragment_player_aggregated){
			viewMode = PlayerActivity.VIEW_MODE_AGGREGATED;
		}else if(resId==R.layout.fragment_player_big_icon){
			// Answer layouts opened from the comment list become the answers-with-comment mode.
			// From any other view they become the plain answers mode.
			if(viewMode==PlayerActivity.VIEW_MODE_COMMENT_LIST){
				viewMode = PlayerActivity.VIEW_MODE_ANSWERS_COMMENT;
			}else{
				viewMode = PlayerActivity.VIEW_MODE_ANSWERS;
			}
		}else if(resId==R.layout.fragment_player_answers||resId==R.layout.fragment_player_answers_type2||resId==R.layout.fragment_player_answers_type3_multi){
			if(viewMode==PlayerActivity.VIEW_MODE_COMMENT_LIST){
				viewMode = PlayerActivity.VIEW_MODE_ANSWERS_COMMENT;
			}else{
				viewMode = PlayerActivity.VIEW_MODE_ANSWERS;
			}
		}else if(resId==R.layout.fragment_player_aggregated_refine){
			viewMode = PlayerActivity.VIEW_MODE_AGGREGATED_REFINE;
		}else if(resId==R.layout.fragment_player_comment_list){
			// Opening the comment list always resets the live comment mode to
			// answers-with-comment.
			liveCommentMode = PlayerActivity.VIEW_MODE_ANSWERS_COMMENT;
			viewMode   = PlayerActivity.VIEW_MODE_COMMENT_LIST;
		}else if(resId==R.layout.fragment_player_questions){
			viewMode = PlayerActivity.VIEW_MODE_QUESTIONS;
		}else{
			viewMode = PlayerActivity.VIEW_MODE_PLAYER;
		}
		
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Fragment tags are "tag" plus the layout id in hex, e.g. id 0x7f0b001c gives
		// "tag7f0b001c".
		String res = Integer.toString(resId, 16);
		if(viewMode == PlayerActivity.VIEW_MODE_MULTI_GRAPH){
			currentFragment = new PlayerFragment(resId);
			transaction.add(R.id.wrapper, currentFragment, "tag"+res);
		}else{
			// For card type 2 the answers-with-comment fragment is kept in currentFragment2, so
			// currentFragment still points to the fragment under it.
			if(cardType==2 && viewMode == PlayerActivity.VIEW_MODE_ANSWERS_COMMENT){
				currentFragment2 = new PlayerFragment(resId);
				transaction.add(R.id.wrapper, currentFragment2, "tag"+res);
			}else{
				if(viewMode == PlayerActivity.VIEW_MODE_COMMENT_LIST){

					dispViewFlagsSUB.clear();

					debug("openFragment  comment_list res=" + res);
					debug2("","CHECK openFragment1");

					// Only the last entry of the answer list is checked. With no list or an empty
					// one, getString(-1) throws, the value stays "" and the non-star list is used.
					String EntryAnswer = "";
					try {
						if (SharedData.mEntryAnswer != null) {
							EntryAnswer = SharedData.mEntryAnswer.getString(SharedData.mEntryAnswer.length() - 1);
							debug2("","EntryAnswer " + EntryAnswer);
						}
					} catch (Exception e3) {

					}

					if(EntryAnswer.equals("star")) {
						PlayerFragment pf = new PlayerFragment(resId);
						commentListFragmentSTAR = pf;
						currentFragment = pf;
						transaction.add(R.id.wrapper, pf, "tag" + res);
					}else{
						PlayerFragment pf = new PlayerFragment(resId);
						commentListFragment = pf;
						currentFragment = pf;
						transaction.add(R.id.wrapper, currentFragment, "tag"+res);
					}

					debug2("","CHECK openFragment2");

				}else{
					currentFragment = new PlayerFragment(resId);
					transaction.add(R.id.wrapper, currentFragment, "tag"+res);
				}
			}
		}
		// Each opened view goes on the back stack, so Back removes it and shows the view below.
		transaction.addToBackStack(null);
		transaction.commit();

	}

	Boolean toggleButtonFlag = false;	// PlayButtonが表示状態か非表示状態かを判定するためのフラグ
	
	/**
	 * Each bitmap table has 16 slots, one for each drawable a to p in the matching file table at
	 * the same index.
	 */
	Bitmap[] bitmapNumSelectTBL  = new Bitmap[16];
	Bitmap[] bitmapNumSelectTBL2 = new Bitmap[16];
	Bitmap[] bitmapNumSelectTBL_s = new Bitmap[16];



	public static int[] file_NumSelectTBL = {
			R.drawable.num_selected_a,
			R.drawable.num_selected_b,
			R.drawable.num_selected_c,
			R.drawable.num_selected_d,
			R.drawable.num_selected_e,
			R.drawable.num_selected_f,
			R.drawable.num_selected_g,
			R.drawable.num_selected_h,
			R.drawable.num_selected_i,
			R.drawable.num_selected_j,
			R.drawable.num_selected_k,
			R.drawable.num_selected_l,
			R.drawable.num_selected_m,
			R.drawable.num_selected_n,
			R.drawable.num_selected_o,
			R.drawable.num_selected_p,
	};
	static int[] file_NumSelectTBL2 = {
			R.drawable.num_selected_a2,
			R.drawable.num_selected_b2,
			R.drawable.num_selected_c2,
			R.drawable.num_selected_d2,
			R.drawable.num_selected_e2,
			R.drawable.num_selected_f2,
			R.drawable.num_selected_g2,
			R.drawable.num_selected_h2,
			R.drawable.num_selected_i2,
			R.drawable.num_selected_j2,
			R.drawable.num_selected_k2,
			R.drawable.num_selected_l2,
			R.drawable.num_selected_m2,
			R.drawable.num_selected_n2,
			R.drawable.num_selected_o2,
			R.drawable.num_selected_p2,
	};
	static int[] file_NumSelectTBL_s = {
			R.drawable.num_selected_a_s,
			R.drawable.num_selected_b_s,
			R.drawable.num_selected_c_s,
			R.drawable.num_selected_d_s,
			R.drawable.num_selected_e_s,
			R.drawable.num_selected_f_s,

			R.drawable.num_selected_g_s,
			R.drawable.num_selected_h_s,
			R.drawable.num_selected_i_s,
			R.drawable.num_selected_j_s,
			R.drawable.num_selected_k_s,
			R.drawable.num_selected_l_s,
			R.drawable.num_selected_m_s,
			R.drawable.num_selected_n_s,
			R.drawable.num_selected_o_s,
			R.drawable.num_selected_p_s,
	};


	int freeMaxPosts = 0;
	int userQueueCount = 0;
	int userQueueCount_socket = 0;

	boolean mPayMemberDialogF = false;

}
