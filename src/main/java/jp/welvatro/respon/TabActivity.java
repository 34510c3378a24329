package jp.welvatro.respon;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.HttpTask;
import jp.welvatro.respon.view.ASDialogFragment;
import jp.welvatro.respon.view.AdminFragment;
import jp.welvatro.respon.view.AttendLogFragment;
import jp.welvatro.respon.view.NewsFragment;
import jp.welvatro.respon.view.RoomFragment;
import jp.welvatro.respon.view.AttendEntryFragment;
import jp.welvatro.respon.view.PlaceholderFragment;
import jp.welvatro.respon.view.ResponSettingFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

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
		APP.moveTabIndex(index);
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		addFragment(getTabLayoutId(index));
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
		case R.layout.fragment_news:
		case R.layout.fragment_news_webview:
			return NewsFragment.newInstance(layoutRes);
		case R.layout.fragment_room:
		case R.layout.fragment_room_webview:
			return RoomFragment.newInstance(layoutRes);
		case R.layout.fragment_attend_log:
			return AttendLogFragment.newInstance(layoutRes);
		case R.layout.fragment_admin:
		case R.layout.fragment_question_preview:
		case R.layout.fragment_question_create:
			return AdminFragment.newInstance(layoutRes);
		case R.layout.fragment_attend_input_number:
			return PlaceholderFragment.newInstance(layoutRes);
		case R.layout.fragment_attend_info_type1:
		case R.layout.fragment_attend_info_type2:
		case R.layout.fragment_attend_info_type3:
		case R.layout.fragment_attend_info_type3_multi:
			return AttendEntryFragment.newInstance(layoutRes);
		default:
			return null;
		}
	}

	/**
	 * Opens a screen in the tab. The tab's root starts the tab afresh through moveTabForce, so the
	 * screens opened in the tab are removed; the room page, which the room list opens on top of
	 * itself (the tab's root while a room is chosen), and any other screen go on the back stack.
	 */
	public void openFragment(final int layoutRes) {
		if (layoutRes == getTabLayoutId(APP.tabIndex) && layoutRes != R.layout.fragment_room_webview) {
			moveTabForce(APP.tabIndex);
		} else {
			addFragment(layoutRes);
		}
	}

	/**
	 * Puts the fragment for the layout on the back stack, so back can pop it. A layout without a
	 * fragment opens nothing.
	 */
	private void addFragment(final int layoutRes) {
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
	 * Pops the top entry at once, then calls onResume on the fragment now on top. Any failure, such
	 * as an empty container, is ignored.
	 */
	public void popFragment() {
		final FragmentManager transaction = getSupportFragmentManager();
		transaction.popBackStackImmediate();
		try{
			topFragment().onResume();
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
			tab.setSelected(i == APP.tabIndex);
			TextView text = (TextView) bottomActionBarView.findViewById(TAB_TEXT_IDS[i]);
			text.setTextColor(i == APP.tabIndex ? TAB_COLOR_SELECTED : TAB_COLOR_NORMAL);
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
			if (APP.tabIndex == 3) {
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
		roomCheckHandler.removeCallbacks(roomCheckTask);
		if(APP!=null) {
			APP.onTerminate();
		}
	}

	/**
	 * True while the home title shows the account's name for the number being typed.
	 */
	public boolean goInputTitleF = false;
	/**
	 * When typing of the current number began (ms); 0 when no number is being typed.
	 */
	long inputTimeStart = 0;

	public int getInputLength() {
		return getInputNumbers().length();
	}

	/**
	 * The home title: the account's name while a number is typed, the version-up message when
	 * one is due, otherwise blank.
	 */
	public void dispInputTitle() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null || actionBar.getCustomView() == null) {
			return;
		}
		TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.title);
		if (title == null) {
			return;
		}
		if (goInputTitleF) {
			String name = SharedData.isJapanese() ? SharedData.mWelvatroName : SharedData.mWelvatroName_en;
			title.setText(name != null ? name : " ");
			title.setTextColor(TAB_COLOR_SELECTED);
		} else if (SharedData.mVerupNewsMessageF && SharedData.mVerupTextID != 0) {
			title.setText(SharedData.mVerupTextID);
			title.setTextColor(SharedData.mVerupFontColor);
		} else {
			title.setText(" ");
		}
	}

	public void goActionInputNameStart() {
		goInputTitleF = true;
		dispInputTitle();
	}

	public void goActionInputTimeStart() {
		inputTimeStart = System.currentTimeMillis();
	}

	/** The number is sent: typing ends. */
	public void goActionInputTimeStop() {
		inputTimeStart = 0;
		goInputTitleF = false;
		dispInputTitle();
	}

	/** The number is complete (Go enabled); the name stays until it is sent or cleared. */
	public void goActionInputTimeStop2() {
		debug("input time " + (System.currentTimeMillis() - inputTimeStart) + " ms");
	}

	/** The input was emptied. */
	public void goActionInputTimeClear() {
		inputTimeStart = 0;
		goInputTitleF = false;
		dispInputTitle();
	}

	/** Shows a pending version-up message in the home title. */
	public void goActionVersionUpMessageStart() {
		if (SharedData.mVerupNewsMessageF) {
			dispInputTitle();
		}
	}

	public void setPlaceholderLayoutID() {
		SharedData.mTAB_layoutId = R.layout.fragment_attend_input_number;
	}

	public boolean checkCardType(String attendNumber) {
		return SharedData.checkCardType(attendNumber);
	}

	/**
	 * Counts the joined rooms that are still active for the room tab's badge, now and every 30 s
	 * after (a new call starts the 30 s over).
	 */
	public void roomCheck() {
		SharedData.roomCheckF = true;
		roomCheckHandler.removeCallbacks(roomCheckTask);
		roomCheckHandler.postDelayed(roomCheckTask, 30000);
		StringBuilder ids = new StringBuilder();
		ArrayList<JSONObject> rooms = APP.dbmSelectRoomTable();
		if (rooms != null) {
			for (JSONObject room : rooms) {
				if (ids.length() > 0) {
					ids.append(',');
				}
				ids.append(ResponUtil.getJsonStringByName(room, "cardid"));
			}
		}
		if (ids.length() == 0) {
			return;
		}
		APP.api_chatListCount(ids.toString(), new HttpHandler() {
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					if (APP.jsonStatusCheck(json) == null) {
						SharedData.mNewRoomCount = Integer.parseInt(ResponUtil.getJsonStringByName(json, "count"));
						onCreateOptionsMenu2();
					}
				} catch (Exception e) {
					debug("roomCheck " + e);
				}
			}

			public void onFailed(String error) {
			}
		});
	}

	private final Handler roomCheckHandler = new Handler(Looper.getMainLooper());
	private final Runnable roomCheckTask = new Runnable() {
		public void run() {
			roomCheck();
		}
	};

	private static final int REQUEST_LOCATION_PERMISSION = 1200;

	public boolean checkSupportFusedLocationPermission() {
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public void CheckFusedLocationPermissionSequence() {
		if (checkSupportFusedLocationPermission()) {
			startFusedLocation();
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION_PERMISSION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_LOCATION_PERMISSION && checkSupportFusedLocationPermission()) {
			startFusedLocation();
		}
		if (requestCode == REQUEST_STORE_PERMISSION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			onStorePermissionGranted();
		}
	}

	public void startFusedLocation() {
		APP.getmFused().setRequestingLocationUpdate(true);
		APP.getmFused().StartLocationUpdate(this);
	}

	public void StopFusedLocation() {
		APP.getmFused().StopLocationUpdate();
	}

	private File sysFile() {
		return new File(getFilesDir(), "sysfile.dat");
	}

	/** The saved location-check state ("ver100,<start ms>,<count>"), or "" when none. */
	public String sysFileLoad() {
		File f = sysFile();
		if (!f.exists()) {
			return "";
		}
		try (FileInputStream in = new FileInputStream(f)) {
			byte[] b = new byte[(int) f.length()];
			int n = in.read(b);
			return new String(b, 0, Math.max(n, 0), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public void sysFileSave(String data) {
		try (FileOutputStream out = new FileOutputStream(sysFile())) {
			out.write(data.getBytes("UTF-8"));
		} catch (Exception e) {
			debug("sysFileSave " + e);
		}
	}

	private void debug(String msg) {
		if (SharedData.DEBUG) {
			android.util.Log.d("TabActivity", msg);
		}
	}

	/** Where the banner leads, read from the banner JSON; null until it has been read. */
	String bannerJumpURL = null;

	public void roomWebViewDestroy() {
		APP.roomWebViewDestroy();
	}

	/** Query of the banner URLs: the app version, the language and the hour (so a new banner shows within an hour). */
	public String getBannerOptionString() {
		return "ver=" + SharedData.APP_VERSION + "&lang=" + (SharedData.isJapanese() ? "ja" : "en")
				+ "&t=" + (System.currentTimeMillis() / (60 * 60 * 1000));
	}

	/** Reads the banner JSON ({"url": where a tap on the banner leads}) in the background. */
	public void getBannerJSON(String url) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("USER-AGENT", APP.getUserAgent());
		new HttpTask(APP, url, headers, new HttpHandler() {
			public void onCompleted(String body) {
				try {
					String jump = ResponUtil.getJsonStringByName(new JSONObject(body), "url");
					bannerJumpURL = jump != null && jump.length() > 0 ? jump : null;
				} catch (Exception e) {
					bannerJumpURL = null;
				}
			}

			public void onFailed(String error) {
			}
		}, false).execute();
	}

	public String getBannerJumpURL() {
		return bannerJumpURL;
	}

	/**
	 * Reads an app_status reply: a newer android_version or a maintenance period (now or to
	 * come) leaves a message for verupMessage to show.
	 */
	public void versionResponseCheck(String body) {
		try {
			JSONObject json = new JSONObject(body);
			if (APP.jsonStatusCheck(json) != null) {
				versionCheckError();
				return;
			}
			APP.readAppStatus(body, json);
			SharedData.mVerupNewsMessageF = SharedData.mVerupCheckF || SharedData.maintenanceMode == 1;
		} catch (Exception e) {
			versionCheckError();
		}
	}

	/** Shows the message versionResponseCheck left, once: maintenance first, else the new version. */
	public void verupMessage() {
		if (!SharedData.mVerupNewsMessageF) {
			return;
		}
		SharedData.mVerupNewsMessageF = false;
		if (SharedData.maintenanceMode == 1) {
			String a = SharedData.isJapanese() ? SharedData.maintenanceMessageA : SharedData.maintenanceMessageA_en;
			String b = SharedData.isJapanese() ? SharedData.maintenanceMessageB : SharedData.maintenanceMessageB_en;
			showDialog(this, getString(R.string.maintenance_title), a + (b.length() > 0 ? "\n" + b : ""),
					getString(R.string.dialog_btn_ok), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
		} else if (SharedData.mVerupCheckF) {
			showDialog(this, getString(R.string.verup_title), getString(R.string.verup_message),
					getString(R.string.dialog_btn_ok), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
		}
	}

	/** A failed check is tried again at the next resume of the news tab, not a day later. */
	public void versionCheckError() {
		SharedData.mVerupCheckTime = 0;
	}

	/** The card of the teacher's list could not be opened in the player. */
	public void adminErrorDialog() {
		showDialog(this, getString(R.string.admin_player_error_title), getString(R.string.admin_player_error_message),
				getString(R.string.dialog_btn_ok), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
	}

	/**
	 * Leaving for the news list: once the player's star hint has been shown (1), it is not shown
	 * again in this run (2).
	 */
	public void PlayerMoveCheck() {
		if (SharedData.mPlayerMoveCount == 1) {
			SharedData.mPlayerMoveCount = 2;
		}
	}

	/** After a session error: app_recovery, and its cookies become the account's login cookies. */
	public void roomAppRecovery() {
		APP.apiRecovery(new HttpHandler() {
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					JSONArray list = json.optJSONArray("list");
					if (APP.jsonStatusCheck(json) != null || list == null || list.length() == 0) {
						return;
					}
					String cookies = "";
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						String cookie = c.getString("name") + "=" + c.getString("value") + ";expires=" + c.getString("expires") + ";";
						cookies += cookie + "___=___;";
						CookieManager.getInstance().setCookie("https://" + SharedData.mWelvatroServer, cookie);
					}
					APP.cookieSyncManager_sync();
					SharedData.mCookies = "cookie_ver1___=___;" + cookies;
					APP.saveUserAccount(null, SharedData.mCurrentAccountNum);
				} catch (Exception e) {
				}
			}

			public void onFailed(String error) {
			}
		});
	}

	//***************************************************************
	//    ページ(window.android)から呼ばれるもの: 表示中のルーム・ニュース画面へ
	//***************************************************************
	private Fragment topFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@JavascriptInterface
	public void setWebViewClose() {
		runOnUiThread(new Runnable() {
			public void run() {
				Fragment f = topFragment();
				if (f instanceof RoomFragment) {
					((RoomFragment) f).setWebViewClose();
				} else if (f instanceof NewsFragment) {
					((NewsFragment) f).setWebViewClose();
				}
			}
		});
	}

	@JavascriptInterface
	public void setWebViewReopen() {
		runOnUiThread(new Runnable() {
			public void run() {
				Fragment f = topFragment();
				if (f instanceof RoomFragment) {
					((RoomFragment) f).setWebViewReopen();
				} else if (f instanceof NewsFragment) {
					((NewsFragment) f).setWebViewReopen();
				}
			}
		});
	}

	@JavascriptInterface
	public void setWebViewGoNum(final String num) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (topFragment() instanceof RoomFragment) {
					((RoomFragment) topFragment()).setWebViewGoNum(num);
				}
			}
		});
	}

	@JavascriptInterface
	public void setAlert(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (topFragment() instanceof RoomFragment) {
					((RoomFragment) topFragment()).setAlert(msg);
				}
			}
		});
	}

	@JavascriptInterface
	public void setLocation() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (topFragment() instanceof RoomFragment) {
					((RoomFragment) topFragment()).setLocation();
				}
			}
		});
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
}
