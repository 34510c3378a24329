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
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;
import jp.welvatro.respon.common.ResponUtil;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;
import java.lang.reflect.Field;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.view.ViewParent;
import android.widget.Button;
import jp.welvatro.respon.common.HttpHandler;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import java.net.URI;
import java.util.List;
import jp.welvatro.respon.common.NameValuePair2;
import android.content.res.Resources;
import android.os.Build;
import android.view.KeyEvent;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import java.util.TimerTask;

/**
 * Warnings about deprecated calls are suppressed for the whole activity. The activity is also its
 * own ASDialogFragment listener, so the dialogs raised through showDialog report their buttons
 * back to onMyDialog2Succeeded and onMyDialog2Cancelled below.
 */
@SuppressWarnings("deprecation")
public class PlayerActivity extends AppCompatActivity
		implements ASDialogFragment.OnASDialogListener
{

	/**
	 * These are the viewMode values. popFragment, refreshEntryCount, onCreateOptionsMenu2 and
	 * other methods compare viewMode against the bare numbers as well: 0 player, 1 aggregated, 2
	 * answers, 3 answers opened from the comment list, 4 refine, 5 comment list, 6 questions, 7
	 * multi graph. Changing a value here therefore does not change those literal checks.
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
	/**
	 * mode moves forward through these values: onCreate resets it to 0, startWebSocketConnection
	 * sets 1, the socket's onConnect sets 2, a "section" message sets 3, and the play toggle sets
	 * 4. The tick tasks and popFragment use the literals 4 to 8 directly instead of these names.
	 */
	public static final int MODE_CONNECTING = 1;	// 接続中

	/**
	 * A pause is done in two steps. pausePlayer only moves 4 to 5, and the next tick of a play
	 * timer sees 5, stores 6 and cancels both timers 100 ms later. Code that checks for "paused"
	 * therefore tests for 5 or 6.
	 */
	public static final int MODE_LOADING = 2;		// ロード中
	public static final int MODE_PLAY_READY = 3;	// ロード完了
	public static final int MODE_PLAY_PAUSE_REQ = 5;// 一時停止要求
	public static final int MODE_PLAY_PAUSE = 6;	// 一時停止中
	public static final int MODE_PLAY     = 4;		// 再生中
	public static final int MODE_PLAY_END = 7;		// 再生終了
	public static final int MODE_PLAY_DESTROY = 8;	// 破棄予約
	/**
	 * The error codes share the mode field with the play states. onWebSocketError writes its
	 * argument straight into mode, and setShutdownDialog chooses the title and message from that
	 * value. No new error is stored once mode is 8, so a socket that closes during teardown raises
	 * no dialog.
	 */
	public static final int MODE_ERROR = 99;		// 接続エラー
	public static final int MODE_ERROR_NOCONNECT = 97; // 接続エラー（未接続）
	public static final int MODE_ERROR_REJECT= 98;	// 接続エラー（拒否）

	/**
	 * startWebSocketConnection maps the three results of ResponUtil.bruteForceAttackCheck onto
	 * these codes: result 1 gives 95, result 2 gives 94 and result 3 gives 96. Each of them stops
	 * the connection sequence before the card log is requested.
	 */
	public static final int MODE_ERROR_LOCK = 96;	// ロック中
	public static final int MODE_ERROR_LOCK_TEMPORARY = 95;	// 一時ロック中
	public static final int MODE_ERROR_LOCK_PARMANENT = 94;	// 永久ロック中


	/**
	 * The application object. It makes every HTTP request, answers whether the app is in the
	 * foreground, and stores the message cache tables. It is set in onCreate, and the onPause and
	 * onDestroy paths check it for null because a duplicate instance finishes before it is set.
	 */
	ResponApp APP;
	/**
	 * Holds the same object as this, set in onCreate. Anonymous Runnables and handlers use it to
	 * reach activity methods such as invalidateOptionsMenu without qualifying the outer class.
	 */
	AppCompatActivity ACT;
	
	/**
	 * Starts true. liveScrollViewTimerTask returns at once on every tick while it is false, so the
	 * scroll-driven skipping of type 2 cards depends on it.
	 */
	public Boolean SkipMode = true;

	/**
	 * The pager that holds the player pages. Its adapter PG_ADP hands out the page fragment for a
	 * position through instantiateItem, and most calls that draw answers ask for the fragment at
	 * PG.getCurrentItem(). Card types 3, 4 and 6 play on page 1.
	 */
	ViewPager PG;
	FragmentPagerAdapter PG_ADP;
	/**
	 * Created in onCreate on the main thread. Timer tasks run on their own threads, so every tick
	 * posts its view work here, and the posted Runnables are what actually read and change the
	 * queues and the mode.
	 */
	Handler mHandler;

	// WebSocket
	WebSocketClient SOC = null;

	/**
	 * Set when showDialog threw while the shutdown dialog was being built. onResume then calls
	 * setShutdownDialog again, and a later success clears the flag.
	 */
	boolean mShutdownDialogF = false;

	// True when this instance was closed at start because another player was already running.
	boolean mDuplicatePlayer = false;
	
	// 再生モード
	//0=play開始前
	// 本体playerの状態（4:再生中, 5:一時停止）
	//パース処理時のmode
	int mode = MODE_START;						// 0:スタート準備 1:準備中 2:ロード中 3:スタンバイ(TAPでスタート) 4:再生中 5:pause
	// 4=自動再生
	// コメント再生状態（4:再生中, 5:一時停止）
	int liveCommentMode = VIEW_MODE_ANSWERS_COMMENT;
	//0=問題
	//1=コメント一覧からコメントArea
	//2=授業一覧のコメント一覧
	//4=全体コメントの通常コメントAreaからコメント
	//5=全体コメントの通常コメント一覧
	//6=授業一覧のコメント選択解除した場合
	// コンテンツを現在表示中の場合のmode
	int viewMode    = VIEW_MODE_PLAYER;			// 0:プレイ画面 1:グラフ画面 2:コメント画面
	
	/**
	 * The inflated bottom bar with the play toggle, the star button and the count texts.
	 * onCreateOptionsMenu2 and openCommentList replace it with a new inflation each time, so
	 * references to its child views go stale after every rebuild.
	 */
	View bottomActionBarView = null;
	
	// 表示自動スクロール用タイマー
	Timer liveScrollViewTimer = null;
	// 前進再生用タイマー
	Timer livePlayerTimer = null;
	// liveCommentTimer
	Timer liveCommentTimer = null;
	// liveCommentScrollTimer
	Timer liveCommentScrollTimer = null;
	/**
	 * Unboxed in the pop methods, so it must be non-null whenever they reach a pausePlayerFlag
	 * check.
	 */
	// 本体player一時ポーズフラグ
	Boolean pausePlayerFlag = false;
	// 本体player一時ポーズ済みフラグ
	Boolean pausePlayerFlag2 = false;
	
	/**
	 * HTML-colored lines for the sent handshake, every received message, and close and error
	 * events. getLogQueue exposes the live list; entries are only appended during a session and
	 * the list is cleared in onCreate.
	 */
	ArrayList<String> logQueue = new ArrayList<String>();					// 送信backQueue

	/**
	 * Entries are marked with "Aggregated" once shown rather than removed. Marked entries count
	 * toward answers_count.
	 */
	//ユーザーからの回答を格納する場所
	public ArrayList<org.json.JSONObject> userQueue = new ArrayList<org.json.JSONObject>();			// 投稿一時保存（内部利用）
	/**
	 * For each key, a list of buckets indexed by choice position, each bucket a list of answer
	 * objects carrying "answerid". targetUserId is looked up here as a key in the same way as the
	 * question ids.
	 *
	 * Keyed by question id. The outer list is indexed by choice position, and each inner list
	 * holds the answers for that choice.
	 */
	//項目別回答者リスト
	// questionid毎、選択肢毎の回答リスト
	// 設問ごとの回答集計
	//集計する
	HashMap<String,ArrayList<ArrayList<org.json.JSONObject>>> aggregatedMap = new HashMap<String,ArrayList<ArrayList<org.json.JSONObject>>>(); // key:order array:chunck
	/**
	 * The comments the comment list steps through. startCommentPlayer replaces it with a filtered
	 * list, and parseMessage appends each new post while the list is open. The entries are the
	 * same JSONObjects held in userQueue, so marking one "Aggregated" here also marks it for the
	 * player.
	 */
	ArrayList<org.json.JSONObject> commentQueue = new ArrayList<org.json.JSONObject>(); // my comment(post)one way
	// コメント表示用に使用
	int commentQueueCount = 0;
	// 新着コメント数表示用
	int commentQueueCountBase = 0;
	/**
	 * Value of commentQueueCount to put back when a "star" entry is popped; set to -1 once
	 * restored.
	 *
	 * Holds -1 until the first star list is opened. After that it keeps the comment count from
	 * before star filtering, and later opens do not overwrite it.
	 */
	int commentQueueCountSTAR_BK = -1;

	// answerid毎のいいね情報（by）
	//星を管理するキュー(answerIdごと)
	HashMap<String, org.json.JSONObject> starQueue = new HashMap<String, org.json.JSONObject>();
	// 非表示の回答キー
	HashMap<String, org.json.JSONObject> forbiddenMap = new HashMap<String, org.json.JSONObject>();
	/**
	 * The per-session answer tally. It is either the first "aggregation" object the server sends
	 * or one built from answers_count. It holds "total" and the last counted "answerid" as
	 * strings, plus one array of [value, count] pairs for each question that has choices.
	 */
	org.json.JSONObject aggregationData = null;

	// 各コンテンツのカードID
	String mCardId = null;
	/**
	 * Sent as id3 in the socket handshake in onConnect. The logged copy of the handshake replaces
	 * it with "***".
	 */
	String mSecretKey = null;
	//自分の総星数
	// 自分のいいね総数
	int mMyStarsTotal = 0;	// 公開状態
	//次に与える最大星数
	// 自分が付けたいいね数
	int mMyStarsGrant = 0;  // 未グランド分
	/**
	 * Card type from ResponUtil.getCardTypeNumber on attend_number, returned by GetCardType.
	 * onCreate may demote types 3, 4 and 6 to 2 for some question layouts, and in that case it
	 * records which layout matched in mMyCardTypeEX (1 or 2).
	 */
	int mMyCardType = 0;
	//1=画像のみ 2＝画像コメント
	int mMyCardTypeEX = 0;
	/**
	 * Filled from ResponUtil.checkAccountRoleTeacher once the card has been fetched.
	 * isAdminPlayer() needs both this and enableAdminPlayer (set from the "AdminPlayer" intent
	 * extra in onCreate).
	 */
	boolean isAdminPlayer = false;
	boolean enableAdminPlayer = false;

	//現在のStack状態
	ArrayList<org.json.JSONObject> stackList = new ArrayList<org.json.JSONObject>();

	DialogFragment mDialog;

	
	// コメントカードのRootView
	View commentRootView = null;
	//Webから送られてきた現在のScreen情報fragment
	PlayerFragment currentFragment = null;
	//Conmmentへ入った際の次Fragment
	PlayerFragment currentFragment2 = null;
	//コメント一覧のみが保管されるフラグメント
	PlayerFragment commentListFragment = null;
	/**
	 * The star-filtered comment list, opened when the last filter entry is "star". When
	 * popFragment leaves an answers screen whose new last filter entry is "star", it makes this
	 * list current again instead of commentListFragment.
	 */
	PlayerFragment commentListFragmentSTAR = null;
	/**
	 * Set once the placeholder answer card has been pushed for card types 3, 4 and 6 with no
	 * answers, so that card is pushed only once. The tick tasks also start each pass with anime =
	 * !starPlayer, so after this point only the first real card animates.
	 */
	boolean starPlayer = false;
	/**
	 * Set by onCreateOptionsMenu2 when a type 2 player returns from the comment list while paused.
	 * The next uncheck in PlayerToggleListener or onWindowFocusChanged clears it instead of
	 * calling pausePlayer.
	 */
	boolean btnPlayInitCheck = false;
	/**
	 * Mirrors onWindowFocusChanged. Play cannot start without focus, and the play tick tasks treat
	 * lost focus like a pause.
	 */
	boolean hasForcusWindow = false;
	//true=再表示済
	boolean isBackCommentList = false;

	
	int[] fragmentsResId = {
			R.layout.fragment_player,
			};

	/**
	 * livePlayerTimerTask inserts "0" at the front once for each type 2 card it shows; onCreate
	 * clears it. The list itself is not read anywhere in this file.
	 */
	ArrayList<String> dispViewFlags = new ArrayList<String>();
	public ArrayList<String> dispViewFlagsSUB = new ArrayList<String>();
	
	/**
	 * The last checked state of the bottom play toggle, shared by both listeners.
	 * onWindowFocusChanged uses it to decide whether to resume, and onCreateOptionsMenu2 uses it
	 * to rebuild the comment-list toggle in the same state.
	 */
	boolean btnCommentBtnCheck = false;
	/**
	 * Set by startCommentPlayer. The next comment step tick redraws the comments already marked
	 * and clears it instead of advancing, and the comment scroll tick waits until it is cleared.
	 */
	boolean commentPlayerTimer1STF = false;
	boolean commentPlayerTimer1STF2 = false;
	/**
	 * Becomes true on the first play. After that the star button opens the star list, and
	 * parseMessage stops pushing the raw queue size into the player's total.
	 */
	boolean player1STF = false;
	/**
	 * Set after the first card the play tick shows, so that first card animates even when older
	 * entries were already marked (a marked entry turns anime off).
	 */
	boolean LivePlayer1stAnimeF = false;

	/**
	 * Keeps startPlayerSkipComment to a single run per activity, whether the first caller is a
	 * page change or the first play.
	 */
	boolean startPlayerSkipF = false;

	/**
	 * The cache-table row chosen by initCacheTable for the current card. Its "cardid" is the key
	 * under which messages are saved and replayed; while it is null nothing is cached.
	 */
	JSONObject cacheJSONObject = null;
	/**
	 * Index for the next saved message. Replaying in cacheLoadWebSocketJSON advances it too, so
	 * messages that arrive later are saved after the replayed ones.
	 */
	int cacheJSONCount = 0;

	//これが1になったら以降の集計値は無視
	int aggregationCount = 0;
	
	/**
	 * Limits the menu refresh that onResume posts to the first resume only.
	 */
	boolean invalidateF = false;
	// Start表示済みかどうか
	Boolean setStartButtonF = false;

	Menu commentListMenu = null;
	
	int commentListViewMode = 0;  // 0=通常モード 1=リサイズモード

	/**
	 * True while a hide or unhide request from setForbidden or removeForbidden is pending. The
	 * request's callbacks clear it, and checkForbiddenReadF reports it.
	 */
	boolean forbiddenReadF = false;

	/**
	 * Busy flag for star requests. grantStar and removeStar also push starNetTime five seconds
	 * ahead, and checkStarNetStat reports busy while either the flag is set or that time lies in
	 * the future.
	 */
	boolean starNetStatF = false;
	long starNetTime = 0;

	
	/**
	 * Informs the application when the activity is paused. Exceptions from that call are ignored
	 * so that pausing always completes.
	 */
	@Override
	public void onPause(){
		super.onPause();
		try {
			if(APP!=null) APP.onUserLeaveHint2();
		}catch(Exception e){}
	}

	/**
	 * The menu refresh is posted rather than run directly, so it happens after the resume
	 * finishes. The shutdown dialog is retried here if the last attempt to show it failed.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if(!invalidateF){
			invalidateF = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() { invalidateOptionsMenu(); }
			});
		}
		if(mShutdownDialogF){
			setShutdownDialog();
		}
	}
	

	/**
	 * Listener for the play toggle in the player bar. Checking it starts the two play timers and
	 * sets mode 4. Unchecking either pauses or, right after a return from the comment list,
	 * consumes btnPlayInitCheck.
	 */
	CompoundButton.OnCheckedChangeListener PlayerToggleListener =
			new CompoundButton.OnCheckedChangeListener(){
		
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			debug2("","hit2?" + isChecked);
			debug("onCheckedChanged DEB1");
			// The questions screen ignores the toggle completely, without even recording the new
			// state.
			if(viewMode==PlayerActivity.VIEW_MODE_QUESTIONS) return;
			// The state is recorded before the enabled check below. A flip made while the button
			// is disabled therefore still updates btnCommentBtnCheck, even though everything after
			// that check is skipped.
			btnCommentBtnCheck = isChecked;
			
			// The reverts below disable the button, flip it and enable it again. The flip
			// re-enters this method and stops here, so a revert never triggers another start or
			// pause.
			if(!button.isEnabled()) return;

			debug2("","chk1");

			switch(button.getId()) {
			case R.id.btnActionPlay:

				debug2("","chk2");

				// First play only: the star button is shown, and the back key is blocked for 3000
				// ms through setTapTime so a quick back press does not leave the player.
				if (isChecked) {
					if (player1STF == false) {
						player1STF = true;
						dispStarListButton(true);
						setTapTime(3000);
					}

					// The page fragment, the current fragment and the comment list are all
					// scrolled to the top whenever play is checked, even if the checks below then
					// refuse to start.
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

				// Outside the player view the flip is undone. For example, checking while the
				// aggregated graph is open puts the button back to unchecked and nothing else
				// happens.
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
					// Play can start only from ready (3), paused (6) or pause requested (5); any
					// other mode puts the button back to unchecked.
					if(mode!=MODE_PLAY_READY && mode!=MODE_PLAY_PAUSE && mode!=MODE_PLAY_PAUSE_REQ){
						button.setEnabled(false);
						debug2("","setChecked(false)5");
						button.setChecked(false);
						button.setEnabled(true);
						return;
					}
					
					debug("onCheckedChanged DEB4 hasForcusWindow=" + hasForcusWindow);
					// Play is also refused while another app is in front or the window lacks
					// focus, because the tick tasks would pause again at once.
					if (APP.isAppOnTop()==false || hasForcusWindow==false) {
						button.setEnabled(false);
						debug2("","setChecked(false)6");
						button.setChecked(false);
						button.setEnabled(true);
						return;
					}
					
					debug( "PlayButton checked mode=" + mode );
	        		
					int cardType = GetCardType();
	
	            	// Any running pair of timers is cancelled first, so only one pair ever runs.
	            	// The catch covers timers that were never created.
	            	try {
	            		livePlayerTimer.cancel();
	            		livePlayerTimer = null;
	            		liveScrollViewTimer.cancel();
	            		liveScrollViewTimer = null;
	            	}catch(Exception e){}
	
	            	debug("Start player play2.");
	
	        		debug2("","create task");

					// For card types other than 3, 4 and 6, the backlog is marked as seen before
					// the timers start; startPlayerSkipComment does this once per activity.
					if(cardType!=3 && cardType!=6 && cardType!=4) {
						startPlayerSkipComment();
					}
	
	    			// First step after 800 ms, then one step every 1000 ms for type 2 and every
	    			// 1500 ms for the other types. The scroll timer checks every 100 ms whether
	    			// the list has been pulled down.
	    			livePlayerTimer	= new Timer();
	    			if(cardType==2){
    	    			livePlayerTimer.schedule(new livePlayerTimerTask(), 800, 1000);
	    			}else{
		    			livePlayerTimer.schedule(new livePlayerTimerTask(), 800, 1500);
	    			}

	    			liveScrollViewTimer	= new Timer();
	    			liveScrollViewTimer.schedule(new liveScrollViewTimerTask(), 100, 100);
	    			
	    			// mode becomes 4 only after both timers exist, so their first ticks already
	    			// see the playing state.
	    			mode = MODE_PLAY;
	    			
    				// The start arrows are hidden once play begins.
    				PlayerButtonArrowView ar = (PlayerButtonArrowView)findViewById(R.id.play_arrows);
    				if(ar!=null){
    					ar.setVisibility(View.GONE);
    				}

					// Card types 3, 4 and 6 show answers on page 1, so play moves the pager there
					// from page 0. That page change in turn runs the pager listener.
					if((cardType==3 || cardType==6 || cardType==4)) {
						if (PG.getCurrentItem() == 0) {
							PG.setCurrentItem(PG.getCurrentItem() + 1, true);
						}

						// Only when no answer has arrived yet: an object with empty "answers" and
						// "dummy" set is pushed 800 ms later, and starPlayer keeps this from
						// happening a second time.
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
	    			// An uncheck either pauses or consumes the flag set when returning from the
	    			// comment list.
	    			debug("pausePlayer PRE mode=" + mode);

					debug2("","pause...");

					// If the return flag is set it is cleared. For type 2, a player that is still
					// playing is only marked as pause-requested (5); otherwise nothing is paused.
					if(btnPlayInitCheck){
						btnPlayInitCheck = false;
						int cardType = GetCardType();
						if(cardType==2) {
							if (viewMode == VIEW_MODE_PLAYER && mode == MODE_PLAY) {
								mode = MODE_PLAY_PAUSE_REQ;
							}
						}
					}else{
	        			// pausePlayer only changes mode 4 into 5. The next tick of a play timer
	        			// turns that into 6 and cancels the timers.
	        			pausePlayer();
					}
	    		}
        		
				break;
			default:
				break;
			}
		}
		
		
	};
	
	
	/**
	 * Listener for the play toggle in the comment-list bar. Checking starts stepping through
	 * commentQueue and unchecking pauses it; outside the comment list each flip is undone.
	 */
	CompoundButton.OnCheckedChangeListener CommentPlayerToggleListener =
			new CompoundButton.OnCheckedChangeListener(){
				
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {

			debug2("","hit?");
			
			// Flips made while the button is disabled re-enter here and stop, so the reverts below
			// do not recurse.
			if(!button.isEnabled()) return;

			switch(button.getId()) {
			case R.id.btnActionPlay:

				// Checking scrolls the current fragment, the comment list and the page fragment to
				// the top before any state check.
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

				// Only the comment-list view (5) accepts the toggle; in any other view the button
				// goes back to its previous state.
				if(viewMode!=PlayerActivity.VIEW_MODE_COMMENT_LIST){
					button.setEnabled(false);
					debug2("","setChecked(false)21");
					button.setChecked(!isChecked);
					button.setEnabled(true);
					return;
				}
				
				if(isChecked==true){
					debug2("","hit?3 = " + liveCommentMode + "," + liveCommentMode);
					// Comment modes 3, 6 and 5 can start. In any other mode, such as 4 while
					// already playing, the button is reset to unchecked. If btnCommentBtnCheck was
					// already true the method stops there; otherwise it continues and starts
					// playing anyway.
					if(liveCommentMode!=VIEW_MODE_ANSWERS_COMMENT && liveCommentMode!=VIEW_MODE_QUESTIONS && liveCommentMode!=VIEW_MODE_COMMENT_LIST){
						debug2("","hit?4");
						button.setEnabled(false);
						debug2("","setChecked(false)7");
						button.setChecked(false);
						button.setEnabled(true);
						if(btnCommentBtnCheck) return;
					}
					// Recorded so that onCreateOptionsMenu2 and onWindowFocusChanged restore the
					// comment toggle as playing.
					btnCommentBtnCheck = true;
					// Restarts both comment timers and sets comment mode 4, but only when
					// commentQueue holds at least one comment.
					playCommentPlayer();
	        	}else{
	        		// Pausing only turns comment mode 4 into 5; the comment timers keep ticking
	        		// and return early while the mode is not 4.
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
	/**
	 * Countdown shared by the scroll ticks, livePlayerTimerTask and onWindowFocusChanged. While it
	 * is above zero the tick that sees it decrements it and skips its step, which spaces out the
	 * cards.
	 */
	int scrollViewCheckWait = 0;
	/**
	 * Extra hold for the play tick only: 5 when the fragment reports a scroll check, 2 after a
	 * scroll-driven card, 1 when a comment list opens. Each play tick with it above zero
	 * decrements it and returns.
	 */
	int scrollViewCheckWait_Main = 0;
	/**
	 * The last pull reading from getScrollViewY2. A scroll tick acts only when the reading is
	 * negative and lower than the previous one, that is, when the list is pulled further past its
	 * top.
	 */
	int oldScrollY = 0;
	// BACKボタンの連打潰し用
	long tapTime = 0;
			
	/**
	 * Adds a PlayerFragment for the given layout above the current view and records the matching
	 * viewMode and fragment references. The viewMode is chosen first, because the choice of which
	 * reference to update depends on it.
	 */
	public void openFragment(int resId){

		debug("openFragment 1 res=" + Integer.toString(resId, 16));
		
		debug2("","openFragment...");

		debug2("","opne checkCount =" + commentQueueCount);

		// The card type decides whether a type 2 answers screen is kept separately in
		// currentFragment2.
		int cardType = GetCardType();

		// open後のviewModeを判定
		FragmentManager fragmentManager = getSupportFragmentManager();
		// viewMode is derived from the layout id. For the big-icon and answers layouts it also
		// depends on the previous mode: opened from the comment list (5) they become 3, otherwise
		// 2.
		if(resId==R.layout.fragment_player_multi){
			viewMode = PlayerActivity.VIEW_MODE_MULTI_GRAPH;
		}else if(resId==R.layout.fragment_player_aggregated){
			viewMode = PlayerActivity.VIEW_MODE_AGGREGATED;
		}else if(resId==R.layout.fragment_player_big_icon){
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
			// Opening a comment list resets comment mode to 3, which startCommentPlayer treats as
			// "load the queue from the filter".
			liveCommentMode = PlayerActivity.VIEW_MODE_ANSWERS_COMMENT;
			viewMode   = PlayerActivity.VIEW_MODE_COMMENT_LIST;
		}else if(resId==R.layout.fragment_player_questions){
			viewMode = PlayerActivity.VIEW_MODE_QUESTIONS;
		}else{
			viewMode = PlayerActivity.VIEW_MODE_PLAYER;
		}
		
		// The transaction tag is "tag" plus the layout id in hexadecimal.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		String res = Integer.toString(resId, 16);
		// A multi graph replaces currentFragment.
		if(viewMode == PlayerActivity.VIEW_MODE_MULTI_GRAPH){
			currentFragment = new PlayerFragment(resId);
			transaction.add(R.id.wrapper, currentFragment, "tag"+res);
		}else{
			// A type 2 answers screen opened from the comment list goes into currentFragment2, so
			// currentFragment keeps pointing at the list underneath it.
			if(cardType==2 && viewMode == PlayerActivity.VIEW_MODE_ANSWERS_COMMENT){
				currentFragment2 = new PlayerFragment(resId);
				transaction.add(R.id.wrapper, currentFragment2, "tag"+res);
			}else{
				if(viewMode == PlayerActivity.VIEW_MODE_COMMENT_LIST){

					// The secondary display flags start empty for each new list.
					dispViewFlagsSUB.clear();

					debug("openFragment  comment_list res=" + res);
					debug2("","CHECK openFragment1");

					// The last filter entry decides which list reference is stored. A missing or
					// empty filter leaves it at "" and so counts as a normal list.
					String EntryAnswer = "";
					try {
						if (SharedData.mEntryAnswer != null) {
							EntryAnswer = SharedData.mEntryAnswer.getString(SharedData.mEntryAnswer.length() - 1);
							debug2("","EntryAnswer " + EntryAnswer);
						}
					} catch (Exception e3) {

					}

					// "star" as the last entry makes this the star list; the normal list reference
					// is left alone so popFragment can return to it.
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
		// The entry is added to the back stack so that the pop methods can remove it with
		// popBackStack.
		transaction.addToBackStack(null);
		transaction.commit();

	}

	Boolean toggleButtonFlag = false;	// PlayButtonが表示状態か非表示状態かを判定するためのフラグ
	
	/**
	 * Decoded once by readGraphIcon, in the same order as the matching file_NumSelectTBL arrays.
	 * The getIconImage methods return null for a negative index, and the arrays have 16 slots.
	 */
	Bitmap[] bitmapNumSelectTBL  = new Bitmap[16];
	Bitmap[] bitmapNumSelectTBL2 = new Bitmap[16];
	Bitmap[] bitmapNumSelectTBL_s = new Bitmap[16];



	/**
	 * Sixteen drawable ids in order; readGraphIcon decodes entry k into bitmapNumSelectTBL[k].
	 */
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
	/**
	 * Second set of the same 16 positions, decoded into bitmapNumSelectTBL2 and returned by
	 * getIconImage2.
	 */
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
	/**
	 * Small set of the same 16 positions, decoded into bitmapNumSelectTBL_s and returned by
	 * getIconImageS.
	 */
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


	// このカードは無料だと1アカウントあたり何件まで投稿できるか
	int freeMaxPosts = 0;
	/**
	 * Counts user messages that passed the expiry, trial and 1000-entry filters, including those
	 * refused at the free limit. checkGoRespon_LimitCount2 and the limited display total read it.
	 */
	int userQueueCount = 0;
	/**
	 * Counts every user message, replayed cache messages and filtered ones included. onConnect
	 * sends this count plus one as "from" in the handshake.
	 */
	int userQueueCount_socket = 0;

	/**
	 * Keeps the free-limit dialog to a single showing per activity.
	 */
	boolean mPayMemberDialogF = false;

    /**
     * Turns the error code held in mode into a dialog; pressing OK finishes the activity through
     * onMyDialog2Succeeded.
     */
    public void setShutdownDialog() {

        int id;
        int message;

        // For example, mode 97 after a socket error shows the connection error. Any code not
        // listed, such as 99, gets the general player error.
        if		(mode == 98) {

            id = R.string.player_reject_error_title;
            message = R.string.player_reject_error;

        } else if (mode == 97) {

            id = R.string.player_connection_error_title;
            message = R.string.player_connection_error;

        } else if (mode == 96) {

            id = R.string.dialog_msg_account_lock_player_error_title;
            message = R.string.dialog_msg_account_lock_player_error;

        } else if (mode == 95) {

            id = R.string.dialog_msg_lock_player_temporary_title;
            message = R.string.dialog_msg_lock_player_temporary;

        } else if (mode == 94) {

            id = R.string.dialog_msg_lock_player_permanent_title;
            message = R.string.dialog_msg_lock_player_permanent;

        } else {

            id = R.string.player_error_title;
            message = R.string.player_error;
        }


        // showDialog returns false only when building the dialog threw. The flag set below makes
        // onResume try again.
        if(!showDialog(this, getText(id).toString(),
                getText(message).toString(), "OK", null,
                ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLAYER_DISCONNECT) ) {

            mShutdownDialogF = true;

        } else {

            mShutdownDialogF = false;

        }

    }

    /**
     * Back handling for drill-down views. Depending on the view being left it removes the filter
     * entries that view added, drops the newest stack entry, chooses the next viewMode and
     * fragment, resumes play that the drill-down paused, and finally pops the fragment back stack.
     */
    @SuppressWarnings("deprecation")
    public void popFragment(){
        Log.d("", "popFragment()....!!! *****");
        // Any answers screen kept separately is forgotten before the pop.
        currentFragment2 = null;
        if(SharedData.mEntryAnswer != null)debug("popFragment stack=" + SharedData.mEntryAnswer.length());
        debug2("", "******************POP viewMOde="  + viewMode +",mode=" + mode);
        debug2("", "pop checkCount =" + commentQueueCount);
        // qName receives the last filter entry, and "star" marks a star list.
        String qName = "";
        int questionType = GetCardType();
        // set when leaving the comment list, so the graph area is closed after the pop
        boolean mFix = false;
        // Aggregated (1), comment list (5), answers (2) and multi graph (7) share this branch.
        if (viewMode == 1
                || viewMode == 5
                || viewMode == 2
                || viewMode == 7) {
            // A failed read, for example on an empty filter, leaves qName empty, which is handled
            // as a normal list.
            if (SharedData.mEntryAnswer != null) {
                debug2("", "EntryAnswer1");
                try {
                    qName = SharedData.mEntryAnswer.getString((SharedData.mEntryAnswer.length()-1));
                    debug2("", "EntryAnswer " + qName );
                } catch (Exception e) {
                    qName = "";
                }
            } else {
                qName = "";
            }

            boolean f = false;
            // Leaving a star list removes just the "star" entry. If entries remain, the comment
            // counts saved by openStarCommentList are put back and the backup is reset to -1. For
            // example, ["q1","star"] becomes ["q1"], but ["star"] becomes [] and is then treated
            // like a normal pop.
            if (qName.equals("star")) {
                f = true;

                debug2("", "EntryAnswer2 " + SharedData.mEntryAnswer.length());
                if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0) {
                    SharedData.mEntryAnswer = ResponUtil.removeJsonArray(SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
                    if (SharedData.mEntryAnswer.length() >= 1) {
                        commentQueueCountBase = getAggregationTotal();
                        commentQueueCount = commentQueueCountSTAR_BK;
                        commentQueueCountSTAR_BK = -1;
                        refreshEntryCount();
                    } else {
                        f = false;
                    }
                } else {
                    f = false;
                }
                debug2("", "EntryAnswer2b " + SharedData.mEntryAnswer.length());
            } else {
                debug2("", "EntryAnswer3");
                if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0)
                    SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                            (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
                if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0)
                    SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                            (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
            }

            debug2("", "check3 stack="+getStackCount());
            // The newest stack entry goes with the view, for refreshEntryCount's sum lookups.
            if (getStackCount() > 0)
                removeStack(getStackCount() - 1);
            debug("POP debug viewmode=" + viewMode + " mode="+ mode);

            // Comments that were playing in the list are paused when the list is left.
            if (viewMode == 5 && liveCommentMode == 4) {
                debug2("", "go pauseCommentPlayer ");
                pauseCommentPlayer();
            }

            // viewMode の切り替え
            if (questionType != 2
                    && (SharedData.mEntryAnswer != null) && SharedData.mEntryAnswer.length() > 0) {
                // Filter entries remain and the card is not type 2: the user stays in the
                // drill-down. From a star list the normal list becomes current again; from a
                // normal list the view goes back to the aggregated graph.
                debug2("", "viewMode=COMMENT_LIST2?");

                if (f) {
                    currentFragment = commentListFragment;

                } else {

                    if (viewMode == 5) {
                        viewMode = 1;
                    }

                }
                // Menu rebuilds are posted so they run after this method and the back-stack pop.
                mHandler.post(new Runnable() {

                    public void run() {
                        invalidateOptionsMenu();
                    }

                });
            } else {
                // Nothing left to drill back into: the player view returns unless a star list was
                // just left.
                debug2("", "viewMode=COMMENT_LIST1?" + viewMode +"," + mode);
                boolean first = false;
                if (!f) {
                    // Leaving a comment list marks isBackCommentList for the next bar build, and
                    // sets mFix so the graph area is closed after the pop.
                    if (viewMode == 5) {
                        isBackCommentList = true;
                        mFix = true;
                    }

                    // Leaving the aggregated graph is handled as the first drill-down level, the
                    // one whose opening paused the player.
                    if (viewMode == 1) {
                        first = true;
                    }

                    viewMode = 0;
                }

                // At the first level, play resumes only if opening the drill-down paused it.
                // pausePlayerFlag2 is cleared so the next drill-down records the pause again.
                if (first) {
                    if (pausePlayerFlag) {

                        pausePlayerFlag2 = false;

                        // Types 3, 4 and 6 resume by checking the play toggle. Other types only
                        // rebuild the bar, and the bar rebuild restarts the timers when mode is 5
                        // or 6 in the player view.
                        if(questionType == 3
                                || questionType == 6
                                || questionType == 4)
                        {
                            ToggleButton btn = (ToggleButton) bottomActionBarView
                                    .findViewById(R.id.btnActionPlay);
                            if (btn != null) {
                                btn.setChecked(true);
                                ToggleButton_OnCheckedChangeListener();
                            }

                        } else {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    invalidateOptionsMenu();
                                }
                            });
                        }

                    } else {

                        // Play was not running before: only types other than 3, 4 and 6 rebuild
                        // the bar.
                        if(questionType != 3
                                && questionType != 6
                                && questionType != 4)
                        {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    invalidateOptionsMenu();
                                }
                            });
                        }
                    }

                } else {
                    // Deeper levels resume play if the player is paused in either state, 5 or 6.
                    if (mode == 6
                            || mode == 5) {


                        if(questionType == 3
                                || questionType == 6
                                || questionType == 4)
                        {
                            ToggleButton btn = (ToggleButton) bottomActionBarView
                                    .findViewById(R.id.btnActionPlay);
                            if (btn != null) {
                                btn.setChecked(true);
                                ToggleButton_OnCheckedChangeListener();
                            }

                        } else {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    invalidateOptionsMenu();
                                }
                            });
                        }
                    }
                }
            }

        } else if (viewMode == 4) {

            // The refine view added a single answer entry, so only one entry is removed.
            if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0) {
                debug2("", "check2 kesu?");
                SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                        (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
            }
            debug2("", "check2");

            // With entries left (and not type 2) the aggregated graph returns; otherwise the
            // player does, and its bar is rebuilt only if it is paused.
            if (questionType != 2
                    && (SharedData.mEntryAnswer != null) && SharedData.mEntryAnswer.length() > 0) {
                viewMode = 1;
                mHandler.post(new Runnable() {

                    public void run() {
                        invalidateOptionsMenu();
                    }

                });
            } else {
                viewMode = 0;
                if (mode == 6
                        || mode == 5) {
                    mHandler.post(new Runnable() {

                        public void run() {
                            invalidateOptionsMenu();
                        }

                    });
                }
            }

        } else if (viewMode == 3) {
            // An answers screen opened from the comment list returns to the list. The last entry
            // left after removing the choice decides between the star list and the normal list.
            boolean star = false;
            if ((SharedData.mEntryAnswer != null)
                    && SharedData.mEntryAnswer.length() > 0) {
                // Only the choice is removed. On an empty result the read below throws and qName
                // falls back to "".
                SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                        (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
                debug2("", "check1" + SharedData.mEntryAnswer.length());
                if (SharedData.mEntryAnswer != null) {
                    try {
                        qName = SharedData.mEntryAnswer.getString((SharedData.mEntryAnswer.length()-1));
                        debug2("", "qName=" + qName);
                    } catch (Exception e) {
                        qName = "";
                    }
                } else {
                    qName = "";
                }
                star = qName.equals("star");
            }

            if (star) {
                currentFragment = commentListFragmentSTAR;
            } else {
                currentFragment = commentListFragment;
            }

            // The list view is restored without touching the stack or the players.
            viewMode = 5;
            mHandler.post(new Runnable() {

                public void run() {
                    invalidateOptionsMenu();
                }

            });

        } else if (viewMode == 6) {
            // The questions view returns to the player. Play resumes only for type 2 or when the
            // pager is already on an answer page, and only if the drill-down paused it.
            debug2("", "check10");
            viewMode = 0;

            if (questionType == 2 || PG.getCurrentItem() >= 1) {
                debug2("", "  chk10-1");
                if (mode == 6
                        || mode == 5) {
                    debug2("", "  chk10-2");
                    if (pausePlayerFlag) {
                        pausePlayerFlag2 = false;
                        debug2("", "  chk10-3?" + pausePlayerFlag);
                        mode = 4;
                        ToggleButton btn = (ToggleButton) bottomActionBarView
                                .findViewById(R.id.btnActionPlay);
                        if (btn != null) {
                            debug2("", "  chk10-4");
                            // mode is set to 3 before the toggle is checked, so
                            // PlayerToggleListener sees a mode it accepts and restarts the timers;
                            // viewMode is already 0. If the toggle was already checked no listener
                            // runs, and mode ends as 4 either way.
                            mode = 3;
                            btn.setChecked(true);
                            ToggleButton_OnCheckedChangeListener();
                            mode = 4;
                            debug2("", "  chk10-5");
                        }
                    }
                }
            }

        } else {

            // Any other view returns to the player and resumes a paused player through the toggle.
            debug2("", "check11");
            viewMode = 0;

            if(mode == 6
                    || mode == 5) {

                ToggleButton btn = (ToggleButton) bottomActionBarView
                        .findViewById(R.id.btnActionPlay);
                if (btn != null) {
                    btn.setChecked(true);
                    ToggleButton_OnCheckedChangeListener();
                }
            }

        }
        
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack only schedules the pop, so the back-stack count and the fragment list read
        // below still include the entry being removed.
        fm.popBackStack();

        if(questionType == 3
                || questionType == 6
                || questionType == 4)
        {

            try {

                // For types 3, 4 and 6 the fragment at index getBackStackEntryCount() in
                // getFragments() gets its onResume called and becomes current. Any failure (index
                // out of range, wrong class) is logged and currentFragment keeps its earlier
                // value.
                Fragment fragment = (Fragment)fm.getFragments().get(fm.getBackStackEntryCount());
                fragment.onResume();

                currentFragment = (PlayerFragment)fragment;

            } catch(Exception e) {
                Log.d("", "error!");
            }

        } else if(questionType == 2) {

            try {
                // Type 2 uses the index one lower. The comment list (5) keeps its reference, and
                // after leaving a list the graph area is closed on the next handler turn.
                Fragment fragment = (Fragment)fm.getFragments().get(fm.getBackStackEntryCount()-1);
                fragment.onResume();
                if(viewMode != 5) {

                    currentFragment = (PlayerFragment)fragment;
                    if(mFix) {

                        mHandler.post(new Runnable() {

                            public void run() {
                                currentFragment.closeGraphArea();
                            }

                        });
                    }
                }


            } catch(Exception e) {
                Log.d("", "error!");
            }

        }

        if(SharedData.mEntryAnswer != null)debug("popFragment end  stack=" + SharedData.mEntryAnswer.length());

    }

    /**
     * Same steps as popFragment except that the multi graph (7) is not in the first group. It
     * falls through to the last branch, which returns to the player and resumes a paused player
     * without touching the filter or the stack.
     */
    @SuppressWarnings("deprecation")
    public void popFragment3(){
        Log.d("", "popFragment....!!!");

        currentFragment2 = null;

        if(SharedData.mEntryAnswer != null)debug("popFragment stack=" + SharedData.mEntryAnswer.length());
        debug2("", "******************POP viewMOde="  + viewMode +",mode=" + mode);
        debug2("", "pop checkCount =" + commentQueueCount);
        String qName = "";
        int questionType = GetCardType();
        // set when leaving the comment list, so the graph area is closed after the pop
        boolean mFix = false;
        if (viewMode == 1 || viewMode == 5
                || viewMode == 2) {

            if (SharedData.mEntryAnswer != null) {
                debug2("", "EntryAnswer1");
                try {
                    qName = SharedData.mEntryAnswer.getString((SharedData.mEntryAnswer.length()-1));
                    debug2("", "EntryAnswer " + qName );
                } catch (Exception e) {
                    qName = "";
                }
            } else {
                qName = "";
            }

            boolean f = false;
            if (qName.equals("star")) {
                f = true;

                debug2("", "EntryAnswer2 " + SharedData.mEntryAnswer.length());
                if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0) {
                    SharedData.mEntryAnswer = ResponUtil.removeJsonArray(SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
                    if (SharedData.mEntryAnswer.length() >= 1) {
                        commentQueueCountBase = getAggregationTotal();
                        commentQueueCount = commentQueueCountSTAR_BK;
                        commentQueueCountSTAR_BK = -1;
                        refreshEntryCount();
                    } else {
                        f = false;
                    }
                } else {
                    f = false;
                }
                debug2("", "EntryAnswer2b " + SharedData.mEntryAnswer.length());
            } else {
                debug2("", "EntryAnswer3");
                if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0)
                    SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                            (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
                if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0)
                    SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                            (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);

            }

            debug2("", "check3 stack="+getStackCount());
            if (getStackCount() > 0)
                removeStack(getStackCount() - 1);
            debug("POP debug viewmode=" + viewMode + " mode="+ mode);

            if (viewMode == 5 && liveCommentMode == 4) {
                debug2("", "go pauseCommentPlayer ");
                pauseCommentPlayer();
            }

            // viewMode の切り替え
            if (questionType != 2
                    && (SharedData.mEntryAnswer != null) && SharedData.mEntryAnswer.length() > 0) {
                debug2("", "viewMode=COMMENT_LIST2?");

                if (f) {
                    currentFragment = commentListFragment;

                } else {

                    if (viewMode == 5) {
                        viewMode = 1;
                    }

                }
                mHandler.post(new Runnable() {

                    public void run() {
                        invalidateOptionsMenu();
                    }

                });
            } else {
                debug2("", "viewMode=COMMENT_LIST1?" + viewMode +"," + mode);
                boolean first = false;
                if (!f) {
                    if (viewMode == 5) {
                        isBackCommentList = true;
                        mFix = true;
                    }

                    if (viewMode == 1) {
                        first = true;
                    }

                    viewMode = 0;
                }

                if (first) {
                    if (pausePlayerFlag) {

                        pausePlayerFlag2 = false;

                        if(questionType == 3
                                || questionType == 6
                                || questionType == 4)
                        {
                            ToggleButton btn = (ToggleButton) bottomActionBarView
                                    .findViewById(R.id.btnActionPlay);
                            if (btn != null) {
                                btn.setChecked(true);
                                ToggleButton_OnCheckedChangeListener();
                            }

                        } else {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    invalidateOptionsMenu();
                                }
                            });
                        }

                    } else {

                        if(questionType != 3
                                && questionType != 6
                                && questionType != 4)
                        {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    invalidateOptionsMenu();
                                }
                            });
                        }
                    }

                }
            }

        } else if (viewMode == 4) {

            if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0) {
                debug2("", "check2 kesu?");
                SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                        (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
            }
            debug2("", "check2");

            if (questionType != 2
                    && (SharedData.mEntryAnswer != null) && SharedData.mEntryAnswer.length() > 0) {
                viewMode = 1;
                mHandler.post(new Runnable() {

                    public void run() {
                        invalidateOptionsMenu();
                    }

                });
            } else {
                viewMode = 0;
                if (mode == 6
                        || mode == 5) {
                    mHandler.post(new Runnable() {

                        public void run() {
                            invalidateOptionsMenu();
                        }

                    });
                }
            }

        } else if (viewMode == 3) {
            boolean star = false;
            if ((SharedData.mEntryAnswer != null)
                    && SharedData.mEntryAnswer.length() > 0) {
                SharedData.mEntryAnswer = ResponUtil.removeJsonArray
                        (SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
                debug2("", "check1" + SharedData.mEntryAnswer.length());
                if (SharedData.mEntryAnswer != null) {
                    try {
                        qName = SharedData.mEntryAnswer.getString((SharedData.mEntryAnswer.length()-1));
                        debug2("", "qName=" + qName);
                    } catch (Exception e) {
                        qName = "";
                    }
                } else {
                    qName = "";
                }
                star = qName.equals("star");
            }

            if (star) {
                currentFragment = commentListFragmentSTAR;
            } else {
                currentFragment = commentListFragment;
            }

            viewMode = 5;
            mHandler.post(new Runnable() {

                public void run() {
                    invalidateOptionsMenu();
                }

            });

        } else if (viewMode == 6) {
            debug2("", "check10");
            viewMode = 0;

            if (questionType == 2 || PG.getCurrentItem() >= 1) {
                debug2("", "  chk10-1");
                if (mode == 6
                        || mode == 5) {
                    debug2("", "  chk10-2");
                    if (pausePlayerFlag) {
                        pausePlayerFlag2 = false;
                        debug2("", "  chk10-3?" + pausePlayerFlag);
                        mode = 4;
                        ToggleButton btn = (ToggleButton) bottomActionBarView
                                .findViewById(R.id.btnActionPlay);
                        if (btn != null) {
                            debug2("", "  chk10-4");
                            mode = 3;
                            btn.setChecked(true);
                            ToggleButton_OnCheckedChangeListener();
                            mode = 4;
                            debug2("", "  chk10-5");
                        }
                    }
                }
            }

        } else {

            debug2("", "check11");
            viewMode = 0;

            if(mode == 6
                    || mode == 5) {

                ToggleButton btn = (ToggleButton) bottomActionBarView
                        .findViewById(R.id.btnActionPlay);
                if (btn != null) {
                    btn.setChecked(true);
                    ToggleButton_OnCheckedChangeListener();
                }
            }

        }


        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();

        if(questionType == 3
                || questionType == 6
                || questionType == 4)
        {

            try {

                Fragment fragment = (Fragment)fm.getFragments().get(fm.getBackStackEntryCount());
                fragment.onResume();

                currentFragment = (PlayerFragment)fragment;

            } catch(Exception e) {
                Log.d("", "error!");
            }

        } else if(questionType == 2) {

            try {
                Fragment fragment = (Fragment)fm.getFragments().get(fm.getBackStackEntryCount()-1);
                fragment.onResume();
                if(viewMode != 5) {

                    currentFragment = (PlayerFragment)fragment;
                    if(mFix) {

                        mHandler.post(new Runnable() {

                            public void run() {
                                currentFragment.closeGraphArea();
                            }

                        });
                    }
                }


            } catch(Exception e) {
                Log.d("", "error!");
            }

        }

        if(SharedData.mEntryAnswer != null)debug("popFragment end  stack=" + SharedData.mEntryAnswer.length());
    }

	//************************************************************************************************
	//* DATA
	//************************************************************************************************
	private class FixedSpeedScroller extends Scroller {
	    /**
	     * Every page scroll lasts 500 ms, whatever duration the pager asks for. onCreate installs
	     * this scroller into the pager's private field through reflection.
	     */
	    private static final int mDuration = 500;
	    public FixedSpeedScroller(Context context) {
	        super(context);
	    }
		public FixedSpeedScroller(Context context, Interpolator interpolator) {
	        super(context, interpolator);
	    }
		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
	        // Ignore received duration, use fixed one instead
	        super.startScroll(startX, startY, dx, dy, mDuration);
	    }
		@Override
	    public void startScroll(int startX, int startY, int dx, int dy) {
	        // Ignore received duration, use fixed one instead
	        super.startScroll(startX, startY, dx, dy, mDuration);
	    }
	}
	//************************************************************************************************
	//* PRIVATE DATA
	//************************************************************************************************
	
	public void popFragment2(){
		Log.d("","popFragment2....!!!");
		currentFragment2 = null;
		if(SharedData.mEntryAnswer != null){
			debug("popFragment2 stack="+SharedData.mEntryAnswer.length());
		}
		// Same unwinding as popFragment without the star-list handling. The first group always
		// removes up to two entries, the answers view always returns to the normal list, and the
		// questions view resumes without looking at pausePlayerFlag.
		int cardType = GetCardType();
		boolean backflg = false;
		if(this.viewMode == 1 || this.viewMode == 5 || this.viewMode == 2 ){	//スタックのPOP処理
			if(SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0){
				SharedData.mEntryAnswer = ResponUtil.removeJsonArray(SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
			}
			if(SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0){
				SharedData.mEntryAnswer = ResponUtil.removeJsonArray(SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
			}
			
			
			debug2("","check3");
			if(getStackCount() > 0){
				removeStack(getStackCount() - 1);
			}
			debug("POP debug viewmode="+this.viewMode+" mode="+this.mode);
			if(this.viewMode == 5 && liveCommentMode == 4){
				pauseCommentPlayer();
			}
			debug2("","CHECK popFragment!");
			//一覧viewからコメントAreaを表示していた場合
			if(cardType != 2 && SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0 ){//問題が届いているときは問題画面へ戻す
				// Leaving a list while filter entries remain goes back to the aggregated graph.
				if(this.viewMode == 5){
					this.viewMode = 1;					//1＝一覧コメント -> 問題
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ACT.invalidateOptionsMenu();	//Run Thread
						
					}
				});
			}else{
				// backflg does the job of mFix in popFragment: the type 2 graph area is closed
				// after the pop.
				if(this.viewMode == 5){
					isBackCommentList = true;
					backflg = true;
				}
				this.viewMode = 0;
				if(this.mode == 6 || this.mode == 5){
					// Only types 3, 4 and 6 resume directly through the toggle; the other types
					// resume in the bar rebuild.
					if(cardType != 3 && cardType != 6 && cardType != 4){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								ACT.invalidateOptionsMenu();	//Run Thread
							}
						});
					}else{
						ToggleButton  tgglPlay = (ToggleButton)bottomActionBarView.findViewById(R.id.btnActionPlay);
						if(tgglPlay != null){
							tgglPlay.setChecked(true);
							ToggleButton_OnCheckedChangeListener();
						}
					}
				}
			}
		}else if(this.viewMode == 4){
			//一覧コメントのコメントAreaで通常コメントを選んで、授業一覧の通常コメント -> 問題を選んだ場合
			if(SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0){
				SharedData.mEntryAnswer = ResponUtil.removeJsonArray(SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
			}
			debug2("","check2");
			if(cardType != 2 && SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0){
				this.viewMode = 1;						//1＝一覧コメント -> 問題
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ACT.invalidateOptionsMenu();	//Run Thread
						
					}
				});
			}else{
				this.viewMode = 0;
				if(this.mode == 6 || this.mode == 5){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							ACT.invalidateOptionsMenu();	//Run Thread
						}
					});
				}
			}
		}else if(this.viewMode == 3){
			//一覧コメントのコメントAreaから選んで、授業一覧の通常コメント一覧に戻す場合
			if(SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0){
				SharedData.mEntryAnswer = ResponUtil.removeJsonArray(SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
			}
			debug2("","check1");
			currentFragment = commentListFragment;			//一覧フラグメントを選択
			this.viewMode = 5;								//5=一覧コメント
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ACT.invalidateOptionsMenu();	//Run Thread
					
				}
			});
			
		}else if(this.viewMode == 6){//これを選んだ時点でtoggle fragmentへ戻す
			this.viewMode = 0;								//=問題
			if(cardType == 2 || PG.getCurrentItem() >= 1 ){
				if(this.mode == 6 || this.mode == 5){
					
					ToggleButton  tgglPlay = (ToggleButton)bottomActionBarView.findViewById(R.id.btnActionPlay);
					if(tgglPlay != null){
						tgglPlay.setChecked(true);
						ToggleButton_OnCheckedChangeListener();
					}
				}
			}
			
		}else{
			this.viewMode = 0;								//=問題
			if(this.mode == 6 || this.mode == 5){
				ToggleButton  tgglPlay = (ToggleButton)bottomActionBarView.findViewById(R.id.btnActionPlay);
				if(tgglPlay != null){
					tgglPlay.setChecked(true);
					ToggleButton_OnCheckedChangeListener();
				}
			}
		}
		//メインのスタックをPOP
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
		// Failures while picking the fragment after the pop are ignored, leaving currentFragment
		// unchanged.
		try{
			if(cardType == 3 || cardType == 6 || cardType == 4){
				Fragment fragment = (Fragment) fm.getFragments().get(fm.getBackStackEntryCount()) ;
				fragment.onResume() ;
				currentFragment = (PlayerFragment) fragment;//種別のスタックから追加
			}else if(cardType == 2){//リストが画面に出ている場合

				Fragment fragment = (Fragment) fm.getFragments().get(fm.getBackStackEntryCount()-1) ;
				fragment.onResume() ;
				if(this.viewMode != 5){
					currentFragment = (PlayerFragment) fragment;//種別のスタックから追加
					if(backflg == true){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								currentFragment.closeGraphArea();
								
							}
						});
					}
				}
			}
		}catch(Exception e1){}
		if(SharedData.mEntryAnswer != null){
			debug("popFragment end  stack="+SharedData.mEntryAnswer.length());
		}
	}
	

	/**
	 * Back from the toolbar. Repeated taps inside the guard window are ignored. The player view
	 * finishes the activity on every page, and any other view pops one level.
	 */
	public void actionBack(){
		if(checkTapTime() == true){
			return;
		}
		
		if(viewMode == 0){
			if(PG.getCurrentItem() > 0  ){
				finish();
			}else{
				finish();
			}
		}else {
			debug2("","++++++++++ player act pop9");
			popFragment();//種別のスタックから削除
		}
	}

	
	/**
	 * Total shown next to the count. It takes the larger of the server total and the number of
	 * queued answers, passes that through checkGoRespon_LimitCount2, and prefers it only when it
	 * exceeds answers_count; otherwise answers_count is used if it is positive. Example: total 12,
	 * answers_count 10, 15 queued gives 15, but with answers_count 20 it gives 20. Without
	 * aggregationData, or on any read failure, the result is 0.
	 */
	public int getAggregationTotal(){
		if(aggregationData != null){
			int total = 0;
			try {
				total = ResponUtil.getJsonIntByName(aggregationData,"total");//分子
					int answers_count = ResponUtil.getJsonIntByName(SharedData.mAttendEntity,"answers_count");
					if(userQueue != null){
						int total2 = userQueue.size();
						// Queued answers can run ahead of the server total, so the larger of the
						// two wins.
						if(total2 > total){
							total = total2;
						}	
					}
					// 利用者数の分母が選択分布の合計より小さくならないよう調整
					int total3 = checkGoRespon_LimitCount2(total,answers_count);
					if(total3 > 0){
						if(total3 > answers_count){
							return total3;	
						}
					}
					if(answers_count > 0){
						return answers_count;
					}
			} catch (Exception e) {}
		}
		return 0;
	}
	/**
	 * Counts entries that carry the "Aggregated" key, that is, answers already shown by the player
	 * or the comment list; the value of the key is not examined.
	 */
	public int getAggregationViewCount(){
		int cnt = 0;
		for(int i=0; i< userQueue.size(); i++){
			if(userQueue.get(i).has("Aggregated")){
				cnt++;
			}
		}
		return cnt;
	}
	
	public ArrayList<String> getLogQueue(){return logQueue;};
	
	/**
	 * Level 0 restarts the stack with obj as its root. Any other level inserts obj at index 1, so
	 * newer entries push older ones toward the end. Example: [A], then set(B,1) gives [A,B], then
	 * set(C,1) gives [A,C,B]. An empty stack gets obj both as root and at index 1.
	 */
	public void setStack(JSONObject obj,int level){
		debug2("","************************** stack set"+level+","+stackList.size()+","+obj+",");    				/// DEBUG LOG
		if(level == 0){
			stackList.clear();
			stackList.add(obj);
		}else{
			if(stackList.size() >= 1 ){
				stackList.add(1,obj);
			}else{
				stackList.clear();
				stackList.add(obj);
				stackList.add(1,obj);
			}
		}
	}
	/**
	 * Returns null outside the range instead of throwing; refreshEntryCount reads "sum" and
	 * "sum_all" from level 0 or 1.
	 */
	public JSONObject getStack(int level){
		if(level >= 0 && level < stackList.size())
			return stackList.get(level);
		else return null;
	}
	public int getStackCount(){
		return stackList.size();
	}
	/**
	 * removeStack(getStackCount() - 1) in the pop methods drops the last element; an index outside
	 * the range is ignored.
	 */
	public void removeStack(int level){
		debug2("","************************** stack remove "+level);    				/// DEBUG LOG
		if(level >= 0 && level < stackList.size())
			stackList.remove(level);
	}
	public void removeStackAll(){
		debug2("","************************** stack clear");    				/// DEBUG LOG
		stackList.clear();
	}
	
	/**
	 * Sets up a single player session. It demotes some card layouts to type 2, builds the pager
	 * with a fixed-speed scroller, clears every per-session queue, starts the card fetch that
	 * leads to the socket, and prepares the message cache.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A second player finishes at once. mDuplicatePlayer makes onDestroy skip the teardown, so
		// the running player's shared state is left intact.
		if(SharedData.mPlayerStart == true){mDuplicatePlayer = true; finish(); return;}
		// This flag stays true for the whole player session.
		SharedData.mPlayerStart = true;
		try{
			// If the user id cannot be read, the exception is swallowed and mWelvatroUserId2 keeps
			// its old value.
			SharedData.mWelvatroUserId2 = "" +SharedData.mWelvatroUserId.toLowerCase();
			Log.d("","player userID = "+SharedData.mWelvatroUserId2+"/"+SharedData.mWelvatroUserId);
		}catch(Exception e){
		}
		
		debug2("","ページサクセイ");
		// Per-session counters and one-shot flags start fresh for every player.
		SharedData.mPlayerMoveCount = 0;
		LivePlayer1stAnimeF = false;
		startPlayerSkipF = false;
		
		//**********************************************************
		//* TAB COMMENT
		//**********************************************************
		mMyCardType = ResponUtil.getCardTypeNumber(ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "attend_number"));
		// For types 3, 4 and 6 the questions are inspected. Without a checkbox question, some
		// layouts are played as type 2, and the EX value records which layout matched.
		mMyCardTypeEX = 0;
		if(mMyCardType == 3 || mMyCardType == 6 || mMyCardType == 4){
			//EXCARD
			try {
				JSONObject questions = SharedData.mAttendEntity.getJSONObject("questions");
					if(questions != null){
				        int chkF = 0;//bit0=q1,bit1=q2,
				
				        // Two questions: bit 0 is set when q1 has choices, bit 1 when q2 has none.
				        // Example: q1 {"choice":[...]} and q2 {} give 3, so the card becomes type
				        // 2 with EX 1.
				        if(questions.names().length() == 2){
				        	JSONObject attendAnswer = questions.getJSONObject("q1");//q1
				        	if(attendAnswer != null){
				        		debug2("",""+attendAnswer+",q1");
					        	if(attendAnswer.has("choice") == true){//choiceキーがあれば画像コメ
					        		chkF |= 0x1;
					        	}//else画像のみ
					        }
				        	JSONObject attendAnswer2 = questions.getJSONObject("q2");//q2
				        	if(attendAnswer2 != null){
				        		debug2("",""+attendAnswer2+",q2");
				        		if(attendAnswer2.has("choice") == true){//choiceキーがあれば画像コメ -> Invert処理
				        	
				        		}else{//else画像のみ
				        			chkF |= 0x2;
				        		}
				        	}
				        	debug2("","chkF = "+chkF+","+questions.names().length());
				        	if(chkF == 3 && getCardTypeEX_T3() == 0){
				        		mMyCardType = 2;//その他問題に強制変換
				        		mMyCardTypeEX = 1;
				        	}
				        }
				        // One question: bit 0 is always set, and bit 1 is set when q1 has no
				        // choice or a null choice, which then gives type 2 with EX 2.
				        if(questions.names().length() == 1){
				        	chkF |= 0x1;
				        	JSONObject attendAnswer = questions.getJSONObject("q1");//q1
				        	if(attendAnswer != null){
				        		debug2("",""+attendAnswer);
					        	if(attendAnswer.has("choice") == false || attendAnswer.isNull("choice") == true){
					        		chkF |= 0x2;
					        	}
					        }
				        	debug2("","chkF = "+chkF+","+questions.names().length());
				        	if(chkF == 3 && getCardTypeEX_T3() == 0){
				        		mMyCardType = 2;//その他問題に強制変換
				        		mMyCardTypeEX = 2;
				        	}
				        }
					} 
			} catch (Exception e) {}
		}
		// Cards still of type 3, 4 or 6 that contain a checkbox question need the number icons.
		if(mMyCardType == 3 || mMyCardType == 6 || mMyCardType == 4){
			if(getCardTypeEX_T3() == 1){ 
				readGraphIcon();
			}
		}
		
		Intent intent = getIntent();
		if( intent != null ) {
			enableAdminPlayer = intent.getBooleanExtra("AdminPlayer", false);
		}
		// Timers and mode are reset before any listener can run.
		mode = 0;
		livePlayerTimer = null;
		liveScrollViewTimer = null;
		mHandler = new Handler();
		APP = (ResponApp)getApplication();
		ACT = this;
		// Views are looked up only after this layout is set.
		setContentView(R.layout.activity_pager);


		//************************************************************************************************
		// Pager
		//************************************************************************************************
		PG = (ViewPager)findViewById(R.id.pager);
		// The adapter needs the card type before it is attached, because that type decides which
		// pages it creates.
		PG_ADP = new FragmentPagerAdapter(getSupportFragmentManager());
		debug2("","cardType = "+PG_ADP.cardType);
		PG_ADP.cardType = GetCardType();
		PG.setAdapter(PG_ADP);
		// Selecting page 1 checks the play toggle and starts play through its listener; any other
		// page unchecks it and pauses. The backlog is marked as seen first (once per activity).
		ViewPager.SimpleOnPageChangeListener  pcl = new ViewPager.SimpleOnPageChangeListener() {
			@Override
            public void onPageSelected(final int position) {
				debug("PageView OnPageChange pg="+position + " mode="+mode);
				debug2("","ページ切り替え");
				//********************************************
				//T2でpageが変わるときにkeyboard/mode解除
				//********************************************
				startPlayerSkipComment();
				
				debug2("","setChecked3");
				if(position == 1 ){
					ToggleButton  tgglPlay = (ToggleButton)bottomActionBarView.findViewById(R.id.btnActionPlay);
					debug("PageView OnPageChange DEB1");
					if(tgglPlay != null){
						if(!tgglPlay.isChecked()){
							debug("PageView OnPageChange DEB2");
							tgglPlay.setEnabled(true);
							tgglPlay.setChecked(true);
							
							ToggleButton_OnCheckedChangeListener();
							
						}
					}
					
				}else{
					debug("PageView OnPageChange DEB3");
					ToggleButton  tgglPlay = (ToggleButton)bottomActionBarView.findViewById(R.id.btnActionPlay);
					if(tgglPlay != null){
						if(tgglPlay.isChecked()){
							debug("PageView OnPageChange DEB4");
							debug2("","setChecked(false)1");
							tgglPlay.setEnabled(true);
							tgglPlay.setChecked(false);
							
							ToggleButton_OnCheckedChangeListener();
							
						}
					}
				}
            }
        };
		PG.addOnPageChangeListener(pcl);
		
		// Replaces the pager's private mScroller field with the 500 ms decelerating scroller. If
		// the field cannot be set, the pager keeps its default scrolling.
		try{
			
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			Interpolator sInterpolator = new DecelerateInterpolator();
			FixedSpeedScroller scroller = new FixedSpeedScroller(ACT,sInterpolator);
			mScroller.set(PG, scroller);
		    
		}catch (Exception e){
			debug("PG error e="+e);
		}
		
		// All per-session data is cleared, because an earlier player's values could remain in
		// these fields otherwise.
		mCardId = null;
		mSecretKey = null;
		logQueue.clear();
		userQueue.clear();
		aggregatedMap.clear();
		commentQueue.clear();
		starQueue.clear();
		forbiddenMap.clear();
		aggregationData = null;
		mMyStarsTotal = 0;
		mMyStarsGrant = 0;
		//**********************************************************************
		//* 初期設定
		//**********************************************************************
		PlayerButtonArrowView  pba = (PlayerButtonArrowView) findViewById(R.id.play_arrows);
		debug2("","表示消す1");
		// The start arrows stay hidden until a "section" message makes the player ready.
		if(pba != null){
			pba.setVisibility(View.GONE);
			debug2("","表示消す2");
		}
		dispViewFlags.clear();
		
		//WebSocket
		if(SOC == null){
			// Fetches the card over HTTP; the socket connects only after that request and the card
			// log request succeed.
			startWebSocketConnection();
			debug2("", "ページサクセイ2");
		}
		
		// The cache row is chosen here, before onConnect replays the saved messages.
		initCacheTable();
	}

	/**
	 * Detaches the bottom bar. A missing toggleGroup under the action bar's root means no bar is
	 * attached, so nothing is done; otherwise the dummy container is hidden and the bar removed.
	 * Failures such as a missing custom view are ignored.
	 */
	public void removeActionBarView(){
		try{
			Log.d("","**************** ActionBarView 1");
			Log.d("","**************** ActionBarView 2");
			final View vg = ACT.getSupportActionBar().getCustomView();
			ViewGroup vg2 =  (ViewGroup) vg.getRootView();
			if(vg2 != null && vg2.findViewById(R.id.toggleGroup) == null){
				return;
			}
			final ViewGroup  vg3;
			if(vg2 != null){
				vg3 = (ViewGroup) vg2.findViewById(R.id.actionbar_bottom_dummy);
			}else{
				vg3 = null;
			}
			
			if(vg3 != null){
				vg3.setVisibility(View.GONE);
				vg3.removeView(bottomActionBarView);
			}
		}catch(Exception e){
		}
	}
	/**
	 * Attaches bottomActionBarView to the dummy container under the action bar's root. A
	 * toggleGroup already present means a bar is attached, so no second copy is added.
	 */
	public void setActionBarView(View actionView){
		try{
			Log.d("","**************** ActionBarView 1");
			Log.d("","**************** ActionBarView 2");
			final View vg = ACT.getSupportActionBar().getCustomView();
			ViewGroup vg2 =  (ViewGroup) vg.getRootView();
			if(vg2 != null && vg2.findViewById(R.id.toggleGroup) != null){
				return;
			}
			Log.d("","**************** ActionBarView 3");
			final ViewGroup  vg3;
			if(vg2 != null){
				vg3 = (ViewGroup) vg2.findViewById(R.id.actionbar_bottom_dummy);
			}else{
				vg3 = null;
			}
			
			if(vg3 != null){
				vg3.setVisibility(View.VISIBLE);
				Log.d("","**************** ActionBarView 4");
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.BOTTOM;
				params.setMargins(0,0,0,0);
				
				vg3.addView(bottomActionBarView);
			}
			
			
			
		}catch(Exception e){
		}
	}
	/**
	 * Every invalidateOptionsMenu ends up here, so the bottom bar is rebuilt through
	 * onCreateOptionsMenu2 each time the menu is recreated. The layout item is kept hidden and
	 * disabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		debug("onCreateOptionsMenu viewMode="+viewMode+" mode="+this.mode);
		debug2("","ページサクセイ3");
		debug2("","onCreateOptionsMenu viewMode="+viewMode+" mode="+this.mode);
		getMenuInflater().inflate(R.menu.actionbar, menu);
		MenuItem layoutItem = menu.findItem(R.id.layout_item);
		layoutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		layoutItem.setEnabled(false);
		layoutItem.setVisible(false);
		
		onCreateOptionsMenu2();
		return true;
	}

	/////////////////////
	// Members
	/////////////////////

	/////////////////////////////////////


	public View getBottomActionBarView() {
		// Returns the bar as it currently is; it may be null before the first build.
		return bottomActionBarView;
	}

	/**
	 * entry_count / entry_sum の表示を更新する
	 */
	public void refreshEntryCount() {
		// Chooses the count and total shown in the bar from viewMode, then writes them into
		// entry_count and entry_sum. Nothing happens while no bar exists.
		if (bottomActionBarView != null) {
			int count = 0;
			int sum = 0;
			try {
				// Player, questions and answers views show the answers shown so far against the
				// total.
				if (viewMode == 0 || viewMode == 6 || viewMode == 2) {
					count = getAggregationViewCount();
					try {
						sum = getAggregationTotal();
						debug2("","count set0?");
					} catch (Exception e) {
					}
				} else if (viewMode == 4) {
					// The refine view leaves the texts as they are.
					return;
				} else if (viewMode == 5) {
					// The comment list shows the stored comment counts; checkGoRespon_LimitCount
					// returns its argument unchanged.
					count = commentQueueCount;
					sum = commentQueueCountBase;
					try {
						debug2("","count set4? = "+getAggregationViewCount());
						sum = checkGoRespon_LimitCount(sum);
					} catch (Exception e) {
					}
				} else if (viewMode == 1 || viewMode == 7) {	// 集計時
					// Graph views with fewer than three filter entries show the total, with the
					// count capped at 1000. Example: a total of 1500 shows 1000 against 1500.
					// Deeper filters read the sums stored in the stack.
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
						if (SharedData.mEntryAnswer.length() < 5) {
							// Three or four entries read stack level 0; five or more read level 1.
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
			// The count is never shown above the total; the total is raised to match instead.
			if(count > sum){
				sum = count;
			}

			// The toggle and the entry block are made visible whenever counts are written.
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


	/**
	 * Posts a raise of the displayed total only. Values below the current text are skipped, and
	 * unreadable text counts as 0. Example: showing "12" with cnt 10 leaves 12; cnt 15 shows 15.
	 */
	public void refreshEntryCount_dummy(int cnt) {
		if (bottomActionBarView != null) {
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
	 * Stores the comment count and base, and refreshes the display, which shows these values only
	 * in the comment-list view (5).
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
		// The old bar is detached first; several of the returns below leave the bar detached.
		if(bottomActionBarView != null){
			removeActionBarView();
		}
		int type = GetCardType();

		// Before connection (mode 0), in the refine view, and on type 2 answers screens no bar is
		// built.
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
			// The comment list gets a new bar. Its first toggle is restored from
			// btnCommentBtnCheck: checked resumes the comments and sets comment mode 4, unchecked
			// sets mode 6. The listener is attached only after setChecked, so these calls trigger
			// nothing.
			if(commentListViewMode == 0) {
				bottomActionBarView = getLayoutInflater().inflate(R.layout.actionbar_player_bottom, null);
				try {
					String star = "";
					// For types 3, 4 and 6 the star button is offered only at the first filter
					// level and not on the star list itself.
					if (type == 3 || type == 6 || type == 4) {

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

							// When comment mode is already 4 the comment player is not restarted.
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
						debug2("","COMMENT_LIST listener,"+ btnCommentBtnCheck + ","+liveCommentMode);
						// From here on, user flips go to the comment listener.
						btn.setOnCheckedChangeListener(CommentPlayerToggleListener);
						btn.setEnabled(true);
					}
				}
			}
			else{
				// Same build as the branch above; commentListMenu is cleared first.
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
			// After play has ended (mode 7) the end layout is used. The star button is offered
			// when there is no filter, an empty last entry or a single entry, and always for type
			// 2.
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

			// The player bar. A paused type 2 player returning from the comment list sets
			// btnPlayInitCheck here, so the uncheck that follows does not count as a new pause.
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
				// The return is only handled while the app is in front with focus; otherwise
				// isBackCommentList stays set for the next build.
				if (APP.isAppOnTop() && hasForcusWindow &&  isBackCommentList == true) {	// 他画面から戻って
					isBackCommentList = false;
					btnPlayInitCheck = true;
				}
			}

			RadioGroup toggleGroup =
					(RadioGroup) bottomActionBarView.findViewById(R.id.toggleGroup);
			if (toggleGroup != null) {
				int viewCount = 0;
			// Types 3, 4 and 6 bring the player's cards up to date with comments already marked in
			// the list.
			if (GetCardType() == 3 || GetCardType() == 6 || GetCardType() == 4) {
				viewCount = getAggregationViewCount();


				int checkCount = commentQueueCount;
				debug2("", " checkCount=" + viewCount + " / " + checkCount);
				// More comments counted than answers shown: entries from viewCount up to
				// min(commentQueueCount, queue size) are marked, and all but the last are fed to
				// the counter. Example: with indices 0 and 1 marked, viewCount 2,
				// commentQueueCount 5 and 8 queued, indices 2 to 4 are marked and 2 and 3 counted.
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
									// The last catch-up entry is skipped here because the loop
									// further down shows it as a full card.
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
							// Outside the player view only the comment count is resynchronised
							// with the marks.
							commentQueueCount = getAggregationViewCount();
						}

						if (userQueue.size() > 0) {
							// 最後に集計済みになったカードを表示する
							for (int index = userQueue.size() - 1; index >= 0; index--) {
								// The newest marked entry, searched from the end, is redrawn as
								// the current card.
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
						// Nothing to catch up: if every entry up to the count is marked, the last
						// one is counted again in the player.
						int countAll = checkCount;
						if (countAll > userQueue.size()) {
							countAll = userQueue.size();
						}
						Log.d("", "last_page? " + viewCount + "," + countAll + "," + viewMode);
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

				// Each toggle is disabled while it is set up, so the setChecked calls below cause
				// no listener work.
				for (int i = 0; i < toggleGroup.getChildCount(); i++) {

					ToggleButton btn = (ToggleButton) toggleGroup.getChildAt(i);

					btn.setEnabled(false);
					if (i == 0) {
						// 前進再生
						if (((type == 2) || (PG.getCurrentItem() >= 1))
								&& viewMode == 0 &&
								(this.mode == 6 || this.mode == 5)) {
							// A paused player on an answer page (or type 2) restarts its timers
							// with a 1500 ms first delay. mode returns to 4 only if the drill-down
							// paused it.
							try {
								livePlayerTimer.cancel();
								livePlayerTimer = null;
								liveScrollViewTimer.cancel();
								liveScrollViewTimer = null;

							} catch (Exception e) {

							}

							debug("Start player play1.");

							debug2("", "create task2?" + pausePlayerFlag);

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

							// Returning clears the drill-down marker so the next drill-down
							// records its pause again.
							this.pausePlayerFlag2 = false;

							if (pausePlayerFlag == true) {

								 this.mode = 4;
							}
						}

						debug2("", "setChecked1?" + this.mode);
						// The toggle shows checked exactly when mode is 4 at this point.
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

					// User flips go to PlayerToggleListener from here on.
					btn.setOnCheckedChangeListener(PlayerToggleListener);
					btn.setEnabled(true);
				}
			}

		}

		// The start arrows show once, the first time the bar is built in the ready state.
		if(this.mode == 3){
			if(setStartButtonF == false) {	// Start表示は一度だけ行う
				setStartButtonF  = true;
				PlayerButtonArrowView playArrows = (PlayerButtonArrowView) findViewById(R.id.play_arrows);
				if(playArrows != null){
					playArrows.setVisibility(View.VISIBLE);
				}
			}
		}

		// Counts are written before the bar is attached.
		refreshEntryCount();
		setActionBarView(bottomActionBarView);

		// The bar's root is a RelativeLayout; clipping is turned off so its children may draw
		// beyond its bounds.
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
			invalidateOptionsMenu();
			debug2("","invalidateOptionsMenu() ok");
		} catch (Exception e) {
			debug2("","invalidateOptionsMenu() error");
		}
	}

	/**
	 * Menu item clicks are passed on unchanged.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		debug("onOptionsItemSelected(" + item.getItemId() + ")");

		return super.onOptionsItemSelected(item);
	}

    /**
     * Messages given to debug are dropped.
     */
    private static void debug(String value) {
    }
    /**
     * Writes only the second argument, under a fixed tag, to the Android debug log.
     */
    private static void debug2(String s1, String s2) {
        Log.d("Respon PlayerActivity" , s2);
    }

    /**
     * Informs the application, then after 500 ms pauses both players if the app has left the
     * foreground.
     */
    @Override
    public void onUserLeaveHint() {
        if (APP != null) {
            APP.onUserLeaveHint();
            mHandler.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   if (!APP.isAppOnTop()) {
                                       pausePlayer();
                                       pauseCommentPlayer();
                                   }
                               }
                           }
                    , 500);
        }
    }

    /**
     * Losing focus pauses both players after 500 ms. Gaining focus resumes whatever was running in
     * the comment list or the player view.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        debug2("","onWindowFocusChanged focus=" + hasFocus + ",btn=" + btnCommentBtnCheck);
        // Recorded first, because the play checks below and the tick tasks read it.
        hasForcusWindow = hasFocus;
        if (!hasFocus) {
            mHandler.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   pausePlayer();
                                   pauseCommentPlayer();
                               }
                           }
                    , 500);
        } else {
            debug2("","viewMode=" + viewMode + ",mode=" + mode);
            // In the comment list the view goes back to the top and the scroll ticks hold for five
            // passes.
            if (viewMode == 5) {
                // コメントView
                try {
                    currentFragment.setScrollViewY(0);
                } catch (Exception e) {
                }
                scrollViewCheckWait = 5;

                // With the comment toggle off, the timers restart anyway, so the first tick can
                // redraw the comments already seen while nothing advances.
                if (!btnCommentBtnCheck) {
                    debug2("","CommectView?");
                    if (commentQueue.size() > 0) {
                        try {
                            liveCommentTimer.cancel();
                            liveCommentTimer = null;
                            liveCommentScrollTimer.cancel();
                            liveCommentScrollTimer = null;
                        } catch ( Exception e ) {
                        }
                        debug("Start liveCommentTimer play.");
                        // タイマー開始
                        liveCommentTimer = new Timer();
                        liveCommentTimer.schedule(new commentPlayerTimerTask(commentRootView), 0, 1200);
                        liveCommentScrollTimer = new Timer();
                        liveCommentScrollTimer.schedule(new commentPlayerTimerTask2(commentRootView), 100, 100);
                    }
                } else {
                    // With the comment toggle on, the comments resume playing.
                    liveCommentMode = 4;
                    playCommentPlayer();
                }
            } else if (viewMode == 0) {
                ToggleButton btnPlay = (ToggleButton) bottomActionBarView.findViewById(R.id.btnActionPlay);
                // In the player view with the toggle on, play restarts as in PlayerToggleListener.
                // The button is flipped while disabled so that the listener does not run a second
                // time.
                if (btnCommentBtnCheck) {
                    //スイッチ
                    debug2("","onCheckedChanged DEB3 mode=" + mode);
                    // Only ready (3) or paused (6, 5) modes restart.
                    if ((mode == 3) || (mode == 6) || (mode == 5)) {
                        debug2("","onCheckedChanged DEB4 hasForcusWindow=" + hasForcusWindow);
                        if (APP.isAppOnTop() && hasForcusWindow) {
                            debug("PlayButton checked mode=" + mode);
                            int card_type = GetCardType();
                            btnPlay.setEnabled(false);
                            btnPlay.setChecked(true);
                            btnPlay.setEnabled(true);
                            try {
                                livePlayerTimer.cancel();
                                livePlayerTimer = null;
                                liveScrollViewTimer.cancel();
                                liveScrollViewTimer = null;
                            } catch (Exception e) {
                            }
                            debug("Start player play2.");
                            debug2("","create task");
                            // タイマー開始
                            livePlayerTimer = new Timer();
                            // Same intervals as PlayerToggleListener: first step after 800 ms,
                            // then every 1000 ms for type 2 and every 1500 ms otherwise.
                            if (card_type == 2) {
                                livePlayerTimer.schedule(new livePlayerTimerTask(), 800, 1000);
                            } else {
                                livePlayerTimer.schedule(new livePlayerTimerTask(), 800, 1500);
                            }

                            liveScrollViewTimer = new Timer();
                            liveScrollViewTimer.schedule(new liveScrollViewTimerTask(), 100, 100);

                            mode = 4;
                            // 矢印を非表示
                            PlayerButtonArrowView arrowView = (PlayerButtonArrowView) findViewById(R.id.play_arrows);
                            if (arrowView != null) arrowView.setVisibility(View.GONE);
                            // Types 3, 4 and 6 move to page 1 and push the placeholder card once
                            // if no answer has arrived.
                            if ((card_type == 3) || (card_type == 6)
                                    || (card_type == 4)) {
                                // 回答表示BOXがまだ未表示なら移動
                                if (PG.getCurrentItem() == 0) {
                                    PG.setCurrentItem(PG.getCurrentItem() + 1, true);
                                }

                                if ((userQueue.size() <= 0) && !starPlayer) {
                                    mHandler.postDelayed(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           try {
                                                               PlayerFragment pFrag = (PlayerFragment) PG_ADP.instantiateItem(PG, PG.getCurrentItem());
                                                               JSONObject tempObj = new JSONObject();
                                                               tempObj.put("answers", new JSONArray());
                                                               tempObj.put("dummy", true);
                                                               pFrag.nextAnswerCardType3(tempObj, true, false);
                                                           } catch (Exception e) {
                                                           }
                                                       }
                                                   }
                                            , 800);
                                    starPlayer = true;
                                }
                            }
                        } else {
                            // Without foreground or focus, and in modes that cannot start, the
                            // button is still shown checked and nothing is started.
                            btnPlay.setEnabled(false);
                            debug2("","setChecked(false)6");
                            btnPlay.setChecked(true);
                            btnPlay.setEnabled(true);
                        }
                    } else {
                        if (btnPlay != null) {
                            btnPlay.setEnabled(false);
                            debug2("","setChecked(false)5");
                            btnPlay.setChecked(true);
                            btnPlay.setEnabled(true);
                        }
                    }
                } else {
                    debug("pausePlayer PRE mode=" + mode);
                    // With the toggle off, the flag set on the way back from the comment list is
                    // consumed instead of pausing.
                    if (btnPlayInitCheck) {
                        btnPlayInitCheck = false;
                    } else {
                        pausePlayer();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An instance closed at start owns none of the shared state, so it leaves it untouched.
        if (mDuplicatePlayer) return;
        // Mode 8 is set before teardown. The player timers and the comment timers are cancelled
        // here.
        mode = 8;
        // Each timer pair is cancelled in its own try block so that a missing player timer does
        // not skip the comment timers.
        try {
            livePlayerTimer.cancel();
            livePlayerTimer = null;
            liveScrollViewTimer.cancel();
            liveScrollViewTimer = null;
        } catch (Exception e) {
        }
        try {
            liveCommentTimer.cancel();
            liveCommentTimer = null;
            liveCommentScrollTimer.cancel();
            liveCommentScrollTimer = null;
        } catch (Exception e) {
        }

        // With mode already 8, the disconnect callback raises no error dialog.
        if (SOC != null) {
            SOC.disconnect();
            SOC = null;
        }
        // Releasing the single-player flag lets the next player start.
        SharedData.mPlayerStart = false;
        if (APP != null) APP.onTerminate();
    }

    public int getMode() {
        return mode;
    }
    public int getViewMode() {
        return viewMode;
    }

    /**
     * Both booleans are evaluated with &, and the result is true only when the account role and
     * the intent extra agree.
     */
    public boolean isAdminPlayer() {
        return (enableAdminPlayer & isAdminPlayer);
    }

    // 項目別回答者リストを集計
    public int getAggregatedSum(String _qkey) {
        // Counts answerers. With a filter of two or more entries (more than two in the refine
        // view) it intersects answer ids pair by pair, and _qkey is not used. Example:
        // ["q1","Yes","q2"] keeps the ids in q1's "Yes" bucket, say {a,b,c}, then those that also
        // answered q2 in any bucket, say {b,c,d}, giving 2. Without such a filter it adds up all
        // bucket sizes of _qkey.
        int userCount = 0;
        HashMap<String, JSONObject> retMap = new HashMap<String, JSONObject>();
        if ((SharedData.mEntryAnswer != null) &&
                ((SharedData.mEntryAnswer.length() > 2) || ((viewMode != 4) && (SharedData.mEntryAnswer.length() >= 2)))) {
                // 表示対象に複数の項目が対象になっている場合
                debug2("","check...A");
                int card_type = GetCardType();
                // Pairs start at even positions; an odd-length filter ends with a question that
                // has no answer.
                for (int i = 0; i < SharedData.mEntryAnswer.length(); i += 2) {
                    try {
                        HashMap<String, JSONObject> filterMap = new HashMap<String, JSONObject>();
                        String qkey = SharedData.mEntryAnswer.getString(i);
                        String v = null;
                        if (i + 1 < SharedData.mEntryAnswer.length()) v = SharedData.mEntryAnswer.getString(i + 1);
                        // valueMap maps each choice text to its bucket index; type 2 also maps the
                        // number of choices onto itself, which reaches the free-input bucket that
                        // calcAnswerAggregation adds after the choices.
                        JSONObject QObj = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(qkey);
                        HashMap<String, String> valueMap = new HashMap<String, String>();
                        if (QObj.has("choice")) {
                            if (!QObj.isNull("choice")) {
                                JSONArray cAry = QObj.getJSONArray("choice");
                                for (int j = 0; j < cAry.length(); j++) {
                                    String c = cAry.getString(j);
                                    if (c != null) {
                                        valueMap.put(c, Integer.toString(j));
                                    }
                                }
                                if (card_type == 2) {
                                    //選択肢のNO
                                    valueMap.put(Integer.toString(cAry.length()), Integer.toString(cAry.length()));
                                }
                            }
                        }
                        if (aggregatedMap.containsKey(qkey)) {
                            ArrayList<ArrayList<JSONObject>> rLst = null;
                            if (v != null) {
                                rLst = aggregatedMap.get(qkey);
                                // A value that is not in valueMap makes parseInt throw; the catch
                                // below skips that pair and the set stays as it was.
                                int choice_num = Integer.parseInt(valueMap.get(v));
                                if (choice_num < 0) continue;
                                ArrayList<JSONObject> rAry = rLst.get(choice_num);
                                for (int j = 0; j < rAry.size(); j++) {
                                    JSONObject rObj = rAry.get(j);
                                    // The first pair seeds the set from its bucket; later pairs
                                    // keep only ids that are already in the set.
                                    if (i == 0) {
                                        // 最初の項目
                                        retMap.put(ResponUtil.getJsonStringByName(rObj, "answerid"), rObj);
                                    } else {
                                        if (retMap.containsKey(ResponUtil.getJsonStringByName(rObj, "answerid"))) {
                                            // フィルタ後に残るのは2つの項目の回答が正常に揃っているもの
                                            filterMap.put(ResponUtil.getJsonStringByName(rObj, "answerid"), rObj);
                                        }
                                    }
                                }
                                // The seed is kept directly in retMap, so the swap below is
                                // skipped for the first pair.
                                if (i == 0) continue;
                            } else {
                                // A question without an answer keeps ids that appear in any of its
                                // buckets.
                                rLst = aggregatedMap.get(qkey);
                                for (int j = 0; j < rLst.size(); j++) {
                                    ArrayList<JSONObject> rAry = rLst.get(j);
                                    for (int k = 0; k < rAry.size(); k++) {
                                        JSONObject rObj = rAry.get(k);
                                        if (retMap.containsKey(ResponUtil.getJsonStringByName(rObj, "answerid"))) {
                                            // フィルタ後に残るのは2つの項目の回答が正常に揃っているもの
                                            filterMap.put(ResponUtil.getJsonStringByName(rObj, "answerid"), rObj);
                                        }
                                    }
                                }
                            }
                            retMap = filterMap;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        debug("getAggregatedSum error=" + e);
                    }
                }
                debug("DEB2 user=" + retMap.size());
                userCount = retMap.size();
        } else {
            // 上記以外は指定項目の回答者数を合計
            debug2("","check...B");
            // A question that has no buckets yet counts 0 instead of failing.
            if (aggregatedMap.containsKey(_qkey)) {
                // データが無いキーはエラーにならない
                ArrayList<ArrayList<JSONObject>> rLst = aggregatedMap.get(_qkey);
                for (int j = 0; j < rLst.size(); j++) {
                    userCount += rLst.get(j).size();
                }
            }
        }
        debug2("","getAggregatedSum = " + userCount);
        return userCount;
    }

    /**
     * Number of hidden entries, including those added by the all-answers hide.
     */
    public int countForbidden() {
        return forbiddenMap.size();
    }

    // 非表示リストチェック
    public boolean checkForbidden(String _qkey, String _answerid) {
        // An answer is hidden when its id is a key, or when id + "_" + question is. Example: "123"
        // hides everywhere, "123_q2" hides it under q2 only.
        if (_answerid == null) return false;
        return ((forbiddenMap.containsKey(_answerid)) || (forbiddenMap.containsKey(_answerid + "_" + _qkey)));
    }

    // 非表示リスト追加
    public void setForbidden(final View _view, final String _qkey, final String _answerid, final boolean _isAll) {
        // Already hidden answers send nothing.
        if (_answerid == null) return;
        if (checkForbidden(_qkey, _answerid)) return;
        try {
            forbiddenReadF = false;
            // The view is disabled and forbiddenReadF raised only when the request was sent; every
            // callback enables the view again and clears the flag.
            if (APP.apiBahamaAddForbidden(mCardId, _qkey, _answerid, _isAll, new HttpHandler() {
                @Override
                public void onCompleted(final String result) {
                    try {
                        _view.setEnabled(true);
                        final JSONObject jsonObj = new JSONObject(result);
                        if (APP.jsonStatusCheck(jsonObj) == null) {
                            debug("setForbidden onCompleted");
                            // _isAll hides every queued answer that has an id and answers. A
                            // single hide stores just the given id.
                            if (_isAll) {
                                for (int i = 0; i < userQueue.size(); i++) {
                                    JSONObject rObj = userQueue.get(i);
                                    if (rObj.has("answerid") && rObj.has("answers")) {
                                        String rId = ResponUtil.getJsonStringByName(rObj, "answerid");
                                        JSONObject cObj = new JSONObject();
                                        cObj.put("id", rId);
                                        forbiddenMap.put(rId, cObj);
                                    }
                                }
                            } else {
                                JSONObject cObj = new JSONObject();
                                cObj.put("id", _answerid);
                                forbiddenMap.put(_answerid, cObj);
                            }
                            // On the main thread the hide buttons are relabelled as show buttons,
                            // and each PlayerFragment redraws the entry.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ViewParent vp = _view.getParent();
                                        // 親をRelativeLayoutとしてボタンを取得
                                        if (vp != null) {
                                            LinearLayout content = (LinearLayout) ((RelativeLayout) vp).findViewById(R.id.content);
                                            if (content != null) {
                                                Button btn1 = (Button) ((RelativeLayout) vp).findViewById(R.id.btnActOne);
                                                Button btn2 = (Button) ((RelativeLayout) vp).findViewById(R.id.btnActAll);
                                                if (btn1 != null) {
                                                    btn1.setText(getText(R.string.player_button_title_visible));
                                                }
                                                if (btn2 != null) {
                                                    btn2.setText(getText(R.string.player_button_title_visible_all));
                                                }
                                            }
                                        }
                                        FragmentManager fm = getSupportFragmentManager();
                                        debug("star fm=" + fm.getBackStackEntryCount());
                                        // Fragments are taken by index from getFragments up to the
                                        // back-stack count. currentFragment is skipped here and
                                        // refreshed once afterwards; failed indexes are ignored.
                                        for (int i = 0; i <= fm.getBackStackEntryCount(); i++) {
                                            try {
                                                Fragment fmI = fm.getFragments().get(i);
                                                debug("frg=" + fmI.getTag());
                                                if (fmI != null) {
                                                    if (fmI instanceof PlayerFragment) {
                                                        if ((currentFragment == null) || (currentFragment != fmI)) {
                                                            ((PlayerFragment) fmI).refreshForbidden(_qkey, _answerid);
                                                        }
                                                    }
                                                }
                                            } catch (Exception ie) {
                                                debug("star error[" + i + "] e=" + ie);
                                            }
                                        }
                                        if (commentListFragment != null) {
                                            commentListFragment.refreshForbidden(_qkey, _answerid);
                                        }
                                        if (currentFragment != null) {
                                            currentFragment.refreshForbidden(_qkey, _answerid);
                                        }
                                    } catch (Exception e) {
                                        debug("setForbidden onCompleted error" + e);
                                    }
                                    forbiddenReadF = false;
                                }
                            });
                        }
                    } catch (Exception e) {
                        debug("setForbidden error1 e=" + e);
                        forbiddenReadF = false;
                    }
                }

                @Override
                public void onFailed(String result) {
                    _view.setEnabled(true);
                    forbiddenReadF = false;
                }
            })) {
                _view.setEnabled(false);
                forbiddenReadF = true;
            }
        } catch ( Exception e) {
            debug("setForbidden error e=" + e);
            forbiddenReadF = false;
        }
    }

    /**
     * True while a hide or unhide request is pending.
     */
    public boolean checkForbiddenReadF() {
        return forbiddenReadF;
    }

    // 非表示リスト削除
    public void removeForbidden(final View _view, final String _qkey, final String _answerid, final boolean _isAll) {
        // Only hidden answers can be shown again; the request is sent without a question.
        if (_answerid == null) return;
        if (!checkForbidden(_qkey, _answerid)) return;
        try {
            forbiddenReadF = false;
            if (APP.apiBahamaRemoveForbidden(mCardId, null, _answerid, _isAll, new HttpHandler() {
                @Override
                public void onCompleted(final String result) {
                    try {
                        _view.setEnabled(true);
                        debug("OK." + result);
                        final JSONObject jsonObj = new JSONObject(result);
                        if (APP.jsonStatusCheck(jsonObj) == null) {
                            debug("removeForbidden onCompleted");
                            // _isAll clears the whole map, otherwise the plain id key is removed.
                            // A key of the form id_question stays in the map.
                            if (_isAll) {
                                forbiddenMap.clear();
                            } else {
                                forbiddenMap.remove(_answerid);
                            }
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ViewParent vp = _view.getParent();
                                        // 親をRelativeLayoutとしてボタンを取得
                                        if (vp != null) {
                                            LinearLayout content = (LinearLayout) ((RelativeLayout) vp).findViewById(R.id.content);
                                            if (content != null) {
                                                Button btn1 = (Button) ((RelativeLayout) vp).findViewById(R.id.btnActOne);
                                                Button btn2 = (Button) ((RelativeLayout) vp).findViewById(R.id.btnActAll);
                                                if (btn1 != null) {
                                                    btn1.setText(getText(R.string.player_button_title_hide));
                                                }
                                                if (btn2 != null) {
                                                    btn2.setText(getText(R.string.player_button_title_hide_all));
                                                }
                                            }
                                        }
                                        FragmentManager fm = getSupportFragmentManager();
                                        debug("star fm=" + fm.getBackStackEntryCount());
                                        for (int i = 0; i <= fm.getBackStackEntryCount(); i++) {
                                            try {
                                                Fragment fmI = fm.getFragments().get(i);
                                                if (fmI instanceof PlayerFragment) {
                                                    if ((currentFragment == null) || (currentFragment != fmI)) {
                                                        ((PlayerFragment) fmI).refreshForbidden(_qkey, _answerid);
                                                    }
                                                }
                                            } catch (Exception ie) {
                                                debug("star error[" + i + "] e=" + ie);
                                            }
                                        }
                                        if (commentListFragment != null) {
                                            commentListFragment.refreshForbidden(_qkey, _answerid);
                                        }
                                        if (currentFragment != null) {
                                            currentFragment.refreshForbidden(_qkey, _answerid);
                                        }
                                    } catch (Exception e) {
                                        debug("setForbidden onCompleted error" + e);
                                    }
                                    forbiddenReadF = false;
                                }
                            });
                        }
                    } catch (Exception e) {
                        debug("removeForbidden error e=" + e);
                    }
                    forbiddenReadF = false;
                }

                @Override
                public void onFailed(String result) {
                    _view.setEnabled(true);
                    forbiddenReadF = false;
                }
            })) {
                _view.setEnabled(false);
                forbiddenReadF = true;
            }
        } catch ( Exception e) {
            debug("removeForbidden error e=" + e);
            forbiddenReadF = false;
        }
    }

    /**
     * The tallest bucket for targetUserId. Without a deep filter it is simply the largest bucket
     * size. With one it is the largest number of filtered ids in any bucket, and 0 when the filter
     * leaves nobody. Example: buckets [a,b] and [c] with filtered ids {a,c} give 1.
     */
    public int getAggregatedMaxSum(String targetUserId) {
        int retSum = 0;
        // The condition is the exact opposite of the filtered case in getAggregatedSum: no filter,
        // a single entry, or up to two entries in the refine view.
        if (SharedData.mEntryAnswer == null || (SharedData.mEntryAnswer.length() <= 2 && (viewMode == 4 || SharedData.mEntryAnswer.length() < 2))) {
            if (aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);
                for (int i = 0; i < tmplist.size(); i++) {
                    ArrayList<JSONObject> list1 = tmplist.get(i);
                    if (retSum < list1.size())
                        retSum = list1.size();
                }
            }
        } else {
            int cardtype = GetCardType();
            HashMap<String, JSONObject> userMap = new HashMap<>();
            // mEntryAnswer holds pairs of question id and answer; each pair narrows the set of answerers
            for (int k = 0; k < SharedData.mEntryAnswer.length(); k += 2) {
                try {
                    HashMap<String, JSONObject> nextUserMap = new HashMap<>();
                    // Same pairwise intersection as getAggregatedSum, collecting ids in userMap.
                    String questionid = SharedData.mEntryAnswer.getString(k);
                    String answer = null;
                    if (k + 1 < SharedData.mEntryAnswer.length())
                        answer = SharedData.mEntryAnswer.getString(k + 1);

                    JSONObject jdata = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(questionid);
                    HashMap<String, String> choiceMap = new HashMap<>();
                    if (!jdata.isNull("choice")) {
                        JSONArray choicelist = jdata.getJSONArray("choice");
                        for (int f = 0; f < choicelist.length(); f++) {
                            String str = choicelist.getString(f);
                            if (str != null)
                                choiceMap.put(str, Integer.toString(f));
                        }
                        if (cardtype == 2) {
                            choiceMap.put(Integer.toString(choicelist.length()), Integer.toString(choicelist.length()));
                        }
                    }
                    if (aggregatedMap.containsKey(questionid)) {
                        if (answer != null) {
                            ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                            // A value that is not a choice makes parseInt throw, and that pair is
                            // skipped by the catch.
                            int v = Integer.parseInt(choiceMap.get(answer));
                            if (v < 0) continue;
                            ArrayList<JSONObject> tmp0 = tmplist.get(v);
                            for (int i1 = 0; i1 < tmp0.size(); i1++) {
                                JSONObject jdata2 = tmp0.get(i1);
                                if (k == 0)
                                    userMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                else {
                                    if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                        nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                }
                            }
                            // The first pair keeps its seed in userMap directly.
                            if (k == 0) continue;
                        } else {
                            ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                            for (int i1 = 0; i1 < tmplist.size(); i1++) {
                                ArrayList<JSONObject> tmp0 = tmplist.get(i1);
                                for (int i2 = 0; i2 < tmp0.size(); i2++) {
                                    JSONObject jdata2 = tmp0.get(i2);

                                    if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                        nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                }
                            }
                        }
                        userMap = nextUserMap;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    debug("getAggregatedMaxSum error=" + e.toString());
                }
            }

            // An empty filtered set returns 0 without scanning the target's buckets.
            if (userMap.size() > 0 && aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);
                for (int i1 = 0; i1 < tmplist.size(); i1++) {
                    ArrayList<JSONObject> tmp0 = tmplist.get(i1);
                    int sum = 0;
                    for (int i2 = 0; i2 < tmp0.size(); i2++) {
                        JSONObject jdata = tmp0.get(i2);
                        if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata, "answerid")))
                            sum++;
                    }
                    if (retSum < sum) retSum = sum;
                }
            }
            debug("DEB12 ret=" + retSum);

        }


        debug("DEBUG ret=" + retSum);
        return retSum;
    }


    /**
     * One bucket of targetUserId. Without a deep filter the live bucket itself is returned; with
     * one, a new list of the bucket's entries whose ids survive the filter. Returns null when the
     * key is missing or the index is out of range.
     */
    public ArrayList<JSONObject> getAggregatedList(String targetUserId, int index) {

        if (SharedData.mEntryAnswer == null || (SharedData.mEntryAnswer.length() <= 2 && (viewMode == 4 || SharedData.mEntryAnswer.length() < 2))) {
            if (aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);
                if (index >= 0 && index < tmplist.size())
                    return tmplist.get(index);
            }
        } else {
            int cardtype = GetCardType();
            HashMap<String, JSONObject> userMap = new HashMap<>();
            // Same pairwise intersection as getAggregatedMaxSum.
            for (int k = 0; k < SharedData.mEntryAnswer.length(); k += 2) {
                try {
                    HashMap<String, JSONObject> nextUserMap = new HashMap<>();
                    String questionid = SharedData.mEntryAnswer.getString(k);
                    String answer = null;
                    if (k + 1 < SharedData.mEntryAnswer.length())
                        answer = SharedData.mEntryAnswer.getString(k + 1);

                    JSONObject jdata = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(questionid);
                    HashMap<String, String> choiceMap = new HashMap<>();
                    if (!jdata.isNull("choice")) {
                        JSONArray choicelist = jdata.getJSONArray("choice");
                        for (int f = 0; f < choicelist.length(); f++) {
                            String str = choicelist.getString(f);
                            if (str != null)
                                choiceMap.put(str, Integer.toString(f));
                        }
                        if (cardtype == 2) {
                            choiceMap.put(Integer.toString(choicelist.length()), Integer.toString(choicelist.length()));
                        }
                    }
                    if (aggregatedMap.containsKey(questionid)) {
                        if (answer != null) {
                            ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                            int v = Integer.parseInt(choiceMap.get(answer));
                            if (v < 0) continue;
                            ArrayList<JSONObject> tmp0 = tmplist.get(v);
                            for (int i1 = 0; i1 < tmp0.size(); i1++) {
                                JSONObject jdata2 = tmp0.get(i1);
                                if (k == 0)
                                    userMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                else {
                                    if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                        nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                }
                            }
                            if (k == 0) continue;
                        } else {
                            ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                            for (int i1 = 0; i1 < tmplist.size(); i1++) {
                                ArrayList<JSONObject> tmp0 = tmplist.get(i1);
                                for (int i2 = 0; i2 < tmp0.size(); i2++) {
                                    JSONObject jdata2 = tmp0.get(i2);

                                    if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                        nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                }
                            }
                        }
                        userMap = nextUserMap;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    debug("getAggregatedMaxSum error=" + e.toString());
                }
            }

            if (aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);
                if (index >= 0 && index < tmplist.size()) {
                    ArrayList<JSONObject> tmp0 = tmplist.get(index);
                    // A new list, so callers may change it without touching aggregatedMap.
                    ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                    for (int i2 = 0; i2 < tmp0.size(); i2++) {
                        JSONObject jdata = tmp0.get(i2);
                        if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata, "answerid")))
                            list.add(jdata);
                    }

                    return list;
                }
            }
        }


        return null;
    }

    /**
     * Size of the same bucket that getAggregatedList(targetUserId, index) would return, and 0
     * where that method returns null.
     */
    public int getAggregatedListSum(String targetUserId, int index) {
        int retSum = 0;

        if (SharedData.mEntryAnswer == null || (SharedData.mEntryAnswer.length() <= 2 && (viewMode == 4 || SharedData.mEntryAnswer.length() < 2))) {
            if (aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);
                if (index >= 0 && index < tmplist.size())
                    retSum = tmplist.get(index).size();
            }
        } else {
            int cardtype = GetCardType();
            HashMap<String, JSONObject> userMap = new HashMap<>();
            for (int k = 0; k < SharedData.mEntryAnswer.length(); k += 2) {
                try {
                    HashMap<String, JSONObject> nextUserMap = new HashMap<>();
                    String questionid = SharedData.mEntryAnswer.getString(k);
                    String answer = null;
                    if (k + 1 < SharedData.mEntryAnswer.length())
                        answer = SharedData.mEntryAnswer.getString(k + 1);

                    JSONObject jdata = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(questionid);
                    HashMap<String, String> choiceMap = new HashMap<>();
                    if (!jdata.isNull("choice")) {
                        JSONArray choicelist = jdata.getJSONArray("choice");
                        for (int f = 0; f < choicelist.length(); f++) {
                            String str = choicelist.getString(f);
                            if (str != null)
                                choiceMap.put(str, Integer.toString(f));
                        }
                        if (cardtype == 2) {
                            choiceMap.put(Integer.toString(choicelist.length()), Integer.toString(choicelist.length()));
                        }
                    }
                    // A question with no buckets yet leaves the filtered set unchanged.
                    if (!aggregatedMap.containsKey(questionid))
                        continue;

                    // A question with no answer keeps ids found in any of its buckets.
                    if (answer == null) {
                        //全体を取り出す
                        ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                        for (int i1 = 0; i1 < tmplist.size(); i1++) {
                            ArrayList<JSONObject> tmp0 = tmplist.get(i1);
                            for (int i2 = 0; i2 < tmp0.size(); i2++) {
                                JSONObject jdata2 = tmp0.get(i2);
                                if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                    nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                            }
                        }
                        userMap = nextUserMap;

                    } else {
                        // 個別に場合分け
                        ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                        // For later pairs the set is replaced by the ids found in both; the first
                        // pair seeds it.
                        int v = Integer.parseInt(choiceMap.get(answer));
                        if (v < 0) continue;
                        ArrayList<JSONObject> tmp0 = tmplist.get(v);
                        for (int i1 = 0; i1 < tmp0.size(); i1++) {
                            JSONObject jdata2 = tmp0.get(i1);
                            if (k == 0)
                                userMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                            else {
                                //2個目以降は、以前のリストと比較して判定する
                                if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                    nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                            }
                        }
                        if (k != 0) {
                            debug("DEB3x nextUserMap=" + nextUserMap.size());
                            userMap = nextUserMap;
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    debug("getAggregatedListSum error=" + e.toString());
                }
            }

            if (aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);
                if (index >= 0 && index < tmplist.size()) {
                    ArrayList<JSONObject> tmp0 = tmplist.get(index);
                    ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                    for (int i2 = 0; i2 < tmp0.size(); i2++) {
                        JSONObject jdata = tmp0.get(i2);
                        if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata, "answerid"))) {
                            debug("DEB34 add >" + ResponUtil.getJsonStringByName(jdata, "answerid"));
                            list.add(jdata);
                        }
                    }

                    debug("DEB35 ret=" + list.size());
                    retSum = list.size();
                }
            }
        }


        return retSum;
    }

    /**
     * Entries from bucket 0 of targetUserId whose answers include that question. Without a deep
     * filter any answer counts, even an empty one; with a filter the entry must also survive the
     * intersection and have non-empty text. Returns null when the key is missing.
     */
    public ArrayList<JSONObject> getAggregatedList(String targetUserId) {
        ArrayList<JSONObject> userAggsList = null;
        debug2("", "getAggregatedList " + 1);

        if (SharedData.mEntryAnswer == null || (SharedData.mEntryAnswer.length() <= 2 && (viewMode == 4 || SharedData.mEntryAnswer.length() < 2))) {
            debug2("", "getAggregatedList " + 3);
            if (aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);
                // Questions without choices keep every answer in bucket 0, so only that bucket is
                // read.
                if (tmplist.size() > 0 && tmplist.get(0) != null) {
                    ArrayList<JSONObject> list = tmplist.get(0);
                    if (list != null) {
                        int size = list.size();
                        debug("Comment2 len=" + size);
                        debug2("", "listsize=" + size);
                        ArrayList<JSONObject> listTmp = new ArrayList<>();
                        for (int i2 = 0; i2 < size; i2++) {
                            try {
                                JSONObject jdataObject = list.get(i2);
                                JSONArray objoArrayList = jdataObject.getJSONArray("answers");
                                if (objoArrayList != null) {
                                    debug2("", "listsize2=" + objoArrayList.length());
                                    for (int t = 0; t < objoArrayList.length(); t++) {
                                        JSONArray array = objoArrayList.getJSONArray(t);
                                        if (array != null && array.length() >= 2) {
                                            String questionid = array.getString(0);
                                            String answerstr = array.getString(1);
                                            if (questionid != null && answerstr != null) {
                                                // The first matching pair is enough; the same entry
                                                // is never added twice.
                                                if (questionid.equals(targetUserId)) {
                                                    debug2("", "addlist" + i2 + "," + answerstr);
                                                    listTmp.add(jdataObject);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                            } catch (Exception e) {
                            }
                        }
                        return listTmp;
                    }
                }
            }
        } else {
            debug2("", "getAggregatedList " + 2);
            int cardtype = GetCardType();
            HashMap<String, JSONObject> userMap = new HashMap<>();
            for (int k = 0; k < SharedData.mEntryAnswer.length(); k += 2) {
                try {
                    HashMap<String, JSONObject> nextUserMap = new HashMap<>();
                    String questionid = SharedData.mEntryAnswer.getString(k);
                    String answer = null;
                    if (k + 1 < SharedData.mEntryAnswer.length())
                        answer = SharedData.mEntryAnswer.getString(k + 1);

                    JSONObject jdata = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(questionid);
                    HashMap<String, String> choiceMap = new HashMap<>();
                    if (!jdata.isNull("choice")) {
                        JSONArray choicelist = jdata.getJSONArray("choice");
                        // For demoted cards (EX not 0) filter values are 1-based numbers rather
                        // than choice texts: "2" maps to bucket 1. The extra free-input mapping
                        // applies only to type 2 cards that were not demoted.
                        if (GetCardTypeEX() == 0) {
                            for (int f = 0; f < choicelist.length(); f++) {
                                String str = choicelist.getString(f);
                                if (str != null)
                                    choiceMap.put(str, Integer.toString(f));
                            }
                        } else {
                            for (int f = 0; f < choicelist.length(); f++) {
                                String str = choicelist.getString(f);
                                debug2("", "choice = " + str + "," + f);
                                if (str != null)
                                    choiceMap.put(Integer.toString(f + 1), Integer.toString(f));
                            }
                        }
                        if (GetCardTypeEX() == 0 && cardtype == 2) {
                            choiceMap.put(Integer.toString(choicelist.length()), Integer.toString(choicelist.length()));
                        }
                    }
                    if (aggregatedMap.containsKey(questionid)) {
                        if (answer != null) {
                            ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                            int v = Integer.parseInt(choiceMap.get(answer));
                            debug2("", "check" + answer + "," + v + "," + k + "," + choiceMap.get(answer));
                            debug2("", choiceMap.get("1") + "," + choiceMap.get("2") + "," + choiceMap.get("3") + "," + choiceMap.get("4") + ",");
                            if (v < 0) continue;
                            ArrayList<JSONObject> tmp0 = tmplist.get(v);
                            for (int i1 = 0; i1 < tmp0.size(); i1++) {
                                JSONObject jdata2 = tmp0.get(i1);
                                if (k == 0)
                                    userMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                else {
                                    if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                        nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                }
                            }
                            if (k == 0) continue;
                        } else {
                            ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(questionid);
                            for (int i1 = 0; i1 < tmplist.size(); i1++) {
                                ArrayList<JSONObject> tmp0 = tmplist.get(i1);
                                for (int i2 = 0; i2 < tmp0.size(); i2++) {
                                    JSONObject jdata2 = tmp0.get(i2);

                                    if (userMap.containsKey(ResponUtil.getJsonStringByName(jdata2, "answerid")))
                                        nextUserMap.put(ResponUtil.getJsonStringByName(jdata2, "answerid"), jdata2);
                                }
                            }
                        }
                        userMap = nextUserMap;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    debug("getAggregatedMaxSum error=" + e.toString());
                }
            }

            if (aggregatedMap.containsKey(targetUserId)) {
                ArrayList<ArrayList<JSONObject>> tmplist = aggregatedMap.get(targetUserId);

                if (tmplist.size() > 0 && tmplist.get(0) != null) {
                    ArrayList<JSONObject> list = tmplist.get(0);
                    if (list != null) {
                        debug("Comment1 len=" + list.size());
                        ArrayList<JSONObject> listTmp = new ArrayList<>();
                        for (int i2 = 0; i2 < list.size(); i2++) {
                            JSONObject jdataObject = list.get(i2);
                            if (userMap.containsKey(ResponUtil.getJsonStringByName(jdataObject, "answerid"))) {
                                try {
                                    JSONArray objoArrayList = jdataObject.getJSONArray("answers");
                                    if (objoArrayList != null) {
                                        for (int t = 0; t < objoArrayList.length(); t++) {
                                            JSONArray array = objoArrayList.getJSONArray(t);
                                            if (array != null && array.length() >= 2) {
                                                String questionid = array.getString(0);
                                                String answerstr = array.getString(1);
                                                if (questionid != null && answerstr != null) {
                                                    // Blank answers are left out in the filtered case
                                                    // only.
                                                    if (questionid.equals(targetUserId) && answerstr.length() > 0) {
                                                        debug2("", "Add Comment " + questionid + "=" + answerstr);
                                                        listTmp.add(jdataObject);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                }
                            }
                        }
                        return listTmp;
                    }
                }


            }
        }
        debug2("", "getAggregatedList " + 4);
        return userAggsList;
    }

    /**
     * Size of bucket 0 for the question, either raw or limited to ids that survive the filter.
     */
    public int getAggregatedListSum(String _questionid) {

        // Same condition as the other getAggregated methods for choosing between the raw bucket
        // and the filtered one.
        if (SharedData.mEntryAnswer == null
                || (SharedData.mEntryAnswer.length() <= 2 && (viewMode == 4 || SharedData.mEntryAnswer.length() < 2))) {
            if (aggregatedMap.containsKey(_questionid)) {
                ArrayList<ArrayList<JSONObject>> qlist = aggregatedMap.get(_questionid); // multi全部分
                if (qlist.size() > 0) {
                    ArrayList<JSONObject> tmpaggregatedList = qlist.get(0); // multi1部分
                    return tmpaggregatedList.size();
                }
            }
        } else {
            int _cardtype = GetCardType();
            HashMap<String, JSONObject> _before = new HashMap<String, JSONObject>();

            for (int _ccnt = 0; _ccnt < SharedData.mEntryAnswer.length(); _ccnt += 2) {
                try {
                    HashMap<String, JSONObject> _after = new HashMap<String, JSONObject>();

                    // 前の要素を確認（今どこの要素を見るかを決定）
                    String _beforeQuestion = SharedData.mEntryAnswer.getString(_ccnt);
                    String _beforeChoice = null;
                    if (_ccnt + 1 < SharedData.mEntryAnswer.length()) _beforeChoice = SharedData.mEntryAnswer.getString(_ccnt + 1);

                    JSONObject beforeQuestionJson = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(_beforeQuestion);
                    HashMap<String, String> choiceIndexMap = new HashMap<String, String>();
                    if (!beforeQuestionJson.isNull("choice")) {
                        JSONArray _targetQuestionChoices = beforeQuestionJson.getJSONArray("choice");
                        for (int cNum = 0; cNum < _targetQuestionChoices.length(); cNum++) {
                            String _ch = _targetQuestionChoices.getString(cNum);
                            if (_ch != null) choiceIndexMap.put(_ch, Integer.toString(cNum));
                        }
                        if (_cardtype == 2) {
                            choiceIndexMap.put(Integer.toString(_targetQuestionChoices.length()), Integer.toString(_targetQuestionChoices.length()));
                        }
                    }
                    // 前の要素からanswerのHashMap配置
                    if (aggregatedMap.containsKey(_beforeQuestion)) {
                        if (_beforeChoice != null) {    // 選択肢が指定されている場合
                            ArrayList<ArrayList<JSONObject>> allanswerlist = aggregatedMap.get(_beforeQuestion);

                            // A value that is not a choice throws inside parseInt, and the pair is
                            // skipped by the catch.
                            int key = Integer.parseInt(choiceIndexMap.get(_beforeChoice));        // keyでListindexを決める
                            if (key < 0) continue;
                            ArrayList<JSONObject> tmpaggregatedList = allanswerlist.get(key);    // multi1部分
                            for (int aCount = 0; aCount < tmpaggregatedList.size(); aCount++) {    // 取得した列の項目数分
                                JSONObject tmpanswer = tmpaggregatedList.get(aCount);    // 1つの回答
                                if (_ccnt == 0) {    // 最初の条件では絞り込み元を作る
                                    _before.put(ResponUtil.getJsonStringByName(tmpanswer, "answerid"), tmpanswer);
                                } else            // 以降は前の条件に含まれる回答のみ残す
                                {
                                    if (_before.containsKey(ResponUtil.getJsonStringByName(tmpanswer, "answerid"))) _after.put(ResponUtil.getJsonStringByName(tmpanswer, "answerid"), tmpanswer);
                                }
                            }
                            // The first pair only seeds _before; later pairs replace it with the
                            // ids found in both.
                            if (_ccnt != 0) _before = _after;
                        } else {
                            ArrayList<ArrayList<JSONObject>> allanswerlist = aggregatedMap.get(_beforeQuestion);
                            for (int sCount = 0; sCount < allanswerlist.size(); sCount++) {
                                ArrayList<JSONObject> tmpaggregatedList = allanswerlist.get(sCount);    // multi1部分
                                for (int aCount = 0; aCount < tmpaggregatedList.size(); aCount++) {
                                    JSONObject tmpanswer = tmpaggregatedList.get(aCount);
                                    if (_before.containsKey(ResponUtil.getJsonStringByName(tmpanswer, "answerid"))) _after.put(ResponUtil.getJsonStringByName(tmpanswer, "answerid"), tmpanswer);
                                }
                            }
                            _before = _after;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    debug("getAggregatedMaxSum error=" + e);
                }
            }
            if (aggregatedMap.containsKey(_questionid)) {

                ArrayList<ArrayList<JSONObject>> qlist = aggregatedMap.get(_questionid); // multi全部分
                if (qlist.size() > 0) {
                    // Bucket 0 is always the one counted.
                    ArrayList<JSONObject> tmpaggregatedList = qlist.get(0); // multi1部分,つまりindex=0固定
                    ArrayList<JSONObject> _present = new ArrayList<JSONObject>();


                    for (int aCount = 0; aCount < tmpaggregatedList.size(); aCount++) {
                        JSONObject tmpanswer = tmpaggregatedList.get(aCount);
                        if (_before.containsKey(ResponUtil.getJsonStringByName(tmpanswer, "answerid"))) _present.add(tmpanswer);
                    }
                    return _present.size();
                }
            }

        }
        return 0;
    }

    /**
     * Number of entries in the "by" array stored for the answer, which counts every star given to
     * it by anyone. It is 0 when no star data has arrived or on a read failure.
     */
    public int getGrantStarOnAnswer(final String answerid2) {
        int v = 0;
        try {
            if (starQueue.containsKey(answerid2)) {
                JSONObject obj = starQueue.get(answerid2);
                if (obj.has("by") && !obj.isNull("by")) {
                    JSONArray a = obj.getJSONArray("by");
                    if (a.length() > 0) v = a.length();
                }
            }

        } catch (Exception e) {

        }
        return v;
    }

    /**
     * Counts only the "by" entries whose username equals SharedData.mWelvatroUserId2. A failure
     * partway through keeps the count reached so far.
     */
    public int getMyGrantStarOnAnswer(final String answerid2) {
        int v = 0;
        try {
            if (starQueue.containsKey(answerid2)) {
                JSONObject obj = starQueue.get(answerid2);
                if (obj.has("by") && !obj.isNull("by")) {
                    JSONArray a = obj.getJSONArray("by");
                    if (a.length() > 0) {
                        v = 0;
                        // リストから自分のいいねトータルを確認
                        try {
                            for (int i = 0; i < a.length(); i++) {
                                JSONObject o = a.getJSONObject(i);
                                if (o != null && o.has("username")) {
                                    String name = ResponUtil.getJsonStringByName(o, "username");
                                    if (name != null && name.equals(SharedData.mWelvatroUserId2)) v++;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

        } catch (Exception e) {

        }
        return v;
    }

    public int getMyStarTotal() {
        return mMyStarsTotal;
    }

    public int getMyStarGrant() {
        return mMyStarsGrant;
    }

    /**
     * Busy for five seconds after a request is sent, even if the reply came sooner, and for longer
     * while the flag is still set.
     */
    public boolean checkStarNetStat() {
        boolean res = starNetStatF;
        if (starNetTime > System.currentTimeMillis()) {
            res = true;
        } else {
            res = starNetStatF;
        }
        return res;
    }

    /**
     * Grants one of the user's stars to the answer when one is left. On success the grant count
     * rises and the star icon at position childCount minus grant count is dimmed.
     */
    public boolean grantStar(String answerid, final View _starControl) {
        // No request is sent once every star is in use. Example: total 5 with 5 granted.
        if (mMyStarsTotal - mMyStarsGrant < 1) return false;
        boolean res = false;
        try {
            debug("grantStar answerId=" + answerid);
            HttpHandler req = new HttpHandler() {
                public void onCompleted(String resid) {
                    try {
                        // Each reply clears the busy flag and re-enables the control before it is
                        // parsed.
                        starNetStatF = false;
                        setClickDisbled(_starControl, false);
                        JSONObject j = new JSONObject(resid);
                        if (APP.jsonStatusCheck(j) == null) {
                            debug("grantStar onCompleted");

                            // The count is raised only while it is still below the total.
                            if (mMyStarsGrant < mMyStarsTotal) {
                                mMyStarsGrant++;
                                if (_starControl != null) {
                                    // いいねの表示を更新する

                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                int idx = ((LinearLayout) _starControl).getChildCount();
                                                {
                                                    // Example: 5 icons and the grant count rising to 2
                                                    // dims child 3 to alpha 80.
                                                    if (mMyStarsGrant <= idx) {
                                                        View v = ((LinearLayout) _starControl).getChildAt(idx - mMyStarsGrant);
                                                        if (v instanceof ImageView) {
                                                            final int d = 80;
                                                            setAlphaEX((ImageView) v, d);
                                                            v.invalidate();
                                                        }
                                                    }
                                                }
                                            } catch (Exception ee) {
                                                debug("grantStar onCompleted error" + ee);
                                            }
                                        }
                                    });

                                }
                                // The count display is refreshed only if the current filter is a
                                // star list.
                                setStarList_Counter();
                            }
                        }
                    } catch (Exception e) {
                        setClickDisbled(_starControl, false);
                        starNetStatF = false;
                    }
                }

                public void onFailed(String code) {
                    setClickDisbled(_starControl, false);
                    starNetStatF = false;
                }
            };
            // The control is disabled and the five-second busy window starts only when the request
            // was sent.
            if (APP.apiBahamaGrantStar(mCardId, answerid, req)) {
                setClickDisbled(_starControl, true);
                starNetStatF = true;
                // 5秒間は通信中として扱う
                starNetTime = System.currentTimeMillis() + 5000;
            }
        } catch (Exception e) {
            res = false;
            starNetStatF = false;
        }
        return res;
    }

    /**
     * Takes one granted star back and brightens the icon that grantStar dimmed for that count.
     */
    public boolean removeStar(String answerid, final View _starControl) {
        // Nothing to take back while no star is granted.
        if (mMyStarsGrant < 1) return false;
        boolean res = false;
        try {
            debug("removeStar answerId=" + answerid);
            HttpHandler req = new HttpHandler() {
                public void onCompleted(String resid) {
                    try {
                        starNetStatF = false;
                        setClickDisbled(_starControl, false);
                        JSONObject j = new JSONObject(resid);
                        if (APP.jsonStatusCheck(j) == null) {
                            debug("removeStar onCompleted");

                            // The count is lowered only while at least one star is granted.
                            if (mMyStarsGrant >= 1) {
                                mMyStarsGrant--;
                                if (_starControl != null) {
                                    // いいねを消してアニメーションを表示する
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                int idx = ((LinearLayout) _starControl).getChildCount();

                                                // The icon one step further along is restored.
                                                // Example: 5 icons with the count falling from 2 to
                                                // 1 gives child 5 − 1 − 1 = 3, the same icon
                                                // grantStar dimmed at count 2, played with the
                                                // scale-in animation at full alpha.
                                                if (mMyStarsGrant < idx) {
                                                    // off用だから＋１個ずれたところを選ばなきゃね
                                                    View v = ((LinearLayout) _starControl).getChildAt(idx - mMyStarsGrant - 1);
                                                    if (v instanceof ImageView) {
                                                        // いいねアニメーションを追加
                                                        AnimationSet animationSet = new AnimationSet(true);
                                                        Animation animScaleIn = AnimationUtils.loadAnimation(ACT, R.anim.scalein_xy_star);
                                                        animScaleIn.setFillAfter(false);
                                                        animScaleIn.setFillEnabled(false);
                                                        v.startAnimation(animScaleIn);

                                                        final int d = 255;
                                                        setAlphaEX((ImageView) v, d);
                                                        v.invalidate();
                                                    }
                                                }
                                            } catch (Exception ee) {
                                                debug("removeStar onCompleted error" + ee);
                                            }
                                        }
                                    });

                                }
                                // Same star-list count refresh as in grantStar.
                                setStarList_Counter();
                            }
                        }
                    } catch (Exception e) {
                        setClickDisbled(_starControl, false);
                        starNetStatF = false;
                    }
                }

                public void onFailed(String code) {
                    setClickDisbled(_starControl, false);
                    starNetStatF = false;
                }
            };
            if (APP.apiBahamaRemoveStar(mCardId, answerid, req)) {
                setClickDisbled(_starControl, true);
                starNetStatF = true;
                // 5秒間は通信中として扱う
                starNetTime = System.currentTimeMillis() + 5000;
            }
        } catch (Exception e) {
            res = false;
            starNetStatF = false;
        }
        return res;
    }

    /**
     * The view's tag is expected to be a JSONObject; its "disabled" key is set. Views with any
     * other tag are ignored.
     */
    public void setClickDisbled(View v, boolean flag) {
        try {
            ((JSONObject) v.getTag()).put("disabled", flag);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the aggregated graph for a question, adding it to the filter path. The star button is
     * hidden, and play is paused if it was running.
     */
    public void openAggregated(String _qname, boolean _backF) {
        debug("openAggregated " + _qname);

        // From the refine view, that fragment is popped first so that the graph opens on its
        // parent.
        if (viewMode == 4) {
            // プレイヤーから付属のFragmentへアクセスする場合,
            // まずFragmentをバックして親Fragmentに戻す。
            getSupportFragmentManager().popBackStack();
        }
        // The refine pop above still happens when _qname is null.
        if (_qname == null) return;
        // _backF, a missing filter, or a filter shorter than one pair restarts it at this
        // question; otherwise the question follows the last pair. Example: ["q1","A"] becomes
        // ["q1","A","q2"].
        if (_backF || SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() < 2) {
            SharedData.mEntryAnswer = new JSONArray();
            SharedData.mEntryAnswer.put(_qname);
        } else {
            SharedData.mEntryAnswer.put(_qname);
        }
        openFragment(R.layout.fragment_player_aggregated);
        invalidateOptionsMenu();

        dispStarListButton(false);
        debug2("", "pausePlayerFlag1?" + viewMode + "," + pausePlayerFlag2);
        // Only the first drill-down level records whether play was running (pausePlayerFlag) and
        // sets pausePlayerFlag2. Deeper levels just pause, so the pop methods resume only what the
        // first level stopped.
        if (pausePlayerFlag2 == false) {
            pausePlayerFlag2 = true;
            pausePlayerFlag = false;
            if (mode == 4) {
                pausePlayerFlag = true;
                pausePlayer();
            }
        } else if (mode == 4) {
            pausePlayer();
        }

        if (SharedData.mEntryAnswer != null) {
            debug("openAggregated stack=" + SharedData.mEntryAnswer.length());
        }
    }

    /**
     * Adds the chosen answer to the filter path, completing a question/answer pair, and opens the
     * refine view.
     */
    public void openAggregatedRefine(String _qname, String answerid) {
        if (_qname == null) return;
        // The filter is expected to exist already, holding the question that openAggregated added.
        SharedData.mEntryAnswer.put(answerid);
        openFragment(R.layout.fragment_player_aggregated_refine);
        dispStarListButton(false);
        invalidateOptionsMenu();

        debug2("", "pausePlayerFlag2?" + viewMode + "," + pausePlayerFlag2);
        if (pausePlayerFlag2 == false) {
            pausePlayerFlag2 = true;
            pausePlayerFlag = false;
            if (mode == 4) {
                pausePlayerFlag = true;
                pausePlayer();
            }
        } else if (mode == 4) {
            pausePlayer();
        }

        if (SharedData.mEntryAnswer != null) {
            debug("openAggregatedRefine stack=" + SharedData.mEntryAnswer.length());
        }
    }

    /**
     * Opens the comment list for a question. The filter, fragment, bar, counts and pause are
     * handled on the handler 100 ms later.
     */
    public void openCommentList(final String _qname) {

        // Leaving the refine view first, as in openAggregated.
        if (viewMode == 4) {
            // プレイヤーから付属のFragmentへアクセスする場合,まずFragmentをバックして親Fragmentに戻す。
            getSupportFragmentManager().popBackStack();
        }
        if (_qname == null) return;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With at least one pair present the question is appended; otherwise the filter
                // restarts with it.
                if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() >= 2) {
                    SharedData.mEntryAnswer.put(_qname);
                } else {
                    SharedData.mEntryAnswer = new JSONArray();
                    SharedData.mEntryAnswer.put(_qname);
                }

                debug2("", "CHECK openCommentList!");

                // The list starts in its normal layout, and the play tick holds for one step.
                commentListViewMode = 0;
                scrollViewCheckWait_Main = 1;
                openFragment(R.layout.fragment_player_comment_list);

                if (bottomActionBarView != null) {
                    removeActionBarView();    // 以前のフッタービューを削除
                }
                // The bar is inflated here directly, and it shows the comment counts for the
                // freshly opened list.
                bottomActionBarView = getLayoutInflater().inflate(R.layout.actionbar_player_bottom, null);
                if (bottomActionBarView != null) {    // コメントのフートバー配置
                    {
                        // The comment counts start from the total and the number of answers
                        // already shown.
                        commentQueueCountBase = getAggregationTotal();

                        debug2("", "********** getAggregationViewCount() C=" + getAggregationViewCount());
                        commentQueueCount = getAggregationViewCount();

                        // 一時的にviewModeを5にして件数表示を更新する
                        int mode_old = viewMode;
                        // viewMode is set to 5 while refreshEntryCount runs, so the comment branch
                        // is used, then put back.
                        viewMode = 5;
                        refreshEntryCount();
                        viewMode = mode_old;

                    }

                }
                setActionBarView(bottomActionBarView);

                debug2("", "pausePlayerFlag3?" + viewMode + "," + mode + "," + pausePlayerFlag2);

                // The same pause bookkeeping as openAggregated.
                if (pausePlayerFlag2 == false) {
                    pausePlayerFlag2 = true;
                    pausePlayerFlag = false;
                    if (mode == 4) {
                        pausePlayerFlag = true;
                        pausePlayer();
                        debug2("", "set");
                    }
                } else if (mode == 4) {
                    pausePlayer();
                }

                if (SharedData.mEntryAnswer != null) {
                    debug("openCommentList stack=" + SharedData.mEntryAnswer.length());
                }
            }
        }, 100);
    }

    ///////////////////////////////////////////////
    // 回答種別・回答形式でコンテンツを表示するクラスを分岐させる
    ///////////////////////////////////////////////
    public void openAnswers(String questionid, JSONObject choice) {
        // Opens the answers screen for one choice. A null choice, or one holding "dummy", changes
        // nothing.
        Log.d("", "_qname=" + questionid + "," + choice + "," + viewMode);
        if (questionid == null) return;
        // 適切なコンテンツを表示する
        if (choice != null && !choice.has("dummy")) {

            // Only the player and the comment list open answers. From the player the filter
            // restarts as [question, choice]; from the list the choice is appended.
            if (viewMode == 0 || viewMode == 5) {
                if (viewMode == 0) {
                    SharedData.mEntryAnswer = new JSONArray();
                    SharedData.mEntryAnswer.put(questionid);
                    SharedData.mEntryAnswer.put(choice);
                    try {
                        debug(choice.toString(4));
                    } catch (Exception e) {
                    }
                } else {
                    SharedData.mEntryAnswer.put(choice);
                }

                // Type 2 uses its own layout. Types 3, 4 and 6 use the multi layout when any
                // question is a checkbox, otherwise the single layout.
                int ty = GetCardType();
                if (ty == 2) {
                    dispStarListButton(false);
                    openFragment(R.layout.fragment_player_answers_type2);
                } else if (ty == 3 || ty == 6 || ty == 4) {
                    dispStarListButton(false);

                    // フラグを見て表示を分岐する
                    int type3 = getCardTypeEX_T3();
                    if (type3 == 1) {
                        // 複数種別
                        openFragment(R.layout.fragment_player_answers_type3_multi);
                    } else {
                        // 単一種別
                        openFragment(R.layout.fragment_player_answers);
                    }
                }
                debug("openAnswers mode=" + mode);
                debug2("", "pausePlayerFlag4?" + pausePlayerFlag2);
                // Same pause bookkeeping as the other drill-downs, and comments playing in the
                // list are paused too.
                if (pausePlayerFlag2 == false) {
                    pausePlayerFlag2 = true;
                    pausePlayerFlag = false;
                    if (mode == 4) {
                        pausePlayerFlag = true;
                        pausePlayer();
                    }
                } else if (mode == 4) {
                    pausePlayer();
                }
                if (liveCommentMode == 4) {
                    pauseCommentPlayer();
                }
            }
        }
    }

    /**
     * Opens the big-icon screen from the player or the comment list, with the same pause handling
     * as openAnswers but without touching the filter.
     */
    public void openAnswers2() {
        if (viewMode == 0 || viewMode == 5) {

            dispStarListButton(false);
            openFragment(R.layout.fragment_player_big_icon);
            debug("openAnswers mode=" + mode);
            debug2("", "pausePlayerFlag4?" + pausePlayerFlag2);
            if (pausePlayerFlag2 == false) {
                pausePlayerFlag2 = true;
                pausePlayerFlag = false;
                if (mode == 4) {
                    pausePlayerFlag = true;
                    pausePlayer();
                }
            } else if (mode == 4) {
                pausePlayer();
            }
            if (liveCommentMode == 4) {
                pauseCommentPlayer();
            }
        }
    }

    // question listview
    //////////////////////////////////////////////////////////////
    public void openQuestions() {
        // The question list opens only from the player view, which is the view that can resume
        // play on return.
        if (viewMode == 0) {
            dispStarListButton(false);
            debug2("", "openQuestions");
            openFragment(R.layout.fragment_player_questions);
            invalidateOptionsMenu();
            debug("openQuestions mode=" + mode);
            debug2("", "pausePlayerFlag5?" + pausePlayerFlag2);
            if (pausePlayerFlag2 == false) {
                pausePlayerFlag2 = true;
                pausePlayerFlag = false;
                if (mode == 4) {
                    pausePlayerFlag = true;
                    pausePlayer();
                }
            } else if (mode == 4) {
                pausePlayer();
            }

        }
    }

    /**
     * Only a playing player (mode 4) moves to pause requested (5). The next play tick turns this
     * into 6 and cancels the timers.
     */
    public void pausePlayer() {
        debug2("", "pause Player...");
        debug("pausePlayer ");
        if (mode == 4) {
            mode = 5;
        }
    }

    /**
     * Loads and starts the comment list's queue. It runs only in comment modes 3, 6 and 5, and
     * only mode 3 reloads the queue from the filter.
     */
    public void startCommentPlayer(String questionId, View rootView) {
        debug("startCommentPlayer mode=" + liveCommentMode + " qname=" + questionId);
        debug2("", "startCommentPlayer mode=" + liveCommentMode + " qname=" + questionId);
        if (liveCommentMode == 3 || liveCommentMode == 6 || liveCommentMode == 5) {
            if (liveCommentMode == 3) {
                debug("startCommentPlayer DEB1_1");
                // A null result, which the method returns when the question has no buckets,
                // becomes an empty queue.
                commentQueue = getAggregatedList_CommentView(questionId);
                if (commentQueue == null) {
                    commentQueue = new ArrayList<JSONObject>();
                    debug2("", "comment null");
                }
            }
            debug2("", "  count=" + commentQueue.size());
            // The base is then replaced by the overall total, and the count by the number of
            // answers already shown.
            commentQueueCountBase = commentQueue.size();
            commentQueueCountBase = getAggregationTotal();
            commentQueueCount = getAggregationViewCount();
            debug2("", "********** getAggregationViewCount() D=" + getAggregationViewCount());
            // The first step tick redraws the comments already seen instead of advancing.
            commentPlayerTimer1STF = true;

            debug("startCommentPlayer DEB2 list_size=" + commentQueue.size());
            // Nothing starts when there are no comments; the root view is remembered for the timer
            // tasks.
            if (commentQueue.size() > 0) {
                debug("startCommentPlayer DEB3");
                commentRootView = rootView;
                playCommentPlayer();
            }
        }
    }

    /**
     * コメントタイマースレッド開始
     */
    public void playCommentPlayer() {
        // Restarts both comment timers and sets comment mode 4. With no comments nothing changes,
        // not even the mode.
        debug("playCommentPlayer");
        debug2("", "playCommentPlayer.......");

        if (commentQueue.size() <= 0) return;

        // タイマースタート
        try {
            // Running timers are cancelled so only one pair exists; the catch covers timers not
            // yet created.
            liveCommentTimer.cancel();
            liveCommentTimer = null;
            liveCommentScrollTimer.cancel();
            liveCommentScrollTimer = null;
        } catch (Exception e) {
        }

        debug("Start liveCommentTimer play.");

        // Steps start at once and repeat every 1200 ms; the scroll check runs every 100 ms after a
        // 100 ms delay.
        liveCommentTimer = new Timer();
        liveCommentTimer.schedule(new commentPlayerTimerTask(commentRootView), 0, 1200);

        liveCommentScrollTimer = new Timer();
        liveCommentScrollTimer.schedule(new commentPlayerTimerTask2(commentRootView), 100, 100);

        liveCommentMode = 4;

        refreshEntryCount();
    }

    /**
     * Only playing comments (4) pause, to 5; the timers keep ticking and return while the mode is
     * not 4.
     */
    public void pauseCommentPlayer() {
        debug2("", "pauseCommentPlayer()");
        debug("pauseCommentPlayer ");
        if (liveCommentMode == 4) {
            liveCommentMode = 5;
        }
    }

  // ユーザーデータをパースする。
  //
  // ・画面上に表示する場合は、このメソッドを介すること
  // ・必ず1投稿ずつ処理すること
  public void parseMessage(String s, boolean bLoadCache){

    // Handles one socket or cache message. bLoadCache is true for replayed messages, which are not
    // written back to the cache.
    if(s == null) return;
    try{
      // A message that is not valid JSON ends in the outer catch and is dropped.
      JSONObject json = new JSONObject(s);

      if(json.has("connection")){ // 接続完了
        //紐付制限による切断のみチェックする
        if((ResponUtil.getJsonStringByName(json,"connection") == null || ResponUtil.getJsonStringByName(json,"connection").equals("rejected")) ){
          // A "connection" value that is missing or "rejected" raises error 98.
          onWebSocketError(98);
        }
      } else {
        // Only the first aggregation object of a session is used; later ones are ignored.
        if(json.has("aggregation")){ // 回答集計値
          if(aggregationCount != 0){
            return;
          }
          // Live aggregation messages are cached so a later session can replay them.
          if(!bLoadCache){
            //キャッシュ書き込み
            cacheSaveWebSocketJSON(s);
          }

          aggregationCount ++;
          aggregationData = json.getJSONObject("aggregation");
          Log.d("", "aggregationData = " + aggregationData);
        } else if(json.has("userdata")){ // 投稿データ
          // User messages are cached before any filtering, so replays pass the same filters again.
          if(!bLoadCache){
            //キャッシュ書き込み
            cacheSaveWebSocketJSON(s);
          }

          // Counted for the handshake's "from" value even if filtered out below.
          userQueueCount_socket ++;

          //期限切れ・トライアルのデータは除外
          if (ResponUtil.getJsonBooleanByName(json, "expired") || ResponUtil.getJsonBooleanByName(json, "trial")) {
            // Expired or trial answers are dropped.
            return;
          }

          // キューに溜まっているユーザーデータ数が1000件以上だったらデータを追加しない
          if (userQueue.size() >= 1000) {
            // The queue never grows beyond 1000 answers.
            return;
          }
          // Counted before the free-limit check, so refused answers still raise the displayed
          // total.
          userQueueCount ++;

          //投稿数の上限に達した場合は件数表示のみ更新する
          if(checkGoRespon_LimitUserData()){
            // Over the free limit only the displayed total grows, and only in the player view.
            try {
              if (viewMode == 0) {
                refreshEntryCount_dummy(userQueueCount);
              }
            } catch (Exception ex) {
            }
            return;
          }

          debug(json.toString(4));
          // The answer is queued before it is tallied, so both tallies see the same object.
          userQueue.add(json);

          // データ集計機能
          try{

            // Without a server aggregation object the tally starts from answers_count, with 0 as
            // the last counted id.
            if(aggregationData == null){
              aggregationData = new JSONObject();
              aggregationData.put("total", ResponUtil.getJsonStringByName(SharedData.mAttendEntity,"answers_count"));
              aggregationData.put("answerid", "0");
            }
            if(aggregationData != null){
              // A missing answer id counts as 0.
              Integer answerid_int = ResponUtil.getJsonIntByName(json,"answerid");
              if(answerid_int == null)answerid_int = 0;
              Integer aggre_answerid_int = ResponUtil.getJsonIntByName(aggregationData,"answerid");
              if(aggre_answerid_int == null)aggre_answerid_int = 0;
              // Only ids above the last counted one are tallied. Example: last "40", a new 41
              // raises the total and stores "41"; a repeated 41 is skipped.
              if(answerid_int >= 0 && aggre_answerid_int >= 0 && answerid_int > aggre_answerid_int ){
                Integer cnt = ResponUtil.getJsonIntByName(aggregationData,"total");
                if(cnt == null)cnt = 0;
                cnt++;
                aggregationData.put("total",Integer.toString(cnt));
                aggregationData.put("answerid",Integer.toString(answerid_int));

                //ここで回答集計
                HashMap<String,String> answers = new HashMap<String, String>();
                //1.answersの文字列をNameValueのHashMapに変換する
                if (json.has("answers") && !json.isNull("answers")) {
                  // Pairs shorter than two items are skipped; a later pair for the same question
                  // overwrites an earlier one.
                  JSONArray ansArr = json.getJSONArray("answers");
                  if (ansArr!=null && ansArr.length()>0) {
                    for (int counter=0;counter<ansArr.length();counter++) {
                      JSONArray onlyAns = ansArr.getJSONArray(counter);
                      if (onlyAns != null && onlyAns.length() >= 2) {
                        answers.put(onlyAns.getString(0), onlyAns.getString(1));
                      }
                    }
                  }
                }

                // Every question with choices gets a tally array stored in aggregationData under
                // its key.
                JSONObject questions = SharedData.mAttendEntity.getJSONObject("questions");
                if (questions != null) {
                  for (int questions_counter=0;questions_counter<questions.names().length();questions_counter++) {
                    try {
                      //2.questionsのJSONArrayを検索し該当するチェック項目の名前と値をanswersのHashMapと合わせ、該当するものを抜き出す
                      String key = questions.names().getString(questions_counter);
                      // A failure on one question is swallowed and the loop goes on with the next
                      // one.
                      if (key != null) {
                        JSONObject question = questions.getJSONObject(key);
                        if (question != null && question.has("choice") && !question.isNull("choice")) {
                          JSONArray choices = new JSONArray();
                          if(aggregationData.has(key) && !aggregationData.isNull(key)){
                            choices = aggregationData.getJSONArray(key);
                          } else {
                            aggregationData.put(key, choices);
                          }
                          //3.集計結果のJSONArrayを検索しなければ作る
                          String answerValue = "NA";
                          // An unanswered question is counted under "NA".
                          if (answers.containsKey(key)) {
                            answerValue = answers.get(key);
                          }

                          // Counts are stored as strings. Example: q1 at [["A","3"]] with answer
                          // "A" becomes [["A","4"]]; a new value appends [value,"1"].
                          boolean findFlag = false;
                          if(choices.length() > 0){
                            for(int counter_choice=0;counter_choice<choices.length();counter_choice++){
                              JSONArray aggre_set = choices.getJSONArray(counter_choice);
                              if(aggre_set != null && aggre_set.length() >= 2){
                                if(aggre_set.getString(0).equals(answerValue)){
                                  int aggre_answers_count = Integer.parseInt(aggre_set.getString(1));
                                  aggre_answers_count++;
                                  aggre_set.put(1,Integer.toString(aggre_answers_count));
                                  findFlag = true;
                                  break;
                                }
                              }
                            }
                          }

                          //4.ないものは新規作成   ある場合は集計結果のJSONArray配列中の値のインクリメント
                          if(!findFlag){
                            JSONArray choice_set = new JSONArray();
                            choice_set.put(answerValue);
                            choice_set.put("1");
                            choices.put(choice_set);
                          }
                        }
                      }
                    } catch (Exception ex) {
                    }
                  }
                }

              }
            }
          } catch (Exception ex) {
          }

          //新集計処理
          calcAnswerAggregation(json);

          /*
           * コメントモード開始
           * データ集計処理終了後に実行。他の処理に支障が出ないようにすること。
           */
          try{
            // The comment list grows only while it is open and unfiltered or filtered by a single
            // pair.
            debug2("", "json get..." + userQueue.size() + "," + commentQueueCount);
            debug2("", "****************** " + viewMode);
            if (viewMode == 5  && userQueue.size() > commentQueueCount
                && commentQueue != null
                && (SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() <= 2)) {
              // The newest answer joins the list, and the base count grows with it.
              commentQueue.add(userQueue.get(userQueue.size() - 1));
              commentQueueCountBase++;
              debug2("", "add comment..." + userQueue.get(userQueue.size() - 1));
            } else if (viewMode == 0 && userQueue.size() > commentQueueCount
                && commentQueue != null
                && (SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() <= 2)
                && player1STF == false
                ) {
                // Before the first play the player's total follows the raw queue size.
                refreshEntryCount_dummy(userQueue.size());
            }

          } catch (Exception g) {
          }

        }else if(json.has("star")){ // 星
          // A star message without an answerId is ignored.
          JSONObject star = json.getJSONObject("star");
          if(star == null || !star.has("answerId") || star.isNull("answerId")){
            //無効データへの対応
            return;
          }

          // The latest star object replaces the previous one for that answer, and starNetTime is
          // moved to now.
          final String answerId = ResponUtil.getJsonStringByName(star, "answerId");

          //受信した星はキューに入れる
          starQueue.put(answerId, star);
          //timestampを更新
          starNetTime = System.currentTimeMillis();
          debug(json.toString(4));

          //Respon 星を受け取る
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              // Each PlayerFragment in getFragments up to the back-stack count redraws the answer;
              // the current fragment is done once after the loop.
              final FragmentManager fm = getSupportFragmentManager();
              debug("star fm="+fm.getBackStackEntryCount());
              for (int i = 0; i <= fm.getBackStackEntryCount(); i++) {
                try {
                  PlayerFragment pl = (PlayerFragment)fm.getFragments().get(i);

                  if (pl != null) {
                    if (currentFragment != null && currentFragment == pl) {
                    //currentFragmentはあとで上書きするのでpassする
                    } else {
                      pl.refreshStar(answerId);
                    }
                  }
                } catch (Exception d) {
                  debug("star error[" + i + "] e=" + d);
                }
              }
              // The current fragment, the normal list and a separately kept answers screen are
              // refreshed last.
              if (currentFragment != null) {
                currentFragment.refreshStar(answerId);
              }
              if (commentListFragment != null) {
                commentListFragment.refreshStar(answerId);
              }
              if (currentFragment2 != null) {
                currentFragment2.refreshStar(answerId);
              }
            }
          });
        }else if(json.has("section")){
          // A "section" message makes the player ready (3). The first fragment redraws, and the
          // bar rebuild shows the start arrows once.
          debug("parseMessage section");
          mode = 3;
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              try {
                PlayerFragment pl = (PlayerFragment) getSupportFragmentManager()
                    .getFragments().get(0);

                if (pl != null) {
                  pl.refreshView();
                  invalidateOptionsMenu();
                }
              } catch (Exception d) {
              }
            }
          });
        }
      }



    }catch(Exception e){
      debug("parseMessage error e=" + e);
    }


  }

  /**
   * Files the answer into aggregatedMap: one bucket list per question, one bucket per choice.
   * Questions without choices use only bucket 0, and type 2 adds a free-input bucket after the
   * choices.
   */
  public void calcAnswerAggregation(JSONObject json){

    try{
      int cardid = GetCardType();

      JSONObject questions = SharedData.mAttendEntity.getJSONObject("questions");
      // Nothing is filed without questions or answers.
      if (json==null || !json.has("answers") || questions == null) {
        return;
      }
      JSONArray ansArr = json.getJSONArray("answers");
      if (ansArr == null || ansArr.length() <= 0) {
        return;
      }

      // Each question is handled on its own; a failure is swallowed and the loop moves to the next
      // one.
      for (int questions_counter = 0; questions_counter < questions.names().length(); ++questions_counter) {

        try {
          //2.questionsのJSONArrayを検索し該当するチェック項目の名前と値をanswersのHashMapと合わせ、該当するものを抜き出す
          String key = questions.names().getString(questions_counter);
          if (key == null) {
            continue;
          }
          JSONObject question = questions.getJSONObject(key);
          if (question == null) {
            continue;
          }

          // 回答が無い、または選択肢のどれにも一致しない場合にtrue
          boolean freeFlag = true;
          // Only the first answer pair whose key equals the question is used, thanks to the break
          // at the end of the loop body.
          for (int ans = 0; ans < ansArr.length(); ans++) {
            JSONArray ans_data = ansArr.getJSONArray(ans);
            if (ans_data == null || ans_data.length() < 2) {
              continue;
            }
            String answerValue = ans_data.getString(0);
            String dataValue = ans_data.getString(1);
            if (!key.equals(answerValue)) {
              continue;
            }

            // A question without a "choice" key keeps all its answers in bucket 0.
            if (!question.has("choice")) {
              if (!aggregatedMap.containsKey(answerValue)) {
                ArrayList<ArrayList<JSONObject>> answerSet = new ArrayList<ArrayList<JSONObject>>();
                answerSet.add(new ArrayList<JSONObject>());
                aggregatedMap.put(answerValue, answerSet);
              }
              ArrayList<ArrayList<JSONObject>> currentAnswerSet = aggregatedMap.get(answerValue);

              currentAnswerSet.get(0).add(json);
              freeFlag = false;
            } else {
              JSONArray choices = question.getJSONArray("choice");
              if (choices != null) {

                // Buckets are created on first use: one per choice, plus one for type 2. Example:
                // choices ["A","B"] on type 2 give three buckets.
                if (!aggregatedMap.containsKey(answerValue)) {
                  ArrayList<ArrayList<JSONObject>> answerSet = new ArrayList<ArrayList<JSONObject>>();
                  for (int co = 0; co < choices.length() + (cardid == 2 ? 1 : 0); co++) {
                    answerSet.add(new ArrayList<JSONObject>());
                  }
                  aggregatedMap.put(answerValue, answerSet);
                }
                for (int counter = 0; counter < choices.length(); counter++) {
                  String choice = choices.getString(counter);
                  // An exact text match picks the bucket index; a bucket that does not exist is
                  // skipped.
                  if (choice != null && choice.equals(dataValue)) {
                    if (aggregatedMap.containsKey(answerValue)) {
                      ArrayList<ArrayList<JSONObject>> currentAnswerSet = aggregatedMap.get(answerValue);
                      if (currentAnswerSet != null && currentAnswerSet.size() > counter) {
                        currentAnswerSet.get(counter).add(json);
                      }
                    }
                    freeFlag = false;
                    break;
                  }
                }
              }
            }
            break;
          }

          //自由入力の場合は選択肢の後ろの枠に追加する

          if (cardid == 2 && freeFlag && question.has("choice") && !question.isNull("choice")) {

            // Type 2 answers that matched no choice, or gave none, go into the extra bucket at
            // index choices.length. Example: with ["A","B"], the answer "C" goes into bucket 2.
            JSONArray choices = question.getJSONArray("choice");

            if (!aggregatedMap.containsKey(key)) {
              ArrayList<ArrayList<JSONObject>> answerSet = new ArrayList<ArrayList<JSONObject>>();
              for (int co = 0; co < choices.length() + (cardid == 2 ? 1 : 0); co++) {
                answerSet.add(new ArrayList<JSONObject>());
              }
              aggregatedMap.put(key, answerSet);
            }
            if (aggregatedMap.containsKey(key)) {
              ArrayList<ArrayList<JSONObject>> currentAnswerSet = aggregatedMap.get(key);
              if (currentAnswerSet != null && currentAnswerSet.size() > 0
                  && currentAnswerSet.size() > choices.length()) {
                currentAnswerSet.get(choices.length()).add(json);
                debug(json.toString(4));
              }
            }
          }

        } catch (Exception e) {
          debug("集計エラー: [" + questions_counter + "] e=" + e);
        }

      }
    } catch (Exception e) {
      debug("calcAnswerAggregation error e=" + e);
    }
  }

  /**
   * Builds the socket URI from the attend server's host, connects, and wires the callbacks. It
   * returns false when there is no server or building the connection failed.
   */
  public boolean connectWebSocket(final String cardId,final String secKey){

    debug("test start.");
    try{

      if(SharedData.mAttendserver == null){
        debug("test Attendserver is null.");
        return false;
      }

      // Only the host of the stored server is reused; the scheme is wss and the port 443.
      URI a = new URI(SharedData.mAttendserver);

      // The time is sent in Unix seconds.
      long cunix = System.currentTimeMillis()/1000L;
      //        wss://host[:port]/?token=[token]&cardid=[cardid]&time=[Unix time]
      String metaUri = "token=&cardid=" + cardId + "&time=" + cunix;
      debug2("", "Attendserver=" + a.getHost());
      URI u = new URI("wss",null,a.getHost(),443,"/",metaUri,null);
      List<NameValuePair2> NVPairs = new ArrayList<NameValuePair2>();
      // The request carries the app's user agent as a header.
      NVPairs.add(new NameValuePair2("User-Agent", APP.getUserAgent()));

      SOC = new WebSocketClient(u, new WebSocketClient.Listener() {
        @Override
        public void onConnect() {
          debug2("", "onConnect");
          try{

            // mode 2 marks that the connection is open and loading has begun.
            mode = 2;

            //接続完了時にキャッシュを読み込む
            cacheLoadWebSocketJSON();

            // The handshake names the system, card and key. Its "from" is one past
            // userQueueCount_socket, which at this point already includes the replayed cache
            // messages.
            JSONObject json = new JSONObject();
            json.put("id1", SharedData.mSystemid);
            json.put("id2", cardId);
            json.put("id3", secKey);
            json.put("limitFreeField", 1000);
            json.put("from", "" + (userQueueCount_socket + 1));
            json.put("star", "all");
            SOC.send(json.toString());

            // The raw handshake goes into logQueue, while the debug log gets the masked copy.
            logQueue.add("<font color=\"#ffff00\">" + json.toString() + "</font>" + "\n");
            // ログにはセキュリティキーを出さない
            JSONObject logJson = new JSONObject(json.toString());
            logJson.put("id3", "***");
            debug2("", "SocketSend " + logJson.toString());
          } catch (Exception e) {
            debug("onConnect error=" + e);
          }
        }

        @Override
        public void onMessage(String message) {
          try {
            // Each message is parsed before it is logged; a failure skips the log line.
            parseMessage(message, false);

            logQueue.add("<font color=\"#00ff00\">" + message + "</font>" + "\n");
          } catch (Exception e) {
          }
        }

        @Override
        public void onMessage(byte[] data) {
          debug2("", "onMessageRaw");
        }

        @Override
        public void onDisconnect(int code, String reason) {
          // A closed connection reports error 97 and drops SOC; nothing in this method reconnects.
          onWebSocketError(97);
          debug2("", "WebSocketClient onClose code=" + code + " reason=" + reason.toString());
          logQueue.add("<font color=\"#ff00ff\">closed. code=" + code + "</font>" + "\n");
          SOC = null;
        }

        @Override
        public void onError(Exception error) {
          // Socket errors also report 97 but keep SOC.
          onWebSocketError(97);
          debug2("", "WebSocketClient onError e=" + error);
          logQueue.add("<font color=\"#ff0000\">" + error + "</font>" + "\n");
        }
      }, NVPairs);

      SOC.connect();

      debug("test OK.");
      return true;
    } catch (Exception g) {
      debug("WebScoket test error=" + g);
    }
    return false;
  }

    public void                 startWebSocketConnection                            ()
    {
        debug("startWebSocketConnection");
        /////////////////////////////////////////////////////////
        // カード情報を取得し、WebSocketでの受信を開始する
        try {
        	
        	// mode 1 marks that the connection is being set up.
        	mode = 1;
        	
            /////////////////////////////////////////
   	        HttpHandler h = new HttpHandler() {
   	            @Override
   	            public void onCompleted(String response) {
   	                try {
   	                    // An error status, an empty card list or missing key fields report error
   	                    // 99.
   	                    JSONObject r = new JSONObject(response);
   	                    if(APP.jsonStatusCheck(r) != null) {
   	                    	onWebSocketError(99);
   	                    	return;
   	                    }
   	                    JSONArray array = r.getJSONArray("card");
	             		if(array != null && array.length() > 0) {
	             			JSONObject entity = array.getJSONObject(0);

	             			if(entity.has("cardId") && entity.has("secretKey")) {
	            				mCardId = ResponUtil.getJsonStringByName(entity, "cardId");
	            				mSecretKey = ResponUtil.getJsonStringByName(entity, "secretKey");

	                            // The admin role is checked as soon as the card arrives.
	                            isAdminPlayer = ResponUtil.checkAccountRoleTeacher(SharedData.mAttendEntity);
                                
	                            /////////////////////////////////////////////////////////////////////
                                int bdat = ResponUtil.bruteForceAttackCheck(r);
                                // A lock result stops the sequence with its own error code.
                                if(bdat == 1) {
	                            	onWebSocketError(95);
	                            	return;
                                } else if(bdat == 2) {
	                            	onWebSocketError(94);
	                            	return;
                                } else if(bdat == 3) {
	                            	onWebSocketError(96);
	                            	return;
                                }
                                
	             				debug("startWebSocketConnection OK cardId=" + mCardId);
	             				
	             				// The card's questions replace those in the shared entity before
	             				// any tally uses them.
	             				if(entity.has("questions") && !entity.isNull("questions")) { SharedData.mAttendEntity.put("questions", entity.getJSONObject("questions")); }

                                // The card log request fills in the log, limits and counts, and
                                // starts the socket only when it succeeds.
                                HttpHandler h = new HttpHandler() {
            	                    @Override
            	                    public void onCompleted(String response) {
            	                        try {
            	                            JSONObject r = new JSONObject(response);
            	                            if(APP.jsonStatusCheck(r) != null) {
            	                            	onWebSocketError(99);
            	                            	return;
            	                            }
            	                            // A reply without "card" ends silently, without an
            	                            // error dialog and without connecting.
            	                            if(!r.has("card") || r.isNull("card")) return;
            	                            JSONArray array = r.getJSONArray("card");
    	                             		if(array != null && array.length() > 0) {
    	    	             				JSONObject entity = SharedData.mAttendEntity;
    	                                    JSONObject ex = array.getJSONObject(0);
    			             				if(ex.has("log") && !ex.isNull("log")) {
    			             					entity.put("log", ex.getJSONObject("log"));
    			             					SharedData.mCommentEntity = ex.getJSONObject("log");
    			             					debug2("", "comment = " + ex.getJSONObject("log"));
    	                                    	
                                                /* フリーアカウント対応 */
    	                                    	try {
        			             					// A free post limit is applied only when present and
        			             					// numeric; the limit dialog is then shown once.
        			             					String fmp = ex.getJSONObject("log").getString("freeMaxPosts");
        			             					if(fmp != null && !fmp.equals("") && !fmp.equals("null")){
        			             						freeMaxPosts = Integer.parseInt(fmp);
        			             					}
        			             					checkGoRespon_LimitDialog2();
    	                                    	} catch(final Exception e) {  }
    	                                    	debug2("", "freeMaxPosts=" + freeMaxPosts);
    	                                    	
                                                // The title and, for types 3, 4 and 6, the page 1
                                                // background are refreshed from the log.
                                                PlayerFragment PFF = (PlayerFragment) PG_ADP.fragmentPtr;
                                                if(PFF != null)
                                                {
			             					        PFF.setTitle();
                                                }
                                                
                 				                try {
			                                        if(GetCardType() == 3 || GetCardType() == 6 || GetCardType() == 4) {
			                                            PlayerFragment PFFF = (PlayerFragment) PG_ADP.instantiateItem(PG, 1);
			                                            if(PFFF != null) {
				                                            PFFF.setBGColor();
			                                            }
			                                        }
                 				                } catch(final Exception e1) {  }
    			             				}
    			             				
    			             				/* メモ：回答可能必要な情報を満載 */
    			             				if(ex.has("authorized") && !ex.isNull("authorized")) {
    			             					entity.put("authorized", ex.getJSONArray("authorized"));
    			             				}
    			             				if(ResponUtil.getJsonStringByName(ex, "validUntil") != null) {
    			             					entity.put("validUntil", ResponUtil.getJsonStringByName(ex, "validUntil"));
    			             				}
    
    			             				/* メモ：回答数回答可否の情報 */
    			             				if(ResponUtil.getJsonStringByName(ex, "answers") != null) {
    			             					// The server's answer count becomes answers_count,
    			             					// which getAggregationTotal and the end-of-play
    			             					// check read.
    			             					entity.put("answers_count", ResponUtil.getJsonStringByName(ex, "answers"));
    			             				}
    			             				
    			             				/* メモ：WebSocket接続シーケンス開始 */
   			             					connectWebSocket(mCardId, mSecretKey);
    			             			}
            	                        } catch(final Exception e) {
            	                        	onWebSocketError(99);
            	                        }
            	                    }
                    	            
               	                    @Override
                    	            public void onFailed(String response)
            	                    {
            	                    	onWebSocketError(99);
            	                    }
            	                };

                            	// A request that could not be sent reports error 99.
                            	if(!APP.apiBahamaGetCardLog(mCardId, h)) {
                            		onWebSocketError(99);
                            	}

                                // The star request is sent right after the log request, without
                                // waiting for it.
                                h = new HttpHandler() {
                    	            @Override
                    	            public void onCompleted(String response) {
                    	                try {
                    	                    // Both counts start at 0 and stay 0 on any failure.
                    	                    mMyStarsTotal = 0;
            								mMyStarsGrant = 0;
                    	                    JSONObject r = new JSONObject(response);
                    	                    if(APP.jsonStatusCheck(r) == null) {
                    	                    	debug("Star OK. " + r.toString(4));
                        		                if(r.has("star") && !r.isNull("star")) {
        	                		                JSONObject star = r.getJSONObject("star");
        			             					if(ResponUtil.getJsonStringByName(star,"total") != null){
        				             					mMyStarsTotal = Integer.parseInt(ResponUtil.getJsonStringByName(star,"total"));
        			             					}
        			             					if(star.has("addto") && !star.isNull("addto")) {
        				             					JSONArray addto = star.getJSONArray("addto");
        				             					if(addto != null && addto.length() >0){
        				             						// The number of "addto" entries is taken as the
        				             						// stars already granted.
        				             						mMyStarsGrant = addto.length();
        				             					}
        			             					}
        			             				}
                        	                }
                    	                } catch(final Exception e) {  }
                    	            }
                    	            @Override
                    	            public void onFailed(String response)
                    	            {
                    	            	mMyStarsTotal = 0;
       									mMyStarsGrant = 0;
                    	            }
                    	        };
                    	        if (!APP.apiBahamaGetMaxStar(mCardId, h)) { mMyStarsTotal = 0; mMyStarsGrant = 0; }

                                // The hidden-answer list request also runs alongside the others;
                                // each entry is stored under its id.
                                h = new HttpHandler() {
                        	        @Override
                        	        public void onCompleted(String response) {
                        	            try {
                        	                JSONObject r = new JSONObject(response);
                        	                if(APP.jsonStatusCheck(r) == null) {
                        		                if(r.has("forbiddenAnswers") && !r.isNull("forbiddenAnswers")) {
                        			                JSONArray array = r.getJSONArray("forbiddenAnswers");
                        		                    if(array != null && array.length() > 0) {
                        		                        for(int i = 0;i<array.length();i++){
                        		                        	JSONObject forbiddenObj = array.getJSONObject(i);
                        		                        	debug(forbiddenObj.toString(4));

                        		                        	if(ResponUtil.getJsonStringByName(forbiddenObj,"id") != null){
                        			                        	String forbiddenId = ResponUtil.getJsonStringByName(forbiddenObj,"id");
                        			                        	forbiddenMap.put(forbiddenId, forbiddenObj);
                        		                        	}
                        		                        }
                        		                    }
                        		                }
                        	                }
                        	            } catch(final Exception e) {  }
                        	        }
                        	        @Override
                        	        public void onFailed(String response)
                        	        {
                        	        	forbiddenMap.clear();
                        	        }
                        	    };
                        	    if (!APP.apiBahamaGetForbidden(mCardId, h)) { forbiddenMap.clear(); }
             			    }

                        }
	             	    else
	             	    {
	             		    onWebSocketError(99);
					    }
   	                } catch(final Exception e) {
   	                	onWebSocketError(99);
   	                }
   	            }
   	            
   	            @Override
                public void onFailed(String response)
   	            {
                	onWebSocketError(99);
   	            }

   	        };

   	        // Everything starts from the card id in the shared entity; a request that cannot be
   	        // sent reports 99.
   	        if(!APP.apiBahamaGetAttendCardByCardId(ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "cardId"), h)) {
   	        	debug("startWebSocketConnection error.");
        		onWebSocketError(99);
        	}
        }
    	catch(final Exception e)
    	{
        	debug("startWebSocketConnection error=" + e);

    		onWebSocketError(99);
    	}
    }
    
    /**
     * Stores the code in mode and shows the matching dialog, except during teardown (mode 8).
     */
    public void                   onWebSocketError                   (int result) {
    	if(mode == 8) return;
    	
	    mode = result;
		setShutdownDialog();
    }
    
    /**
     * The back key is always consumed here and never reaches the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // 戻るボタンを殺す
         switch (keyCode) {
              case KeyEvent.KEYCODE_BACK:
                  // The player view goes through actionBack; other views respect the tap guard,
                  // reset the titles and pop one level.
                  if(viewMode == 0) {
                	  actionBack();
                  } else {
                    debug2("", "++++++++++ player act pop10");
                    if(checkTapTime()) return false;
                	if(currentFragment != null) currentFragment.setActionBar_TITLE();
                	if(commentListFragment != null) commentListFragment.setActionBar_TITLE();
                    popFragment();
                  }
                  return false;
             default:
                  return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Below API level 25 the resources are wrapped so that the narrow split action bar flag reads
     * true.
     */
    @Override
    public Resources getResources() {
        if (Build.VERSION.SDK_INT < 25) {
            return new ResourceFix(super.getResources());
        } else {
            return super.getResources();
        }
    }
    
    private class ResourceFix extends Resources {

        private int targetId = 0;

        ResourceFix(Resources source) {
            super(source.getAssets(), source.getDisplayMetrics(), source.getConfiguration());
            // The id is looked up in the system resources once, when the wrapper is created.
            this.targetId = Resources.getSystem().getIdentifier("split_action_bar_is_narrow", "bool", "android");
        }

        @Override
        public boolean getBoolean(int id) throws Resources.NotFoundException {
            // Only that one id is forced to true; every other id keeps its real value.
            return targetId == id || super.getBoolean(id);
        }
    }
    
    /**
     * May return 2 for a card that onCreate demoted.
     */
    public int GetCardType() {
    	return mMyCardType;
    }
    
    public int GetCardTypeEX() {
    	return mMyCardTypeEX;
    }
	
	 /**
	  * Sets the end of the guard window. Example: setTapTime(3000) at time t makes checkTapTime
	  * true until t + 3000 ms.
	  */
	 public void setTapTime(long millis){
		 tapTime = System.currentTimeMillis() + millis;
	 }
	 public Boolean checkTapTime(){
		 debug2("", "***** " + tapTime + " > " + System.currentTimeMillis());
		 return (tapTime > System.currentTimeMillis());
	 }
	 
	/**
	 * Wires the star-list button in the bar. It is never shown to admins. Type 2 always qualifies.
	 * Types 3, 4 and 6 qualify when exactly one of the questions q1..qN has no choices, unless the
	 * filter is a single question with choices.
	 */
	void setStarListButton() {
		int ct = GetCardType();

		debug2("", "************************** STAR BUTTON");
		// アカウントが管理者の場合はつけない
		if(isAdminPlayer()) return;
		// The intent extra alone is enough to keep the button away.
		if(enableAdminPlayer) return;

		boolean enableEx = false;
		if(ct == 2) {
			enableEx = true;
		} else if(ct == 3 || ct == 6 || ct == 4) {
			try {
				JSONObject q = SharedData.mAttendEntity.getJSONObject("questions");
				if(q != null) {
						int qcnt = 0;

						// Questions are looked up as "q1" up to "qN", N being the number of names.
						// A missing one throws, and the catch leaves the button off.
						for (int i = 0; i < q.names().length(); i++) {
							JSONObject q2 = q.getJSONObject("q" + (i + 1));
							if (q2 != null) {
								if (q2.has("choice")) {
									//選択肢があるとき
								} else {
									qcnt++;
								}
							}
						}

						if (qcnt == 1) {
							//自由記述の数が１、選択肢なし問題１
							enableEx = true;
						}

					// At the first filter level, a question with choices turns the button off
					// again.
					if(SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() == 1) {
						JSONObject q2 = q.getJSONObject(SharedData.mEntryAnswer.getString(0));
						if (q2.has("choice")) {
							//開いた時の質問で選択肢があるとき
							enableEx = false;
						}
					}

				}
			} catch(final Exception e) {  }
		}


		// enableExの場合、星を灯す
		if(enableEx) {
			Button btn = (Button) bottomActionBarView.findViewById(R.id.btnActionPlay2);
			if(btn != null) {
				// The button is hidden in the questions view and shown elsewhere.
				if (viewMode == 6){
					btn.setVisibility(View.INVISIBLE);
				} else if (player1STF == true) {
					btn.setVisibility(View.VISIBLE);
				} else {
					btn.setVisibility(View.VISIBLE);
				}
				
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						debug2("", "++++++++++++++++ HIT!!");
						// A click opens the star list only after play has started once.
						if(player1STF == true){ // player1STFのときのみSTAR検索
							openStarCommentList("star");
						}
	   		        
					}
				});
			}
		
		}
		
		
	}
	
	
	/**
	 * Shows or removes the star button under the same account and question checks as
	 * setStarListButton, without the filter check.
	 */
	void dispStarListButton(boolean isDisp) {
		int ct = GetCardType();

		// アカウントが管理者の場合はつけない
		if(isAdminPlayer()) return;
		if(enableAdminPlayer) return;

		boolean enableEx = false;
		if(ct == 2) {
			enableEx = true;
		} else if(ct == 3 || ct == 6 || ct == 4) {
			try {
				JSONObject q = SharedData.mAttendEntity.getJSONObject("questions");
				if(q != null) {
					int qcnt = 0;
					
					for(int i = 0; i < q.names().length(); i++) {
						JSONObject q2 = q.getJSONObject("q" + (i + 1));
						if(q2 != null) {
							if(q2.has("choice")){
								//選択肢があるとき
							} else {
								qcnt++;
							}
						}
					}
					
					if (qcnt == 1){
						//自由記述の数が１、選択肢なし問題１
						enableEx = true;
					}
					
				}
			} catch(final Exception e) {  }
		}

		
		// enableExの場合、星を灯す
		if(enableEx) {
			Button btn = (Button) bottomActionBarView.findViewById(R.id.btnActionPlay2);
			if(btn != null) {
				if (isDisp == true){
					btn.setVisibility(View.VISIBLE);
				} else {
					btn.setVisibility(View.GONE);
				}
			}
		
		}
		
	}


	

    /**
     * Refreshes the comment counts when the current filter is a star list, which is how grantStar
     * and removeStar update the display.
     */
    void setStarList_Counter() {
    	Log.d("", "**************************** StarCount " + viewMode);
    	try {
        	int ct = GetCardType();    		
        	
    		boolean enableEx = false;
    		if(SharedData.mEntryAnswer != null) {
    			// 自由記述の方もまず(2)以上あるかチェックし場合分けする


    			int posS = 0;
    			int posTai = 1;
    			
    			// With at least one pair, the pair read is the second one when the filter holds
    			// more than four entries, otherwise the first.
    			if (SharedData.mEntryAnswer.length() >= 2){
	    			if (SharedData.mEntryAnswer.length() > 4) {
	    				posS = 2;
	    				posTai = 3;
	    			} else {
	    				posS = 0;
	    				posTai = 1;
	    			}
	    			//----------------------------------------------
	    			String cMark = SharedData.mEntryAnswer.getString(posS);
	    			String cMark2 = SharedData.mEntryAnswer.getString(posTai);
	    			
			    	Log.d("", "**************************** StarCount2 " + cMark + ","+cMark2+"," + SharedData.mEntryAnswer.length() );
	
			    	
			    	try {
		             	// A choice text is turned into its 1-based number; values that match no
		             	// choice stay as they are.
		             	JSONObject q = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(cMark);
		                 if(q != null && q.has("choice") && !q.isNull("choice")) {
		                	  JSONArray choices = q.getJSONArray("choice");
		                	  final int cSize = choices.length();
		              	      for(int i = 0; i < choices.length(); i++) {
		              	    	 String choice = choices.getString(i);
		            	    	 if(choice != null && choice.equals(cMark2)){
		            	    		 cMark2 = Integer.toString((i+1));
		            	    		 break;
		            	    	 }
		              	      }
		                 }
			    	} catch(final Exception e) { }
			    	
					
			    	Log.d("", "**************************** StarCount3" );
					// Types 3, 4 and 6 count either entry of the pair equal to "STAR" in any
					// letter case; type 2 counts only the question entry.
					if(ct == 3 || ct == 6 || ct == 4) {
							if(cMark.toUpperCase().equals("STAR")){
								Log.d("", "**************************** StarCount6b");
								enableEx = true;
							}
							if(cMark2.toUpperCase().equals("STAR")){
								Log.d("", "**************************** StarCount6");
								enableEx = true;
							}
					} else if(ct == 2 && cMark.toUpperCase().equals("STAR")) {
						Log.d("", "**************************** StarCount6b");
						enableEx = true;
					}
					
					
		
				} else {
					//------------------------------------------------------------
					// 以前の自由記述の場合の処理
					//------------------------------------------------------------
		            	Log.d("", "**************************** StarCount4" );
		    			// A single entry counts when it is "star" in any letter case.
		    			if(SharedData.mEntryAnswer.getString(0).toUpperCase().equals("STAR")) {
		    				Log.d("", "**************************** StarCount5" );
		    				enableEx = true;
		    			}
				}
			}
	
			// enableExの場合、星を灯す
			if(enableEx) {
				Log.d("", "**************************** StarCount7" );
		        if(bottomActionBarView != null) {
	        		Log.d("", "**************************** StarCount8" );
					debug2("", "********** getAggregationViewCount() E="+getAggregationViewCount());
          	    	// The counts are written as the comment list would show them, then viewMode is
          	    	// put back.
          	    	int tmpVm = viewMode;
        	    	viewMode = 5;
					refreshEntryCount();

		    		viewMode = tmpVm;
		        	Log.d("", "**************************** StarCount9  " + commentQueueCount + "/" + commentQueueCountBase);
		        }
			}
		
		} catch(final Exception e) {  }
    }
    
    /**
     * Opens the comment list filtered to starred answers. The player starts a new filter;
     * elsewhere "star" is appended. The comment count is backed up once so popFragment can restore
     * it.
     */
    public  void openStarCommentList                   (String s) {
    	
    	// 連打ガード
        if(checkTapTime()) return;

        
        // From the refine view that fragment is popped first.
        if(viewMode == 4) {
            getSupportFragmentManager().popBackStack();
        }
       
        if(s == null) return;
        if(SharedData.mEntryAnswer == null) {
        	SharedData.mEntryAnswer = new JSONArray();
        	SharedData.mEntryAnswer.put(s);
        } else {
        	Log.d("", "******** len = "+SharedData.mEntryAnswer.length() + "," + viewMode);
        	
	    	// From the player view the filter restarts, so it holds just "star".
	    	if(viewMode == 0) {
	    		SharedData.mEntryAnswer = new JSONArray();
	    	}
	    	SharedData.mEntryAnswer.put(s);
	    		
        }
        
        debug2("", "CHECK openCommentList! STAR!!");
        commentListViewMode = 0;
        scrollViewCheckWait_Main = 1;
    	openFragment(R.layout.fragment_player_comment_list);
    	
    	
    	// The star button is hidden while the star list is open.
    	Button btn = (Button) bottomActionBarView.findViewById(R.id.btnActionPlay2);
		if(btn != null) {
			btn.setVisibility(View.INVISIBLE); // star検索のstopボタンはINVISIBLE
		}
    	
        if(bottomActionBarView != null){
        	// Only the first star list stores the backup; popFragment sets it back to -1.
        	if (commentQueueCountSTAR_BK == -1){
    			commentQueueCountSTAR_BK = commentQueueCount;
        	}
    	    
        	
        	// The list counts restart from the total and the answers already shown.
        	commentQueueCountBase = getAggregationTotal();
        	commentQueueCount  = getAggregationViewCount();
        	
    		
    		int tmpVm = viewMode;
        	viewMode = 5;
			refreshEntryCount();

    		viewMode = tmpVm;
        	
        }
        
    	invalidateOptionsMenu();
    	
    	//---------------------------------------------------------------------------------------
    	// オートプレイを一旦停止
    	//---------------------------------------------------------------------------------------
		debug2("", "pausePlayerFlag3?" + viewMode + "," + mode + "," + pausePlayerFlag2);
		
		// Same pause bookkeeping as the other drill-downs.
		if (pausePlayerFlag2 == false){
			pausePlayerFlag2 = true;
			pausePlayerFlag = false;
			if (mode == 4){
				pausePlayerFlag = true;
		    	pausePlayer();
				debug2("", "set");
			}
		} else {
			if (mode == 4){
				pausePlayer();
			}
		}
    	
    	
        if(SharedData.mEntryAnswer != null) {
			debug("openCommentList stack=" + SharedData.mEntryAnswer.length());
        }
		
    	
    }

    /**
     * Entries from bucket 0 of the question that answered it and have at least one star in
     * starQueue. Returns null when the question has no buckets.
     */
    public ArrayList<JSONObject> getAggregatedStarList(String q_int) {
        debug2("","getAggregatedList 1");

        debug2("","getAggregatedList 3");
        if(aggregatedMap.containsKey(q_int)) {
        ArrayList<ArrayList<JSONObject>> qarray = aggregatedMap.get(q_int);
        if (qarray.size()>0) {
            ArrayList<JSONObject> subqueue = new ArrayList<JSONObject>();
            ArrayList<JSONObject> list = qarray.get(0);
            if (list != null) {
                debug("Comment2 len=" + list.size());
                debug2("", "listsize=" + list.size());
                for (int k = 0; k < list.size(); k++) {
                    try {
                        JSONObject answers_jason = list.get(k);
                        JSONArray answers = answers_jason.getJSONArray("answers");
                        String answerid = ResponUtil.getJsonStringByName(answers_jason, "answerid");
                        if (answers != null) {
                            debug2("", "listsize2=" + answers.length());
                            for (int k2 = 0; k2 < answers.length(); k2++) {
                                JSONArray jshari = answers.getJSONArray(k2);
                                if (jshari == null) continue;
                                if (jshari.length() < 2) continue;
                                String qkey = jshari.getString(0);
                                String result = jshari.getString(1);

                                if (qkey == null || result == null) continue;

                                // Only the first pair for the question is checked, and the star
                                // count decides whether the entry is kept.
                                if (qkey.equals(q_int)) {  //QでTRUEだったら
                                    debug2("", "addlist" + k + "," + result);
                                    //ここで付星しているらならaddする
                                    if (getGrantStarOnAnswer(answerid) != 0) {
                                        subqueue.add(answers_jason);
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                return subqueue;
            }
        }
        }
        debug2("","getAggregatedList 4");
        return null;
    }

    /**
     * Comments for the list. With a deep filter these are bucket 0 entries of the question that
     * survive the intersection and have non-empty text. Without one, every queued answer that has
     * an "answers" array is included, whichever questions it answers. Returns null when a filtered
     * question has no buckets.
     */
    public ArrayList<JSONObject> getAggregatedList_CommentView(String q_int) {
        debug2("","getAggregatedList_CommentView 1");
        if(SharedData.mEntryAnswer!=null && (SharedData.mEntryAnswer.length() > 2 || (viewMode!=4 && SharedData.mEntryAnswer.length() >= 2)) ) {
            debug2("", "getAggregatedList 2");
            int type = GetCardType();
            HashMap<String, JSONObject> targetMap = new HashMap<String, JSONObject>(); //targetMapがANSWERIDが一致するかキーとして

            for (int k = 0; k < SharedData.mEntryAnswer.length(); k += 2) { //特定計数で回答を集計する(マルチグラフ,結果はコメント)
                try {
                    HashMap<String, JSONObject> copyMap = new HashMap<String, JSONObject>();
                    String str_q = SharedData.mEntryAnswer.getString(k);
                    String str_inc = null;
                    if ((k + 1) < SharedData.mEntryAnswer.length()) {
                        str_inc = SharedData.mEntryAnswer.getString(k + 1);
                    }
                    //str_qに選択肢は存在するか・・・
                    JSONObject subobj = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(str_q);
                    HashMap<String, String> qmap_sub = new HashMap<String, String>();
                    if (subobj.isNull("choice") == false) {
                        JSONArray jshari_sub = subobj.getJSONArray("choice");
                        // Demoted cards use 1-based numbers as filter values, as in
                        // getAggregatedList.
                        if(GetCardTypeEX()==0) {
                            for (int k2 = 0; k2 < jshari_sub.length(); k2++) {
                                String str2 = jshari_sub.getString(k2);
                                if (str2 != null) {
                                    qmap_sub.put(str2, Integer.toString(k2)); //K2はIDだが選択肢につけるIDと同じなのでそのまま返す
                                }
                            }
                        }else{
                            for (int k2 = 0; k2 < jshari_sub.length(); k2++) {
                                String str2 = jshari_sub.getString(k2);
                                debug2("","choice = "+str2+","+k2);
                                if (str2 != null) {
                                    qmap_sub.put(Integer.toString(k2+1), Integer.toString(k2));
                                }
                            }
                        }
                        if(GetCardTypeEX()==0 && type==2){
                            qmap_sub.put(Integer.toString(jshari_sub.length()), Integer.toString(jshari_sub.length()));
                        }
                    }
                    if (aggregatedMap.containsKey(str_q)) { //まずキーが存在するか
                        if (str_inc != null) {
                            ArrayList<ArrayList<JSONObject>> qarray = aggregatedMap.get(str_q);
                            int k3 = Integer.parseInt(qmap_sub.get(str_inc));
                            debug2("","check"+str_inc+","+k3+","+k+","+qmap_sub.get(str_inc));
                            debug2("",qmap_sub.get("1")+","+qmap_sub.get("2")+","+qmap_sub.get("3")+","+qmap_sub.get("4")+",");
                            // A value that is not a choice throws inside parseInt and skips the
                            // pair; the extra check stops negative indexes.
                            if (k3>=0) {
                                ArrayList<JSONObject> list = qarray.get(k3);
                                for (int k2 = 0; k2 < list.size(); k2++) {
                                    JSONObject answers_jason = list.get(k2);
                                    if (k == 0) {
                                        //最初は必ず追加
                                        targetMap.put(ResponUtil.getJsonStringByName(answers_jason, "answerid"), answers_jason);
                                    } else {
                                        if (targetMap.containsKey(ResponUtil.getJsonStringByName(answers_jason, "answerid"))) { //特定計数でヒットしていれば共通回答ということ
                                            copyMap.put(ResponUtil.getJsonStringByName(answers_jason, "answerid"), answers_jason);
                                        }
                                    }
                                }
                                // The first pair seeds targetMap; later pairs replace it with the
                                // ids found in both.
                                if (k != 0) {
                                    targetMap = copyMap;
                                }
                            }
                        } else { //条件が無い(カテゴリ部分のみチェック)
                            ArrayList<ArrayList<JSONObject>> qarray = aggregatedMap.get(str_q);
                            for (int k3 = 0; k3 < qarray.size(); k3++) {
                                ArrayList<JSONObject> list = qarray.get(k3);
                                for (int k2 = 0; k2 < list.size(); k2++) {
                                    JSONObject answers_jason = list.get(k2);
                                    if (targetMap.containsKey(ResponUtil.getJsonStringByName(answers_jason, "answerid"))) { //特定計数でヒットしていれば共通回答ということ
                                        copyMap.put(ResponUtil.getJsonStringByName(answers_jason, "answerid"), answers_jason);
                                    }
                                }
                            }
                            targetMap = copyMap;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    debug("getAggregatedMaxSum error="+e);
                }
            }
            // Only answers to the requested question with non-empty text are kept.
            if (aggregatedMap.containsKey(q_int)) {//targetMapには同じ条件と結果を持つコメントアンサーリストが入っているので、結果(q_int)だけを切り出す
                ArrayList<ArrayList<JSONObject>> qarray = aggregatedMap.get(q_int);
                if (qarray.size() > 0) {

                    ArrayList<JSONObject> list = qarray.get(0);
                    if (list != null) {
                        debug("Comment1 len=" + list.size());
                        ArrayList<JSONObject> subqueue = new ArrayList<JSONObject>();
                        for (int k2 = 0; k2 < list.size(); k2++) {
                            JSONObject answers_jason = list.get(k2);

                            if (targetMap.containsKey(ResponUtil.getJsonStringByName(answers_jason, "answerid"))) {
                                try {
                                    JSONArray jshari = answers_jason.getJSONArray("answers");
                                    if (jshari != null) {
                                        for (int k3 = 0; k3 < jshari.length(); k3++) {
                                            JSONArray jshari2 = jshari.getJSONArray(k3);
                                            if (jshari2 == null) continue;
                                            if (jshari2.length() < 2) continue;
                                            String key = jshari2.getString(0);
                                            String val = jshari2.getString(1);
                                            if (key == null || val == null) continue;

                                            if (key.equals(q_int) && val.length()>0) {  //QでTRUEだったら
                                                debug2("","Add Comment "+key+"="+val);
                                                subqueue.add(answers_jason);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        return subqueue;
                    }
                }
            }
        }else{
            debug2("","getAggregatedList 3");
            ArrayList<JSONObject> subqueue = new ArrayList<JSONObject>();
            // Reads userQueue directly and copies its entries into a new list.
            ArrayList<JSONObject> list = userQueue;
            debug(userQueue + "");
            if (list != null) {
                debug("Comment2 len=" + list.size());
                debug2("", "listsize=" + list.size());
                for (int k = 0; k < list.size(); k++) {
                    try {
                        JSONObject answers_jason = list.get(k);
                        JSONArray answers = answers_jason.getJSONArray("answers");
                        if (answers != null) {
                            debug2("", "listsize2=" + answers.length());
                            subqueue.add(answers_jason);
                        }
                    } catch (Exception e) {
                    }
                }
                return subqueue;
            }
        }
        debug2("","getAggregatedList 4");

        return null;
    }

    /**
     * Sets the image alpha from 0 (clear) to 255 (opaque); the star methods use 80 for a granted
     * star and 255 for a free one.
     */
    public void setAlphaEX(ImageView v, int value){
        v.setImageAlpha(value);
    }

    /**
     * Builds and shows an ASDialogFragment whose request code is the enum's ordinal. It returns
     * false only when building the dialog throws, and setShutdownDialog uses that result to retry
     * later.
     */
    private boolean showDialog(Context context, String title, String message, String positive, String negative, ResponUtil.ASDialigRequestNumber request) {
        try{
            if(negative==null) {
                new ASDialogFragment.Builder(this).title(title).message(message).positive(positive).setup(request.ordinal());
            }else{
                new ASDialogFragment.Builder(this).title(title).message(message).positive(positive).negative(negative).setup(request.ordinal());
            }
        }catch(Exception e){
            return false;
        }
        return true;
    }

    /**
     * OK on the disconnect dialog finishes the activity; other dialogs and buttons do nothing
     * here.
     */
    @Override
    public void onMyDialog2Succeeded(int requestCode, int resultCode, Bundle data) {
        if (requestCode == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLAYER_DISCONNECT.ordinal()) {
            if (resultCode == Dialog.BUTTON_POSITIVE) {
                finish();
            }
        }
    }

    /**
     * Returns 1 for a question of type "checkbox" and 0 in every other case, including missing
     * questions and read failures.
     */
    public int getChoiceType(String question) {
        try {
            int Qtype = 0;

            JSONObject dataSet = SharedData.mAttendEntity.getJSONObject("questions");
            if(dataSet != null) {
                JSONObject dataSetSub = dataSet.getJSONObject(question);
                if (dataSetSub != null) {
                    if (dataSetSub.isNull("type") == false) {
                        String str = dataSetSub.getString("type");
                        if (str != null && str.equals("checkbox") == true) {
                            Qtype = 1;
                        }
                    }
                }
            }

            return Qtype;

        }catch(Exception e){
        }
        return 0;
    }

    /**
     * Returns 1 if any of q1..qN (N being the number of question names) is a checkbox question;
     * that selects the multi layout and the icon loading.
     */
    public int getCardTypeEX_T3(){
        try {
            JSONObject dataSet = SharedData.mAttendEntity.getJSONObject("questions");
            if(dataSet != null){
                for(int k2 = 0;k2<dataSet.names().length();k2++) {
                    if (getChoiceType("q"+(k2+1)) == 1) {
                        return 1;
                    }
                }
            }
        }catch(Exception e){
        }
        return 0;
    }

    /**
     * Opens the multi graph for a question, with the same filter rules and pause handling as
     * openAggregated. ruimo restarts the filter.
     */
    public void openMultiGraph(String q, boolean ruimo) {
        if (q == null) return;

        if (ruimo == true || SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() < 2) {

            SharedData.mEntryAnswer = new JSONArray();

            SharedData.mEntryAnswer.put(q);

        } else {
            SharedData.mEntryAnswer.put(q);
        }

        openFragment(R.layout.fragment_player_multi);

        this.invalidateOptionsMenu();


        dispStarListButton(false);

        debug2("","pausePlayerFlag1?"+viewMode+","+pausePlayerFlag2);
        if(pausePlayerFlag2==false){
            pausePlayerFlag2 = true;
            pausePlayerFlag = false;
            if(mode == 4) {
                pausePlayerFlag = true;
                pausePlayer();
            }

        }else{
            if(mode == 4) {
                pausePlayer();
            }
        }

        if(SharedData.mEntryAnswer != null) {
            debug("openAggregated stack=" + SharedData.mEntryAnswer.length());
        }
    }


    //ふせんの数字のアイコンを読み込む
    public void readGraphIcon() {
        // Decodes all three tables of 16 icons, 48 bitmaps in all, once in onCreate.
        for(int k=0;k<16;k++) {
            bitmapNumSelectTBL[k] = BitmapFactory.decodeResource(getResources() , file_NumSelectTBL[k]);
        }
        for(int k=0;k<16;k++) {
            bitmapNumSelectTBL2[k] = BitmapFactory.decodeResource(getResources() , file_NumSelectTBL2[k]);
        }
        for(int k=0;k<16;k++) {
            bitmapNumSelectTBL_s[k] = BitmapFactory.decodeResource(getResources() , file_NumSelectTBL_s[k]);
        }
    }
    //ふせん
    public Bitmap getIconImage(int index){
        // A negative index returns null; the table holds 16 entries.
        if(index<0) return null;
        return bitmapNumSelectTBL[index];
    }
    public Bitmap getIconImage2(int index){
        if(index<0) return null;
        return bitmapNumSelectTBL2[index];
    }
    //チェックカードやフリーマスの横の数字の部分
    public Bitmap getIconImageS(int index){
        if(index<0) return null;
        return bitmapNumSelectTBL_s[index];
    }


    /**
     * Counts every queued answer, shown or not.
     */
    public int getUserAnswerCnt() {
        return userQueue.size();
    }

    /**
     * All values the entry at index gave for the question; a checkbox question can have several
     * pairs. Returns null for a bad index and an empty array when the question was not answered.
     */
    public JSONArray getUserAnswer(String str_q,int index) {
        JSONArray result = null;
        try {
            JSONObject mMessageT3 = userQueue.get(index);
            JSONArray jshari = mMessageT3.getJSONArray("answers");
            if (jshari == null) return null;
            result = new JSONArray();
            for (int k = 0; k < jshari.length(); k++) {
                JSONArray answer = jshari.getJSONArray(k);
                if (answer.length() < 2) continue;
                if (str_q.equals("" + answer.get(0))) {
                    result.put(answer.get(1));
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Only account number 1 on the free plan with a positive limit is capped. Example: a limit of
     * 100 with 100 queued returns true, and parseMessage stops queueing.
     */
    public boolean checkGoRespon_LimitUserData() { //上限に達していたらTRUEを返す
        if(SharedData.mCurrentAccountNum == 1) {
            try {
                if (SharedData.mPayMemberF == false && freeMaxPosts > 0 && userQueue.size() >= freeMaxPosts) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Shown once per activity under the same account conditions. The placeholder "%1$@" is filled
     * with "100" whatever freeMaxPosts holds.
     */
    public void checkGoRespon_LimitDialog2(){
        if(SharedData.mCurrentAccountNum == 1) {
            try {
                if (SharedData.mPayMemberF == false && freeMaxPosts > 0) {
                    if(mPayMemberDialogF==false) {
                        int type = GetCardType();
                        int typeEX = GetCardTypeEX();
                        String strnew="";
                        // Type 2 cards that were not demoted use the type 2 text; all others use
                        // the type 3 text.
                        if(type == 2 && typeEX==0){
                            strnew += "" + getText(R.string.player_100limit_message_T2).toString();
                        }else{
                            strnew += "" + getText(R.string.player_100limit_message_T3).toString();
                        }

                        strnew=strnew.replace("%1$@","100");
                        showDialog(this,
                                getText(R.string.player_100limit_title).toString(),
                                strnew,
                                "OK",
                                null,
                                ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLAYER_CLICK_CLOSE
                        );
                        mPayMemberDialogF = true;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Raises the total for limited accounts. A non-positive number1 becomes number2. If more
     * answers arrived than number1, the larger of the arrival count and number2 wins. Example: 50
     * with 120 arrived and number2 80 gives 120. Other accounts get number1 back.
     */
    public int checkGoRespon_LimitCount2(int number1,int number2){

        if(SharedData.mCurrentAccountNum == 1) {
            if (SharedData.mPayMemberF == false && freeMaxPosts > 0) {
                if (number1 <= 0) {
                    number1 = number2;
                } else {
                    if (userQueueCount > number1) {
                        if (number2 <= userQueueCount) {
                            number1 = userQueueCount;
                        } else {
                            number1 = number2;
                        }
                    }
                }
            }
        }
        return number1;
    }

    /**
     * The total capped at the free limit. Example: 130 with a limit of 100 gives 100.
     */
    public int getAggregationTotal_100LIMIT(){
        int result =  getAggregationTotal();
        if(SharedData.mCurrentAccountNum == 1) {
            if (SharedData.mPayMemberF == false && freeMaxPosts > 0) {
                int limit = freeMaxPosts;
                if (result > limit) {
                    return limit;
                }
            }
        }
        return result;
    }

    /**
     * Marks the backlog as seen once per activity, always leaving out the newest answer so the
     * first play step shows it.
     */
    public void startPlayerSkipComment(){
        Log.d("", "startPlayerSkipComment()");
        if (GetCardType() == 2) {
            Log.d("", "startPlayerSkipComment T2");
            // Type 2 walks from the second newest answer back to the oldest, drawing each unseen
            // one and adding it to the graph.
            if (startPlayerSkipF == false){
                startPlayerSkipF = true;
                try {
                    boolean c = true;
                    int err_cnt = 0;
                    if (userQueue != null) {
                        for (int k = userQueue.size() - 2; k >= 0; k--) { //最新は除く
                            JSONObject message = userQueue.get(k);
                            boolean stats = ResponUtil.getJsonBooleanByName(message, "Aggregated");
                            if (stats == false) {
                                PlayerFragment view = (PlayerFragment) PG_ADP.instantiateItem(PG, PG.getCurrentItem());
                                // The position argument counts from the newest drawn card, minus
                                // the cards that failed. Example: with 5 queued, k=3 gets 0, and
                                // if it fails, k=2 gets 0 as well.
                                if(view.nextAnswerCardType2_remake(message, c, userQueue.size() - 2 - k - err_cnt)==false){
                                    err_cnt++;
                                }
                                view.nextAnswerCardType2_addGraph(message, c);
                                //userQueueのステータスを"Aggregated"を使い(後勝ち)
                                message.put("Aggregated", true);
                                // Only the first drawn card gets c = true.
                                c = false;
                            }
                        }
                    }
                } catch (Exception e){}
            }
        }else if (GetCardType() == 3 || GetCardType() == 6 || GetCardType()==4) {
            Log.d("", "startPlayerSkipComment T3");
            if (startPlayerSkipF == false){
                startPlayerSkipF = true;
                try {
                    if (userQueue != null) {
                        // Types 3, 4 and 6 go from oldest to second newest, counting each unseen
                        // answer without drawing it.
                        for (int k = 0; k < userQueue.size() - 1; k++) { //最新は除く
                            JSONObject message = userQueue.get(k);
                            boolean stats = ResponUtil.getJsonBooleanByName(message, "Aggregated");
                            if (stats == false) {
                                PlayerFragment view = (PlayerFragment) PG_ADP.instantiateItem(PG, PG.getCurrentItem());
                                view.nextAnswerCardType3_Count(message, false);
                                Log.d("","check"+k);
                                //userQueueのステータスを"Aggregated"を使う(後勝ち)
                                message.put("Aggregated", true);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Saves a message under the card's cache row; account number 1 never caches.
     */
    public void cacheSaveWebSocketJSON(String str_json){
        if(SharedData.mCurrentAccountNum == 1) return;
        try {
            if (cacheJSONObject != null) {
                Log.d("", "save_cache_message" + cacheJSONCount + ":" + str_json);
                // The count makes each saved message's index one higher than the last.
                APP.dbmInstartPlayerCacheJSON(cacheJSONObject.getString("cardid"), cacheJSONCount, str_json);
                cacheJSONCount++;
            }
        }catch(Exception e){
        }
    }

    /**
     * Finds the cache row for this card, or creates one. When ten or more rows exist, the one
     * updated least recently is deleted together with its messages first.
     */
    public void initCacheTable(){
        if(SharedData.mCurrentAccountNum == 1) return;
        try {
            cacheJSONObject = null;
            cacheJSONCount = 0;
            // The aggregation counter restarts with the cache, so a replayed aggregation object is
            // accepted once.
            aggregationCount = 0;

            Log.d("cache","########################### start");

            ArrayList<JSONObject> json = APP.dbmSelectPlayerCacheTable();
            boolean fined_album = false;
            {

                String strcardid = ResponUtil.getJsonStringByName(SharedData.mAttendEntity,"cardId");
                Log.d("cache","cardID = "+strcardid+",num="+json.size());
                for(int k=0;k<json.size();k++){
                    cacheJSONObject = json.get(k);
                    Log.d("cache",""+cacheJSONObject);
                    // A matching row gets the current time in seconds as updatedat, which keeps it
                    // from being chosen for deletion.
                    if(strcardid.equals(cacheJSONObject.getString("cardid"))){
                        fined_album = true;
                        //TIMESTAMP更新
                        Log.d("cache","hit");
                        long time = (System.currentTimeMillis()/1000);
                        cacheJSONObject.put("updatedat",time);
                        APP.dbmUpdatePlayerCacheTable(cacheJSONObject);
                        break;
                    }
                }
                if(fined_album==true){
                    Log.d("cache","存在してた");
                }else{
                    //10件以上あったら最も古いものを削除
                    if(json.size()>=10){
                        long min = 0;
                        int count = 0;
                        for(int k=0;k<json.size();k++){
                            JSONObject cacheJSONObject2 = json.get(k);
                            long id = cacheJSONObject2.getLong("updatedat");
                            // Smallest updatedat wins. Example: rows updated at 100, 50 and 70
                            // lose the one at 50.
                            if(k==0 || min > id){//最初は強制的に登録
                                min = id;
                                count = k;
                            }
                        }
                        Log.d("","削除 "+count);
                        JSONObject cacheJSONObject2 = json.get(count);
                        APP.dbmDeletePlayerCacheTable(cacheJSONObject2);
                        APP.dbmDeletePlayerCacheJSON (cacheJSONObject2);
                    }
                    APP.dbmInstartPlayerCacheTable(strcardid);
                    Log.d("cache","追加");
                    // The new row is read back so cacheJSONObject holds its stored fields.
                    json = APP.dbmSelectPlayerCacheTable();
                    for(int k=0;k<json.size();k++){
                        cacheJSONObject = json.get(k);
                        if(strcardid.equals(cacheJSONObject.getString("cardid"))){
                            break;
                        }
                    }
                }
                Log.d("cache","now = "+cacheJSONObject);
            }

            Log.d("cache","########################### end");
        }catch(Exception e){
            Log.d("cache",""+e.toString());
        }
    }

    // Replays the cached WebSocket messages stored for the current card.
    @SuppressWarnings("unchecked")
    public void cacheLoadWebSocketJSON() {
        if (SharedData.mCurrentAccountNum == 1) return;


        // Without a cache row nothing is replayed.
        if (cacheJSONObject != null) {
            Log.d("caceh_data", "########################### start");
            try {
                ArrayList cacheJSON = APP
                        .dbmSelectPlayerCacheJSON(cacheJSONObject.getString("cardid"));
                Log.d("", "cache_data " + cacheJSON.size());
                for (int i = 0; i < cacheJSON.size(); i++) {
                    String cache_message = ((JSONObject) cacheJSON.get(i)).getString("json_data");
                    Log.d("", "cache_message" + cache_message);

                    // Replayed with bLoadCache set, so the messages are not saved again; each one
                    // still counts toward the handshake's "from".
                    parseMessage(cache_message, true);
                    cacheJSONCount++;
                }
            } catch (Exception e) {

            }
            Log.d("caceh_data", "########################### end");
        }


    }
    /**
     * Scroll tick for type 2, every 100 ms. While the list is pulled further past its top, the
     * next unseen answer is shown at once without animation. It also stops play when paused or in
     * the background, and ends it when all answers are shown and the card has expired.
     */
    public class liveScrollViewTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {

                    // Nothing happens while SkipMode is false.
                    if (!SkipMode) return;


                    // Types 3, 4 and 6 never skip ahead here.
                    if (GetCardType() == 3) return;
                    if (GetCardType() == 6) return;
                    if (GetCardType() == 4) return;

                    if (userQueue.size() <= 0) return;
                    // A pause request, or the app leaving the foreground, makes the pause final:
                    // mode 6, with both timers cancelled 100 ms later.
                    if (mode == 5 || APP.isAppOnTop()==false) {
                        mode = 6;
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    debug("Timer stoped. mode=" + mode + " task=" + APP.isAppOnTop());
                                    if (livePlayerTimer != null) {
                                        livePlayerTimer.cancel();
                                    }
                                    if (liveScrollViewTimer != null) {
                                        liveScrollViewTimer.cancel();
                                    }
                                } catch (Exception exc) {
                                }
                            }
                        }, 100);
                        return;
                    }

                    // Lost window focus pauses the same way.
                    if (hasForcusWindow == false) {
                        mode = 6;
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    debug("Timer stoped. mode=" + mode + " task=" + APP.isAppOnTop());
                                    if (livePlayerTimer != null) {
                                        livePlayerTimer.cancel();
                                    }
                                    if (liveScrollViewTimer != null) {
                                        liveScrollViewTimer.cancel();
                                    }
                                } catch (Exception exc) {
                                }
                            }
                        }, 100);
                        return;
                    }

                    // Only a playing player skips ahead.
                    if (mode != 4) {
                        return;
                    }

                    // LIVE CASE
                    boolean anime = !starPlayer;
                    // A hold above 1 counts down one step per tick; a hold of 1 or 0 is cleared to
                    // 0.
                    if (scrollViewCheckWait > 1) {
                        scrollViewCheckWait--;
                        return;
                    } else {
                        scrollViewCheckWait = 0;
                    }

                    PlayerFragment fragment = (PlayerFragment) PG_ADP.instantiateItem(PG,
                            PG.getCurrentItem());
                    if (fragment != null) {
                        // While the fragment locks its view the tick waits.
                        if (fragment.dispViewLockFlag == true) {
                            return;
                        }
                    }

                    // Example: readings −10 then −20 show the next card (each is lower than the
                    // one before); −20 then −10 waits.
                    int scrollY = fragment.getScrollViewY2();
                    if (scrollY >= 0) oldScrollY = 0;

                    if (scrollY < oldScrollY) {
                        oldScrollY = scrollY;
                    } else {
                        oldScrollY = scrollY;
                        return;
                    }

                    // After a skip, this tick and the play tick hold briefly.
                    scrollViewCheckWait = 1;
                    scrollViewCheckWait_Main = 2;

                    int queue_idx = 0;
                    int cnt_auto_count = 0;
                    boolean f_user_send = false;
                    // The first unseen answer is drawn; the loop stops after it.
                    for (int i = 0; i < userQueue.size(); i++) {
                        queue_idx = i;
                        JSONObject json = userQueue.get(queue_idx);

                        boolean flag = ResponUtil.getJsonBooleanByName(json,
                                "Aggregated");
                        if (flag == true) {
                            anime = false;
                            cnt_auto_count++;
                            continue;
                        }
                        f_user_send = true;
                        try {
                            int cardtype = GetCardType();
                            if (cardtype == 2) {
                                fragment.nextAnswerCardType2_SKIP(json, anime);
                            }

                            // The mark keeps the answer from being drawn again.
                            json.put("Aggregated", true);
                            refreshEntryCount();

                        } catch (Exception e) {
                            debug("userdata Aggregated error e=" + e);
                        }
                        break;
                    }

                    // With every answer shown, play ends only once the card has expired and the
                    // shown count has reached answers_count: mode 7, bar rebuilt, timers
                    // cancelled.
                    if (f_user_send == false) {
                        if (ResponUtil.checkValidUntil(SharedData.mAttendEntity)==false) {
                                if (cnt_auto_count>=ResponUtil.getJsonIntByName(SharedData.mAttendEntity,"answers_count")){
                                    mode = 7;
                                    mHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            invalidateOptionsMenu();
                                            try {
                                                debug("Timer stoped.");
                                                if (livePlayerTimer != null) {
                                                    livePlayerTimer.cancel();
                                                }
                                                if (liveScrollViewTimer != null) {
                                                    liveScrollViewTimer.cancel();
                                                }
                                            } catch (Exception exc) {
                                            }
                                        }
                                    }, 100);
                                }
                        }
                        return;
                    }
                }
            });
        }
    }

    void ToggleButton_OnCheckedChangeListener() {
    }


    /**
     * Play step, every 1000 ms for type 2 and 1500 ms otherwise. It shows the next unseen answer
     * on the current page and ends play under the same conditions as the scroll tick.
     */
    public class livePlayerTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {

                    // The step waits while the comment list is open.
                    if (viewMode == 5) {
                        return;
                    }

                    if (userQueue.size() <= 0) {
                        return;
                    }
                    // Pause requested, background or lost focus: mode 6, and both timers are
                    // cancelled 100 ms later.
                    if (mode != 5 && APP.isAppOnTop()==true && hasForcusWindow == true) {

                    } else {
                        mode = 6;
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    debug("Timer stoped. mode="+mode+" task="+APP.isAppOnTop());
                                    if (livePlayerTimer != null) {
                                        livePlayerTimer.cancel();
                                    }
                                    if (liveScrollViewTimer != null) {
                                        liveScrollViewTimer.cancel();
                                    }
                                } catch (Exception exc) {
                                }
                            }
                        }, 100);
                        return;
                    }
                    if (mode != 4) {
                        return;
                    }

                    PlayerFragment fragment = currentFragment;
                    if (fragment != null) {
                        // When the fragment reports a scroll check, the main hold restarts at 5
                        // ticks.
                        if (fragment.getScrollViewY_check() == true) {
                            scrollViewCheckWait_Main = 5;
                        }
                    }

                    // LIVE CASE
                    boolean anime = !starPlayer;
                    // After each card the hold is 2. For types 3, 4 and 6 it skips two ticks, so a
                    // card appears every 4.5 s. For type 2 the 100 ms scroll tick clears it within
                    // 200 ms, so a card appears every second.
                    if (scrollViewCheckWait > 0) {
                        scrollViewCheckWait--;
                        return;
                    }
                    if (scrollViewCheckWait_Main > 0) {
                        scrollViewCheckWait_Main--;
                        return;
                    }
                    scrollViewCheckWait_Main = 0;

                    scrollViewCheckWait = 2;

                    if (fragment != null) {
                        if (fragment.dispViewLockFlag == true) {
                            return;
                        }
                    }


                    int queue_idx = 0;
                    int cnt_auto_count = 0;
                    boolean f_user_send = false;
                    for (int i = 0; i < userQueue.size(); i++) {
                        queue_idx = i;
                        JSONObject json = userQueue.get(queue_idx);

                        boolean flag = ResponUtil.getJsonBooleanByName(json,
                                "Aggregated");
                        if (flag == true) {
                            anime = false;
                            cnt_auto_count++;
                            continue;
                        }
                        f_user_send = true;
                        try {
                            // The first card of a session always animates.
                            if (LivePlayer1stAnimeF != true) {
                                LivePlayer1stAnimeF = true;
                                anime = true;
                            }
                            // Cards go to the page fragment for the current position, not to
                            // currentFragment.
                            PlayerFragment fragment2 = (PlayerFragment) PG_ADP
                                    .instantiateItem(PG, PG.getCurrentItem());

                            int cardtype = GetCardType();
                            if (cardtype == 2) {
                                fragment2.nextAnswerCardType2(json, anime);
                                dispViewFlags.add(0, "0");

                            } else if (cardtype == 3) {
                                debug2("", "card_type3");
                                fragment2.nextAnswerCardType3(json, anime, false);

                            } else if (cardtype == 6) {
                                debug2("", "card_type3");
                                fragment2.nextAnswerCardType3(json, anime, false);
                            } else if (cardtype == 4) {
                                debug2("", "card_type3");
                                fragment2.nextAnswerCardType3(json, anime, false);
                            }

                            // The mark stops the card from being shown again and is counted by
                            // getAggregationViewCount.
                            json.put("Aggregated", true);
                            refreshEntryCount();

                        } catch (Exception e) {
                            debug("userdata Aggregated error e=" + e);
                        }
                        break;
                    }

                    // Nothing unseen remains: same end-of-play check as the scroll tick.
                    if (f_user_send == false) {
                        if (ResponUtil.checkValidUntil(SharedData.mAttendEntity)==false) {
                            if (cnt_auto_count>=ResponUtil.getJsonIntByName(SharedData.mAttendEntity,"answers_count")){
                                mode = 7;
                                mHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        invalidateOptionsMenu();
                                        try {
                                            debug("Timer stoped.");
                                            if (livePlayerTimer != null) {
                                                livePlayerTimer.cancel();
                                            }
                                            if (liveScrollViewTimer != null) {
                                                liveScrollViewTimer.cancel();
                                            }
                                        } catch (Exception exc) {
                                        }
                                    }
                                }, 100);
                            }
                        }
                        return;
                    }
                }
            });
        }
    }

    /**
     * Comment player step, scheduled every 1200 ms while the comment list is open. Like
     * livePlayerTimerTask it posts its work to mHandler. The first tick after startCommentPlayer
     * lists the comments already seen; each later tick shows the next unseen one at the top of
     * rootView (the list's liveContent).
     */
    public class commentPlayerTimerTask extends TimerTask {
        View rootView;

        public commentPlayerTimerTask(View rootView) {
            this.rootView = rootView;
        }

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    PlayerFragment fragment = commentListFragment;
                    // The tick does nothing outside the comment list or without a list fragment.
                    if (viewMode != 5 || fragment == null || commentQueue == null) return;

                    // The first tick redraws every comment already marked, lays the view out from
                    // position 0, and returns without advancing.
                    if (commentPlayerTimer1STF) {
                        commentPlayerTimer1STF = false;
                        for (int i = 0; i < commentQueue.size(); i++) {
                            JSONObject json = commentQueue.get(i);
                            if (ResponUtil.getJsonBooleanByName(json, "Aggregated")) {
                                fragment.nextComment_dummy(json, rootView);
                            }
                        }
                        fragment.checkOutScreenView2B(0);
                        return;
                    }
                    // Steps happen only while the comments are playing.
                    if (liveCommentMode != 4) return;
                    if (fragment.dispViewLockFlag == true) return;
                    // The next unseen comment is drawn with animation.
                    nextCommentQueue(fragment, rootView, false);
                }
            });
        }
    }

    /**
     * Comment scroll tick, scheduled every 100 ms; the comment-list twin of
     * liveScrollViewTimerTask. While the list is pulled further down past its top, each tick shows
     * the next unseen comment at once, without the step animation.
     */
    public class commentPlayerTimerTask2 extends TimerTask {
        View rootView;

        public commentPlayerTimerTask2(View rootView) {
            this.rootView = rootView;
        }

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    PlayerFragment fragment = commentListFragment;
                    // The scroll tick runs only while the comments are playing in the list.
                    if (viewMode != 5 || liveCommentMode != 4 || fragment == null || commentQueue == null) return;
                    // It waits until the first step tick has redrawn the earlier comments.
                    if (commentPlayerTimer1STF) return;

                    // Same hold countdown as liveScrollViewTimerTask, shared through
                    // scrollViewCheckWait.
                    if (scrollViewCheckWait > 1) {
                        scrollViewCheckWait--;
                        return;
                    } else {
                        scrollViewCheckWait = 0;
                    }
                    if (fragment.dispViewLockFlag == true) return;

                    // Same rule for the pull as the player scroll tick: act only on a negative
                    // reading lower than the last one.
                    int scrollY = fragment.getScrollViewY2();
                    if (scrollY >= 0) oldScrollY = 0;
                    if (scrollY < oldScrollY) {
                        oldScrollY = scrollY;
                    } else {
                        oldScrollY = scrollY;
                        return;
                    }
                    // The hold of 1 is cleared on the next tick, so a continued pull shows one
                    // comment every 200 ms at most.
                    scrollViewCheckWait = 1;
                    nextCommentQueue(fragment, rootView, true);
                }
            });
        }
    }

    // Shows the first comment of commentQueue not yet marked "Aggregated", marks it and updates
    // the count. skip shows it without the step animation.
    void nextCommentQueue(PlayerFragment fragment, View rootView, boolean skip) {
        for (int i = 0; i < commentQueue.size(); i++) {
            JSONObject json = commentQueue.get(i);
            // Comments already shown, by the list or the player, are skipped.
            if (ResponUtil.getJsonBooleanByName(json, "Aggregated")) continue;
            try {
                if (skip) {
                    fragment.nextCommentPost_SKIP(json, rootView);
                } else {
                    fragment.nextCommentPost(json, rootView);
                }
                // commentQueue holds the same objects as userQueue, so the mark and the recount
                // below also move the player's shown count.
                json.put("Aggregated", true);
                commentQueueCount = getAggregationViewCount();
                refreshEntryCount();
            } catch (Exception e) {
                debug("comment Aggregated error e=" + e);
            }
            // At most one comment is shown per call.
            break;
        }
    }

    /**
     * Returns its argument unchanged, so refreshEntryCount's comment and graph totals pass through
     * as they are.
     */
    public int checkGoRespon_LimitCount(int count) {
        return count;
    }

    /**
     * Cancelling a dialog leaves the activity as it is.
     */
    @Override
    public void onMyDialog2Cancelled(int requestCode, Bundle args) {

    }
}
