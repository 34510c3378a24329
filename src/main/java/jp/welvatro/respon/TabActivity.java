package jp.welvatro.respon;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.view.ASDialogFragment;
import jp.welvatro.respon.view.ResponSettingFragment;

/**
 * The main tabbed screen: the tab's fragments live in R.id.container, the tab bar under them in
 * R.id.actionbar_bottom_dummy. Tabs: 0 home (number input), 1 room (news for the open account),
 * 2 log, 3 settings, 4 admin (teachers only).
 */
public class TabActivity extends ProfileImageActivity implements ASDialogFragment.OnASDialogListener {
	/**
	 * Cells of actionbar_tab_bottom, in tab-index order.
	 */
	private static final int[] TAB_IDS = { R.id.tabHome, R.id.tabRoom, R.id.tabLog, R.id.tabSetting, R.id.tabAdmin };
	private static final int[] TAB_TEXT_IDS = { R.id.tabHomeText, R.id.tabRoomText, R.id.tabLogText, R.id.tabSettingText, R.id.tabAdminText };
	private static final int[] TAB_BADGE_IDS = { R.id.tabHomeBadge, R.id.tabRoomBadge, R.id.tabLogBadge, R.id.tabSettingBadge, R.id.tabAdminBadge };
	private static final int TAB_COLOR_SELECTED = Color.parseColor("#ff8800");
	private static final int TAB_COLOR_NORMAL = Color.parseColor("#808080");

	/**
	 * Digits typed on the home keypad.
	 */
	private static String inputNumbers = "";
	/**
	 * True while a Go press is being handled; further presses are ignored.
	 */
	public static boolean goBtnF = false;
	static ResponApp APP;
	/**
	 * Deadline in epoch milliseconds; taps before it are ignored.
	 */
	long tapTime = 0;
	/**
	 * The tab shown, marked in the tab bar.
	 */
	int tabIndex = 0;
	/**
	 * The tab bar; rebuilt by onCreateOptionsMenu2, null before the first build.
	 */
	View bottomActionBarView = null;

	public static String getInputNumbers() {
		return inputNumbers;
	}

	public static void setInputNumbers(String numbers) {
		inputNumbers = numbers;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		APP = (ResponApp)getApplication();
		setContentView(R.layout.activity_main);
		setActionBar();
		// On recreation the fragment manager restores the fragments, so a tab is opened only on a
		// fresh start.
		if (savedInstanceState == null) {
			moveTabForce(0);
		}
	}

	/**
	 * A plain title bar until the tab's fragment sets its own custom view.
	 */
	private void setActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View view = getLayoutInflater().inflate(R.layout.actionbar_entry, null);
		actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		Toolbar parent = (Toolbar) view.getParent();
		parent.setPadding(0, 0, 0, 0);
		parent.setContentInsetsAbsolute(0, 0);
	}

	/**
	 * Root layout of a tab. Tab 1 is news for the open account (account 1) and the room list
	 * otherwise, or the room page when a room was chosen to go to.
	 */
	private int getTabLayoutId(int index) {
		switch (index) {
		case 1:
			if (SharedData.mCurrentAccountNum == 1) {
				return R.layout.fragment_news;
			}
			if (SharedData.moveGoToRoomWebViewF) {
				return R.layout.fragment_room_webview;
			}
			return R.layout.fragment_room;
		case 2:
			return R.layout.fragment_attend_log;
		case 3:
			if (SharedData.mMailaddrStatus == 2) {
				return R.layout.fragment_setting_welvatro;
			} else if (SharedData.mMailaddrStatus == 1) {
				return R.layout.fragment_setting_email2;
			}
			return R.layout.fragment_setting_email;
		case 4:
			return R.layout.fragment_admin;
		default:
			return R.layout.fragment_attend_input_number;
		}
	}

	/**
	 * Switches to a tab: empties the back stack and opens the tab's root, then rebuilds the tab
	 * bar.
	 */
	public void moveTabForce(int index) {
		tabIndex = index;
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		openFragment(getTabLayoutId(index));
		invalidateOptionsMenu();
	}

	/**
	 * The fragment showing a layout, or null for a layout whose fragment is not in the build yet.
	 */
	private Fragment newFragment(int layoutRes) {
		switch (layoutRes) {
		case R.layout.fragment_setting_email:
		case R.layout.fragment_setting_email2:
		case R.layout.fragment_setting_welvatro:
			return ResponSettingFragment.newInstance(layoutRes);
		default:
			return null;
		}
	}

	/**
	 * Puts the fragment for the layout on the back stack, so back can pop it. A layout without a
	 * fragment opens nothing.
	 */
	public void openFragment(final int layoutRes) {
		Fragment fragment = newFragment(layoutRes);
		if (fragment == null) {
			return;
		}
		final FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		String tag = Integer.toString(layoutRes);
		transaction.add(R.id.container, fragment, "tag" + tag);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Pops the top entry, then calls onResume on the fragment at index count-1. Any failure, such
	 * as an empty list, is ignored.
	 */
	public void popFragment() {
		final FragmentManager transaction = getSupportFragmentManager();
		transaction.popBackStack();
		try{
			int level = transaction.getBackStackEntryCount();
			Fragment f = transaction.getFragments().get(level - 1);
			f.onResume();
		}catch (Exception e){

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		onCreateOptionsMenu2();
		return true;
	}

	/**
	 * Builds the bottom tab bar with its badges and puts it under the container; while
	 * SharedData.mResponSettingBottomBarHidden is true no bar is shown.
	 */
	public boolean onCreateOptionsMenu2() {
		// Any existing bar is removed first so that a rebuild does not leave two bars in place.
		if (bottomActionBarView != null) {
			removeActionBarView();
		}
		if (SharedData.mResponSettingBottomBarHidden) {
			return true;
		}
		bottomActionBarView = getLayoutInflater().inflate(R.layout.actionbar_tab_bottom, null);
		int[] badges = { 0, SharedData.mNewRoomCount, SharedData.mAttendLogBadgeCount, 0, 0 };
		if (SharedData.mCurrentAccountNum == 1) {
			((TextView) bottomActionBarView.findViewById(R.id.tabRoomText)).setText(R.string.tab_news);
			badges[1] = SharedData.mNewNewsCount;
		}
		if (!SharedData.isTeacher()) {
			bottomActionBarView.findViewById(R.id.tabAdmin).setVisibility(View.GONE);
		}
		for (int i = 0; i < TAB_IDS.length; i++) {
			final int index = i;
			View tab = bottomActionBarView.findViewById(TAB_IDS[i]);
			tab.setSelected(i == tabIndex);
			TextView text = (TextView) bottomActionBarView.findViewById(TAB_TEXT_IDS[i]);
			text.setTextColor(i == tabIndex ? TAB_COLOR_SELECTED : TAB_COLOR_NORMAL);
			TextView badge = (TextView) bottomActionBarView.findViewById(TAB_BADGE_IDS[i]);
			if (badges[i] > 0) {
				badge.setText(Integer.toString(badges[i]));
				badge.setVisibility(View.VISIBLE);
			} else {
				badge.setVisibility(View.GONE);
			}
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveTabForce(index);
				}
			});
		}
		setActionBarView(bottomActionBarView);
		return true;
	}

	public void removeActionBarView() {
		final ViewGroup vg = (ViewGroup) findViewById(R.id.actionbar_bottom_dummy);
		if (vg != null) {
			vg.setVisibility(View.GONE);
			vg.removeView(bottomActionBarView);
		}
	}

	public void setActionBarView(View actionView) {
		final ViewGroup vg = (ViewGroup) findViewById(R.id.actionbar_bottom_dummy);
		// Adding a view that already has a parent throws.
		if (vg == null || actionView.getParent() != null) {
			return;
		}
		vg.setVisibility(View.VISIBLE);
		vg.addView(actionView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public View getBottomActionBarView() {
		return bottomActionBarView;
	}

	/**
	 * Clears the news badge and rebuilds the tab bar.
	 */
	public void resetTitleBarCount() {
		SharedData.mNewNewsCount = 0;
		onCreateOptionsMenu2();
	}

	public boolean showDialog(Context context, String title, String message, String positive, String negative, ResponUtil.ASDialigRequestNumber request) {
		try{
			// A null negative label gives a single-button dialog.
			if(negative==null) {
				new ASDialogFragment.Builder(this).title(title).message(message).positive(positive).setup(request.ordinal());
			}else{
				new ASDialogFragment.Builder(this).title(title).message(message).positive(positive).negative(negative).setup(request.ordinal());
			}
		}catch(Exception e){
			// false means the dialog could not be built.
			return false;
		}
		return true;
	}

	@Override
	public void onMyDialog2Succeeded(int requestCode, int resultCode, Bundle data) {
	}

	@Override
	public void onMyDialog2Cancelled(int requestCode, Bundle args) {
	}

	/**
	 * Stores an absolute deadline. For example, at 5000 ms with time 1000, taps before 6000 are
	 * ignored.
	 */
	public void setTapTime(int time) {
		this.tapTime = System.currentTimeMillis() + time;
	}

	public boolean checkTapTime() {
		return this.tapTime > System.currentTimeMillis();
	}

	/**
	 * Back pops the screen opened inside the tab; on a tab's root it leaves the app, so the
	 * root itself is never popped into an empty container.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (tabIndex == 3) {
				SettingBackKey();
			} else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
				popFragment();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
		if(APP!=null) {
			APP.onTerminate();
		}
	}

	//***************************************************************
	//    設定タブ
	//***************************************************************
	/**
	 * The settings screens open at each depth (0 the tab's root, 1 to 3 the screens opened on it).
	 */
	ResponSettingFragment[] settingFragments = new ResponSettingFragment[4];
	/** Request code of the photo permission; granted, it reaches the settings screen as onActivityResult(1000). */
	static final int REQUEST_STORE_PERMISSION = 1000;

	public void setSettingFragment(ResponSettingFragment fragment, int level) {
		settingFragments[level] = fragment;
	}

	public void resetSettingFragment() {
		for (int i = 0; i < settingFragments.length; i++) {
			settingFragments[i] = null;
		}
	}

	/** The deepest settings screen still shown, or null. */
	ResponSettingFragment getSettingFragment() {
		for (int i = settingFragments.length - 1; i >= 0; i--) {
			ResponSettingFragment f = settingFragments[i];
			if (f != null && f.isAdded() && !f.isRemoving()) {
				return f;
			}
		}
		return null;
	}

	/**
	 * After a screen of the tab was popped: the screen now on top sets its action bar and state
	 * again (a settings screen through its onResume, unlocked).
	 */
	public void setTabFragmentAactionBar() {
		FragmentManager manager = getSupportFragmentManager();
		manager.executePendingTransactions();
		List<Fragment> fragments = manager.getFragments();
		Fragment top = fragments.get(fragments.size() - 1);
		if (top instanceof ResponSettingFragment) {
			((ResponSettingFragment) top).resumeLock = false;
		}
		top.onResume();
	}

	public void resumeSettingFragment2() {
		ResponSettingFragment f = getSettingFragment();
		if (f != null) {
			f.resumeLock = false;
			f.onResume();
		}
	}

	/**
	 * Back in the settings tab: the code screen takes the address back; another screen opened on
	 * the tab's root is popped; on the root the app is left.
	 */
	public void SettingBackKey() {
		ResponSettingFragment f = getSettingFragment();
		if (f != null && f.layoutId == R.layout.fragment_setting_email2) {
			f.backSettingEmail();
		} else if (f != null && getSupportFragmentManager().getBackStackEntryCount() > 1) {
			f.popFragment();
		} else {
			finish();
		}
	}

	/**
	 * Asks for the photo permission (READ_MEDIA_IMAGES, before Android 13 READ_EXTERNAL_STORAGE);
	 * with it, the settings screen opens the image list.
	 */
	public void CheckStorePermissionSequence() {
		String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
				: Manifest.permission.READ_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			onStorePermissionGranted();
		} else {
			ActivityCompat.requestPermissions(this, new String[] { permission }, REQUEST_STORE_PERMISSION);
		}
	}

	void onStorePermissionGranted() {
		ResponSettingFragment f = getSettingFragment();
		if (f != null) {
			f.onActivityResult(REQUEST_STORE_PERMISSION, Activity.RESULT_OK, null);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_STORE_PERMISSION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			onStorePermissionGranted();
		}
	}

	/**
	 * Counts the account's open rooms (app_chatlist with the rooms it joined) for the room tab's
	 * badge.
	 */
	public void roomCheck() {
		if (SharedData.mCurrentAccountNum <= 0 || SharedData.mWelvatroServer == null) {
			return;
		}
		StringBuilder ids = new StringBuilder();
		ArrayList<JSONObject> rooms = APP.dbmSelectRoomTable();
		for (int i = 0; rooms != null && i < rooms.size(); i++) {
			ids.append(i > 0 ? "," : "").append(ResponUtil.getJsonStringByName(rooms.get(i), "cardid"));
		}
		APP.api_chatList(ids.toString(), new HttpHandler() {
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					SharedData.mNewRoomCount = APP.jsonStatusCheck(json) == null ? json.getJSONArray("activelist").length() : 0;
					SharedData.roomCheckF = true;
				} catch (Exception e) {
					SharedData.mNewRoomCount = 0;
				}
				onCreateOptionsMenu2();
			}

			public void onFailed(String error) {
				SharedData.mNewRoomCount = 0;
				onCreateOptionsMenu2();
			}
		});
	}
}
