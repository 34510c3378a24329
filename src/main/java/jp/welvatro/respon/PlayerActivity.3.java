package jp.welvatro.respon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.common.WebSocketClient;
import jp.welvatro.respon.view.ASDialogFragment;
import jp.welvatro.respon.view.FragmentPagerAdapter;
import jp.welvatro.respon.view.PlayerButtonArrowView;
import jp.welvatro.respon.view.PlayerFragment;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PlayerActivity extends AppCompatActivity implements ASDialogFragment.OnASDialogListener {
	
	//************************************************************************************************
	//* DATA
	//************************************************************************************************
	private class FixedSpeedScroller extends Scroller {
	    /**
	     * Every scroll runs for this fixed 500 ms; the duration passed to either startScroll
	     * overload is ignored.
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
	        super.startScroll(startX, startY, dx, dy, mDuration);
	    }
		@Override
	    public void startScroll(int startX, int startY, int dx, int dy) {
	        super.startScroll(startX, startY, dx, dy, mDuration);
	    }
	}
	//************************************************************************************************
	//* PRIVATE DATA
	//************************************************************************************************
	ResponApp APP;
	AppCompatActivity ACT;
	Handler mHandler;
	
	ViewPager PG;
	FragmentPagerAdapter PG_ADP;
	int mode;			//0=play開始前
	int liveCommentMode;
	int viewMode;		//0=問題
						//1=コメント一覧からコメントArea
						//2=授業一覧のコメント一覧
						//4=全体コメントの通常コメントAreaからコメント
						//5=全体コメントの通常コメント一覧
						//6=授業一覧のコメント選択解除した場合

	

	View bottomActionBarView;
	Timer livePlayerTimer;
	Timer liveScrollViewTimer;

	public void popFragment2(){
		Log.d("","popFragment2....!!!");
		currentFragment2 = null;
		if(SharedData.mEntryAnswer != null){
			debug("popFragment2 stack="+SharedData.mEntryAnswer.length());
		}
		int cardType = GetCardType();
		boolean backflg = false;
		// In viewModes 1, 5 and 2 up to two entries are dropped from the end of mEntryAnswer.
		// Modes 4 and 3 drop only one. An empty or null array is left alone.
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
				if(this.viewMode == 5){
					this.viewMode = 1;					//1＝一覧コメント -> 問題
				}
				// The menu is rebuilt through the handler, so onCreateOptionsMenu runs after
				// viewMode has been updated here.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ACT.invalidateOptionsMenu();	//Run Thread
						
					}
				});
			}else{
				if(this.viewMode == 5){
					// Leaving the list view (5) sets backflg, and below closeGraphArea() is posted
					// on the restored fragment.
					isBackCommentList = true;
					backflg = true;
				}
				this.viewMode = 0;
				if(this.mode == 6 || this.mode == 5){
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
			// Play is turned back on only for type 2 cards or when the pager is past page 0.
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
		// popBackStack() only queues the pop. Any exception below, such as an index outside
		// getFragments() or a fragment that is not a PlayerFragment, is swallowed and leaves
		// currentFragment unchanged.
		fm.popBackStack();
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
	

	public void actionBack(){
		// When checkTapTime() reports true, this back press is ignored.
		if(checkTapTime() == true){
			return;
		}
		
		// In the question view (0), back closes the activity whatever page is showing. Any other
		// view pops one level instead.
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
	 * Returns the larger of the limit-checked total and answers_count. For example, with
	 * answers_count 8, total3 12 gives 12 and total3 5 gives 8. It returns 0 when aggregationData
	 * is null, when both values are 0, or on any JSON error.
	 */
	public int getAggregationTotal(){
		if(aggregationData != null){
			int total = 0;
			try {
				total = ResponUtil.getJsonIntByName(aggregationData,"total");//分子
					int answers_count = ResponUtil.getJsonIntByName(SharedData.mAttendEntity,"answers_count");
					if(userQueue != null){
						int total2 = userQueue.size();
						// The server total is raised to the number of queued users when more users
						// are queued, e.g. total 10 with 12 queued becomes 12.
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
	 * Counts the queued users whose JSON carries the "Aggregated" key.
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
	public ArrayList<JSONObject> userQueue;
	HashMap<String,ArrayList<ArrayList<JSONObject>>> aggregatedMap;
	ArrayList<JSONObject> commentQueue;
	HashMap<String,JSONObject> starQueue;
	HashMap<String,JSONObject> forbiddenMap;
	JSONObject aggregationData;
	
	String mCardId,mSecretKey;
	public ArrayList<String> getLogQueue(){return logQueue;};
	ArrayList<String> logQueue;
	int mMyStarsTotal;					//自分の総星数
	int mMyStarsGrant;					//次に与える最大星数
	int mMyCardType;
	int mMyCardTypeEX;					//1=画像のみ 2＝画像コメント
	boolean enableAdminPlayer;
	
	/**
	 * Level 0 resets the stack to this one entry. Any other level inserts at index 1, so index 0
	 * stays the root. For example, [A] then B gives [A,B], and then C gives [A,C,B]. On an empty
	 * stack the object is stored at both 0 and 1.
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
	 * An index outside the stack gives null rather than an exception.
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
	 * An index outside the stack is ignored.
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
	
	ArrayList<JSONObject> stackList;			//現在のStack状態
	
	PlayerFragment currentFragment;				//Webから送られてきた現在のScreen情報fragment
	PlayerFragment currentFragment2;			//Conmmentへ入った際の次Fragment
	PlayerFragment commentListFragment;			//コメント一覧のみが保管されるフラグメント

	boolean isBackCommentList;					//true=再表示済
	
	ArrayList<String> dispViewFlags;
	
	boolean LivePlayer1stAnimeF;
	boolean startPlayerSkipF;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(SharedData.mPlayerStart == true){finish();}
		// This flag stays true for the whole player session. finish() above does not stop the rest
		// of onCreate from running.
		SharedData.mPlayerStart = true;
		try{
			// If the user id cannot be read, the exception is swallowed and mWelvatroUserId2 keeps
			// its old value.
			SharedData.mWelvatroUserId2 = "" +SharedData.mWelvatroUserId.toLowerCase();
			Log.d("","player userID = "+SharedData.mWelvatroUserId2+"/"+SharedData.mWelvatroUserId);
		}catch(Exception e){
		}
		
		debug2("","ページサクセイ");
		SharedData.mPlayerMoveCount = 0;
		LivePlayer1stAnimeF = false;
		startPlayerSkipF = false;
		
		//**********************************************************
		//* TAB COMMENT
		//**********************************************************
		mMyCardType = ResponUtil.getCardTypeNumber(ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "attend_number"));
		mMyCardTypeEX = 0;
		if(mMyCardType == 3 || mMyCardType == 6 || mMyCardType == 4){
			//EXCARD
			try {
				JSONObject questions = SharedData.mAttendEntity.getJSONObject("questions");
					if(questions != null){
				        // chkF bit 0 is set when q1 has a "choice". With two questions, bit 1 is
				        // set when q2 has none.
				        int chkF = 0;//bit0=q1,bit1=q2,
				
				        // A missing "q1" or "q2", or an empty questions object, throws and is
				        // caught below. In that case mMyCardType stays unchanged.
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
				        	// Both bits set and getCardTypeEX_T3() at 0 means the card is handled
				        	// as type 2, with EX 1 for two questions.
				        	if(chkF == 3 && getCardTypeEX_T3() == 0){
				        		mMyCardType = 2;//その他問題に強制変換
				        		mMyCardTypeEX = 1;
				        	}
				        }
				        // With a single question bit 0 is always set. Bit 1 is set when q1's
				        // "choice" is absent or null, which gives EX 2.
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
		// Checked again after the conversion above, so cards turned into type 2 do not load graph
		// icons.
		if(mMyCardType == 3 || mMyCardType == 6 || mMyCardType == 4){
			if(getCardTypeEX_T3() == 1){ 
				readGraphIcon();
			}
		}
		
		Intent intent = getIntent();
		if( intent != null ) {
			enableAdminPlayer = intent.getBooleanExtra("AdminPlayer", false);
		}
		mode = 0;
		livePlayerTimer = null;
		liveScrollViewTimer = null;
		mHandler = new Handler();
		APP = (ResponApp)getApplication();
		ACT = this;
		setContentView(R.layout.activity_pager);


		//************************************************************************************************
		// Pager
		//************************************************************************************************
		PG = (ViewPager)findViewById(R.id.pager);
		PG_ADP = new FragmentPagerAdapter(getSupportFragmentManager());
		debug2("","cardType = "+PG_ADP.cardType);
		// cardType is set before setAdapter, so the adapter already has it when it first builds
		// the pages.
		PG_ADP.cardType = GetCardType();
		PG.setAdapter(PG_ADP);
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
				// Page 1 forces play on and every other page forces it off. The listener method is
				// called by hand, and only when the state actually changed.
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
		
		try{
			
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			Interpolator sInterpolator = new DecelerateInterpolator();
			FixedSpeedScroller scroller = new FixedSpeedScroller(ACT,sInterpolator);
			// This swaps ViewPager's private "mScroller" field by reflection. If the field is
			// missing or not accessible, the error is only logged and the pager keeps its default
			// scroll speed.
			mScroller.set(PG, scroller);
		    
		}catch (Exception e){
			debug("PG error e="+e);
		}
		
		// Per-session queues and counters are emptied so nothing carries over from an earlier
		// player session.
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
		if(pba != null){
			pba.setVisibility(View.GONE);
			debug2("","表示消す2");
		}
		dispViewFlags.clear();
		
		//WebSocket
		if(SOC == null){
			startWebSocketConnection();
			debug2("", "ページサクセイ2");
		}
		
		initCacheTable();
	}
	WebSocketClient SOC = null;

	public void removeActionBarView(){
		try{
			Log.d("","**************** ActionBarView 1");
			Log.d("","**************** ActionBarView 2");
			final View vg = ACT.getSupportActionBar().getCustomView();
			ViewGroup vg2 =  (ViewGroup) vg.getRootView();
			// A toggleGroup already under the root view is taken to mean the bottom bar is
			// attached. Without it there is nothing to remove.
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
	public void setActionBarView(View actionView){
		try{
			Log.d("","**************** ActionBarView 1");
			Log.d("","**************** ActionBarView 2");
			final View vg = ACT.getSupportActionBar().getCustomView();
			ViewGroup vg2 =  (ViewGroup) vg.getRootView();
			// The early return keeps bottomActionBarView from being added twice. Adding a view
			// that already has a parent throws.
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
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		debug("onCreateOptionsMenu viewMode="+viewMode+" mode="+this.mode);
		debug2("","ページサクセイ3");
		debug2("","onCreateOptionsMenu viewMode="+viewMode+" mode="+this.mode);
		getMenuInflater().inflate(R.menu.actionbar, menu);
		MenuItem layoutItem = (MenuItem) menu.findItem(R.id.layout_item);
		layoutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The layout item is kept in the bar but hidden and disabled. The rest of the menu is set
		// up by onCreateOptionsMenu2().
		layoutItem.setEnabled(false);
		layoutItem.setVisible(false);
		
		onCreateOptionsMenu2();
		return true;
	}
}
