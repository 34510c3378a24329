package jp.welvatro.respon.view;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import jp.welvatro.respon.AttendEntityActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.ResponUtil.ATTEND_ENTRY_STATE;
import jp.welvatro.respon.common.ResponUtil.ATTEND_STATE;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The card opened from its number (SharedData.mAttendEntity): the entry layouts take its answer
 * and send it, fragment_attend_input_text takes one free-text answer, and the info layouts show
 * the sent entry. Hosted by AttendEntityActivity; the info layouts are also opened in TabActivity
 * from the log.
 */
public class AttendEntryFragment extends Fragment implements ASDialogFragment.OnASDialogListener {

	static ResponApp APP = null;

	/**
	 * Set to stop the public memo cycling with the number (AttendEntryFragmentPubMemo*).
	 */
	boolean pubMemoStopF = false;

	/**
	 * Set when setInfo starts the public memo cycling, so that it can start again on resume.
	 */
	private boolean pubMemoShown = false;

	int layoutId = 0;

	public View rootView = null;

	/**
	 * The layout id travels in the arguments bundle, as in PlaceholderFragment.
	 */
	public static AttendEntryFragment newInstance(int layoutId) {
		AttendEntryFragment fragment = new AttendEntryFragment();
		Bundle args = new Bundle();
		args.putInt("arg_layoutid", layoutId);
		fragment.setArguments(args);
		return fragment;
	}

	public AttendEntryFragment() {
	}

	private void debug(final String msg) {
		if (SharedData.DEBUG) {
			Log.d("AttendEntryFragment", msg);
		}
	}

	/**
	 * The entry screens run in AttendEntityActivity, whose card helpers they use; null when the
	 * fragment is shown in TabActivity.
	 */
	private AttendEntityActivity host() {
		if (getActivity() instanceof AttendEntityActivity) {
			return (AttendEntityActivity) getActivity();
		}
		return null;
	}

	private int getCardType() {
		return ResponUtil.getCardTypeNumber(ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "attend_number"));
	}

	private int getChoiceType(JSONObject question) {
		if (host() != null) {
			return host().getChoiceType(question);
		}
		return "checkbox".equals(question.optString("type")) ? 1 : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutId = getArguments().getInt("arg_layoutid");
		rootView = inflater.inflate(layoutId, container, false);
		APP = (ResponApp) getActivity().getApplication();
		pubMemoStopF = false;

		if (SharedData.mAttendEntity == null) {
			return rootView;
		}
		// The entry screens keep the answers being made (AttendEntityActivity clears them); an info
		// screen shows the entry's own.
		if (SharedData.mAnserMap == null || rootView.findViewById(R.id.status) != null) {
			loadAnswers();
		}

		if (layoutId == R.layout.fragment_attend_input_text) {
			setInputText();
			return rootView;
		}

		setCardHeader();

		if (layoutId == R.layout.fragment_attend_entity_type1
				|| layoutId == R.layout.fragment_attend_entity_type2
				|| layoutId == R.layout.fragment_attend_entity_type3
				|| layoutId == R.layout.fragment_attend_entity_type3_multi) {
			// Attendance cards (1 and 7) are shown over the blurred tab screen.
			int type = getCardType();
			if ((type == 1 || type == SharedData.kujiTYPE) && SharedData.mBitmapCache != null) {
				rootView.setBackground(new BitmapDrawable(getResources(), SharedData.mBitmapCache));
			}
			setEntryQuestions();
			rootView.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendEntry();
				}
			});
			// Leaving without sending keeps the entry as a draft.
			rootView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					saveAnswers();
					APP.dbmUpdateAttendLog(SharedData.mAttendEntity);
					getActivity().finish();
				}
			});
		} else {
			setInfo();
		}
		return rootView;
	}

	/**
	 * popFragment calls this on the fragment under the text input: the answers shown are
	 * refreshed from SharedData.mAnserMap.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (rootView != null && SharedData.mAttendEntity != null && layoutId != R.layout.fragment_attend_input_text
				&& rootView.findViewById(R.id.btnSend) != null) {
			showAnswers();
		}
		if (pubMemoStopF && pubMemoShown && rootView != null) {
			TextView txtPubMemo = (TextView) rootView.findViewById(R.id.pub_memo);
			TextView txtNumber2 = (TextView) rootView.findViewById(R.id.attend_number2);
			txtPubMemo.clearAnimation();
			txtNumber2.clearAnimation();
			pubMemoStopF = false;
			setPubMemoAnim(txtPubMemo, txtNumber2);
		}
	}

	@Override
	public void onPause() {
		pubMemoStopF = true;
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		pubMemoStopF = true;
		super.onDestroyView();
	}

	//***************************************************************
	//    card
	//***************************************************************

	/**
	 * Number, course name, teacher, course time and icon of the card.
	 */
	private void setCardHeader() {
		JSONObject entity = SharedData.mAttendEntity;
		JSONObject course = entity.optJSONObject("course");
		setText(R.id.attend_number, ResponUtil.formatAttendNumber(ResponUtil.getJsonStringByName(entity, "attend_number")));
		setText(R.id.attend_number2, ResponUtil.formatAttendNumber(ResponUtil.getJsonStringByName(entity, "attend_number")));
		if (course != null) {
			boolean ja = SharedData.isJapanese();
			setText(R.id.title, ResponUtil.getJsonStringByName(course, ja ? "nameloc" : "nameint"));
			setText(R.id.teacher, ResponUtil.getJsonStringByName(course, ja ? "teacher" : "teacherint"));
			setText(R.id.message, ResponUtil.getCourseTimeString(course));
			String icon = ResponUtil.getJsonStringByName(course, "courseicon");
			View iconView = rootView.findViewById(R.id.course_icon);
			if (icon != null && icon.length() > 0 && iconView instanceof AsyncLoaderImageView) {
				((AsyncLoaderImageView) iconView).loadImageUrl(getActivity(), "https://" + SharedData.mWelvatroServer + icon);
			}
		}
	}

	private void setText(int id, String text) {
		View v = rootView.findViewById(id);
		if (v instanceof TextView) {
			((TextView) v).setText(text != null ? text : "");
		}
	}

	private JSONObject getQuestions() {
		return SharedData.mAttendEntity.optJSONObject("questions");
	}

	/**
	 * The question names in order q1, q2, ... (the layouts have rows q1..q10).
	 */
	private String[] getQuestionNames() {
		JSONObject questions = getQuestions();
		if (questions == null || questions.names() == null) {
			return new String[0];
		}
		String[] names = new String[questions.length()];
		for (int i = 0; i < names.length; i++) {
			names[i] = questions.names().optString(i);
		}
		java.util.Arrays.sort(names, new java.util.Comparator<String>() {
			public int compare(String a, String b) {
				return Integer.compare(questionNo(a), questionNo(b));
			}
		});
		return names;
	}

	private static int questionNo(String name) {
		try {
			return Integer.parseInt(name.substring(1));
		} catch (Exception e) {
			return Integer.MAX_VALUE;
		}
	}

	private int getViewId(String name) {
		return getResources().getIdentifier(name, "id", getActivity().getPackageName());
	}

	//***************************************************************
	//    answers
	//***************************************************************

	/**
	 * Answers kept so far: the entity's "answers" pairs [name, value], a checkbox value being a
	 * JSON array of the chosen texts.
	 */
	private void loadAnswers() {
		SharedData.mAnserMap = new HashMap<String, JSONArray>();
		JSONArray answers = SharedData.mAttendEntity.optJSONArray("answers");
		JSONObject questions = getQuestions();
		if (answers == null || questions == null) {
			return;
		}
		for (int i = 0; i < answers.length(); i++) {
			JSONArray pair = answers.optJSONArray(i);
			if (pair == null || pair.length() < 2) {
				continue;
			}
			String name = pair.optString(0);
			if (name.endsWith("j")) {
				name = name.substring(0, name.length() - 1);
			}
			JSONObject question = questions.optJSONObject(name);
			if (question == null) {
				continue;
			}
			JSONArray values = new JSONArray();
			if (getChoiceType(question) == 1) {
				try {
					values = new JSONArray(pair.optString(1));
				} catch (Exception e) {
					values.put(pair.optString(1));
				}
			} else {
				values.put(pair.optString(1));
			}
			SharedData.mAnserMap.put(name, values);
		}
	}

	/**
	 * Writes SharedData.mAnserMap into the entity's "answers" in question order.
	 */
	private void saveAnswers() {
		JSONArray answers = new JSONArray();
		JSONObject questions = getQuestions();
		for (String name : getQuestionNames()) {
			JSONArray values = SharedData.mAnserMap.get(name);
			if (values == null || values.length() == 0) {
				continue;
			}
			JSONArray pair = new JSONArray();
			pair.put(name);
			if (getChoiceType(questions.optJSONObject(name)) == 1) {
				pair.put(values.toString());
			} else {
				pair.put(values.optString(0));
			}
			answers.put(pair);
		}
		try {
			SharedData.mAttendEntity.put("answers", answers);
		} catch (Exception e) {
			debug("saveAnswers " + e);
		}
	}

	private boolean isChosen(String name, String value) {
		JSONArray values = SharedData.mAnserMap.get(name);
		if (values != null) {
			for (int i = 0; i < values.length(); i++) {
				if (value.equals(values.optString(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds the answer rows: type 2 puts q1's choices in "choices" and q2 is the comment; the
	 * questionnaires fill row qN with radio buttons (one choice), check boxes (several) or a text
	 * to tap for free text.
	 */
	private void setEntryQuestions() {
		JSONObject questions = getQuestions();
		if (questions == null) {
			return;
		}
		for (final String name : getQuestionNames()) {
			final JSONObject question = questions.optJSONObject(name);
			ViewGroup row = (ViewGroup) rootView.findViewById(getViewId(name));
			if (question == null) {
				continue;
			}
			if (row != null) {
				row.setVisibility(View.VISIBLE);
			}
			View label = rootView.findViewById(getViewId(name + "_text"));
			if (label instanceof TextView) {
				((TextView) label).setText(question.optString("text"));
				label.setVisibility(question.optString("text").length() > 0 ? View.VISIBLE : View.GONE);
			}
			JSONArray choice = question.optJSONArray("choice");
			ViewGroup choices = (ViewGroup) rootView.findViewById(getViewId(name + "_choices"));
			if (choices == null && layoutId == R.layout.fragment_attend_entity_type2) {
				choices = (ViewGroup) rootView.findViewById(R.id.choices);
			}
			if (choice != null && choices != null) {
				choices.removeAllViews();
				final boolean multi = getChoiceType(question) == 1;
				for (int i = 0; i < choice.length(); i++) {
					final String value = choice.optString(i);
					CompoundButton button = multi ? new CheckBox(getActivity()) : new RadioButton(getActivity());
					button.setText(value);
					button.setTextSize(16);
					button.setTag(value);
					button.setChecked(isChosen(name, value));
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							chooseAnswer(name, value, ((CompoundButton) v).isChecked(), multi);
							if (!multi) {
								ViewGroup group = (ViewGroup) v.getParent();
								for (int j = 0; j < group.getChildCount(); j++) {
									((CompoundButton) group.getChildAt(j)).setChecked(group.getChildAt(j) == v);
								}
							}
						}
					});
					choices.addView(button);
				}
			} else {
				TextView answer = (TextView) rootView.findViewById(getViewId(name + "_answer"));
				if (answer != null) {
					answer.setVisibility(View.VISIBLE);
					answer.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							openTextInput(name);
						}
					});
				}
			}
		}
		showAnswers();
	}

	private void chooseAnswer(String name, String value, boolean checked, boolean multi) {
		JSONArray values = SharedData.mAnserMap.get(name);
		if (!multi || values == null) {
			values = new JSONArray();
		}
		if (checked) {
			values.put(value);
		} else {
			JSONArray rest = new JSONArray();
			for (int i = 0; i < values.length(); i++) {
				if (!value.equals(values.optString(i))) {
					rest.put(values.optString(i));
				}
			}
			values = rest;
		}
		SharedData.mAnserMap.put(name, values);
		saveAnswers();
	}

	/**
	 * Shows the free-text answers kept so far.
	 */
	private void showAnswers() {
		JSONObject questions = getQuestions();
		if (questions == null) {
			return;
		}
		for (String name : getQuestionNames()) {
			JSONObject question = questions.optJSONObject(name);
			TextView answer = (TextView) rootView.findViewById(getViewId(name + "_answer"));
			if (answer != null && question != null && question.isNull("choice")) {
				JSONArray values = SharedData.mAnserMap.get(name);
				answer.setText(values != null ? values.optString(0) : "");
			}
		}
	}

	/**
	 * Opens the text input for one question; SharedData.mEntryAnswer holds the name of the
	 * question being typed.
	 */
	private void openTextInput(String name) {
		if (host() == null) {
			return;
		}
		SharedData.mEntryAnswer = new JSONArray();
		SharedData.mEntryAnswer.put(name);
		host().openFragment(R.layout.fragment_attend_input_text);
	}

	private String getInputQuestionName() {
		if (SharedData.mEntryAnswer == null || SharedData.mEntryAnswer.length() == 0) {
			return null;
		}
		return SharedData.mEntryAnswer.optString(SharedData.mEntryAnswer.length() - 1);
	}

	/**
	 * fragment_attend_input_text: the question, its answer so far, the count of characters out of
	 * SharedData.MAX_INPUT_LENGTH; Done keeps the text, Back drops it.
	 */
	private void setInputText() {
		SharedData.inputTextMode = true;
		final String name = getInputQuestionName();
		JSONObject question = getQuestions() != null && name != null ? getQuestions().optJSONObject(name) : null;
		setText(R.id.title, question != null ? question.optString("text") : "");
		final EditText edit = (EditText) rootView.findViewById(R.id.inpText);
		final TextView count = (TextView) rootView.findViewById(R.id.inpTextCount);
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(SharedData.MAX_INPUT_LENGTH) });
		JSONArray values = name != null ? SharedData.mAnserMap.get(name) : null;
		edit.setText(values != null ? values.optString(0) : "");
		count.setText(edit.length() + "/" + SharedData.MAX_INPUT_LENGTH);
		edit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int c, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int c) {
			}

			public void afterTextChanged(Editable s) {
				count.setText(s.length() + "/" + SharedData.MAX_INPUT_LENGTH);
			}
		});
		rootView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBackTextInput();
			}
		});
		rootView.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (name != null) {
					JSONArray text = new JSONArray();
					String value = edit.getText().toString().trim();
					if (value.length() > 0) {
						text.put(value);
					}
					SharedData.mAnserMap.put(name, text);
					saveAnswers();
				}
				goBackTextInput();
			}
		});
	}

	/**
	 * Leaves the text input (back key or its buttons) for the card below it.
	 */
	public void goBackTextInput() {
		SharedData.inputTextMode = false;
		View edit = rootView != null ? rootView.findViewById(R.id.inpText) : null;
		if (edit != null) {
			APP.closeSoftKeyboard(edit);
		}
		if (SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() > 0) {
			SharedData.mEntryAnswer = ResponUtil.removeJsonArray(SharedData.mEntryAnswer, SharedData.mEntryAnswer.length() - 1);
		}
		if (host() != null) {
			host().popFragment();
		}
	}

	//***************************************************************
	//    send
	//***************************************************************

	/**
	 * Sends the entry when online; offline, or when the request cannot start, it is kept as
	 * pending for the log to send later. A card with questions needs at least one answer.
	 */
	private void sendEntry() {
		if (host() != null) {
			if (host().checkTapTime()) {
				return;
			}
			host().setTapTime(1000);
		}
		saveAnswers();
		final JSONObject entry = SharedData.mAttendEntity;
		int type = getCardType();
		if (type >= 2 && type != SharedData.kujiTYPE && entry.optJSONArray("answers").length() == 0) {
			new ASDialogFragment.Builder(this).message(getText(R.string.attend_entity_multi_not_select).toString())
					.positive(getText(R.string.dialog_btn_ok).toString()).setup(ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL.ordinal());
			return;
		}
		try {
			entry.put("localposted", Long.toString(ResponUtil.currentTimeSec()));
			entry.put("send_anonymous", ResponUtil.getJsonStringByName(entry, "anonymous"));
		} catch (Exception e) {
			debug("sendEntry " + e);
		}
		rootView.findViewById(R.id.btnSend).setEnabled(false);
		if (!APP.checkNetwork()) {
			onPostFailed(entry);
			return;
		}
		HttpHandler httpHandler = new HttpHandler() {
			@Override
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					String msg = APP.jsonStatusCheck(json);
					if (msg != null) {
						if ((json.has("status") && json.getString("status").equals("closed"))
								|| (msg.indexOf("already") != -1 && (msg.indexOf("closed") != -1 || msg.indexOf("taken") != -1))) {
							// closed, or already answered: not accepted
							setErrorStatus(entry, 1);
							showResult(entry);
						} else {
							onPostFailed(entry);
						}
					} else {
						onPostSuccess(json, entry);
					}
				} catch (Exception e) {
					debug("sendEntry " + e);
					onPostFailed(entry);
				}
			}

			@Override
			public void onFailed(String error) {
				onPostFailed(entry);
			}
		};
		String token = ResponUtil.getJsonStringByName(entry, "authenticity_token");
		if (token == null || token.length() == 0) {
			readyThenPost(entry, httpHandler);
		} else if (!APP.apiBahamaAttendPost(setAnswerJ(entry), httpHandler)) {
			onPostFailed(entry);
		}
	}

	/**
	 * An entry continued from the log holds no answer token: asks for one first, as the log's send
	 * does (AttendLogFragment.sendPreparedRequest), then posts. A closed card is not accepted; a lock
	 * keeps the entry pending and shows the log's lock dialog.
	 */
	private void readyThenPost(final JSONObject entry, final HttpHandler post) {
		HttpHandler ready = new HttpHandler() {
			@Override
			public void onCompleted(String body) {
				try {
					JSONObject json = new JSONObject(body);
					String msg = APP.jsonStatusCheck(json);
					int lock = ResponUtil.bruteForceAttackCheck(json);
					if (msg == null && lock == 0) {
						entry.put("authenticity_token", ResponUtil.getJsonStringByName(json, "authenticity_token"));
						if (!APP.apiBahamaAttendPost(setAnswerJ(entry), post)) {
							onPostFailed(entry);
						}
					} else if (lock == 0 && "closed".equals(json.optString("status"))) {
						setErrorStatus(entry, 1);
						showResult(entry);
					} else {
						onPostFailed(entry);
						if (lock != 0) {
							int[][] texts = { { R.string.dialog_msg_lock_delaytransmitt_temporary_title, R.string.dialog_msg_lock_delaytransmitt_temporary },
									{ R.string.dialog_msg_lock_delaytransmitt_permanent_title, R.string.dialog_msg_lock_delaytransmitt_permanent },
									{ R.string.dialog_msg_bruteforceattack_title, R.string.dialog_msg_bruteforceattack } };
							new ASDialogFragment.Builder(AttendEntryFragment.this).title(getText(texts[lock - 1][0]).toString())
									.message(getText(texts[lock - 1][1]).toString()).positive(getText(R.string.dialog_btn_ok).toString())
									.setup(ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL.ordinal());
						}
					}
				} catch (Exception e) {
					debug("readyThenPost " + e);
					onPostFailed(entry);
				}
			}

			@Override
			public void onFailed(String error) {
				onPostFailed(entry);
			}
		};
		if (!APP.apiBahamaAttendReady(ResponUtil.getJsonStringByName(entry, "attend_number"), ResponUtil.getJsonStringByName(entry, "cardId"), ready)) {
			onPostFailed(entry);
		}
	}

	/**
	 * The entry as sent: a copy whose checkbox answers are named with a "j" (a JSON value).
	 */
	private JSONObject setAnswerJ(JSONObject entry) {
		try {
			JSONObject copy = new JSONObject(entry.toString());
			JSONArray answers = copy.optJSONArray("answers");
			JSONObject questions = copy.optJSONObject("questions");
			if (answers != null && questions != null) {
				for (int i = 0; i < answers.length(); i++) {
					JSONArray pair = answers.getJSONArray(i);
					JSONObject question = questions.optJSONObject(pair.optString(0));
					if (question != null && !question.isNull("choice") && getChoiceType(question) == 1) {
						pair.put(0, pair.optString(0) + "j");
					}
				}
			}
			return copy;
		} catch (Exception e) {
			return entry;
		}
	}

	/**
	 * Not sent: kept as pending, which the log sends when online again.
	 */
	private void onPostFailed(JSONObject entry) {
		try {
			entry.put("attend_status", ATTEND_STATE.P_pending.getStatusCode());
		} catch (Exception e) {
			debug("onPostFailed " + e);
		}
		APP.dbmUpdateAttendLog(entry);
		showResult(entry);
	}

	/**
	 * The error state n (1 not accepted, 2 sent back, 3 after closing) of the entry's family.
	 */
	private void setErrorStatus(JSONObject entry, int n) {
		try {
			String st = ResponUtil.getJsonStringByName(entry, "attend_status");
			String family = st != null && st.startsWith("B") ? "B" : "P";
			entry.put("attend_status", ATTEND_STATE.valueOf(family + "_error" + n).getStatusCode());
		} catch (Exception e) {
			debug("setErrorStatus " + e);
		}
		if (ResponUtil.isTrial(entry)) {
			APP.dbmDeleteAttendLog(entry);
		} else {
			APP.dbmUpdateAttendLog(entry);
		}
	}

	/**
	 * Reads the post reply as the log's resend does (AttendLogFragment.onPostSuccess): sent back,
	 * accepted after closing, or complete; a teacher's trial entry is dropped from the log.
	 */
	private void onPostSuccess(JSONObject json, JSONObject entry) {
		try {
			String[] keys = { "accepted", "posted", "closed", "answerId" };
			for (String key : keys) {
				if (ResponUtil.getJsonStringByName(json, key) != null) {
					entry.put(key, ResponUtil.getJsonStringByName(json, key));
				}
			}
			Integer win = ResponUtil.getJsonIntByName(json, "win");
			entry.put("win", win != null ? win.intValue() : 0);
			Integer order = ResponUtil.getJsonIntByName(json, "orderOfArrival");
			entry.put("order_of_arrival", order != null ? order.intValue() : 0);
			String studentId = ResponUtil.getJsonStringByName(json, "studentId");
			entry.put("studentid", studentId != null ? studentId : "");
			entry.put("star", 0);

			if ("1".equals(ResponUtil.getJsonStringByName(json, "resubmit"))) {
				setErrorStatus(entry, 2);
				showResult(entry);
				return;
			}
			Long closed = ResponUtil.getJsonLongByName(json, "closed");
			Long accepted = ResponUtil.getJsonLongByName(json, "accepted");
			if (closed != null && closed != 0 && accepted != null && accepted > closed) {
				setErrorStatus(entry, 3);
				showResult(entry);
				return;
			}
			ATTEND_STATE st = ATTEND_STATE.valueOf(entry.getString("attend_status"));
			entry.put("attend_status", ResponUtil.getCompleteStatus(st));
			if (ResponUtil.isTrial(entry)) {
				APP.dbmDeleteAttendLog(entry);
			} else {
				APP.dbmUpdateAttendLog(entry);
				int type = getCardType();
				if ((type == 1 || type == SharedData.kujiTYPE) && order != null && order > 0) {
					APP.saveGPCard(entry, entry, order);
					SharedData.mGP_medal_count1 = APP.getGPMedalCount(0);
					SharedData.mGP_medal_count2 = APP.getGPMedalCount(1);
					SharedData.mGP_medal_count3 = APP.getGPMedalCount(2);
				}
			}
			showResult(entry);
		} catch (Exception e) {
			debug("onPostSuccess " + e);
			onPostFailed(entry);
		}
	}

	/**
	 * Opens the info layout of the card type for the entry just handled.
	 */
	private void showResult(JSONObject entry) {
		SharedData.mAttendEntity = entry;
		if (host() == null || !isAdded()) {
			return;
		}
		int type = getCardType();
		if (type == 2) {
			host().openFragment(R.layout.fragment_attend_info_type2);
		} else if (type == 3 || type == 4 || type == 6) {
			host().openFragment(host().getCardTypeEX() == 1 ? R.layout.fragment_attend_info_type3_multi : R.layout.fragment_attend_info_type3);
		} else {
			host().openFragment(R.layout.fragment_attend_info_type1);
		}
	}

	//***************************************************************
	//    info
	//***************************************************************

	/**
	 * The sent entry: its status and date, its answers, and the public memo taking turns with
	 * the number.
	 */
	private void setInfo() {
		JSONObject entity = SharedData.mAttendEntity;
		try {
			ATTEND_STATE st = ATTEND_STATE.valueOf(ResponUtil.getJsonStringByName(entity, "attend_status"));
			TextView status = (TextView) rootView.findViewById(R.id.status);
			status.setText(getText(st.getStatusMessageId()));
			status.setTextColor(Color.parseColor(ResponUtil.getHexColor(st.getStatusColor())));
			String date = st.getStatusEntry() == ATTEND_ENTRY_STATE.TYPE_COMPLETE ? "accepted" : "entered";
			setText(R.id.date, ResponUtil.getDateStringByName(entity, date, getText(R.string.date_format).toString()));
		} catch (Exception e) {
			debug("setInfo " + e);
		}

		JSONObject questions = getQuestions();
		if (questions != null) {
			StringBuilder answerText = new StringBuilder();
			for (String name : getQuestionNames()) {
				JSONObject question = questions.optJSONObject(name);
				String value = infoAnswerText(question, SharedData.mAnserMap.get(name));
				View row = rootView.findViewById(getViewId(name));
				if (row != null) {
					row.setVisibility(View.VISIBLE);
					setText(getViewId(name + "_text"), question.optString("text"));
					setText(getViewId(name + "_answer"), value);
				} else {
					if (answerText.length() > 0) {
						answerText.append('\n');
					}
					answerText.append(value);
				}
			}
			if (rootView.findViewById(R.id.answer) != null) {
				setText(R.id.answer, answerText.toString());
			}
		}

		JSONObject log = entity.optJSONObject("log");
		String pubmemo = log != null ? ResponUtil.getJsonStringByName(log, "pubmemo") : null;
		TextView txtPubMemo = (TextView) rootView.findViewById(R.id.pub_memo);
		TextView txtNumber2 = (TextView) rootView.findViewById(R.id.attend_number2);
		if (pubmemo != null && pubmemo.length() > 0 && !pubmemo.equals("null") && txtPubMemo != null && txtNumber2 != null) {
			txtPubMemo.setText(pubmemo);
			pubMemoShown = true;
			setPubMemoAnim(txtPubMemo, txtNumber2);
		}
	}

	/**
	 * An answer as the info shows it; unanswered: "nothing selected" for several choices, N/A
	 * for one choice, "no text" for free text.
	 */
	private String infoAnswerText(JSONObject question, JSONArray values) {
		if (values == null || values.length() == 0) {
			if (question == null || question.isNull("choice")) {
				return getText(R.string.player_freetext_none).toString();
			}
			return getChoiceType(question) == 1 ? getText(R.string.attend_entity_multi_not_select).toString() : "N/A";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(values.optString(i));
		}
		return sb.toString();
	}

	/**
	 * Fades the number in and out, then hands over to the memo (AttendEntryFragmentPubMemo*),
	 * which hands back here until pubMemoStopF is set.
	 */
	void setPubMemoAnim(TextView txtPubMemo, TextView txtNumber2) {
		if (pubMemoStopF) {
			return;
		}
		txtNumber2.setVisibility(View.VISIBLE);
		txtPubMemo.setVisibility(View.GONE);
		AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
		fadeIn.setDuration(800L);
		fadeIn.setFillAfter(true);
		AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
		fadeOut.setStartOffset(3000L);
		fadeOut.setDuration(800L);
		fadeOut.setFillAfter(true);
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(fadeIn);
		animationSet.addAnimation(fadeOut);
		fadeOut.setAnimationListener(new AttendEntryFragmentPubMemoShowListener(this, txtPubMemo, txtNumber2));
		txtNumber2.startAnimation(animationSet);
	}

	@Override
	public void onMyDialog2Succeeded(int requestCode, int which, Bundle args) {
	}

	@Override
	public void onMyDialog2Cancelled(int requestCode, Bundle args) {
	}
}
