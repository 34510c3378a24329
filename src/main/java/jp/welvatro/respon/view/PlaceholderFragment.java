/*
 * Runs a tab page of TabActivity: it inflates the layout given to newInstance and, for the
 * attendance-number layout, wires a digit keypad with an optional insertion cursor, checks the
 * typed number and hands a card record to AttendEntityActivity. With a network the number goes to
 * the server; without one it is matched against or written into the local attendance log, and
 * either way the record is put in SharedData.mAttendEntity. onResume also fills a medal and
 * ranking bar and may show a history bar. Digits live in TabActivity's static input string,
 * TabActivity.goBtnF blocks sends while one is pending, and dialog answers return through
 * onMyDialog2Succeeded.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Random;

import jp.welvatro.respon.AttendEntityActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.TabActivity;
import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceholderFragment extends Fragment implements ASDialogFragment.OnASDialogListener {

	/**
	 * Keypad buttons in digit order: the button at index i enters the digit i, and the touch
	 * handler in onCreateView finds the digit by scanning this array for the touched view's id.
	 */
	static int[] numberBtnResId = {
		R.id.btnNumber00,
		R.id.btnNumber01,
		R.id.btnNumber02,
		R.id.btnNumber03,
		R.id.btnNumber04,
		R.id.btnNumber05,
		R.id.btnNumber06,
		R.id.btnNumber07,
		R.id.btnNumber08,
		R.id.btnNumber09
	};

	private void debug(final String msg) {
	}

	/**
	 * Starts false and no method here sets it, so the go-button handler skips the whole
	 * location-retry block and gpf stays true; when set, a failed location check can turn a send
	 * into the GPS alert dialog.
	 */
	static boolean GPS_ALERT_DISP_FLAG = false;

	/**
	 * Shared by every instance and set in onCreateView for any layout; methods that use APP or
	 * ACT, including the HTTP callbacks, rely on onCreateView having run first.
	 */
	static ResponApp APP							= null;
	static TabActivity ACT						=  null;
	/**
	 * While false, onCreateView skips the news dialog block entirely.
	 */
	boolean LOG_SHARED_NEWS_F 			= false;
	
	DialogFragment mDialog;

	/**
	 * While true, each offline branch of attendNumberSend stops right after the log lookup with
	 * the offline message and clears TabActivity.goBtnF, so no local record is built from prepared
	 * card data.
	 */
	boolean NoDbmGetPrepareAttendLogF 			= true;

	CustomInfoDialog info_loading = null;

	/**
	 * Card id taken from a room-type server response; it is held between showing the room-in
	 * dialog and the user's answer, which passes it to roomMaxCheck.
	 */
	String keepJumpRoomID						= "";

	/**
	 * Layout resource read from the arguments in onCreateView; onResume passes it to setActionBar,
	 * which only builds the custom bar for the number-input layout.
	 */
	int layoutId							= 0;

	/**
	 * Stores the layout id under the key that onCreateView reads back through getArguments, so a
	 * fragment built with the bare constructor has no arguments to read. Both sides must use the
	 * same key.
	 */
	public static PlaceholderFragment newInstance(int layoutId) {
		PlaceholderFragment fragment = new PlaceholderFragment();
		Bundle args = new Bundle();
		args.putInt("arg_layoutid", layoutId);
		fragment.setArguments(args);
		return fragment;
	}
	
	public PlaceholderFragment() {
	}

	/**
	 * Inflated view that every findViewById lookup in this class goes through; it is null until
	 * onCreateView runs.
	 */
	public View rootView = null;

	/**
	 * Created in onCreateView on the main thread, so the delayed runnables posted to it (input
	 * reset, medal reload, lock release) run on the UI thread.
	 */
	Handler mHandler = null;

	/**
	 * Enabled, with its texture animation on, while the input forms a complete or prefilled
	 * number; most error paths and the delayed reset after opening the entry screen disable it
	 * again.
	 */
	private customInputNumberView btnNumGo = null;
	private TextView txtNumbers = null;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		debug("onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		debug("onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		debug("onCreateView");

		// getArguments is only non-null when the fragment came from newInstance. Resetting
		// checkHistoryF lets historyDISP request the history bar once for this new view.
		layoutId = getArguments().getInt("arg_layoutid");
		rootView = inflater.inflate(layoutId, container, false);
		checkHistoryF = false;
		
		SharedData.entitySelectTAB = 0;

		case_number:
		{

			// These statics and mHandler are set for every layout, not only the number-input one,
			// so onResume and the ranking code can use them on any page.
			ACT = (TabActivity)getActivity();

			APP = (ResponApp) ACT.getApplication();

			mHandler = new Handler();

			// Only the attendance-number layout gets its keypad, buttons and prefills wired; any
			// other layout is returned as inflated.
			if (layoutId == R.layout.fragment_attend_input_number) {

				{
					// Location is skipped in trial mode (SharedData.mTrialmanaba equal to "1").
					// Otherwise, when the fused provider already requests updates, they start only
					// if permission is already granted; if it does not, the activity runs its
					// permission sequence instead.
					if(SharedData.mTrialmanaba == null || !SharedData.mTrialmanaba.equals("1")){
						if( APP.getmFused().isRequestingLocationUpdate() ){
							if( ACT.checkSupportFusedLocationPermission() ) {
								ACT.startFusedLocation();
							}
						}else{
							ACT.CheckFusedLocationPermissionSequence();
						}
					}
				}

				// The news dialog is shown only while SharedData.logSharedNewsF is false and never
				// for account 0; APP.setLogSharedNewsF is called right after showing it.
				if( LOG_SHARED_NEWS_F) {
					if(SharedData.mCurrentAccountNum == 0) {
					} else {
						if( !SharedData.logSharedNewsF ) {
							info_loading = new CustomInfoDialog(getActivity());
							info_loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
								}
							});
							if (!SharedData.isJapanese()) {
								info_loading.setImage(R.drawable.app_news2_20201023_en);
							}
							info_loading.show(CustomLoadingDialog.MESSAGE_LOADING);
							APP.setLogSharedNewsF();
						}
					}
				}

				Button btnNumDel = (Button) rootView.findViewById(R.id.btnNumberDelete);

				// Trial mode takes its colours and backgrounds from resources; otherwise the
				// number text and the two end markers are orange (255,128,0) and the digit cells
				// white. setNumbersColor takes the digit colour first and the marker colour
				// second.
				if(SharedData.mTrialmanaba != null && SharedData.mTrialmanaba.equals("1")){
					btnNumDel.setBackgroundResource(R.drawable.invert_index);
					TextView tv_num256 = (TextView) rootView.findViewById(R.id.inpNumbers);
					tv_num256.setBackgroundResource(R.drawable.input_number_bg_open);
					Resources resources = APP.getResources();
					int inpNumbersBackgroundColor = resources.getColor(R.color.asInputNumberBackgroundColor_input);
					int inpCursorBackgroundColor = resources.getColor(R.color.asInputNumberTextColor_input);
					tv_num256.setTextColor( inpNumbersBackgroundColor );
					setNumbersColor(inpCursorBackgroundColor, inpNumbersBackgroundColor);
				}else{
					TextView tv_num256 = (TextView) rootView.findViewById(R.id.inpNumbers);
					tv_num256.setTextColor(Color.rgb(255, 128, 0));
					setNumbersColor(Color.rgb(255, 255, 255), Color.rgb(255, 128, 0));
				}

				// Makes every digit cell and the two end markers tappable, so the user can place
				// or clear the insertion cursor.
				setNumbersTap();

				// Clears the whole number and the cursor, disables go and resets the input timer
				// that the first digit started.
				btnNumDel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						deleteNumber();
						if (PlaceholderFragment.this.btnNumGo != null) {
							PlaceholderFragment.this.btnNumGo.setEnabled(false);
							PlaceholderFragment.this.btnNumGo.setTextureAnimation(false);
						}
						ACT.goActionInputTimeClear();
					}
				});

				// Go starts disabled with TabActivity.goBtnF cleared, so the first complete number
				// can be sent.
				btnNumGo = (customInputNumberView) rootView.findViewById(R.id.btnNumberGo);
				btnNumGo.setEnabled(false);
				btnNumGo.setTextureAnimation(false);

				TabActivity.goBtnF = false;
				// Acts only on ACTION_DOWN and always returns false, leaving the view's own touch
				// handling in place. While TabActivity.goBtnF is set a send is pending and the tap
				// is ignored. A number of 9 or 12 digits that passes ResponUtil.validate_verhoeff
				// is screened by card type first; anything else falls through to attendNumberSend,
				// which shows the id error.
				btnNumGo.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if(TabActivity.goBtnF){
								return false;
							}


							Log.d("", "********* " + TabActivity.getInputNumbers());

							if ((TabActivity.getInputNumbers().length() == 9 || TabActivity.getInputNumbers().length() == 12)
									&& ResponUtil.validate_verhoeff(TabActivity.getInputNumbers())) {

								// Card type 0 offers a web page instead of sending (TYPE0 dialog);
								// type 4 is refused on account 1 and type 5 on any other account,
								// and both must also pass ACT.checkCardType. Every refusal returns
								// before the location step.
								int cardtype = ResponUtil.getCardTypeNumber(TabActivity.getInputNumbers());

								if(cardtype == 0){
									try{
										showDialog(getActivity(),
												getText(R.string.input_msg_type0_title).toString(),
												getText(R.string.input_msg_type0_message).toString(),
												getText(R.string.input_msg_type0_ok).toString(),
												null,
												ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_TYPE0);
									}catch(Exception ex){}
									return false;
								}
								if(cardtype == 4){
									if( SharedData.mCurrentAccountNum == 1 ) {
										showDialog(getActivity(),
												getText(R.string.input_msg_change_account_title2).toString(),
												getText(R.string.input_msg_change_account_message2).toString(),
												getText(R.string.input_msg_change_account_ok2).toString(),
												null,
												ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_DEFAULT1);
										return false;
									}else{
										if( !ACT.checkCardType(TabActivity.getInputNumbers() ) ) {
											showDialog(getActivity(),
													getText(R.string.input_msg_not_support_title).toString(),
													getText(R.string.input_msg_not_support_message).toString(),
													getText(R.string.input_msg_not_support_ok).toString(),
													null,
													ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_DEFAULT1);
											return false;
										}
									}
								}
								if(cardtype == 5){
									if( SharedData.mCurrentAccountNum != 1 ) {
										showDialog(getActivity(),
												getText(R.string.input_msg_change_account_title).toString(),
												getText(R.string.input_msg_change_account_message).toString(),
												getText(R.string.input_msg_change_account_ok).toString(),
												null,
												ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_DEFAULT1);
										return false;
									}else{
										if( !ACT.checkCardType(TabActivity.getInputNumbers() ) ) {
											showDialog(getActivity(),
													getText(R.string.input_msg_not_support_title).toString(),
													getText(R.string.input_msg_not_support_message).toString(),
													getText(R.string.input_msg_not_support_ok).toString(),
													null,
													ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_DEFAULT1);
											return false;
										}
									}
								}

							}
							// Refreshes the location before sending unless trial mode is on;
							// failures are swallowed so a location error does not block the send.
							try {
								if( SharedData.mTrialmanaba == null || !SharedData.mTrialmanaba.equals("1")){
									APP.checkLocation();
								}
							} catch ( Exception ex ){
							}

							// gpf stays true unless the location-retry block below records a
							// failed check, in which case the send is replaced by the GPS alert.
							boolean gpf = true;
							if(GPS_ALERT_DISP_FLAG){
								try {
									// When checkLocation2 reports no usable location the cached
									// fix is zeroed, so records built from SharedData afterwards
									// carry 0 coordinates and time rather than an older fix.
									if( !APP.checkLocation2() ) {
										SharedData.mGpsLatitude = 0.0D;
										SharedData.mGpsLongitude = 0.0D;
										SharedData.mGpsTime = 0L;
									}
								}catch(Exception ex){}

								// A start time of 0 means the retry window has not been loaded in
								// this process, so it is read back from the text sysFileSave
								// writes as "ver100,<start ms>,<count>". The first field is
								// skipped; text starting with a comma has an empty first field and
								// shifts the offset to 2. Example: "ver100,5000,1" gives start
								// 5000 and count 1. Parse errors leave both values as they were.
								if (SharedData.mGPSCheckTimeST == 0L) {
									String load_file = ACT.sysFileLoad();
									Log.d("", "********************************************************");
									Log.d("", "load_file=" + load_file);

									if(load_file != null && !load_file.equals("")) {
										try {
											String[] str = load_file.split(",");
											if(str.length >= 3) {
												int ofs = 1;
												if(str[0].equals("")) ofs++;
												SharedData.mGPSCheckTimeST = Long.parseLong(str[ofs + 0]);
												SharedData.mGPSCheckCount = Integer.parseInt(str[ofs + 1]);

												Log.d("", "cnt=" + ofs + " /time=" + SharedData.mGPSCheckTimeST + "," + SharedData.mGPSCheckCount);
											}
										}catch(Exception ex){}
									}
								}


								// A window older than 24 hours is discarded, which also happens
								// whenever the start time is 0, so the failure count starts again
								// from 0.
								if (System.currentTimeMillis() - (1000L * 60 * 60 * 24) > SharedData.mGPSCheckTimeST) {
									SharedData.mGPSCheckTimeST = 0L;
									SharedData.mGPSCheckCount = 0;
								}
								if( SharedData.mTrialmanaba == null || !SharedData.mTrialmanaba.equals("1")){

									// At most two failures are recorded per window, and a new
									// check runs only once 90 minutes have passed since the window
									// start. Example: count 0 and start 0, the check fails, start
									// becomes now, count 1, and the alert replaces the send; taps
									// in the next 90 minutes send without checking; a failure
									// after that makes count 2, and no check runs again until the
									// 24-hour reset.
									if (SharedData.mGPSCheckCount < 2) {
										long waitTime = 1000L * 60 * 90;
										if (System.currentTimeMillis() - waitTime > SharedData.mGPSCheckTimeST) {
											gpf = APP.checkLocation2();
											if (!gpf) {
												if (SharedData.mGPSCheckCount == 0) {
													SharedData.mGPSCheckTimeST = System.currentTimeMillis();
												}
												SharedData.mGPSCheckCount++;
												// Persisted so the window survives a restart; the
												// text matches the format the parser above reads.
												String rew = "ver100," + SharedData.mGPSCheckTimeST + "," + SharedData.mGPSCheckCount;
												ACT.sysFileSave(rew);
											}
										} else {
											long nokori = (System.currentTimeMillis() - SharedData.mGPSCheckTimeST);


											// Logs the time since the window start as
											// hours:minutes.seconds; 5,430,000 ms prints as
											// 1:30.30.
											Log.d("", "" + ((nokori / 3600000) + ":" + ((nokori / 60000) % 60) + "." + ((nokori / 1000) % 60)));
										}
									} else {
										long nokori = (System.currentTimeMillis() - SharedData.mGPSCheckTimeST);


										Log.d("", "" + ((nokori / 3600000) + ":" + ((nokori / 60000) % 60) + "." + ((nokori / 1000) % 60)));
									}
								}
							}

							// attendNumberSend returns true only when an online request was
							// issued; every other outcome, including offline paths that did open
							// the entry screen, disables go here. With gpf false the GPS alert is
							// shown, and confirming it still sends through the DEFAULT2 dialog
							// answer.
							if(gpf) {
								if (!attendNumberSend()) {
									PlaceholderFragment.this.btnNumGo.setEnabled(false);
									PlaceholderFragment.this.btnNumGo.setTextureAnimation(false);
								}
							}else{
								try{
									attendNumberSend_Alert();
								}catch(Exception ex){}
							}
						}
						return false;
					}
				});


				// For a logged-in user, a stored auto-code preference of the form url/code/time
				// fills SharedData.mUriSchemeURL and mUriSchemeCode while its time in ms plus one
				// hour is still ahead of now; an expired entry is removed. A leading empty field
				// from a starting slash is skipped through cnt. Example: "u/123456789/5000" yields
				// url u and code 123456789 only while now is below 3,605,000.
				if (APP.isWelvatroLogin()) {
					String welvatroMode = APP.getPrefsData("openmanaba_autocode", null);
					Log.d("", ""+welvatroMode);
					if (welvatroMode != null && !welvatroMode.equals("")) {
						String[] data = welvatroMode.split("/");
						int cnt = 0;
						if(data[0].equals("")) cnt++;
						try {
							if (data.length >= 3+cnt) {
								long time = Long.parseLong(data[cnt+2]);
								if((time+(1000*60*60)) > System.currentTimeMillis() ) {
									SharedData.mUriSchemeURL = "" + data[cnt+0];
									SharedData.mUriSchemeCode = "" + data[cnt+1];
								}else{
									APP.removePrefsData("openmanaba_autocode");
								}
							}
						}catch(Exception ex){}
					}
				}else{
					// Without a login no scheme URL or code may carry over into the prefill below.
					SharedData.mUriSchemeURL = "";
					SharedData.mUriSchemeCode = "";
				}
				Log.d("", "********************* "+ SharedData.mWelvatroLoginServer + "," + SharedData.mUriSchemeURL );

				txtNumbers = (TextView)rootView.findViewById(R.id.inpNumbers);

				// The input is reset whenever the view is created. A pending scheme code is typed
				// in, with go enabled, only on account 1, and the code and preference are then
				// consumed; on other accounts the server-select notice appears once, guarded by
				// SharedData.mUriSchemeAlert, and the code is kept.
				TabActivity.setInputNumbers("");
				if(!SharedData.mUriSchemeCode.equals("")) {
					if (SharedData.mCurrentAccountNum == 1) {
						TabActivity.setInputNumbers(SharedData.mUriSchemeCode);
						btnNumGo.setEnabled(true);
						btnNumGo.setTextureAnimation(true);
						SharedData.mUriSchemeCode = "";
						APP.removePrefsData("openmanaba_autocode");
					}else{
						if( !SharedData.mUriSchemeAlert ) {
							SharedData.mUriSchemeAlert = true;
							showDialog(getActivity(),
									getText(R.string.uri_server_select_title).toString(),
									getText(R.string.uri_server_select_message).toString(),
									getText(R.string.dialog_btn_ok).toString(),
									null,
									ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
						}
					}
				}
				txtNumbers.setText(TabActivity.getInputNumbers());
				setNumbersText(TabActivity.getInputNumbers());

				// A number handed over through SharedData.mRoomAttendNum replaces the input, is
				// shown with spaces, enables go whatever its length, and is consumed by clearing
				// the field.
				if(!SharedData.mRoomAttendNum.equals("")) {
					TabActivity.setInputNumbers(SharedData.mRoomAttendNum);
					txtNumbers.setText(formatSpace(TabActivity.getInputNumbers()));
					setNumbersText(formatSpace(TabActivity.getInputNumbers()));
					btnNumGo.setEnabled(true);
					btnNumGo.setTextureAnimation(true);
					SharedData.mRoomAttendNum = "";
				}

				View btn_back = rootView.findViewById(R.id.btnNumberBack);
				// Backspace, ignored while a send is pending. With the cursor on a digit
				// (numberCursorID 0 or more) it deletes that digit and moves the cursor one place
				// left, stepping over the separator positions 3 and 7 and stopping at -1; a cursor
				// at -1 deletes nothing. Without a cursor it drops the last digit. Once the input
				// is empty the input timer is reset.
				btn_back.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if(TabActivity.goBtnF){
								return false;
							}

							if(numberCursorID != NumberCursorIndexNONE){
								if(numberCursorID >= 0) {
									if (backSpaceNumber_cursor(numberCursorID)) {
										btnNumGo.setEnabled(true);
										btnNumGo.setTextureAnimation(true);
										try {
											ACT.goActionInputTimeStop2();
										} catch (Exception ex) {
										}
									}
									// Example: cursor 8, the digit 7 of "123 456 789", deletes
									// that digit and moves to 7, a separator, so it lands on 6; an
									// input that becomes empty loses its cursor altogether.
									numberCursorID--;
									if (numberCursorID == 3) numberCursorID = 2;
									else if (numberCursorID == 7) numberCursorID = 6;
									else if (numberCursorID < -1) numberCursorID = -1;

									if (TabActivity.getInputNumbers().length() == 0)
										numberCursorID = NumberCursorIndexNONE;

									setNumbersCurosr();
								}
							}else {
								// backSpaceNumber returns true only when exactly 9 digits remain,
								// which removing a digit from a typed number of at most 9 never
								// gives, so this branch disables go for typed input; the cursor
								// branch above only ever enables it.
								if (backSpaceNumber()) {
									btnNumGo.setEnabled(true);
									btnNumGo.setTextureAnimation(true);
									try {
										ACT.goActionInputTimeStop2();
									} catch (Exception ex) {
									}
								} else {
									btnNumGo.setEnabled(false);
									btnNumGo.setTextureAnimation(false);
								}
							}
							if(ACT.getInputLength() == 0) {
								ACT.goActionInputTimeClear();
							}
						}
						return false;
					}
				});

				// Without a login the back and go buttons get their disabled images and stay
				// disabled; the digit buttons are disabled in the loop below.
				if(!APP.isWelvatroLogin()) {
					try {
						Log.d("", "off");

						customInputNumberView vbtn = (customInputNumberView) rootView.findViewById(R.id.btnNumberBack);
						vbtn.setImage(R.drawable.btn_number_back);
						vbtn.setEnabled(false);

						btnNumGo.setImage(R.drawable.btn_number_go_off);
						btnNumGo.setEnabled(false);

					} catch (Exception ex) {
					}
				}

				// Each digit button found in the layout is enabled only for a logged-in user and
				// gets a touch handler; ids missing from the layout are skipped.
				for(int i=0;i<numberBtnResId.length;i++) {
					View btn = rootView.findViewById(numberBtnResId[i]);
					if (btn != null) {
						if (APP.isWelvatroLogin()) {
							btn.setEnabled(true);
						} else {
							btn.setEnabled(false);
						}
						((customInputNumberView) btn).resetAnimation();
						btn.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// On ACTION_DOWN the first digit of an empty input starts the
								// input timer and name display. The digit is the index of the
								// touched id in numberBtnResId. With a cursor the digit is
								// inserted after it; without one it is appended, enabling go only
								// at 9 digits and disabling it otherwise.
								if (event.getAction() == MotionEvent.ACTION_DOWN) {

									((customInputNumberView) v).startAnimation();

									if(ACT.getInputLength() == 0) {
										ACT.goActionInputTimeStart();
										ACT.goActionInputNameStart();
									}

									for(int i=0;i<numberBtnResId.length;i++) {
										if (v.getId() == numberBtnResId[i]) {
											if(numberCursorID != NumberCursorIndexNONE){
												int oldlen = TabActivity.getInputNumbers().length();

												if(inputAndCheckNumber_cursor(numberCursorID, i)){
													PlaceholderFragment.this.btnNumGo.setEnabled(true);
													PlaceholderFragment.this.btnNumGo.setTextureAnimation(true);
													try {
														ACT.goActionInputTimeStop2();
													}catch (Exception ex){}
												}

												// The cursor follows the inserted digit, skipping
												// the separators at 3 and 7, except when the input
												// was already full: then nothing was inserted and
												// the cursor stays. Example: cursor 2, after "123",
												// moves to 3, a separator, and on to 4, where the
												// new digit now is.
												if(TabActivity.getInputNumbers().length() == 9) {
													if (oldlen != 9) {
														numberCursorID++;
														if (numberCursorID == 3) numberCursorID++;
														else if (numberCursorID == 7) numberCursorID++;
													}
												}else{
													numberCursorID++;
													if (numberCursorID == 3) numberCursorID++;
													else if (numberCursorID == 7) numberCursorID++;

												}
												setNumbersCurosr();
											}else {
												if (inputAndCheckNumber(i)) {
													PlaceholderFragment.this.btnNumGo.setEnabled(true);
													PlaceholderFragment.this.btnNumGo.setTextureAnimation(true);
													try {
														ACT.goActionInputTimeStop2();
													}catch (Exception ex){}
												} else {
													PlaceholderFragment.this.btnNumGo.setEnabled(false);
													PlaceholderFragment.this.btnNumGo.setTextureAnimation(false);
												}
											}
											break;
										}
									}
								}
								return false;
							}
						});
					}
				}

				// Called while the view is created, before onResume builds the ranking bar.
				APP.initGPData();

				// Accounts numbered 2 and above run the room check, and only while
				// SharedData.roomCheckF is false.
				if(SharedData.mCurrentAccountNum >= 2){
				    if(!SharedData.roomCheckF) {
				    	Log.d("", "create room check");
				    	ACT.roomCheck();
					}
				}

			}
		}


		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		debug("onActivityCreated");
	}

	@Override
	public void onStart() {
		super.onStart();
		debug("onStart");
	}

	public void onDetach() {
		debug("onDetach");
		super.onDetach();
	}
	/**
	 * Runs every time the page returns: rebuilds the action bar (clearing TabActivity.goBtnF for
	 * the number layout), requests ranking data whose callbacks rebuild the ranking bar, and asks
	 * for the history bar.
	 */
	@Override
	public void onResume() {
		super.onResume();
		debug("onResume");

		setActionBar(layoutId);

		TabActivity atb = (TabActivity)getActivity();
		atb.setPlaceholderLayoutID();

		atb.goActionVersionUpMessageStart();

		rankingAPI();

		historyDISP();

		try {
			ACT.goInputTitleF = false;
			ACT.dispInputTitle();
		} catch (Exception ex){}

	}

	public void onPause() {
		debug("onStop");
		super.onPause();
	}

	public void onStop(){
		debug("onStop");
		super.onStop();
	}

	/**
	 * Turns the action bar into a custom-view-only bar and stores its current height in SharedData
	 * each time it runs.
	 */
	private void setActionBar(int layoutId){
		final ActionBar actionBar = ACT.getSupportActionBar();

		ACT.getSupportActionBar().setDisplayShowTitleEnabled(false);
		ACT.getSupportActionBar().setDisplayShowHomeEnabled(false);
		ACT.getSupportActionBar().setDisplayShowCustomEnabled(true);
		ACT.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ACT.getSupportActionBar().setDisplayUseLogoEnabled(false);
		ACT.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		SharedData.mActionBarHeight = actionBar.getHeight();
		debug("mActionBarHeight" + SharedData.mActionBarHeight);

		// Only the number-input layout gets a custom bar, chosen by trial mode. Removing the
		// parent Toolbar's padding and content insets lets the custom view span the full bar
		// width.
		if (layoutId == R.layout.fragment_attend_input_number){
			View _actionBarView;
			if(SharedData.mTrialmanaba != null && SharedData.mTrialmanaba.equals("1")){
				_actionBarView = ACT.getLayoutInflater().inflate(R.layout.actionbar_entry_open, null);
			}else{
				_actionBarView = ACT.getLayoutInflater().inflate(R.layout.actionbar_entry, null);
			}
			actionBar.setCustomView(_actionBarView);

			Toolbar parent=(Toolbar) _actionBarView.getParent();
			parent.setPadding(0,0,0,0);
			parent.setContentInsetsAbsolute(0, 0);

			TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.title);

			// Clearing TabActivity.goBtnF here releases any send block still set when the page was
			// left.
			TabActivity.goBtnF = false;
			if( title != null && SharedData.mWelvatroService != null ) {
				title.setText(" ");
				title.setTextColor(Color.parseColor("#ff8800"));
				actionBar.getCustomView().invalidate();
				ACT.goInputTitleF = false;
			}
		}

		ACT.invalidateOptionsMenu();
		ACT.onCreateOptionsMenu2();

	}

	/**
	 * Stops location updates and calls APP.onTerminate when the view goes away; checking APP also
	 * covers ACT, since onCreateView sets both together.
	 */
	public void onDestroyView() {
		super.onDestroyView();

		if(APP != null) {
			ACT.StopFusedLocation();
			APP.stopLocation(false);
			APP.onTerminate();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}



	/**
	 * GPS alert shown instead of a send; its DEFAULT2 code makes the dialog answer call
	 * attendNumberSend, so the user is warned and the number is still sent.
	 */
	public void attendNumberSend_Alert() {
		showDialog(getActivity(),
				null,
				getText(R.string.a_gps_error_message).toString(),
				getText(R.string.dialog_btn_ok).toString(),
				null,
				ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_DEFAULT2);
	}

	/**
	 * Shows checkLocation2's result with the cached latitude, longitude, accuracy and fix time in
	 * one message; it uses the same DEFAULT2 code, so confirming it also sends.
	 */
	public void attendNumberSend_Alert_DEBUG() {
		Boolean ret = APP.checkLocation2();

		showDialog(getActivity(),
				null,
				"GPS " + ret + "\n" + SharedData.mGpsLatitude + "," + SharedData.mGpsLongitude + "," + SharedData.mGpsAccuracy + "," + SharedData.mGpsTime,
				getText(R.string.dialog_btn_ok).toString(),
				null,
				ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_DEFAULT2);
	}

	/**
	 * The number must have 9 or 12 digits and pass validate_verhoeff, or the id error dialog is
	 * shown. With a network it sets TabActivity.goBtnF, posts the request and returns true; the
	 * reply is handled later. Offline it looks up the local log and prepared cards, may insert a
	 * draft record and open the entry screen, and returns false. Errors go through onError, whose
	 * DEFAULT1 dialog later clears goBtnF and re-enables go.
	 */
	public boolean attendNumberSend() {

		debug("出席番号送信");

		if (!(TabActivity.getInputNumbers().length() == 9 || TabActivity.getInputNumbers().length() == 12) || !ResponUtil.validate_verhoeff(TabActivity.getInputNumbers())) {
			debug("attendNumberSend　Check digit NG");
			showDialog(getActivity(),
					getText(R.string.a_iderror_title).toString(),
					getText(R.string.a_iderror).toString(),
					getText(R.string.a_iderror_ok).toString(),
					null,
					ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_DEFAULT1);

		} else {
			if (APP.checkNetwork()) {
				TabActivity.goBtnF = true;
				debug("通信可能");
				// Reply handler: a brute-force verdict stops processing first; a server error
				// string leads to the id error; a room-type card asks to enter the room; a valid
				// card gets draft fields and goes to startAttendEntity.
				HttpHandler httpHandler = new HttpHandler() {

					@Override
					public void onCompleted(String body) {
						try {
							debug("OK." + body);
							JSONObject result = new JSONObject(body);

							String str = APP.jsonStatusCheck(result);

							// Codes 1, 2 and 3 each show their own lockout message (temporary,
							// permanent, general) and disable go; any other value continues.
							int bf_ATTACK = ResponUtil.bruteForceAttackCheck(result);
							Log.d("","**************** "+str+","+bf_ATTACK);
							if(bf_ATTACK == 1){
								onError(getText(R.string.dialog_msg_bruteforceattack_temporary_title).toString(), getText(R.string.dialog_msg_bruteforceattack_temporary).toString());
								PlaceholderFragment.this.btnNumGo.setEnabled(false);
								PlaceholderFragment.this.btnNumGo.setTextureAnimation(false);
								return;
							}else if(bf_ATTACK == 2){
								onError(getText(R.string.dialog_msg_bruteforceattack_permanent_title).toString(), getText(R.string.dialog_msg_bruteforceattack_permanent).toString());
								PlaceholderFragment.this.btnNumGo.setEnabled(false);
								PlaceholderFragment.this.btnNumGo.setTextureAnimation(false);
								return;
							}else if(bf_ATTACK == 3){
								onError(getText(R.string.dialog_msg_bruteforceattack_title).toString(), getText(R.string.dialog_msg_bruteforceattack).toString());
								PlaceholderFragment.this.btnNumGo.setEnabled(false);
								PlaceholderFragment.this.btnNumGo.setTextureAnimation(false);
								return;
							}

							// jsonStatusCheck returns non-null on a server error. A "closed"
							// status, or an error text containing both "already" and "closed",
							// shows the id error with an OK button; any other error shows the same
							// text through onError(null) with the id error button label.
							if (str != null ) {
								if( result.has("status") && result.getString("status").equals("closed") ){
									onError(getText(R.string.a_iderror_title).toString(), getText(R.string.a_iderror).toString());
									PlaceholderFragment.this.btnNumGo.setEnabled(false);
									PlaceholderFragment.this.btnNumGo.setTextureAnimation(false);

								}else{
									if( str.indexOf("already") != -1 && str.indexOf("closed") != -1){
										onError(getText(R.string.a_iderror_title).toString(), getText(R.string.a_iderror).toString());
										PlaceholderFragment.this.btnNumGo.setEnabled(false);
										PlaceholderFragment.this.btnNumGo.setTextureAnimation(false);
									}else {
										onError(null);
										PlaceholderFragment.this.btnNumGo.setEnabled(false);
										PlaceholderFragment.this.btnNumGo.setTextureAnimation(false);
									}
								}
							} else {

								// getCardTypeC maps the reply's qtype; type 1 is a room card, so
								// instead of opening an entry the card id is kept and the room-in
								// dialog asks whether to join.
								if(getCardTypeC(result) == 1){
									try {
										keepJumpRoomID = "" + ResponUtil.getJsonStringByName(result, "cardId");
									}catch(Exception ex){}
									showDialog(getActivity(),
											null,
											getText(R.string.room_in_body).toString(),
											getText(R.string.dialog_btn_cancel).toString(),
											getText(R.string.dialog_btn_ok).toString(),
											ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_ROOM_IN_CHECK);
									return;
								}

								// A card that fails ReadyCardDataValidation is refused with the id
								// error before any timer or record change.
								if( !APP.ReadyCardDataValidation( result ) ) {

									onError(getText(R.string.a_iderror_title).toString(), getText(R.string.a_iderror).toString());
									PlaceholderFragment.this.btnNumGo.setEnabled(false);
									PlaceholderFragment.this.btnNumGo.setTextureAnimation(false);
									return ;

								}

								try{
									ACT.goActionInputTimeStop();
								}catch(Exception ex){}

								// Turns the reply into a draft: the typed number, the P_draft
								// status code and the entry time in seconds. Putting null for
								// answers removes that key in org.json, so any answers come from
								// the local log copy that startAttendEntity adds.
								result.put("attend_number", TabActivity.getInputNumbers());
								result.put("attend_status", ResponUtil.ATTEND_STATE.P_draft.getStatusCode());
								result.put("answers", null);
								Long unixtime = (ResponUtil.currentTimeSec());
								result.put("entered", unixtime);

								startAttendEntity(result);

							}

						} catch (Exception e) {
							debug("Api error:/rest/answer:" + e);
							PlaceholderFragment.this.btnNumGo.setEnabled(false);
							PlaceholderFragment.this.btnNumGo.setTextureAnimation(false);
							onError(null);
						}
					}

					// Transport failure: offline message and go disabled; the DEFAULT1 dialog
					// answer later clears TabActivity.goBtnF.
					@Override
					public void onFailed(String errorMsg) {
						try{
							debug("Api error:/rest/answer:" + errorMsg);
							onError(getText(R.string.dialog_msg_offline).toString());
							PlaceholderFragment.this.btnNumGo.setEnabled(false);
							PlaceholderFragment.this.btnNumGo.setTextureAnimation(false);
						}catch(Exception ex){
							debug("Api error:/rest/answer:" + ex);
							onError(null);
						}
					}
				};

				// A false return means the request was not started; the generic error is shown and
				// the method still returns true, so the caller leaves go as it is.
				if (!APP.apiBahamaAttendReady(TabActivity.getInputNumbers(), "0", httpHandler)) {
					debug("Api apiBahamaAttendReady error.");
					onError(null);
				}
				return true;
			} else {
				debug("通信不可能");

				// Offline path: goBtnF is set first so a second tap cannot start another send
				// while dialogs or the entry screen are pending.
				TabActivity.goBtnF = true;

				// A non-null result is a local attendance log record already holding this number.
				JSONObject result = APP.dbmGetAttendLogByAttendNum(TabActivity.getInputNumbers());
				if (result != null) {
					debug("ログデータあり attendNum=" + TabActivity.getInputNumbers() + "cardId=" + ResponUtil.getJsonStringByName(result, "cardId"));
					TabActivity.goBtnF = true;

					try {

						if(NoDbmGetPrepareAttendLogF){
							onError(getText(R.string.dialog_msg_offline).toString());
							TabActivity.goBtnF = false;
							return false;
						}

						// With a log record and a prepared card for the number, matching card ids
						// mean the same card again: a completed or errored record is refused, a
						// type 1 draft reopens its entry, and anything else asks for confirmation.
						JSONObject prepareResult = APP.dbmGetPrepareAttendLogById(TabActivity.getInputNumbers(), null);
						int cardTypeNumber = ResponUtil.getCardTypeNumber(TabActivity.getInputNumbers());

						if (prepareResult != null) {
							String localcardid = ResponUtil.getJsonStringByName(result, "cardId");
							String preparecardid = ResponUtil.getJsonStringByName(prepareResult, "cardId");
							if(localcardid.equals(preparecardid)) {
								debug("カード番号一致");

								if (checkStatusComplete(result) || checkStatusError(result)) {
									onError(getText(R.string.a_samecard_complete).toString());
									return false;
								}
								if (cardTypeNumber == 1 && checkStatusDraft(result)) {
									SharedData.mAttendEntity = result;
									TabActivity.goBtnF = true;
									openInputEntity();
									return false;
								} else {
									SharedData.mAttendEntity = result;
									TabActivity.goBtnF = true;
									onConfirm(null, getText(R.string.a_samecard).toString());
									return false;
								}
							}

							debug("カード番号一致しない");
							// Different ids: a placeholder record (cardId "0") that
							// checkPastThreeMonth does not flag is treated as the same card;
							// otherwise a fresh B_draft record is built from the prepared card
							// below.
							if(localcardid != null && localcardid.equals("0") && !ResponUtil.checkPastThreeMonth(result)){

								debug("三カ月未満");

								if (checkStatusComplete(result) || checkStatusError(result)) {
									onError(getText(R.string.a_samecard_complete).toString());
									return false;
								}

								SharedData.mAttendEntity = result;
								TabActivity.goBtnF = true;
								onConfirm(null, getText(R.string.a_samecard).toString());
								return false;
							}

							debug("三カ月経過");
							// The new record carries the entry time, the cached GPS fix (all zeros
							// in trial mode), the trial flag for teacher accounts and "0" for
							// every sync flag; the row id from dbmInsertAttendLog is kept as idx
							// so later updates hit this row.
							String statusAttendanceValue = ResponUtil.ATTEND_STATE.B_draft.getStatusCode();
							try {

								prepareResult.put("attend_status", statusAttendanceValue);
								Long unixtime = (ResponUtil.currentTimeSec());
								prepareResult.put("entered", unixtime);

								if (SharedData.mTrialmanaba != null && SharedData.mTrialmanaba.equals("1")) {
									prepareResult.put("latitude", Double.toString(0.0D));
									prepareResult.put("longitude", Double.toString(0.0D));
									prepareResult.put("gpstime", Long.toString(0L));
									prepareResult.put("gpsaccuracy", Float.toString(0F));
									prepareResult.put("gpsspeed", Float.toString(0F));
									prepareResult.put("gpstype", "" + 0);
								} else {
									prepareResult.put("latitude", Double.toString(SharedData.mGpsLatitude));
									prepareResult.put("longitude", Double.toString(SharedData.mGpsLongitude));
									prepareResult.put("gpstime", Long.toString(SharedData.mGpsTime));
									prepareResult.put("gpsaccuracy", Float.toString(SharedData.mGpsAccuracy));
									prepareResult.put("gpsspeed", Float.toString(SharedData.mGpsSpeed));
									prepareResult.put("gpstype", SharedData.mGpsType);
								}

								if (ResponUtil.checkAccountRoleTeacher(prepareResult)) {
									prepareResult.put("trial", "1");
								}

								prepareResult.put("localposted", "0");
								prepareResult.put("accepted", "0");
								prepareResult.put("posted", "0");
								prepareResult.put("closed", "0");

								long localRecordId = APP.dbmInsertAttendLog(prepareResult);
								prepareResult.put("idx", Long.toString(localRecordId));

								SharedData.mAttendEntity = prepareResult;
								TabActivity.goBtnF = true;
								openInputEntity();
								return false;

							} catch (Exception ex ) {
								onError(getText(R.string.dialog_msg_offline).toString());
								return false;
							}
						}

						// No prepared card: a log record not past three months is reused as above;
						// an older one falls through to a new placeholder unless the card type is
						// 3, 4 or 6, which are refused offline.
						if (!ResponUtil.checkPastThreeMonth(result)) {
							debug("三カ月未満");

							if (checkStatusComplete(result) || checkStatusError(result)) {
								onError(getText(R.string.a_samecard_complete).toString());
								return false;
							}

							SharedData.mAttendEntity = result;
							TabActivity.goBtnF = true;
							onConfirm(null, getText(R.string.a_samecard).toString());
							return false;
						}


						if ( cardTypeNumber == 3
								|| cardTypeNumber == 6
								|| cardTypeNumber == 4 ) {
							onError(getText(R.string.s_error2).toString());
							return false;
						}

						// Placeholder record with cardId "0" and course fields set to the unknown
						// text; startAttendEntity later looks for exactly this cardId to merge it
						// with the server's card.
						String statusAttendanceValue = ResponUtil.ATTEND_STATE.N_draft.getStatusCode();
						try {


							JSONObject course = new JSONObject();
							String unknown = getText(R.string.field_unknown).toString();
							course.put("nameloc", unknown);
							course.put("nameint", unknown);
							course.put("teacher", unknown);
							course.put("teacherint", unknown);

							JSONObject prepareresult = new JSONObject();
							prepareresult.put("cardId", "0");
							prepareresult.put("attend_number", TabActivity.getInputNumbers());
							prepareresult.put("attend_status", statusAttendanceValue);
							prepareresult.put("course", course);
							Long unixtime = (ResponUtil.currentTimeSec());
							prepareresult.put("entered", unixtime);

							if (SharedData.mTrialmanaba != null && SharedData.mTrialmanaba.equals("1")) {
								prepareresult.put("latitude", Double.toString(0.0D));
								prepareresult.put("longitude", Double.toString(0.0D));
								prepareresult.put("gpstime", Long.toString(0L));
								prepareresult.put("gpsaccuracy", Float.toString(0F));
								prepareresult.put("gpsspeed", Float.toString(0F));
								prepareresult.put("gpstype", "" + 0);
							} else {
								prepareresult.put("latitude", Double.toString(SharedData.mGpsLatitude));
								prepareresult.put("longitude", Double.toString(SharedData.mGpsLongitude));
								prepareresult.put("gpstime", Long.toString(SharedData.mGpsTime));
								prepareresult.put("gpsaccuracy", Float.toString(SharedData.mGpsAccuracy));
								prepareresult.put("gpsspeed", Float.toString(SharedData.mGpsSpeed));
								prepareresult.put("gpstype", SharedData.mGpsType);
							}


							prepareresult.put("localposted", "0");
							prepareresult.put("accepted", "0");
							prepareresult.put("posted", "0");
							prepareresult.put("closed", "0");


							// Type 2 cards get two built-in questions: q1 with the ten choices "1"
							// to "9" then "0", and q2 as free text.
							if (cardTypeNumber == 2) {
								JSONObject questionsObj = new JSONObject();

								JSONObject q1 = new JSONObject();
								JSONObject q2 = new JSONObject();
								JSONArray choice = new JSONArray();
								for(int i=1;i< 10;i++) {
									choice.put(Integer.toString(i));
								}
								choice.put("0");
								q1.put("choice", choice);
								q1.put("text", "");
								q2.put("text", "");

								questionsObj.put("q1", q1);
								questionsObj.put("q2", q2);

								prepareresult.put("questions", questionsObj);
							}

							long localRecordId = APP.dbmInsertAttendLog(prepareresult);
							prepareresult.put("idx", Long.toString(localRecordId));

							SharedData.mAttendEntity = prepareresult;
							TabActivity.goBtnF = true;
							openInputEntity();


						} catch (Exception ex) {
							String st = "Log card=none PreparedCard=none errorx e=" + ex;
							debug(st);

							onError(getText(R.string.dialog_msg_offline).toString());
							return false;
						}


					} catch (Exception ex ) {
						onError(getText(R.string.dialog_msg_offline).toString());
						return false;
					}
				} else {


					// No log record: the same offline stop applies while NoDbmGetPrepareAttendLogF
					// is set.
					if(NoDbmGetPrepareAttendLogF){
						onError(getText(R.string.dialog_msg_offline).toString());
						TabActivity.goBtnF = false;
						return false;
					}

					debug("ログデータ無し");
					JSONObject preparedResult = APP.dbmGetPrepareAttendLogById(TabActivity.getInputNumbers(), null);
					int cardTypeNumber = ResponUtil.getCardTypeNumber(TabActivity.getInputNumbers());
					// A prepared card becomes a B_draft record, except type 7, which is refused;
					// its course is stored first with dbmInsertAttendCourse, then the record is
					// inserted with time, GPS and zeroed flags as above.
					if (preparedResult != null) {
						if( cardTypeNumber == 7 ) {
							onError(getText(R.string.s_error2).toString());
							return false;
						}

						String statusAttendanceValue = ResponUtil.ATTEND_STATE.B_draft.getStatusCode();
						APP.dbmInsertAttendCourse(preparedResult);
						try {
							preparedResult.put("entered", Long.toString(ResponUtil.currentTimeSec()));
							preparedResult.put("attend_status", statusAttendanceValue);

							if (SharedData.mTrialmanaba != null && SharedData.mTrialmanaba.equals("1")) {
								preparedResult.put("latitude", Double.toString(0.0D));
								preparedResult.put("longitude", Double.toString(0.0D));
								preparedResult.put("gpstime", Long.toString(0L));
								preparedResult.put("gpsaccuracy", Float.toString(0F));
								preparedResult.put("gpsspeed", Float.toString(0F));
								preparedResult.put("gpstype", "" + 0);
							} else {
								preparedResult.put("latitude", Double.toString(SharedData.mGpsLatitude));
								preparedResult.put("longitude", Double.toString(SharedData.mGpsLongitude));
								preparedResult.put("gpstime", Long.toString(SharedData.mGpsTime));
								preparedResult.put("gpsaccuracy", Float.toString(SharedData.mGpsAccuracy));
								preparedResult.put("gpsspeed", Float.toString(SharedData.mGpsSpeed));
								preparedResult.put("gpstype", SharedData.mGpsType);
							}

							if (ResponUtil.checkAccountRoleTeacher(preparedResult)) {
								preparedResult.put("trial", "1");
							}

							preparedResult.put("localposted", "0");
							preparedResult.put("accepted", "0");
							preparedResult.put("posted", "0");
							preparedResult.put("closed", "0");


							long localRecordId = APP.dbmInsertAttendLog(preparedResult);
							preparedResult.put("idx", Long.toString(localRecordId));

							SharedData.mAttendEntity = preparedResult;
							TabActivity.goBtnF = true;
							openInputEntity();
						} catch (Exception ex ) {
							onError(getText(R.string.dialog_msg_offline).toString());
							return false;
						}
						try {
							ACT.goActionInputTimeStop();
						} catch (Exception ex) {
						}
					} else {
						// With neither log record nor prepared card only types other than 3, 4, 6
						// and 7 get a placeholder record, built the same way as the one above.
						if( cardTypeNumber == 3
								|| cardTypeNumber == 6
								|| cardTypeNumber == 4
								|| cardTypeNumber == 7) {
							onError(getText(R.string.s_error2).toString());
							return false;
						}

						String statusAttendanceValue = ResponUtil.ATTEND_STATE.N_draft.getStatusCode();
						try {


							JSONObject course = new JSONObject();
							String unknown = getText(R.string.field_unknown).toString();
							course.put("nameloc", unknown);
							course.put("nameint", unknown);
							course.put("teacher", unknown);
							course.put("teacherint", unknown);

							JSONObject prepareresult = new JSONObject();
							prepareresult.put("cardId", "0");
							prepareresult.put("attend_number", TabActivity.getInputNumbers());
							prepareresult.put("attend_status", statusAttendanceValue);
							prepareresult.put("course", course);
							Long unixtime = (ResponUtil.currentTimeSec());
							prepareresult.put("entered", unixtime);

							if (SharedData.mTrialmanaba != null && SharedData.mTrialmanaba.equals("1")) {
								prepareresult.put("latitude", Double.toString(0.0D));
								prepareresult.put("longitude", Double.toString(0.0D));
								prepareresult.put("gpstime", Long.toString(0L));
								prepareresult.put("gpsaccuracy", Float.toString(0F));
								prepareresult.put("gpsspeed", Float.toString(0F));
								prepareresult.put("gpstype", "" + 0);
							} else {
								prepareresult.put("latitude", Double.toString(SharedData.mGpsLatitude));
								prepareresult.put("longitude", Double.toString(SharedData.mGpsLongitude));
								prepareresult.put("gpstime", Long.toString(SharedData.mGpsTime));
								prepareresult.put("gpsaccuracy", Float.toString(SharedData.mGpsAccuracy));
								prepareresult.put("gpsspeed", Float.toString(SharedData.mGpsSpeed));
								prepareresult.put("gpstype", SharedData.mGpsType);
							}


							prepareresult.put("localposted", "0");
							prepareresult.put("accepted", "0");
							prepareresult.put("posted", "0");
							prepareresult.put("closed", "0");


							if (cardTypeNumber == 2) {
								JSONObject questionsObj = new JSONObject();

								JSONObject q1 = new JSONObject();
								JSONObject q2 = new JSONObject();
								JSONArray choice = new JSONArray();
								for(int i=1;i< 10;i++) {
									choice.put(Integer.toString(i));
								}
								choice.put("0");
								q1.put("choice", choice);
								q1.put("text", "");
								q2.put("text", "");

								questionsObj.put("q1", q1);
								questionsObj.put("q2", q2);

								prepareresult.put("questions", questionsObj);
							}

							long localRecordId = APP.dbmInsertAttendLog(prepareresult);
							prepareresult.put("idx", Long.toString(localRecordId));

							SharedData.mAttendEntity = prepareresult;
							TabActivity.goBtnF = true;
							openInputEntity();


						} catch (Exception ex) {
							String st = "Log card=none PreparedCard=none errorx e=" + ex;
							debug(st);
							onError(getText(R.string.dialog_msg_offline).toString());
							return false;
						}
						try {
							ACT.goActionInputTimeStop();
						} catch (Exception ex) {
						}
					}
				}
			}
		}
		// Reached after the offline branches that opened the entry screen and after the id error;
		// false makes the caller disable go.
		return false;
	}


	/**
	 * Asks the server for the card log of SharedData.mAttendEntity; when the first card in the
	 * reply has a log object it is stored under "log" in that entity, and every outcome of the
	 * reply ends in openInputEntity2. Returns whether the request was started, false on any
	 * exception, so openInputEntity can open the entry screen itself.
	 */
	private boolean getCardLog(){
		boolean res = false;
		try{
			String cardId = ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "cardId");
			HttpHandler httpHandler = new HttpHandler() {

				@Override
				public void onCompleted(String body) {
					try {
						JSONObject result = new JSONObject(body);
						String str = APP.jsonStatusCheck(result);

						if (str != null ) {
							onCardLogError();
						}else{

							// A reply without a card array, or with an empty one, still opens the
							// entry screen; only the first card's log is used.
							if (result.has("card") && !result.isNull("card")) {
								JSONArray aryJson = result.getJSONArray("card");

								if( aryJson != null) {

									if (aryJson != null && aryJson.length() > 0) {
										JSONObject jsonObj = aryJson.getJSONObject(0);

										JSONObject AttendEntity = SharedData.mAttendEntity;

										if (jsonObj.has("log") && !jsonObj.isNull("log")) {
											JSONObject jsonObj2 = jsonObj.getJSONObject("log");
											AttendEntity.put("log", jsonObj2);
										}
									}
								}

								openInputEntity2();
							}else{
								openInputEntity2();
							}
						}
					} catch (Exception e) {
						onCardLogError();
					}

				}

				@Override
				public void onFailed(String errorMsg) {
					onCardLogError();
				}
			};

			res = APP.apiBahamaGetCardLog(cardId, httpHandler);
		}catch(Exception ex){
		}
		return res;
	}

	public void onCardLogError() {
		openInputEntity2();
	}

	/**
	 * Opens the entry screen once: through getCardLog's callback when the request started,
	 * directly otherwise.
	 */
	public void openInputEntity(){
		if(getCardLog() == false){
			openInputEntity2();
		}
		return;
	}

	/**
	 * Type 1 and type 7 numbers pass the page and bottom bar to APP.applyBlur before
	 * AttendEntityActivity starts with fid 0. Two seconds later, on the UI thread, the input is
	 * cleared and go disabled, provided those views still exist.
	 */
	public void openInputEntity2(){

		final int inputId;
		int ctp = ResponUtil.getCardTypeNumber( ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "attend_number") );
		if(ctp == 1 || ctp == 7) {
			TabActivity ract = ACT;
			APP.applyBlur(ract, rootView, ract.getBottomActionBarView());
		}

		{
			Intent intent = new Intent(getActivity(), AttendEntityActivity.class);

			intent.putExtra("fid", inputId = 0);
			getActivity().startActivity(intent);

			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					TabActivity.setInputNumbers("");

					if(PlaceholderFragment.this.txtNumbers != null) {
						PlaceholderFragment.this.txtNumbers.setText(TabActivity.getInputNumbers());
						setNumbersText(TabActivity.getInputNumbers());
					}
					if (PlaceholderFragment.this.btnNumGo != null) {
						PlaceholderFragment.this.btnNumGo.setEnabled(false);
						PlaceholderFragment.this.btnNumGo.setTextureAnimation(false);
					}
				}
			}, 2000);
		}
	}

	/**
	 * Prepares a server card for entry. The card log's protectlevel and color1 are copied to
	 * top-level keys, then the local log decides: with no record for this number and card id a new
	 * one is inserted, an offline placeholder (cardId "0") merged, or confirmation asked; an
	 * existing record lends its idx and answers and is refused when complete. Paths not stopped by
	 * a dialog end in openInputEntity.
	 */
	public void startAttendEntity(JSONObject attendEntity) {

		{
			String pstr = "";
			String cstr = "";
			try{
				// getJSONObject throws when "log" is absent, leaving both strings empty.
				JSONObject cardlog = attendEntity.getJSONObject("log");
				if(cardlog != null) {
					pstr = ResponUtil.getJsonStringByName(cardlog, "protectlevel");
					cstr = ResponUtil.getJsonStringByName(cardlog, "color1");
				}
			}catch (Exception ex){
				Log.d("", "** ERROR2 **");
			}

			try {
				attendEntity.put("log_protectlevel", pstr);
				attendEntity.put("log_color1", cstr);
				Log.d("", "** OK ** " + pstr + "," + cstr);
			}catch (Exception e2){
				Log.d("", "** ERROR ** "+e2.toString());
			}
		}
		// Stored before the local checks, so the confirm and error dialogs below leave it as the
		// pending entity.
		SharedData.mAttendEntity = attendEntity;

		try {

			// Teacher accounts mark the record with trial "1", as the offline records do.
			if (ResponUtil.checkAccountRoleTeacher(attendEntity)) {
				attendEntity.put("trial", "1");
			}

			String attendnum = attendEntity.getString("attend_number");

			String cardid = attendEntity.getString("cardId");


			// Counts local records for this number and this server card id; zero sends the flow to
			// the placeholder checks.
			int cntLogData = APP.dbmGetAttendLogCount(attendnum, cardid);

			if (cntLogData == 0) {
				debug("ログに存在しない");
				JSONObject oldcard = APP.dbmGetAttendLogById(attendnum, "0");

				// A placeholder past three months is ignored and a fresh record inserted; a
				// younger one is adopted only when it is a type 1 N_draft, taking over its time,
				// position and row id so dbmUpdateAttendLog rewrites that row instead of adding a
				// second; any other placeholder leads to the confirm dialog.
				if (oldcard != null) {
					debug("cardId=0のカードがログに存在");

					try {
						int cardtype = ResponUtil.getCardTypeNumber(oldcard.getString("attend_number"));
						if (ResponUtil.checkPastThreeMonth(oldcard)) {
							debug("三カ月以上経過");

							attendEntity.put("entered", Long.toString(ResponUtil.currentTimeSec()));

							if (SharedData.mTrialmanaba != null && SharedData.mTrialmanaba.equals("1")) {
								attendEntity.put("latitude", Double.toString(0.0D));
								attendEntity.put("longitude", Double.toString(0.0D));
								attendEntity.put("gpstime", Long.toString(0L));
								attendEntity.put("gpsaccuracy", Float.toString(0F));
								attendEntity.put("gpsspeed", Float.toString(0F));
								attendEntity.put("gpstype", "" + 0);
							} else {
								attendEntity.put("latitude", Double.toString(SharedData.mGpsLatitude));
								attendEntity.put("longitude", Double.toString(SharedData.mGpsLongitude));
								attendEntity.put("gpstime", Long.toString(SharedData.mGpsTime));
								attendEntity.put("gpsaccuracy", Float.toString(SharedData.mGpsAccuracy));
								attendEntity.put("gpsspeed", Float.toString(SharedData.mGpsSpeed));
								attendEntity.put("gpstype", SharedData.mGpsType);
							}

							long id = APP.dbmInsertAttendLog(attendEntity);
							attendEntity.put("idx", Long.toString(id));

							APP.dbmInsertAttendCourse(attendEntity);

						} else {
							debug("三カ月未満");
							if (cardtype == 1 && oldcard.getString("attend_status").equals(ResponUtil.ATTEND_STATE.N_draft.getStatusCode())) {

								attendEntity.put("entered", oldcard.getString("entered"));
								attendEntity.put("latitude", oldcard.getString("latitude"));
								attendEntity.put("longitude", oldcard.getString("longitude"));
								attendEntity.put("gpstime", oldcard.getString("gpstime"));
								attendEntity.put("gpsaccuracy", Float.toString(SharedData.mGpsAccuracy));
								attendEntity.put("gpsspeed", Float.toString(SharedData.mGpsSpeed));
								attendEntity.put("gpstype", SharedData.mGpsType);
								attendEntity.put("idx", oldcard.getString("idx"));
								APP.dbmUpdateAttendLog(attendEntity);

								APP.dbmInsertAttendCourse(attendEntity);

							} else {
								onConfirm(null, getText(R.string.a_samecard).toString());
								return;
							}


						}

					} catch (Exception ex) {
						debug("error:" + ex);
						// A failure here clears TabActivity.goBtnF so the go button accepts taps
						// again.
						TabActivity.goBtnF = false;
						return;
					}

				} else {
					debug("ログに存在しない");
					attendEntity.put("entered", Long.toString(ResponUtil.currentTimeSec()));

					if (SharedData.mTrialmanaba != null && SharedData.mTrialmanaba.equals("1")) {
						attendEntity.put("latitude", Double.toString(0.0D));
						attendEntity.put("longitude", Double.toString(0.0D));
						attendEntity.put("gpstime", Long.toString(0L));
						attendEntity.put("gpsaccuracy", Float.toString(0F));
						attendEntity.put("gpsspeed", Float.toString(0F));
						attendEntity.put("gpstype", "" + 0);
					} else {
						attendEntity.put("latitude", Double.toString(SharedData.mGpsLatitude));
						attendEntity.put("longitude", Double.toString(SharedData.mGpsLongitude));
						attendEntity.put("gpstime", Long.toString(SharedData.mGpsTime));
						attendEntity.put("gpsaccuracy", Float.toString(SharedData.mGpsAccuracy));
						attendEntity.put("gpsspeed", Float.toString(SharedData.mGpsSpeed));
						attendEntity.put("gpstype", SharedData.mGpsType);
					}

					long id = APP.dbmInsertAttendLog(attendEntity);
					attendEntity.put("idx", Long.toString(id));

					APP.dbmInsertAttendCourse(attendEntity);
				}

			} else {
				debug("ログに存在する cnt=" + cntLogData);

				// An existing record lends its row id and saved answers, so reopening continues
				// the same entry.
				JSONObject logAttendEntity = APP.dbmGetAttendLogById(attendnum, cardid);

				if(logAttendEntity.has("idx")){
					attendEntity.put("idx", logAttendEntity.getString("idx"));
					if(logAttendEntity.has("answers") && !logAttendEntity.isNull("answers")){
						attendEntity.put("answers", logAttendEntity.getJSONArray("answers"));
					}
				}

				// A completed record is refused with the same-card message before any course is
				// stored.
				if (checkStatusComplete(logAttendEntity)) {
					onError(getText(R.string.a_samecard_complete).toString());
					return;
				}

				String localAttendStatus = ResponUtil.getJsonStringByName(logAttendEntity, "attend_status");
				debug("Completeではない status=" + localAttendStatus);
				int cardtype = ResponUtil.getCardTypeNumber(logAttendEntity.getString("attend_number"));
				// A type 1 record still in N_draft only stores the course; a type 1 record in
				// another draft state gets a new entry time and position before the course is
				// stored; any other state asks for confirmation.
				if (cardtype == 1 && logAttendEntity.getString("attend_status").equals(ResponUtil.ATTEND_STATE.N_draft.getStatusCode())) {

					APP.dbmInsertAttendCourse(attendEntity);
					debug("-------------GO Attend　Entity Type1");

				} else if (cardtype == 1 && checkStatusDraft(logAttendEntity)) {


					attendEntity.put("entered", Long.toString(ResponUtil.currentTimeSec()));

					if (SharedData.mTrialmanaba != null && SharedData.mTrialmanaba.equals("1")) {
						attendEntity.put("latitude", Double.toString(0.0D));
						attendEntity.put("longitude", Double.toString(0.0D));
						attendEntity.put("gpstime", Long.toString(0L));
						attendEntity.put("gpsaccuracy", Float.toString(0F));
						attendEntity.put("gpsspeed", Float.toString(0F));
						attendEntity.put("gpstype", "" + 0);
					} else {
						attendEntity.put("latitude", Double.toString(SharedData.mGpsLatitude));
						attendEntity.put("longitude", Double.toString(SharedData.mGpsLongitude));
						attendEntity.put("gpstime", Long.toString(SharedData.mGpsTime));
						attendEntity.put("gpsaccuracy", Float.toString(SharedData.mGpsAccuracy));
						attendEntity.put("gpsspeed", Float.toString(SharedData.mGpsSpeed));
						attendEntity.put("gpstype", SharedData.mGpsType);
					}

					APP.dbmInsertAttendCourse(attendEntity);
					debug("-------------GO Attend　　Entity Type1");

				} else {
					onConfirm(null, getText(R.string.a_samecard).toString());
					return;
				}
			}

			openInputEntity();

		}catch(Exception ex) {
			debug("startAttendEntity top error="+ex);

		}

	}

	/**
	 * attend_status is parsed as an ATTEND_STATE constant name; a missing or unknown value makes
	 * valueOf throw, which is caught and gives false. checkStatusComplete and checkStatusError
	 * parse the same way.
	 */
	private boolean checkStatusDraft(JSONObject logAttendEntity) {
		try{
			ResponUtil.ATTEND_STATE attendstatus = ResponUtil.ATTEND_STATE.valueOf(
					ResponUtil.getJsonStringByName(logAttendEntity, "attend_status"));
			if (attendstatus != null) {
				ResponUtil.ATTEND_ENTRY_STATE entry_state = attendstatus.getStatusEntry();
				if (entry_state != null) {
					if (entry_state == ResponUtil.ATTEND_ENTRY_STATE.TYPE_DRAFT) {
						return true;
					}
				}
			}
		}catch (Exception e){
			debug("checkStatusDraft error="+e);
		}
		return false;
	}

	/**
	 * True only for the five listed complete and pending-complete states.
	 */
	private boolean checkStatusComplete(JSONObject logAttendEntity) {
		try{
			ResponUtil.ATTEND_STATE attendstatus = ResponUtil.ATTEND_STATE.valueOf(
					ResponUtil.getJsonStringByName(logAttendEntity, "attend_status"));

			if (attendstatus != null) {
				if (attendstatus == ResponUtil.ATTEND_STATE.B_complete
						|| attendstatus == ResponUtil.ATTEND_STATE.P_complete
						|| attendstatus == ResponUtil.ATTEND_STATE.N_pending_complete
						|| attendstatus == ResponUtil.ATTEND_STATE.B_pending_complete
						|| attendstatus == ResponUtil.ATTEND_STATE.P_pending_complete
						) {
					return true;
				}
			}
		}catch (Exception e){
			debug("checkStatusComplete error="+e);
		}
		return false;
	}

	/**
	 * True when the state's entry type is an error or a pending error.
	 */
	private boolean checkStatusError(JSONObject logAttendEntity) {
		try{
			ResponUtil.ATTEND_STATE attendstatus = ResponUtil.ATTEND_STATE.valueOf(
					ResponUtil.getJsonStringByName(logAttendEntity, "attend_status"));
			if (attendstatus != null) {
				ResponUtil.ATTEND_ENTRY_STATE entry_state = attendstatus.getStatusEntry();
				if (entry_state != null) {
					if (entry_state == ResponUtil.ATTEND_ENTRY_STATE.TYPE_ERROR
							|| entry_state == ResponUtil.ATTEND_ENTRY_STATE.TYPE_PENDING_ERROR) {
						return true;
					}
				}
			}
		}catch (Exception e){
			debug("checkStatusError error="+e);
		}
		return false;
	}

	/**
	 * A null or empty message falls back to the id error dialog. Both dialogs use DEFAULT1, whose
	 * answer re-enables go, calls goActionInputTimeStop2 and clears TabActivity.goBtnF.
	 */
	public void onError(String errmsg) {

		if(errmsg != null && errmsg.length()>0){
			showDialog(getActivity(),
					null,
					errmsg,
					getText(R.string.dialog_btn_ok).toString(),
					null,
					ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_DEFAULT1);
		}else {
			showDialog(getActivity(),
					getText(R.string.a_iderror_title).toString(),
					getText(R.string.a_iderror).toString(),
					getText(R.string.a_iderror_ok).toString(),
					null,
					ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_DEFAULT1);

		}
	}

	/**
	 * A non-empty title shows the given title and message with an OK button; otherwise the id
	 * error dialog is shown.
	 */
	public void onError(String errmsgTitle,String errmsg) {

		if((errmsgTitle != null && errmsgTitle.length()>0)||(errmsgTitle != null && errmsgTitle.length()>0)){
			showDialog(getActivity(),
					errmsgTitle,
					errmsg,
					getText(R.string.dialog_btn_ok).toString(),
					null,
					ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_DEFAULT1);
		}else {
			showDialog(getActivity(),
					getText(R.string.a_iderror_title).toString(),
					getText(R.string.a_iderror).toString(),
					getText(R.string.a_iderror_ok).toString(),
					null,
					ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_DEFAULT1);

		}
	}

	/**
	 * Any dialog held in mDialog is dismissed first; title and message come from the caller and
	 * both button labels are fixed.
	 */
	public void onConfirm(String errMsgTitle,String errMsg) {

		TabActivity ATB = (TabActivity)getActivity();

		if ( mDialog != null) {
			mDialog.dismiss();
		}


		showDialog(getActivity(),
				errMsgTitle,
				errMsg,
				getText(R.string.dialog_btn_cancel).toString(),
				getText(R.string.dialog_btn_check).toString(),
				ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_CONFIRM);
	}

	/**
	 * Appends one digit while fewer than 9 are present, so a tenth is ignored and the keypad alone
	 * never builds a 12-digit number. A full input whose text view was emptied is reset first,
	 * keeping the stored number in step with the screen. Returns whether exactly 9 digits are now
	 * present.
	 */
	private boolean inputAndCheckNumber(int number) {

		if ( TabActivity.getInputNumbers() == null || this.txtNumbers == null) {
			return TabActivity.getInputNumbers().length() == 9;
		}

		if(TabActivity.getInputNumbers().length() == 9) {
			if (this.txtNumbers.getText() != null && this.txtNumbers.getText().length() > 0) {
			}else{
				TabActivity.setInputNumbers("");
			}
		}

		if(TabActivity.getInputNumbers().length() < 9) {
			TabActivity.setInputNumbers(TabActivity.getInputNumbers()+Integer.toString(number));
			this.txtNumbers.setText(formatSpace(TabActivity.getInputNumbers()));
			setNumbersText(formatSpace(TabActivity.getInputNumbers()));
		}

		return TabActivity.getInputNumbers().length() == 9;
	}

	/**
	 * Drops the last digit and redraws; returns true only when exactly 9 digits remain.
	 */
	private boolean backSpaceNumber(){

		if ( TabActivity.getInputNumbers() == null || this.txtNumbers == null) {
			return TabActivity.getInputNumbers().length() == 9;
		}

		if(TabActivity.getInputNumbers().length() > 0) {
			String str = TabActivity.getInputNumbers();
			str = str.substring(0, TabActivity.getInputNumbers().length()-1);
			TabActivity.setInputNumbers(str);
			this.txtNumbers.setText(formatSpace(TabActivity.getInputNumbers()));
			setNumbersText(formatSpace(TabActivity.getInputNumbers()));
		}

		return TabActivity.getInputNumbers().length() == 9;
	}

	/**
	 * Also removes the cursor, so the next digit is appended.
	 */
	private void deleteNumber(){

		if ( TabActivity.getInputNumbers() != null && this.txtNumbers != null && TabActivity.getInputNumbers().length() > 0) {
			TabActivity.setInputNumbers("");
			this.txtNumbers.setText(formatSpace(TabActivity.getInputNumbers()));
			setNumbersText(formatSpace(TabActivity.getInputNumbers()));
		}

		numberCursorID = NumberCursorIndexNONE;
		setNumbersCurosr();

	}

	/**
	 * Inserts a space after the third digit once there are 4 or more, then after the sixth once
	 * the spaced text reaches 8 characters. Examples: "1234" gives "123 4", "1234567" gives "123
	 * 456 7", "123456789" gives "123 456 789". Cursor positions and numberTextTBL indexes use this
	 * spaced form.
	 */
	private String formatSpace(String number){
		String str = number;
		if(number.length() >= 4) {
			StringBuilder sb = new StringBuilder(number);
			str = sb.insert(3, " ").toString();
		}
		if(str.length() >= 8) {
			StringBuilder sb = new StringBuilder(str);
			str = sb.insert(7, " ").toString();
		}
		return str;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

	}

	/**
	 * Builds an ASDialogFragment with this fragment as listener and the request's ordinal as code;
	 * a negative button is added only when its label is given. Returns false when building throws.
	 */
	private boolean showDialog(Context context, String title, String message, String positiveMessage, String negativeMessage, ResponUtil.ASDialigRequestNumber requestNumber) {
		try {
			if ( negativeMessage == null) {
				new ASDialogFragment.Builder(this)
						.title(title)
						.message(message)
						.positive(positiveMessage)
						.setup(requestNumber.ordinal());
			} else {
				new ASDialogFragment.Builder(this)
						.title(title)
						.message(message)
						.positive(positiveMessage)
						.negative(negativeMessage)
						.setup(requestNumber.ordinal());
			}
		}catch(Exception e){
			return false;
		}
		return true;
	}

	/**
	 * Routes a dialog answer by request ordinal: DEFAULT1 re-enables go and clears
	 * TabActivity.goBtnF, DEFAULT2 sends the number, TYPE0 opens a web page, CONFIRM and
	 * ROOM_IN_CHECK act on the button pressed, and NULL does nothing.
	 */
	@Override
	public void onMyDialog2Succeeded(int requestCode, int which, Bundle args) {


		if(requestCode == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL.ordinal()){
		}else if(requestCode == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_DEFAULT1.ordinal()){

			if (PlaceholderFragment.this.btnNumGo != null) {
				PlaceholderFragment.this.btnNumGo.setEnabled(true);
				PlaceholderFragment.this.btnNumGo.setTextureAnimation(true);
				try{
					ACT.goActionInputTimeStop2();
				}catch(Exception ex){}

			}

			TabActivity.goBtnF = false;

		}else if(requestCode == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_DEFAULT2.ordinal()) {

			// DEFAULT2 comes from the GPS alerts, so confirming sends anyway; a false return
			// disables go as in the touch handler.
			if (!attendNumberSend()) {
				PlaceholderFragment.this.btnNumGo.setEnabled(false);
				PlaceholderFragment.this.btnNumGo.setTextureAnimation(false);
			}
		}else if(requestCode == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_TYPE0.ordinal()) {

			// Builds "<server>?code=<input>&go&lang=ja", or lang=en, from the typed number and the
			// device language; for 123456789 in English the query is "?code=123456789&go&lang=en".
			String addr = SharedData.WEB_RESPON_SERVERNAME;
			String code = ""+TabActivity.getInputNumbers();
			String lang = "";
			if (SharedData.isJapanese()) {
				lang = "&lang=ja";
			} else {
				lang = "&lang=en";
			}
			String url = addr+"?code="+code+"&go"+lang;

			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		}else if(requestCode == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_PLACEHOLDER_CONFIRM.ordinal()) {
			// This dialog passes cancel as the positive label and "check" as the negative one. So
			// BUTTON_NEGATIVE is the check choice:
			// clear the input and switch to tab 2. Any other answer lets the user send again.
			if(which == DialogInterface.BUTTON_NEGATIVE){
				TabActivity.setInputNumbers("");
				if(this.txtNumbers != null) {
					this.txtNumbers.setText(TabActivity.getInputNumbers());
					setNumbersText(TabActivity.getInputNumbers());
				}
				if (PlaceholderFragment.this.btnNumGo != null) {
					PlaceholderFragment.this.btnNumGo.setEnabled(false);
					PlaceholderFragment.this.btnNumGo.setTextureAnimation(false);
				}
				ACT.moveTabForce(2);
				TabActivity.goBtnF = false;
			} else {
				if (PlaceholderFragment.this.btnNumGo != null) {
					PlaceholderFragment.this.btnNumGo.setEnabled(true);
					PlaceholderFragment.this.btnNumGo.setTextureAnimation(true);
					try{
						ACT.goActionInputTimeStop2();
					}catch(Exception ex){}
					TabActivity.goBtnF = false;
				}
			}
		}else if(requestCode == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_ROOM_IN_CHECK.ordinal()) {
			// Same button layout as the confirm dialog: cancel is positive and OK is negative, so
			// BUTTON_NEGATIVE means enter the room kept in keepJumpRoomID.
			if(which == DialogInterface.BUTTON_NEGATIVE){
				roomMaxCheck(keepJumpRoomID);
			} else {
				if (PlaceholderFragment.this.btnNumGo != null) {
					PlaceholderFragment.this.btnNumGo.setEnabled(true);
					PlaceholderFragment.this.btnNumGo.setTextureAnimation(true);
					TabActivity.goBtnF = false;
				}
			}
		}
	}

	@Override
	public void onMyDialog2Cancelled(int requestCode, Bundle args) {

	}

	/**
	 * Cursor value meaning no cursor: digits are appended, and because -99 maps to no bar index in
	 * setNumbersCurosr, every cursor bar is hidden.
	 */
	final static int NumberCursorIndexNONE = -99;

	/**
	 * Display cells for the spaced number: indexes 0 to 10 hold its characters, with 3 and 7 the
	 * separators, while 11 and 12 are the start and end markers that stay visible and set the
	 * cursor before the first or on the last digit.
	 */
	int[] numberTextTBL = {R.id.inpNumber_1,R.id.inpNumber_2,R.id.inpNumber_3,R.id.inpNumber_sp0,
			R.id.inpNumber_4,R.id.inpNumber_5,R.id.inpNumber_6,R.id.inpNumber_sp1,
			R.id.inpNumber_7,R.id.inpNumber_8,R.id.inpNumber_9,R.id.inpNumber_0,
			R.id.inpNumber_10};

	/**
	 * Cursor bars between digits: bar 0 sits before the first digit and bar k after digit k, ten
	 * bars for nine digits.
	 */
	int[] numberCursorTBL = {R.id.inpNumber_cur0,R.id.inpNumber_cur1,R.id.inpNumber_cur2,R.id.inpNumber_cur3,
			R.id.inpNumber_cur4,R.id.inpNumber_cur5,R.id.inpNumber_cur6,R.id.inpNumber_cur7,
			R.id.inpNumber_cur8,R.id.inpNumber_cur9};

	/**
	 * Cursor as an index into the spaced number: the digit after which the next digit is inserted
	 * and which backspace deletes; -1 is before the first digit.
	 */
	int numberCursorID = -99;

	/**
	 * Shows each character of the spaced text in its cell and hides the unused cells up to index
	 * 10; the two markers are never hidden. Expects the formatSpace form, at most 11 characters.
	 */
	void setNumbersText(String numbers){
		int i=0;
		for (i=0; i<numbers.length(); i++) {
			TextView textview = (TextView) rootView.findViewById(numberTextTBL[i]);
			textview.setVisibility(View.VISIBLE);
			textview.setText("" + numbers.charAt(i));
		}
		for (i=numbers.length(); i<numberTextTBL.length-2; i++) {
			TextView textview = (TextView) rootView.findViewById(numberTextTBL[i]);
			textview.setVisibility(View.GONE);
		}
	}
	/**
	 * Markers 11 and 12 take color2 and the other cells color1; cursor bars get a fixed background
	 * that differs in trial mode. Views missing from the layout are skipped.
	 */
	void setNumbersColor(int color1,int color2){
		int i=0;
		for (i=0; i<numberTextTBL.length; i++) {
			TextView textview = (TextView) rootView.findViewById(numberTextTBL[i]);
			if(textview == null) continue;
			if (i == 11 || i == 12) {
				textview.setTextColor(color2);
			} else {
				textview.setTextColor(color1);
			}
		}

		int colorc = Color.rgb(0, 0, 0);
		if (SharedData.mTrialmanaba != null && SharedData.mTrialmanaba.equals("1")) {
			colorc = Color.rgb(242, 155, 51);
		} else {
			colorc = Color.rgb(254, 241, 196);
		}
		for (i=0; i<numberCursorTBL.length; i++) {
			TextView textview = (TextView) rootView.findViewById(numberCursorTBL[i]);
			if(textview == null) continue;
			textview.setBackgroundColor(colorc);
		}
	}
	/**
	 * A tap on a separator cell counts as the digit before it. The start marker toggles the cursor
	 * between -1 and none, the end marker between the last digit and none, and both give no cursor
	 * on an empty input. Any other cell puts the cursor on it, or removes it when it was already
	 * there; setNumbersCurosr then redraws.
	 */
	void setNumbersTap(){
		int i=0;
		for (i=0; i<numberTextTBL.length; i++) {
			TextView textview = (TextView) rootView.findViewById(numberTextTBL[i]);
			if (i == 11 || i == 12) {
				textview.setVisibility(View.VISIBLE);
			}
			textview.setClickable(true);
			textview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int i = 0;
					for (i = 0; i < numberTextTBL.length; i++) {
						if (v.getId() == numberTextTBL[i]) {
							Log.d("", "textview " + i + "hit");
							if (i == 3) i = 2;
							if (i == 7) i = 6;
							if (i == 11) {
								if (TabActivity.getInputNumbers().length() == 0) {
									numberCursorID = NumberCursorIndexNONE;
								} else {
									if (numberCursorID == -1) {
										numberCursorID = NumberCursorIndexNONE;
									} else {
										numberCursorID = -1;
									}
								}
							} else if (i == 12) {
								String str = formatSpace(TabActivity.getInputNumbers());

								if (TabActivity.getInputNumbers().length() == 0) {
									numberCursorID = NumberCursorIndexNONE;
								} else {
									if (numberCursorID == str.length() - 1) {
										numberCursorID = NumberCursorIndexNONE;
									} else {
										numberCursorID = str.length() - 1;
									}
								}
							} else {
								int setID = i;
								if (numberCursorID != setID) {
									if (setID == formatSpace(TabActivity.getInputNumbers()).length() - 1) {
										if (numberCursorID == setID) {
											numberCursorID = NumberCursorIndexNONE;
										} else {
											numberCursorID = i;
										}
									} else {
										numberCursorID = i;
									}
								} else {
									numberCursorID = NumberCursorIndexNONE;
								}
							}
							setNumbersCurosr();
							break;
						}
					}
				}
			});
		}
	}
	/**
	 * Maps the cursor index to a bar: one past it, less one for each separator before it.
	 * Examples: -1 gives bar 0, 2 gives bar 3, 4 gives bar 4, 10 gives bar 9; the no-cursor value
	 * gives -98, so every bar is hidden.
	 */
	public void setNumbersCurosr(){
		int nci = numberCursorID+1;
		if(nci >= 8) nci-=2;
		else if(nci >= 4) nci-=1;
		int i=0;
		for (i=0; i<numberCursorTBL.length; i++) {
			TextView textview = (TextView) rootView.findViewById(numberCursorTBL[i]);
			if(i == nci){
				textview.setVisibility(View.VISIBLE);
			}else{
				textview.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Deletes the digit under the cursor: the spaced index becomes a raw index by subtracting one
	 * separator from 3 up and two from 7 up. Example: cursor 5 in "123 456 789" removes raw index
	 * 4, the digit 5, giving "12346789". A cursor below 0 deletes nothing. Returns whether exactly
	 * 9 digits remain.
	 */
	private boolean backSpaceNumber_cursor(int cursor){

		if ( TabActivity.getInputNumbers() == null || this.txtNumbers == null) {
			return TabActivity.getInputNumbers().length() == 9;
		}

		if(TabActivity.getInputNumbers().length() > 0) {

			int nci = cursor;
			if(nci >= 7) nci-=2;
			else if(nci >= 3) nci-=1;

			if(nci >= 0) {
				String str = TabActivity.getInputNumbers();
				String str2 = "";

				if(nci == 0) str2 = "";
				else str2 = str.substring(0, nci);

				if(nci != TabActivity.getInputNumbers().length() - 1) {
					str2 += str.substring(nci + 1, TabActivity.getInputNumbers().length());
				}
				str = str2;

				TabActivity.setInputNumbers(str);
				this.txtNumbers.setText(formatSpace(TabActivity.getInputNumbers()));
				setNumbersText(formatSpace(TabActivity.getInputNumbers()));
			}
		}

		return TabActivity.getInputNumbers().length() == 9;
	}
	/**
	 * Inserts the digit after the cursor: the raw insertion point is the cursor plus one, less one
	 * separator from 4 up and two from 8 up. Example: cursor -1 inserts at the front, cursor 6
	 * (after "456") at raw index 6. Nothing is inserted once 9 digits are present; returns whether
	 * exactly 9 are present afterwards.
	 */
	private boolean inputAndCheckNumber_cursor(int cursor,int number) {

		if ( TabActivity.getInputNumbers() == null || this.txtNumbers == null) {
			return TabActivity.getInputNumbers().length() == 9;
		}

		if(TabActivity.getInputNumbers().length() == 9) {
			if (this.txtNumbers.getText() != null && this.txtNumbers.getText().length() > 0) {
			}else{
				TabActivity.setInputNumbers("");
			}
		}
		if(TabActivity.getInputNumbers().length() < 9) {
			String str = TabActivity.getInputNumbers();
			String str2="";

			int nci = cursor+1;
			if(nci >= 8) nci-=2;
			else if(nci >= 4) nci-=1;

			if(nci != 0){
				str2 += str.substring(0,nci);
			}

			str2 += Integer.toString(number);

			if(nci != TabActivity.getInputNumbers().length()){
				str2 += str.substring(nci,TabActivity.getInputNumbers().length());
			}
			str = str2;

			TabActivity.setInputNumbers(str);
			this.txtNumbers.setText(formatSpace(TabActivity.getInputNumbers()));
			setNumbersText(formatSpace(TabActivity.getInputNumbers()));

		}

		return TabActivity.getInputNumbers().length() == 9;
	}

	/**
	 * Set while a ranking slide or count animation runs and cleared when it ends; every ranking
	 * tap handler does nothing while it is set.
	 */
	boolean openRankingActionLockF = false;
	/**
	 * Ranking panels in cycling order; panel 0 is a RelativeLayout and the others are
	 * LinearLayouts, which changeRankingBar casts accordingly.
	 */
	int[] openRankingViewList = {R.id.ranking_view1,
			R.id.ranking_view2,
			R.id.ranking_view3,
	};
	/**
	 * Blinks shown so far by setUpdateMessageAnim; setRankingBar resets it to 0 before the first
	 * blink.
	 */
	int updateMessageCnt = 0;

	/**
	 * Unless restarting, advances SharedData.mGPopenRankingActionID and saves it, wrapping after
	 * panel 1 when checkGPStartTime is true and after panel 2 otherwise. An unset previous id
	 * (below 0) counts as the last panel. The current panel is shown and the rest hidden, fading
	 * the new and old panels when view_change is set. Example: with start time true, id 1 becomes
	 * 0, panel 1 fades out and panel 0 fades in.
	 */
	public void changeRankingBar(boolean restart,boolean view_change){
		int oldActionID = SharedData.mGPopenRankingActionID;

		if(!restart) {
			SharedData.mGPopenRankingActionID++;
			if (APP.checkGPStartTime()) {
				if (SharedData.mGPopenRankingActionID >= 2) SharedData.mGPopenRankingActionID = 0;
			} else {
				if (SharedData.mGPopenRankingActionID >= 3) SharedData.mGPopenRankingActionID = 0;
			}
			APP.saveGPOpenStatus(SharedData.mCurrentAccountNum, SharedData.mGPopenRankingActionBarF, SharedData.mGPopenRankingActionID);
		}

		if(oldActionID < 0) {
			if(APP.checkGPStartTime()) {
				oldActionID = 1;
			}else{
				oldActionID = 2;
			}
		}

		int i =0;
		for(i=0;i<openRankingViewList.length;i++) {
			if(i == 0){
				RelativeLayout fv = null;
				fv = (RelativeLayout) rootView.findViewById(openRankingViewList[i]);

				if (SharedData.mGPopenRankingActionID == i) {
					fv.setVisibility(View.VISIBLE);
					if(view_change) {
						Animation fadeinAnimation = AnimationUtils.loadAnimation(ACT, R.anim.fadein);
						fadeinAnimation.setFillAfter(true);
						fadeinAnimation.setFillEnabled(true);
						fv.startAnimation(fadeinAnimation);
						fadeinAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(android.view.animation.Animation animation) {
							}

							@Override
							public void onAnimationRepeat(android.view.animation.Animation animation) {
							}

							@Override
							public void onAnimationStart(android.view.animation.Animation animation) {
							}
						});
					}
				} else {
					fv.setVisibility(View.GONE);
					if(oldActionID == i && view_change) {
						Animation fadeinAnimation = AnimationUtils.loadAnimation(ACT, R.anim.fadeout);
						fadeinAnimation.setFillAfter(true);
						fadeinAnimation.setFillEnabled(true);
						fv.startAnimation(fadeinAnimation);
						fadeinAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(android.view.animation.Animation animation) {
							}

							@Override
							public void onAnimationRepeat(android.view.animation.Animation animation) {
							}

							@Override
							public void onAnimationStart(android.view.animation.Animation animation) {
							}
						});
					}
				}
			}else{
				LinearLayout fv = null;
				fv = (LinearLayout) rootView.findViewById(openRankingViewList[i]);

				if (SharedData.mGPopenRankingActionID == i) {
					fv.setVisibility(View.VISIBLE);
					if(view_change) {
						Animation fadeinAnimation = AnimationUtils.loadAnimation(ACT, R.anim.fadein);
						fadeinAnimation.setFillAfter(true);
						fadeinAnimation.setFillEnabled(true);
						fv.startAnimation(fadeinAnimation);
						fadeinAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(android.view.animation.Animation animation) {
							}

							@Override
							public void onAnimationRepeat(android.view.animation.Animation animation) {
							}

							@Override
							public void onAnimationStart(android.view.animation.Animation animation) {
							}
						});
					}
				} else {
					fv.setVisibility(View.GONE);
					if(oldActionID == i && view_change) {
						Animation fadeinAnimation = AnimationUtils.loadAnimation(ACT, R.anim.fadeout);
						fadeinAnimation.setFillAfter(true);
						fadeinAnimation.setFillEnabled(true);
						fv.startAnimation(fadeinAnimation);
						fadeinAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(android.view.animation.Animation animation) {
							}

							@Override
							public void onAnimationRepeat(android.view.animation.Animation animation) {
							}

							@Override
							public void onAnimationStart(android.view.animation.Animation animation) {
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Sets the bar icons for a state: 0 (bar closed) shows the crown, 1 to 3 (panels 0 to 2 open)
	 * show the arrow and hide the crown, and only 2 shows the info icon. With view_change, visible
	 * icons that go away fade out and incoming ones fade in. Any missing view ends the method
	 * silently.
	 */
	public void iconRankingSet(int type,boolean view_change){
		try {
			ImageView ivCrown = (ImageView) rootView.findViewById(R.id.ranking_crown);
			ImageView ivArrow = (ImageView) rootView.findViewById(R.id.ranking_arrow);
			ImageButton ivInfo = (ImageButton) rootView.findViewById(R.id.ranking_info_icon);

			if (type == 0) {
				ivCrown.setVisibility(View.VISIBLE);
				ivArrow.setVisibility(View.INVISIBLE);

				if(view_change && ivInfo.getVisibility() == View.VISIBLE) {
					Animation ivO = AnimationUtils.loadAnimation(ACT, R.anim.fadeout);
					ivO.setFillAfter(true);
					ivO.setFillEnabled(true);
					ivInfo.startAnimation(ivO);
					ivO.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationRepeat(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationStart(android.view.animation.Animation animation) {
						}
					});
				}
				ivInfo.setVisibility(View.GONE);

				if(view_change) {
					Animation fadeinAnimation = AnimationUtils.loadAnimation(ACT, R.anim.fadein);
					fadeinAnimation.setFillAfter(true);
					fadeinAnimation.setFillEnabled(true);
					ivCrown.startAnimation(fadeinAnimation);
					fadeinAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationRepeat(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationStart(android.view.animation.Animation animation) {
						}
					});
				}

			} else if (type == 1) {
				ivArrow.setVisibility(View.VISIBLE);
				if(view_change && ivCrown.getVisibility() == View.VISIBLE) {
					Animation ivO = AnimationUtils.loadAnimation(ACT, R.anim.fadeout);
					ivO.setFillAfter(true);
					ivO.setFillEnabled(true);
					ivCrown.startAnimation(ivO);
					ivO.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationRepeat(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationStart(android.view.animation.Animation animation) {
						}
					});
				}
				ivCrown.setVisibility(View.INVISIBLE);

				if(view_change && ivInfo.getVisibility() == View.VISIBLE) {
					Animation ivO = AnimationUtils.loadAnimation(ACT, R.anim.fadeout);
					ivO.setFillAfter(true);
					ivO.setFillEnabled(true);
					ivInfo.startAnimation(ivO);
					ivO.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationRepeat(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationStart(android.view.animation.Animation animation) {
						}
					});
				}
				ivInfo.setVisibility(View.GONE);
			} else if (type == 2) {
				ivArrow.setVisibility(View.VISIBLE);
				ivInfo.setVisibility(View.VISIBLE);

				if(view_change && ivCrown.getVisibility() == View.VISIBLE) {
					Animation ivO = AnimationUtils.loadAnimation(ACT, R.anim.fadeout);
					ivO.setFillAfter(true);
					ivO.setFillEnabled(true);
					ivCrown.startAnimation(ivO);
					ivO.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationRepeat(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationStart(android.view.animation.Animation animation) {
						}
					});
				}
				ivCrown.setVisibility(View.INVISIBLE);

				if (view_change) {
					Animation fadeinAnimation = AnimationUtils.loadAnimation(ACT, R.anim.fadein);
					fadeinAnimation.setFillAfter(true);
					fadeinAnimation.setFillEnabled(true);
					ivInfo.startAnimation(fadeinAnimation);
					fadeinAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationRepeat(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationStart(android.view.animation.Animation animation) {
						}
					});
				}

			} else if (type == 3) {
				ivArrow.setVisibility(View.VISIBLE);

				if(view_change && ivCrown.getVisibility() == View.VISIBLE) {
					Animation ivO = AnimationUtils.loadAnimation(ACT, R.anim.fadeout);
					ivO.setFillAfter(true);
					ivO.setFillEnabled(true);
					ivCrown.startAnimation(ivO);
					ivO.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationRepeat(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationStart(android.view.animation.Animation animation) {
						}
					});
				}
				ivCrown.setVisibility(View.INVISIBLE);

				if(view_change && ivInfo.getVisibility() == View.VISIBLE) {
					Animation ivO = AnimationUtils.loadAnimation(ACT, R.anim.fadeout);
					ivO.setFillAfter(true);
					ivO.setFillEnabled(true);
					ivInfo.startAnimation(ivO);
					ivO.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationRepeat(android.view.animation.Animation animation) {
						}

						@Override
						public void onAnimationStart(android.view.animation.Animation animation) {
						}
					});
				}
				ivInfo.setVisibility(View.INVISIBLE);


			}
		}catch(Exception ex){}
	}

	/**
	 * Hides the ranking window when checkGPServer is false. Otherwise it shows cached counts,
	 * wires taps (arrow and close area close the bar; the background cycles panels while open; the
	 * dummy button cycles while open or opens it; the info icon opens a page only while the bar is
	 * open and the icon visible), restores the saved panel and icons, blinks the update notice
	 * when flagged, and starts the entry slide.
	 */
	public void setRankingBar(){

		if(!APP.checkGPServer()){
			try {
				LinearLayout rw = (LinearLayout) rootView.findViewById(R.id.ranking_window);
				rw.setVisibility(View.GONE);
			}catch(Exception ex){}
			return;
		}
		LinearLayout rw = (LinearLayout) rootView.findViewById(R.id.ranking_window);
		rw.setVisibility(View.VISIBLE);

		if(SharedData.mGP_Type1CardF) SharedData.mGP_Type1CardF = false;

		setRankingDispParam(false);

		ImageView iiba = (ImageView) rootView.findViewById(R.id.ranking_arrow);
		if( iiba != null ){
			iiba.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						if (openRankingActionLockF) {
						} else {
							if(SharedData.mGPopenRankingActionBarF) {
								closeRankingBar();
								SharedData.mGPopenRankingActionBarF = false;
								iconRankingSet(0, true);

								APP.saveGPOpenStatus(SharedData.mCurrentAccountNum, SharedData.mGPopenRankingActionBarF, SharedData.mGPopenRankingActionID);
							}
						}
					}catch(Exception ex){}
				}
			});
		}
		ImageView ii = (ImageView) rootView.findViewById(R.id.ranking_bg);
		if( ii != null ){
			ii.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						if (openRankingActionLockF) {
						} else {
							if(SharedData.mGPopenRankingActionBarF) {
								changeRankingBar(false, true);
								if (SharedData.mGPopenRankingActionID == 0) {
									iconRankingSet(1, true);
								} else if (SharedData.mGPopenRankingActionID == 1) {
									iconRankingSet(2, true);
								} else {
									iconRankingSet(3, true);
								}
							}
						}
					}catch(Exception ex){}
				}
			});
		}
		ImageView ii3 = (ImageView) rootView.findViewById(R.id.ranking_btn_dummy);
		if( ii3 != null ){
			ii3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						if (openRankingActionLockF) {
						} else {
							if(SharedData.mGPopenRankingActionBarF) {
								changeRankingBar(false, true);

								if (SharedData.mGPopenRankingActionID == 0) {
									iconRankingSet(1, true);
								} else if (SharedData.mGPopenRankingActionID == 1) {
									iconRankingSet(2, true);
								} else {
									iconRankingSet(3, true);
								}

							}else{
								openRankingBar();
								SharedData.mGPopenRankingActionBarF = true;

								if(SharedData.mGPopenRankingActionID == 0){
									iconRankingSet(1,true);
								}else if(SharedData.mGPopenRankingActionID == 1){
									iconRankingSet(2,true);
								}else{
									iconRankingSet(3,true);
								}

							    APP.saveGPOpenStatus(SharedData.mCurrentAccountNum, SharedData.mGPopenRankingActionBarF, SharedData.mGPopenRankingActionID);
							}
						}
					}catch(Exception ex){}
				}
			});
		}
		ImageButton ii2 = (ImageButton) rootView.findViewById(R.id.ranking_info_icon);
		if( ii2 != null ){
			ii2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						if (openRankingActionLockF) {
						} else {
							if(SharedData.mGPopenRankingActionBarF) {
								if (view.getVisibility() == View.VISIBLE) {
									Uri oURL = Uri.parse("https://respon.example/gp");
									Intent oIntent = new Intent(Intent.ACTION_VIEW, oURL);
									ACT.startActivity(oIntent);
								}
							}
						}
					}catch(Exception ex){}
				}
			});
		}

		LinearLayout ii4 = (LinearLayout) rootView.findViewById(R.id.ranking_window_close);
		if( ii4 != null ){
			ii4.setVisibility(View.VISIBLE);
			ii4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						if (openRankingActionLockF) {
						} else {
							if(SharedData.mGPopenRankingActionBarF) {
								closeRankingBar();
								SharedData.mGPopenRankingActionBarF = false;
								iconRankingSet(0, true);

								APP.saveGPOpenStatus(SharedData.mCurrentAccountNum, SharedData.mGPopenRankingActionBarF, SharedData.mGPopenRankingActionID);
							}
						}
					}catch(Exception ex){}
				}
			});
		}

		// restart true keeps the saved panel id and skips fades, so the bar reappears as it was
		// left.
		changeRankingBar(true,false);

		if(!SharedData.mGPopenRankingActionBarF){
			iconRankingSet(0,false);
		}else{
			if(SharedData.mGPopenRankingActionID == 0){
				iconRankingSet(1,false);
			}else if(SharedData.mGPopenRankingActionID == 1){
				iconRankingSet(2,true);
			}else{
				iconRankingSet(3,true);
			}
		}

		TextView ri5 = (TextView) rootView.findViewById(R.id.ranking_update_message);
		// The update flag is consumed here, so the notice blinks only on the first rebuild after
		// rankingAPI raises it.
		if( SharedData.mGP_ranking_update ){
			SharedData.mGP_ranking_update = false;
			ri5.setVisibility(View.VISIBLE);
			updateMessageCnt = 0;
			setUpdateMessageAnim(ri5);
		}else{
			ri5.setVisibility(View.GONE);
		}

		startRankingBar();
	}

	/**
	 * Slides the bar in and holds the end position; the lock is set before the animation and
	 * released when it ends.
	 */
	public void openRankingBar(){
		try {
			final LinearLayout rw = (LinearLayout) rootView.findViewById(R.id.ranking_window);
			if (rw != null) {
				Animation animation = AnimationUtils.loadAnimation(ACT, R.anim.ranking_transin_x_in);
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationRepeat(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationEnd(android.view.animation.Animation animation) {
						openRankingActionLockF = false;
					}
				});
				openRankingActionLockF = true;
				RelativeLayout rl = (RelativeLayout) rw.findViewById(R.id.ranking_bar);
				rl.startAnimation(animation);

			}
		}catch(Exception ex){}
	}

	/**
	 * Same as openRankingBar, with the slide-out animation.
	 */
	public void closeRankingBar(){
		try {
			final LinearLayout rw = (LinearLayout) rootView.findViewById(R.id.ranking_window);
			if (rw != null) {
				Animation animation = AnimationUtils.loadAnimation(ACT, R.anim.ranking_transin_x_out);
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationRepeat(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationEnd(android.view.animation.Animation animation) {
						openRankingActionLockF = false;
					}
				});
				openRankingActionLockF = true;
				RelativeLayout rl = (RelativeLayout) rw.findViewById(R.id.ranking_bar);
				rl.startAnimation(animation);
			}
		}catch(Exception ex){
			Log.d("","test test error");
		}

	}

	/**
	 * Entry slide for a freshly built bar, using the restart animation when the bar was left open.
	 * At its end the lock is released and, 2 ms later, setRankingDispParam(true) reloads the medal
	 * counts so that changed counts get their count animation.
	 */
	public void startRankingBar(){
		try {
			final LinearLayout rw = (LinearLayout) rootView.findViewById(R.id.ranking_window);
			if (rw != null) {
				Animation animation = null;

				if(SharedData.mGPopenRankingActionBarF) {
					animation = AnimationUtils.loadAnimation(ACT, R.anim.ranking_transin_x_restart);
				}else{
					animation = AnimationUtils.loadAnimation(ACT, R.anim.ranking_transin_x_start);
				}

				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationRepeat(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationEnd(android.view.animation.Animation animation) {
						openRankingActionLockF = false;
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								setRankingDispParam(true);
							}
						}, 2);
					}
				});
				openRankingActionLockF = true;
				RelativeLayout rl = (RelativeLayout) rw.findViewById(R.id.ranking_bar);
				rl.startAnimation(animation);
			}
		}catch(Exception ex){
			Log.d("","test test error");
		}

	}

	/**
	 * reloadF true reads medal counts from APP, false uses the cached SharedData values; zeros
	 * show as blank. When the bar is open on panel 0 and a count differs from the cache, the
	 * overlay shows the old value and setRankingCount animates the change. The cache is then
	 * updated and points, rank and top score filled in. Any missing view or error ends silently.
	 */
	public void setRankingDispParam(boolean reloadF) {
		try {
			TextView tv11 = (TextView) rootView.findViewById(R.id.ranking_view1_gold);
			TextView tv12 = (TextView) rootView.findViewById(R.id.ranking_view1_silver);
			TextView tv13 = (TextView) rootView.findViewById(R.id.ranking_view1_bronze);
			TextView tv21 = (TextView) rootView.findViewById(R.id.ranking_view2_text1);
			TextView tv22 = (TextView) rootView.findViewById(R.id.ranking_view2_text2);
			TextView tv23 = (TextView) rootView.findViewById(R.id.ranking_view2_text3);
			TextView tv31 = (TextView) rootView.findViewById(R.id.ranking_view3_text1);

			int m1 = 0;
			int m2 = 0;
			int m3 = 0;
			if (reloadF) {
				m1 = APP.getGPMedalCount(0);
				m2 = APP.getGPMedalCount(1);
				m3 = APP.getGPMedalCount(2);
			} else {
				m1 = SharedData.mGP_medal_count1;
				m2 = SharedData.mGP_medal_count2;
				m3 = SharedData.mGP_medal_count3;
			}
			if (m1 > 0) tv11.setText("" + m1);
			else tv11.setText("");
			if (m2 > 0) tv12.setText("" + m2);
			else tv12.setText("");
			if (m3 > 0) tv13.setText("" + m3);
			else tv13.setText("");

			if(SharedData.mGPopenRankingActionBarF && SharedData.mGPopenRankingActionID == 0){
				TextView ivO = (TextView) rootView.findViewById(R.id.ranking_view1_gold_anime);
				TextView ivO2 = (TextView) rootView.findViewById(R.id.ranking_view1_silver_anime);
				TextView ivO3 = (TextView) rootView.findViewById(R.id.ranking_view1_bronze_anime);

				if (SharedData.mGP_medal_count1 != m1) {
					if (SharedData.mGP_medal_count1 > 0)
						ivO.setText("" + SharedData.mGP_medal_count1);
					else ivO.setText("");
					setRankingCount(0);
				}else {
					ivO.setVisibility(View.GONE);
				}
				if( SharedData.mGP_medal_count2 != m2 ) {
					if (SharedData.mGP_medal_count2 > 0)
						ivO2.setText("" + SharedData.mGP_medal_count2);
					else ivO2.setText("");
					setRankingCount(1);
				}else {
					ivO2.setVisibility(View.GONE);
				}
				if( SharedData.mGP_medal_count3 != m3 ) {
					if (SharedData.mGP_medal_count3 > 0)
						ivO3.setText("" + SharedData.mGP_medal_count3);
					else ivO3.setText("");
					setRankingCount(2);
				}else {
					ivO3.setVisibility(View.GONE);
				}
			}

			SharedData.mGP_medal_count1 = m1;
			SharedData.mGP_medal_count2 = m2;
			SharedData.mGP_medal_count3 = m3;

			Log.d("", "medal num=" + m1 + "," + m2 + "," + m3);

			int point = APP.getGMPoint();
			int gmpoint = APP.getGMTopPoint();

			// With no points the ranking name, or the zero-points text when that name is empty,
			// replaces the score and rank.
			if (point <= 0) {
				tv21.setVisibility(View.GONE);
				tv23.setVisibility(View.VISIBLE);
				if (SharedData.isJapanese()) {
					if (SharedData.mGP_name.equals("")) {
						tv23.setText("" + getText(R.string.gp_ranking_0pts_message).toString());
					} else {
						tv23.setText(SharedData.mGP_name);
					}
				} else {
					if (SharedData.mGP_name_en.equals("")) {
						tv23.setText("" + getText(R.string.gp_ranking_0pts_message).toString());
					} else {
						tv23.setText(SharedData.mGP_name_en);
					}
				}
				tv22.setVisibility(View.GONE);
			} else {
				String str = "";
				tv21.setVisibility(View.VISIBLE);
				tv23.setVisibility(View.GONE);

				tv21.setText(point + " pts");

				int rankingpoint = APP.getGPRankPoint();
				if (rankingpoint > 0) {
					tv22.setVisibility(View.VISIBLE);

					// English ordinals: 1st, 2nd and 3rd by the last digit, except 11, 12 and 13,
					// which take the resource suffix like every other number. Examples: 21 gives
					// "21st ", 112 gives "112" plus the resource suffix. A tie count of 3 adds the
					// tie text and " (2)" in either language.
					if (SharedData.isJapanese()) {
						str += getText(R.string.gp_ranking_disp).toString();
					} else {
						int a10 = (rankingpoint) % 10;
						int a100 = (rankingpoint) % 100;

						if ((a10) == 1 && (a100) != 11) {
							str += "st";
						} else if ((a10) == 2 && (a100) != 12) {
							str += "nd";
						} else if ((a10) == 3 && (a100) != 13) {
							str += "rd";
						} else {
							str += getText(R.string.gp_ranking_disp).toString();
						}
						str += " ";
					}

					int rank_tie = APP.getGPRankTie();
					if (rank_tie > 1) {
						str += getText(R.string.gp_ranking_disp_tai).toString() + " (" + (rank_tie - 1) + ")";
					}

					tv22.setText(rankingpoint + str);
				}else{
					// Points but no rank show dashes in place of the rank.
					tv22.setVisibility(View.VISIBLE);
					if (SharedData.isJapanese()) {
						tv22.setText("- -" + getText(R.string.gp_ranking_disp).toString());
					} else {
						tv22.setText("- -");
					}
				}
			}
			if (gmpoint > 0) {
				tv31.setText(getText(R.string.gp_ranking_msg3a).toString() + ":" + gmpoint + getText(R.string.gp_ranking_msg3b).toString());
			}
			else {
				tv31.setText(getText(R.string.gp_ranking_msg3a).toString() + ": - - " + getText(R.string.gp_ranking_msg3b).toString());
			}

		} catch (Exception ex) {}
	}

	/**
	 * Animates one medal count change, c 0 to 2 for gold, silver, bronze; other values return at
	 * once. The overlay holding the old count slides and fades out and is hidden when its fade
	 * ends, while the real count slides and fades in; the ranking lock stays set until 1 ms after
	 * that animation ends.
	 */
	public void setRankingCount(int c){

		if(c>2||c<0)
			return;
		try{
			RelativeLayout rl = (RelativeLayout)rootView.findViewById(R.id.ranking_view1);
			if( rl != null ){

				TextView imv3a = null;
				if(c == 0) imv3a = (TextView)rl.findViewById(R.id.ranking_view1_gold_anime);
				else if(c == 1) imv3a = (TextView)rl.findViewById(R.id.ranking_view1_silver_anime);
				else imv3a = (TextView)rl.findViewById(R.id.ranking_view1_bronze_anime);

				final TextView ivO = imv3a;
				ivO.setVisibility(View.VISIBLE);

				AnimationSet ans0 = new AnimationSet(true);

				Animation ans1 = AnimationUtils.loadAnimation(ACT, R.anim.ranking_count_y_out);
				Animation ans2 = AnimationUtils.loadAnimation(ACT, R.anim.fadeout);

				ans0.setFillAfter(true);
				ans0.setFillEnabled(true);
				ans0.addAnimation(ans1);
				ans0.addAnimation(ans2);

				ivO.startAnimation(ans0);
				ans2.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(android.view.animation.Animation animation) {
						ivO.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationStart(android.view.animation.Animation animation) {
					}
				});

				TextView imv3b = null;
				if(c == 0) imv3b = (TextView)rl.findViewById(R.id.ranking_view1_gold);
				else if(c == 1) imv3b = (TextView)rl.findViewById(R.id.ranking_view1_silver);
				else imv3b = (TextView)rl.findViewById(R.id.ranking_view1_bronze);

				AnimationSet ans3 = new AnimationSet(true);

				Animation ans4 = AnimationUtils.loadAnimation(ACT, R.anim.ranking_count_y_in);
				Animation ans5 = AnimationUtils.loadAnimation(ACT, R.anim.fadein);

				ans3.setFillAfter(true);
				ans3.setFillEnabled(true);
				ans3.addAnimation(ans4);
				ans3.addAnimation(ans5);

				imv3b.startAnimation(ans3);
				ans3.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(android.view.animation.Animation animation) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								openRankingActionLockF = false;
							}
						}, 1);
					}
					@Override
					public void onAnimationRepeat(android.view.animation.Animation animation) {}
					@Override
					public void onAnimationStart(android.view.animation.Animation animation) {}
				});

				openRankingActionLockF = true;
			}


		}catch(Exception ex){
			Log.d("","test test error:"+ex);
		}

	}

	/**
	 * One blink: fade in for 140 ms, then fade out from 150 ms for 140 ms. Each fade-out end
	 * counts a blink and starts the next until 3 have run, then hides the notice.
	 */
	public void setUpdateMessageAnim(final TextView ri){

		AlphaAnimation ani = new AlphaAnimation(0.0f,1.0f);
		ani.setDuration(140);
		ani.setFillAfter(true);

		AlphaAnimation ani2 = new AlphaAnimation(1.0f,0.0f);
		ani2.setStartOffset(150);
		ani2.setDuration(140);
		ani2.setFillAfter(true);

		AnimationSet as = new AnimationSet(false);
		as.addAnimation(ani);
		as.addAnimation(ani2);

		ri.startAnimation(as);

		ani2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(android.view.animation.Animation animation) {
				updateMessageCnt++;
				if(updateMessageCnt < 3) {
					setUpdateMessageAnim(ri);
				}else{
					ri.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(android.view.animation.Animation animation) {
			}

			@Override
			public void onAnimationStart(android.view.animation.Animation animation) {
			}
		});

	}

	/**
	 * Requests GP data when APP.checkGPAPIAccess allows; the card-info request (api type 1) is
	 * sent only when checkGPCardInfoAPIAccess also allows, else api type 0 is recorded without a
	 * request. Every outcome, including errors, ends in setRankingBar, which redraws from whatever
	 * is cached.
	 */
	public void rankingAPI(){
		if(APP.checkGPAPIAccess()) {

			HttpHandler httpHandler = new HttpHandler() {

				@Override
				public void onCompleted(String body) {
					try{
						debug("OK." + body);
						SharedData.mGPJSON = ""+body;

						JSONObject jobj = new JSONObject(body);
						Log.d("","api_type="+SharedData.mGP_api_type);
						Log.d("",""+jobj);
						String str_old = "";
						// The branch follows SharedData.mGP_api_type as read when the reply
						// arrives. Type 0: a status "0" reply gets the cached score, rank, tie,
						// participants and next update written into it before it is stored, and
						// cards are reloaded only when the season changes.
						if(SharedData.mGP_api_type == 0) {
							if (jobj.has("status") && jobj.getString("status").equals("0")) {

								try{
									jobj.put("score_total", SharedData.mGP_score_total);
									jobj.put("rank_total", SharedData.mGP_rank_total);
									jobj.put("rank_tie", SharedData.mGP_rank_tie);
									jobj.put("participants", SharedData.mGP_participants);
									jobj.put("next_update", SharedData.mGP_next_update);

									SharedData.mGPJSON = jobj.toString();
								}catch (Exception e){
								}

								str_old = "" + SharedData.mGP_season;
								APP.setGPData(SharedData.mGPJSON);
								APP.saveGPInfo();
								APP.setGPAPIAccess();
								if(!str_old.equals(SharedData.mGP_season)){
									APP.loadGPCard();
									SharedData.mGP_medal_count1 = APP.getGPMedalCount(0);
									SharedData.mGP_medal_count2 = APP.getGPMedalCount(1);
									SharedData.mGP_medal_count3 = APP.getGPMedalCount(2);
								}
							}
						}else {
							// Type 1: a status "0" reply replaces the card list, stores the season
							// start and end, saves each card's id, order and accepted time, drops
							// the cards array from the stored JSON, reloads medal counts, and
							// raises the update notice when checkGPStartTime is false.
							if (jobj.has("status") && jobj.getString("status").equals("0")) {

								long gpold_next_update = SharedData.mGP_next_update;
								int gpold_sectiontotal = SharedData.mGP_score_total;
								int gpold_ranktotal = SharedData.mGP_rank_total;

								if (jobj.has("cards")) {
									try {

										SharedData.mGPCardList = null;
										SharedData.mGPCardList = new ArrayList<>();

										JSONArray aryJson = jobj.getJSONArray("cards");

										try {
											SharedData.mGP_start_at = ResponUtil.getJsonLongByName(jobj, "start_at");
											SharedData.mGP_end_at = ResponUtil.getJsonLongByName(jobj, "end_at");
											APP.setGPStartTimeF();
										}catch(Exception ex){
										}

										JSONObject jsonObj;
										// Cards that fail to parse are logged and skipped; the
										// rest are still saved.
										for (int i = 0; i < aryJson.length(); i++) {
											jsonObj = aryJson.getJSONObject(i);
											if (jsonObj != null) {
												try {
													int cardId = ResponUtil.getJsonIntByName(jsonObj, "cardid");
													int order = ResponUtil.getJsonIntByName(jsonObj, "order");
													long accepted = ResponUtil.getJsonLongByName(jsonObj, "accepted");

													JSONObject t = new JSONObject();
													t.put("cardId", cardId);
													t.put("accepted", accepted);
													t.put("order", order);
													APP.saveGPCard(t, t, order);

												} catch (Exception ex) {
													Log.d("", "cards error:" + ex);
												}
											}
										}

										jobj.remove("cards");
										SharedData.mGPJSON = jobj.toString();

									} catch (Exception e) {
									}
								}

								APP.setGPData(SharedData.mGPJSON);
								APP.saveGPInfo();
								APP.setGPAPIAccess();
								APP.loadGPCard();
								SharedData.mGP_medal_count1 = APP.getGPMedalCount(0);
								SharedData.mGP_medal_count2 = APP.getGPMedalCount(1);
								SharedData.mGP_medal_count3 = APP.getGPMedalCount(2);


								if( APP.checkGPStartTime() ){
									SharedData.mGP_ranking_update = false;
								}else{
									SharedData.mGP_ranking_update = true;
								}
							}
						}

						Log.d("","gp_json = "+SharedData.mGPJSON);
					} catch (Exception ex) {
						Log.d("",""+ex);
					}

					setRankingBar();
				}

				@Override
				public void onFailed(String errorMsg) {
					setRankingBar();
				}
			};

			// Cleared before each request so the notice only shows when the latest reply raises
			// it.
			SharedData.mGP_ranking_update = false;
			if(APP.checkGPCardInfoAPIAccess()){
				SharedData.mGP_api_type = 1;
				if (!APP.apiGPCardInfo(httpHandler)) {
					setRankingBar();
				}
			}else{
				SharedData.mGP_api_type = 0;
				setRankingBar();
			}
		}else{
			setRankingBar();
		}
	}

	/**
	 * Set once the history bar has been requested for the current view; onCreateView clears it.
	 */
	boolean checkHistoryF 		  			= false;

	Random rand = new Random();

	/**
	 * Set while a history slide animation runs and cleared at its end; changeHistoryBar ignores
	 * taps while it is set.
	 */
	boolean historyBarOpenF = false;

	/**
	 * The history bar is offered only when the GP ranking server is off and history is enabled,
	 * and at most once per view through checkHistoryF.
	 */
	public void historyDISP(){

		if(!APP.checkGPServer()) {
			if (APP.checkHistorySvF()) {
				if( !checkHistoryF ) {
					historyAPI();
					checkHistoryF = true;
				}
			}
		}

	}
	public void historyAPI(){

		if(APP.checkHistorySvF()) {
			createHistoryBar();
		}
	}

	/**
	 * Picks one of three designs at random, design 0 keeping the layout's images, swaps in English
	 * text images where needed, hides both texts, resets the bar to closed, then wires it and
	 * slides it in.
	 */
	public void createHistoryBar(){

		int randNum = rand.nextInt(100);

		android.widget.ImageView imageView1;
		android.widget.ImageView imageView2;
		android.widget.ImageView imageView3;
		android.widget.ImageView imageView4;
		android.widget.ImageView imageView5;
		android.widget.ImageView imageView6;

		SharedData.historyBarOpenStat = 0;

		// picks one of three character designs for the bar
		switch((randNum%3)){
			case 0:
				break;
			case 1:
				imageView1 = (android.widget.ImageView)rootView.findViewById(R.id.history_face);
				imageView2 = (android.widget.ImageView)rootView.findViewById(R.id.history_arrow_open);
				imageView3 = (android.widget.ImageView)rootView.findViewById(R.id.history_arrow_close);
				imageView4 = (android.widget.ImageView)rootView.findViewById(R.id.history_btn);
				imageView5 = (android.widget.ImageView)rootView.findViewById(R.id.history_view1_text1);
				imageView6 = (android.widget.ImageView)rootView.findViewById(R.id.history_view1_text2);

				if (imageView1 != null) imageView1.setImageResource(R.drawable.history_boy);
				if (imageView2 != null) imageView2.setImageResource(R.drawable.history_arrow_b);
				if (imageView3 != null) imageView3.setImageResource(R.drawable.history_arrow2_b);
				if (imageView4 != null) imageView4.setImageResource(R.drawable.history_btn2_b);

				if (SharedData.isJapanese()) {
					if (imageView5 != null) imageView5.setImageResource(R.drawable.history_text_b);
				} else {
					if (imageView5 != null) {
						imageView5.setImageResource(R.drawable.history_text_b_e);
						imageView6.setImageResource(R.drawable.history_click_e);
					}
				}
				break;
			case 2:
				imageView1 = (android.widget.ImageView)rootView.findViewById(R.id.history_face);
				imageView2 = (android.widget.ImageView)rootView.findViewById(R.id.history_arrow_open);
				imageView3 = (android.widget.ImageView)rootView.findViewById(R.id.history_arrow_close);
				imageView4 = (android.widget.ImageView)rootView.findViewById(R.id.history_btn);
				imageView5 = (android.widget.ImageView)rootView.findViewById(R.id.history_view1_text1);
				imageView6 = (android.widget.ImageView)rootView.findViewById(R.id.history_view1_text2);

				if (imageView1 != null) imageView1.setImageResource(R.drawable.history_koizumi);
				if (imageView2 != null) imageView2.setImageResource(R.drawable.history_arrow_k);
				if (imageView3 != null) imageView3.setImageResource(R.drawable.history_arrow2_k);
				if (imageView4 != null) imageView4.setImageResource(R.drawable.history_btn2_k);

				if (SharedData.isJapanese()) {
					if (imageView5 != null) imageView5.setImageResource(R.drawable.history_text_k);
				} else {
					if (imageView5 != null) {
						imageView5.setImageResource(R.drawable.history_text_k_e);
						imageView6.setImageResource(R.drawable.history_click_e);
					}
				}
				break;
		}

		// Design 0 only needs its text images swapped for English.
		if(!SharedData.isJapanese()){
			switch((randNum%3)){
				case 0:
					imageView5 = (android.widget.ImageView)rootView.findViewById(R.id.history_view1_text1);
					imageView6 = (android.widget.ImageView)rootView.findViewById(R.id.history_view1_text2);
					if (imageView5 != null) {
						imageView5.setImageResource(R.drawable.history_text_e);
						imageView6.setImageResource(R.drawable.history_click_e);
					}
					break;
			}
		}

		rootView.findViewById(R.id.history_view1_text1).setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.history_view1_text2).setVisibility(View.INVISIBLE);

		setHistoryBar();

		startHistoryBar();
	}

	/**
	 * Wires the closed bar: the close arrow closes an open bar, the face opens a closed bar or
	 * follows the history link when open, and the background area follows the link only when open.
	 */
	public void setHistoryBar(){
		historyBarOpenF = false;

		LinearLayout rw = (LinearLayout)rootView.findViewById(R.id.history_window);
		if( rw != null ){
			rw.setVisibility(View.VISIBLE);
		}

		ImageView trv = (ImageView)rootView.findViewById(R.id.history_face);
		if( trv != null ){
			trv.setVisibility(View.VISIBLE);
		}

		changeHistoryBarArrow(0);

		ImageView ivh2 = (android.widget.ImageView) rootView.findViewById(R.id.history_arrow_close);
		if(ivh2 != null){
			ivh2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Log.d("", "hit 2");
					if(SharedData.historyBarOpenStat == 1) changeHistoryBar();
				}
			});
		}

		View txt_v = rootView.findViewById(R.id.history_face_hitarea);
		if( txt_v != null){
			txt_v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(SharedData.historyBarOpenStat == 0) {
						changeHistoryBar();
					}else{
						historyJUMP();
					}
				}
			});
		}

		ImageView txt_img = (ImageView)rootView.findViewById(R.id.history_bg_hit_area);
		if( txt_img != null ){
			txt_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("", "hit 1");
					if(SharedData.historyBarOpenStat == 1) historyJUMP();
				}
			});
		}
	}

	/**
	 * Opens APP.getHistoryURL in a viewer; any failure, such as no app to handle it, is ignored.
	 */
	public void historyJUMP() {
		try {
			Uri uri_url = APP.getHistoryURL();
			Intent intent = new Intent(Intent.ACTION_VIEW, uri_url);
			ACT.startActivity(intent);
		} catch (Exception ex) {
		}
	}

	/**
	 * Toggles SharedData.historyBarOpenStat and starts the matching slide; taps during a slide are
	 * dropped.
	 */
	public void changeHistoryBar(){
		if(historyBarOpenF) return;


		if(SharedData.historyBarOpenStat == 0){
			SharedData.historyBarOpenStat = 1;
			historyBarOpenF = true;
			openHistoryBar();

		}else{
			SharedData.historyBarOpenStat = 0;
			historyBarOpenF = true;
			closeHistoryBar();
		}
	}

	/**
	 * Entry slide; a bar whose state says open starts with the restart animation, the close arrow
	 * and both texts shown.
	 */
	public void startHistoryBar(){
		try {
			final LinearLayout rw = (LinearLayout) rootView.findViewById(R.id.history_window);
			if (rw != null) {
				Animation animation = null;

				if(SharedData.historyBarOpenStat == 0) {
					animation = AnimationUtils.loadAnimation(ACT, R.anim.history_transin_x_start);
				}else{
					animation = AnimationUtils.loadAnimation(ACT, R.anim.history_transin_x_restart);
					changeHistoryBarArrow(1);
					rootView.findViewById(R.id.history_view1_text1).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.history_view1_text2).setVisibility(View.VISIBLE);
				}

				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationRepeat(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationEnd(android.view.animation.Animation animation) {
					}
				});

				RelativeLayout rl = (RelativeLayout) rw.findViewById(R.id.history_bar);
				rl.startAnimation(animation);
			}
		}catch(Exception ex){
			Log.d("","test test error");
		}
	}

	/**
	 * Slides the bar open while the texts fade in; at the end the slide flag clears and the close
	 * arrow and link area appear.
	 */
	public void openHistoryBar(){
		try {
			LinearLayout rw = (LinearLayout) rootView.findViewById(R.id.history_window);
			if (rw != null) {
				Animation animation = AnimationUtils.loadAnimation(ACT, R.anim.history_transin_x_in);
				animation.setFillAfter(true);

				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationRepeat(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationEnd(android.view.animation.Animation animation) {
						historyBarOpenF = false;
						changeHistoryBarArrow(1);
					}
				});

				RelativeLayout rl = (RelativeLayout) rw.findViewById(R.id.history_bar);
				rl.startAnimation(animation);

				setHistoryFadeIN(rootView.findViewById(R.id.history_view1_text1));
				setHistoryFadeIN(rootView.findViewById(R.id.history_view1_text2));
			}
		}catch(Exception ex){}
	}

	/**
	 * Reverse of openHistoryBar; at the end the open arrow returns and the link area is hidden.
	 */
	public void closeHistoryBar(){
		try {
			LinearLayout rw = (LinearLayout) rootView.findViewById(R.id.history_window);
			if (rw != null) {
				Animation animation = AnimationUtils.loadAnimation(ACT, R.anim.history_transin_x_out);
				animation.setFillAfter(true);

				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationRepeat(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationEnd(android.view.animation.Animation animation) {
						historyBarOpenF = false;
						changeHistoryBarArrow(0);
					}
				});

				RelativeLayout rl = (RelativeLayout) rw.findViewById(R.id.history_bar);
				rl.startAnimation(animation);

				setHistoryFadeOUT(rootView.findViewById(R.id.history_view1_text1));
				setHistoryFadeOUT(rootView.findViewById(R.id.history_view1_text2));
			}
		}catch(Exception ex){
			Log.d("","test test error");
		}
	}

	/**
	 * State 0 (closed) shows the open arrow and hides the close arrow and the background link
	 * area; any other value does the opposite.
	 */
	public void changeHistoryBarArrow(int stat){
		try{
			ImageView imgv1 = (ImageView)rootView.findViewById(R.id.history_arrow_open);
			ImageView imgv2 = (ImageView)rootView.findViewById(R.id.history_arrow_close);
			ImageView hit = (ImageView)rootView.findViewById(R.id.history_bg_hit_area);

			if(stat == 0){
				imgv1.setVisibility(View.VISIBLE);
				imgv2.setVisibility(View.GONE);
				hit.setVisibility(View.GONE);
			}else{
				imgv1.setVisibility(View.GONE);
				imgv2.setVisibility(View.VISIBLE);
				hit.setVisibility(View.VISIBLE);
			}
		}catch(Exception ex){}
	}

	/**
	 * Fades out only a visible view, then leaves it INVISIBLE, which keeps its place in the
	 * layout.
	 */
	public void setHistoryFadeOUT(final View v){
		try{
			if(v.getVisibility() == View.VISIBLE) {
				Animation ivO = AnimationUtils.loadAnimation(ACT, R.anim.fadeout);
				ivO.setFillAfter(true);
				ivO.setFillEnabled(true);
				v.startAnimation(ivO);
				ivO.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationRepeat(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationStart(android.view.animation.Animation animation) {
					}
				});
			}
			v.setVisibility(View.INVISIBLE);
		}catch(Exception ex){}
	}

	/**
	 * Fades in only from INVISIBLE, so a GONE view appears without animation; it ends VISIBLE
	 * either way.
	 */
	public void setHistoryFadeIN(View v){
		try{
			if(v.getVisibility() == View.INVISIBLE) {
				Animation ivO = AnimationUtils.loadAnimation(ACT, R.anim.fadein);
				ivO.setFillAfter(true);
				ivO.setFillEnabled(true);
				v.startAnimation(ivO);
				ivO.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationRepeat(android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationStart(android.view.animation.Animation animation) {
					}
				});
			}
			v.setVisibility(View.VISIBLE);
		}catch(Exception ex){}
	}

	/**
	 * Card type from the reply's qtype field; 0 when it is missing or unreadable.
	 */
	public int getCardTypeC(JSONObject result){
		int ret = 0;

		try{
			ret = ResponUtil.getCardTypeC( ResponUtil.getJsonStringByName(result, "qtype") );
		}catch(Exception ex){
		}
		return ret;
	}

	/**
	 * Checks whether the room for chk_cardid can be joined; nothing happens for account 0 or
	 * below. The request lists the card id, then every card id in the local room table,
	 * comma-separated: "A1,B2,C3" for A1 and rows B2 and C3. The matching entry in the reply's
	 * activelist decides: a full room gets a message that differs for teachers, an open one is
	 * stored and tab 1 shown. Errors or no match show the room error, and every error path clears
	 * TabActivity.goBtnF.
	 */
	public void roomMaxCheck( final String chk_cardid ){

		if(SharedData.mCurrentAccountNum <= 0 ) return;

		HttpHandler httpHandler = new HttpHandler() {

			@Override
			public void onCompleted(String body) {
				Log.d("","chatlist = "+body);
				// A null body ends the callback without a dialog, leaving TabActivity.goBtnF as it
				// was.
				if(body == null) return;

				try{
					JSONObject result = new JSONObject(body);
					String errorMessage = APP.jsonStatusCheck(result);
					if (errorMessage != null) {
						TabActivity.goBtnF = false;
						showDialog(ACT,
								getText(R.string.room_error_title).toString(),
								getText(R.string.room_error_message).toString(),
								getText(R.string.dialog_btn_ok).toString(),
								null,
								ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);

					}else{
						Log.d("","checkCardID = "+ chk_cardid);
						JSONArray aryJson = result.getJSONArray("activelist");
						int check1 = 0;
						int check2 = 0;
						JSONObject jsonObj = null;
						try {
							for (int j = 0; j < aryJson.length(); j++) {
								jsonObj = aryJson.getJSONObject(j);
								String cardid = ResponUtil.getJsonStringByName(jsonObj, "cardId");
								Log.d("",""+cardid);
								if( cardid.equals(chk_cardid)){
									check1 = 1;
									// "-1" marks a room that is already full
									if(ResponUtil.getJsonStringByName(jsonObj, "att_num").equals("-1")){
										check2 = 1;
									}
									break;
								}
							}
						}catch(Exception ex){
						}

						if(check1 == 1){

							if(check2 != 0){

								if( SharedData.mTeacher != null && SharedData.mTeacher.equals("1") ){
									TabActivity.goBtnF = false;
									showDialog(ACT,
											getText(R.string.room_in_manin_title).toString(),
											getText(R.string.room_in_manin_admin_message).toString(),
											getText(R.string.dialog_btn_ok).toString(),
											null,
											ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
								}else{
									TabActivity.goBtnF = false;
									showDialog(ACT,
											getText(R.string.room_in_manin_title).toString(),
											getText(R.string.room_in_manin_message).toString(),
											getText(R.string.dialog_btn_ok).toString(),
											null,
											ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
								}

							}else{

								// The chosen room is recorded and added to the room table, and the
								// room web view is destroyed before switching to tab 1 with
								// SharedData.moveGoToRoomWebViewF set.
								SharedData.jumpRoomID = chk_cardid;

								APP.dbmInstartRoomTable(SharedData.jumpRoomID);

								SharedData.moveGoToRoomWebViewF = true;

								APP.roomWebViewDestroy();

								ACT.moveTabForce(1);
							}

						} else {
							TabActivity.goBtnF = false;
							showDialog(ACT,
									getText(R.string.room_error_title).toString(),
									getText(R.string.room_error_message).toString(),
									getText(R.string.dialog_btn_ok).toString(),
									null,
									ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
						}
					}
				}catch (Exception ex){
					TabActivity.goBtnF = false;
					showDialog(ACT,
							getText(R.string.room_error_title).toString(),
							getText(R.string.room_error_message).toString(),
							getText(R.string.dialog_btn_ok).toString(),
							null,
							ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
				}

			}

			@Override
			public void onFailed(String errorMsg) {
				TabActivity.goBtnF = false;
				showDialog(ACT,
						getText(R.string.room_error_title).toString(),
						getText(R.string.room_error_message).toString(),
						getText(R.string.dialog_btn_ok).toString(),
						null,
						ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
			}
		};

		String card_str = ""+chk_cardid;
		try {
			ArrayList<?> alist = APP.dbmSelectRoomTable();
			if(alist!=null){
				try {
					int i = 0;
					int size = alist.size();
					// A comma separates chk_cardid from the table ids only when the table has
					// rows, and falls between ids but not after the last.
					if(size >= 1 )card_str+=",";

					for(i=0;i<alist.size();i++){
						String ftable_id = ResponUtil.getJsonStringByName((JSONObject) alist.get(i), "cardid");
						card_str += ftable_id;
						if(i!=alist.size()-1){
							card_str+=",";
						}
					}
				} catch (Exception ex2) {
				}
			}
		} catch (Exception ex) {
		}

		try {

			Log.d("","roomMaxCheck22");

			Log.d("","cardlist22 = "+card_str);

			APP.api_chatList(card_str,httpHandler);

		} catch (Exception ex) {
		}

	}
}
