/*
 * Hosts the attendance entry screens. onCreate reads the card type from the "attend_number" value
 * of the shared SharedData.mAttendEntity JSON and the "fid" intent extra, chooses a layout, and
 * adds an AttendEntryFragment built from it. Later screens are stacked with openFragment and
 * removed with popFragment. openFragment records the last layout it opened, and the back key uses
 * that layout to choose between returning to TabActivity, going back inside text input, closing,
 * or popping. The static APP and ACT fields expose the application and the current instance to
 * other code.
 */
package jp.welvatro.respon;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.welvatro.respon.common.LogUtil;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.view.AttendEntryFragment;

import org.json.JSONObject;

public class AttendEntityActivity extends AppCompatActivity {
	/**
	 * Layout of the most recent openFragment call. The first fragment added in onCreate does not
	 * set it, so it stays 0 until openFragment runs.
	 */
	int fragmentRes = 0;
	/**
	 * Epoch milliseconds until which back presses are ignored.
	 */
	long tapTime = 0;
	static ResponApp APP;
	static Activity ACT;
	/**
	 * Adds rather than replaces, so the earlier fragment stays underneath. The tag is "tag"
	 * followed by the decimal layout id.
	 */
	public void openFragment(final int layoutRes) {
		fragmentRes=layoutRes;
		final FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		String tag = Integer.toString(layoutRes);
		transaction.add(R.id.container, AttendEntryFragment.newInstance(layoutRes), "tag" + tag);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	public void popFragment() {
		final FragmentManager transaction = getSupportFragmentManager();
		// popBackStack only schedules the pop, so the count read next may still include the entry
		// being removed.
		transaction.popBackStack();
		try{
			int level = transaction.getBackStackEntryCount();
			// The fragment at index count-1 gets a direct onResume call. Any failure, such as
			// index -1 on an empty list, is swallowed.
			Fragment f = transaction.getFragments().get(level - 1);
			f.onResume();
		}catch (Exception e){

		}
	}
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		APP = (ResponApp)getApplication();
		ACT = this;
		// Answers left from an earlier entry are cleared before any fragment is created.
		SharedData.mEntryAnswer=null;
		SharedData.mAnserMap = null;
		setContentView(R.layout.activity_main);
		// On recreation the fragment manager restores the fragments itself, so one is added only
		// on a fresh start.
		if (savedInstanceState == null) {
			int layoutres =0;
			final Intent intent = getIntent();
			int fid=0;
			if(intent!=null){
				fid = intent.getIntExtra("fid", 0);
			}
			// Without an attend entity no fragment is added and the container stays empty.
			if(SharedData.mAttendEntity!=null) {
				int n = ResponUtil.getCardTypeNumber(ResponUtil
						.getJsonStringByName(SharedData.mAttendEntity,
								"attend_number"));
				// With fid 0: card type 1 maps to type1, 2 to type2, and 3, 4 or 6 to type3, or to
				// type3_multi when getCardTypeEX finds a checkbox question. Any other type falls
				// back to type1.
				if (fid == 0) {
					if (n == 1) {
						layoutres = R.layout.fragment_attend_entity_type1;
					}
					else if (n == 2) {
						layoutres = R.layout.fragment_attend_entity_type2;
					}
					else
					if (n == 3 || n == 6 || n == 4){
						if(getCardTypeEX()==1){
							layoutres = R.layout.fragment_attend_entity_type3_multi;
						}else {
							layoutres = R.layout.fragment_attend_entity_type3;
						}
					}
					else{
						layoutres = R.layout.fragment_attend_entity_type1;
					}
				}else{
					// only type 1 has a dedicated info layout; the others reuse the entry layouts
					if (n == 1) {
						layoutres = R.layout.fragment_attend_info_type1;
					}
					else if (n == 2) {
						layoutres = R.layout.fragment_attend_entity_type2;
					}
					else
					if (n == 3 || n == 6 || n == 4){
						if(getCardTypeEX()==1){
							layoutres = R.layout.fragment_attend_entity_type3_multi;
						}else {
							layoutres = R.layout.fragment_attend_entity_type3;
						}
					}
					else{
						layoutres = R.layout.fragment_attend_entity_type1;
					}
				}
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.container,
								AttendEntryFragment.newInstance(layoutres))
						.commit();
			}
			// Clears the stored intent, so later getIntent calls in this activity return null
			// instead of the fid extra.
			this.setIntent(null);
		}
	}
	@Override
	public void onPause(){
		super.onPause();
		// Exceptions from the application hook are swallowed, so pausing always completes.
		try {
			if (APP != null) {
				APP.onUserLeaveHint2();
			}
		}catch(Exception e){
		}
	}
	@Override
	public void onUserLeaveHint() {
		if(APP!=null) {
			APP.onUserLeaveHint();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Another instance may already have replaced ACT, and it must not be cleared.
		if (ACT == this) {
			ACT = null;
		}
		if(APP!=null) {
			APP.onTerminate();
		}
	}
	public void setTapTime(int time) {
		// Example: setTapTime(1000) at time 5000 gives tapTime 6000, and checkTapTime stays true
		// until then.
		this.tapTime = System.currentTimeMillis() + time;
	}
	
	public boolean checkTapTime() {
		return this.tapTime > System.currentTimeMillis();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event){
		Log.d("","*********************** back");
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A second back press within the guard window is dropped unhandled.
			if(this.checkTapTime())
				return false;
			this.setTapTime(1000);
			// All four info layouts finish this activity and start TabActivity with CLEAR_TOP,
			// which removes activities above an existing TabActivity in the task.
			if(fragmentRes == R.layout.fragment_attend_info_type1){
				FragmentManager m = getSupportFragmentManager();
				try {
					finish();
					finish();
					Intent intent = new Intent(APP, TabActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ACT.startActivity(intent);
				}catch(Exception e){
					debug("onKeyDown error e="+e);
				}

			}else if(fragmentRes == R.layout.fragment_attend_info_type2){
				FragmentManager m = getSupportFragmentManager();
				try {
					finish();
					finish();
					Intent intent = new Intent(APP, TabActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ACT.startActivity(intent);
				}catch(Exception e){
					debug("onKeyDown error e="+e);
				}
			}else if(fragmentRes == R.layout.fragment_attend_info_type3){
				FragmentManager m = getSupportFragmentManager();
				try {
					finish();
					finish();
					Intent intent = new Intent(APP, TabActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ACT.startActivity(intent);
				}catch(Exception e){
					debug("onKeyDown error e="+e);
				}
			}else if(fragmentRes == R.layout.fragment_attend_info_type3_multi){
				FragmentManager m = getSupportFragmentManager();
				try {
					finish();
					finish();
					Intent intent = new Intent(APP, TabActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ACT.startActivity(intent);
				}catch(Exception e){
					debug("onKeyDown error e="+e);
				}
			}else if(fragmentRes == R.layout.fragment_attend_input_text) {
				FragmentManager m = getSupportFragmentManager();
				try {
					// Only with at least two fragments is the top one asked to step back within
					// text input.
					if(m.getFragments().size()>=2) {
						AttendEntryFragment fragment = (AttendEntryFragment) m.getFragments().get(m.getFragments().size() - 1);
						debug("res="+Integer.toString(fragmentRes,16));
						fragment.goBackTextInput();
					}
				}catch(Exception e){
					debug("onKeyDown error e="+e);
				}
			}else{
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					// The first screen is left as Close leaves it, keeping the answers as a draft.
					View close = findViewById(R.id.btnClose);
					if (close != null) {
						close.performClick();
					} else {
						finish();
					}
				} else {
					// With entries on the back stack, back removes the top screen instead of
					// leaving.
					popFragment();
				}
			}
			break;
		default:
			// Keys other than back get the default handling.
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	private void debug(String msg){
		if(SharedData.DEBUG){
			Log.d(LogUtil.TAG(this), msg);
		}
	}
	@Override
	public Resources getResources() {
		// Below API 25 every resource lookup goes through ResourceFix.
		if (Build.VERSION.SDK_INT < 25) {
			return new ResourceFix(super.getResources());
		} else {
			return super.getResources();
		}
	}

	/**
	 * Reports the system "split_action_bar_is_narrow" flag as true on older API levels.
	 */
	private class ResourceFix extends Resources {
		private int targetId = 0;

		ResourceFix(Resources resources) {
			super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
			// getIdentifier returns 0 when the name is unknown, and then only id 0 is overridden.
			targetId = Resources.getSystem().getIdentifier("split_action_bar_is_narrow", "bool", "android");
		}

		@Override
		public boolean getBoolean(int id) throws NotFoundException {
			if (targetId == id) {
				return true;
			}
			return super.getBoolean(id);
		}
	}
	/**
	 * Returns 0 when the entity is missing or the lookup throws.
	 */
	public int getCardType(){
		int n=0;
		try {
			n = ResponUtil.getCardTypeNumber(ResponUtil
					.getJsonStringByName(SharedData.mAttendEntity,
							"attend_number"));
		}catch(Exception e){
		}
		return n;
	}
	/**
	 * Returns 1 only for card types 3, 4 or 6 with a choice "type" of "checkbox", otherwise 0.
	 */
	public int getChoiceType(JSONObject jsChoice){
		int choiceType=0;
		if(getCardType()==3 || getCardType()==6 || getCardType()==4) {
			if(!jsChoice.isNull("type")){
				try {
					if (jsChoice.getString("type").equals("checkbox")) {
						choiceType = 1;
					}
				}catch(Exception e){
				}
			}
		}
		return choiceType;
	}
	/**
	 * Returns 1 as soon as any question with a non-null "choice" is a checkbox, otherwise 0. Card
	 * type 1 skips the scan, and an exception during the scan yields 0.
	 */
	public int getCardTypeEX(){
		int n=0;
		try {
			if(getCardType()!=1) {
				JSONObject jsonQuestion = null;
				if (SharedData.mAttendEntity.has("questions") && !SharedData.mAttendEntity.isNull("questions")) {
					jsonQuestion = SharedData.mAttendEntity
							.getJSONObject("questions");
				}
				if (jsonQuestion != null) {
					for (int i = 0; i < jsonQuestion.names().length(); i++) {
						String idx = jsonQuestion.names().getString(i);
						if (idx != null) {
							JSONObject jsChoice = jsonQuestion
									.getJSONObject(idx);
							if (jsChoice != null) {
								if (!jsChoice.isNull("choice")) {
									int choiceType = getChoiceType(jsChoice);
									if (choiceType == 1) {
										n = 1;
										break;
									}
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
		}
		return n;
	}
}
