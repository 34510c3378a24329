package jp.welvatro.respon.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.welvatro.respon.R;

/**
 * Shared helpers: JSON field reads, time, attend numbers, card states and dialog request codes.
 */
public class ResponUtil {

	/** Request codes of the app's dialogs; only ordinal() is used. */
	public enum ASDialigRequestNumber {
		ASDIALOGREQ_NULL,
		ASDIALOGREQ_1,
		ASDIALOGREQ_2,
		ASDIALOGREQ_3,
		ASDIALOGREQ_4,
		ASDIALOGREQ_ADMIN_CARD_CLOSE,
		ASDIALOGREQ_ADMIN_CARD_CONFIRM,
		ASDIALOGREQ_ADMIN_CARD_HIDE,
		ASDIALOGREQ_ADMIN_CREATE_CARD_CANCEL,
		ASDIALOGREQ_ADMIN_CREATE_CARD_SEND,
		ASDIALOGREQ_ADMIN_CREATE_CARD_TYPE_SELECT,
		ASDIALOGREQ_LOG_SEND_ERROR_MESSAGE,
		ASDIALOGREQ_PLACEHOLDER_CONFIRM,
		ASDIALOGREQ_PLACEHOLDER_DEFAULT1,
		ASDIALOGREQ_PLACEHOLDER_DEFAULT2,
		ASDIALOGREQ_PLACEHOLDER_TYPE0,
		ASDIALOGREQ_PLAYER_CLICK_CLOSE,
		ASDIALOGREQ_PLAYER_DISCONNECT,
		ASDIALOGREQ_ROOM_IN_CHECK,
		ASDIALOGREQ_ROOM_LOADURL_ERROR,
		ASDIALOGREQ_endmailregist,
		ASDIALOGREQ_urlInputClick,
		ASDIALOGREQ_urlInputClick_OpenWelvatro,
		ASDIALOGREQ_userAccountError,
		ASDIALOGREQ_userAccountSetting,
		ASDIALOGREQ_userChangeClick,
		ASDIALOGREQ_userDeleteClick,
		ASDIALOGREQ_userDeleteClick2,
		ASDIALOGREQ_userProfileSave
	}

	/** The kind of state an entry of the attend log is in. */
	public enum ATTEND_ENTRY_STATE {
		TYPE_DRAFT,
		TYPE_PENDING,
		TYPE_PENDING_ERROR,
		TYPE_ERROR,
		TYPE_COMPLETE;

		public String getEntryCode() {
			return name();
		}
	}

	private static final int COLOR_DRAFT = 0xFF888888;
	private static final int COLOR_PENDING = 0xFFE67E22;
	private static final int COLOR_ERROR = 0xFFD32F2F;
	private static final int COLOR_COMPLETE = 0xFF2E7D32;

	/**
	 * State of an attend log entry. The first letter is the family: N = placeholder card made
	 * offline (cardId "0"), B = prepared card, P = card read from the server. error1 = closed or
	 * rejected, error2 = sent back, error3 = posted after closing. The code stored in the DB and
	 * sent to the server is name(), read back with valueOf.
	 */
	public enum ATTEND_STATE {
		N_draft(ATTEND_ENTRY_STATE.TYPE_DRAFT, COLOR_DRAFT, R.string.attend_state_N_draft),
		N_pending_complete(ATTEND_ENTRY_STATE.TYPE_COMPLETE, COLOR_COMPLETE, R.string.attend_state_N_pending_complete),
		N_pending_error1(ATTEND_ENTRY_STATE.TYPE_PENDING_ERROR, COLOR_ERROR, R.string.attend_state_N_pending_error1),
		N_pending_error2(ATTEND_ENTRY_STATE.TYPE_PENDING_ERROR, COLOR_ERROR, R.string.attend_state_N_pending_error2),
		N_pending_error3(ATTEND_ENTRY_STATE.TYPE_PENDING_ERROR, COLOR_ERROR, R.string.attend_state_N_pending_error3),
		B_draft(ATTEND_ENTRY_STATE.TYPE_DRAFT, COLOR_DRAFT, R.string.attend_state_B_draft),
		B_complete(ATTEND_ENTRY_STATE.TYPE_COMPLETE, COLOR_COMPLETE, R.string.attend_state_B_complete),
		B_error1(ATTEND_ENTRY_STATE.TYPE_ERROR, COLOR_ERROR, R.string.attend_state_B_error1),
		B_error2(ATTEND_ENTRY_STATE.TYPE_ERROR, COLOR_ERROR, R.string.attend_state_B_error2),
		B_error3(ATTEND_ENTRY_STATE.TYPE_ERROR, COLOR_ERROR, R.string.attend_state_B_error3),
		B_pending_complete(ATTEND_ENTRY_STATE.TYPE_COMPLETE, COLOR_COMPLETE, R.string.attend_state_B_pending_complete),
		B_pending_error1(ATTEND_ENTRY_STATE.TYPE_PENDING_ERROR, COLOR_ERROR, R.string.attend_state_B_pending_error1),
		B_pending_error2(ATTEND_ENTRY_STATE.TYPE_PENDING_ERROR, COLOR_ERROR, R.string.attend_state_B_pending_error2),
		B_pending_error3(ATTEND_ENTRY_STATE.TYPE_PENDING_ERROR, COLOR_ERROR, R.string.attend_state_B_pending_error3),
		P_draft(ATTEND_ENTRY_STATE.TYPE_DRAFT, COLOR_DRAFT, R.string.attend_state_P_draft),
		P_pending(ATTEND_ENTRY_STATE.TYPE_PENDING, COLOR_PENDING, R.string.attend_state_P_pending),
		P_complete(ATTEND_ENTRY_STATE.TYPE_COMPLETE, COLOR_COMPLETE, R.string.attend_state_P_complete),
		P_error1(ATTEND_ENTRY_STATE.TYPE_ERROR, COLOR_ERROR, R.string.attend_state_P_error1),
		P_error2(ATTEND_ENTRY_STATE.TYPE_ERROR, COLOR_ERROR, R.string.attend_state_P_error2),
		P_error3(ATTEND_ENTRY_STATE.TYPE_ERROR, COLOR_ERROR, R.string.attend_state_P_error3),
		P_pending_complete(ATTEND_ENTRY_STATE.TYPE_COMPLETE, COLOR_COMPLETE, R.string.attend_state_P_pending_complete),
		P_pending_error1(ATTEND_ENTRY_STATE.TYPE_PENDING_ERROR, COLOR_ERROR, R.string.attend_state_P_pending_error1),
		P_pending_error2(ATTEND_ENTRY_STATE.TYPE_PENDING_ERROR, COLOR_ERROR, R.string.attend_state_P_pending_error2),
		P_pending_error3(ATTEND_ENTRY_STATE.TYPE_PENDING_ERROR, COLOR_ERROR, R.string.attend_state_P_pending_error3);

		private final ATTEND_ENTRY_STATE entry;
		private final int color;
		private final int messageId;

		ATTEND_STATE(ATTEND_ENTRY_STATE entry, int color, int messageId) {
			this.entry = entry;
			this.color = color;
			this.messageId = messageId;
		}

		public String getStatusCode() {
			return name();
		}

		public ATTEND_ENTRY_STATE getStatusEntry() {
			return entry;
		}

		public int getStatusColor() {
			return color;
		}

		public int getStatusMessageId() {
			return messageId;
		}
	}

	// ---------------------------------------------------------------- JSON

	/** The field as text; null when json is null, the field is missing or JSON null. */
	public static String getJsonStringByName(JSONObject json, String name) {
		try {
			if (json == null || json.isNull(name)) {
				return null;
			}
			return json.getString(name);
		} catch (Exception e) {
			return null;
		}
	}

	public static Integer getJsonIntByName(JSONObject json, String name) {
		try {
			return Integer.valueOf(Integer.parseInt(getJsonStringByName(json, name)));
		} catch (Exception e) {
			return null;
		}
	}

	public static Long getJsonLongByName(JSONObject json, String name) {
		try {
			return Long.valueOf(Long.parseLong(getJsonStringByName(json, name)));
		} catch (Exception e) {
			return null;
		}
	}

	/** true for true, "true" or "1"; false otherwise, also when missing. */
	public static boolean getJsonBooleanByName(JSONObject json, String name) {
		String value = getJsonStringByName(json, name);
		return value != null && (value.equals("true") || value.equals("1"));
	}

	/** 0 when missing or not a number. */
	public static float getJsonFloatByName(JSONObject json, String name) {
		try {
			return Float.parseFloat(getJsonStringByName(json, name));
		} catch (Exception e) {
			return 0f;
		}
	}

	/** The field (epoch seconds) formatted with format; null when missing or not a number. */
	public static String getDateStringByName(JSONObject json, String name, String format) {
		Long sec = getJsonLongByName(json, name);
		if (sec == null) {
			return null;
		}
		return new SimpleDateFormat(format).format(new Date(sec.longValue() * 1000L));
	}

	/** A copy of array without the element at index. */
	public static JSONArray removeJsonArray(JSONArray array, int index) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (i != index) {
				result.put(array.opt(i));
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- time

	public static long currentTimeSec() {
		return System.currentTimeMillis() / 1000L;
	}

	/** Today at hour:minute:second, local time, in epoch seconds. */
	public static long getUnixTimeToday(int hour, int minute, int second) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis() / 1000L;
	}

	public static String getToday(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/** true while now is before the card's "validUntil" (seconds); false when it is missing. */
	public static boolean checkValidUntil(JSONObject entity) {
		Long until = getJsonLongByName(entity, "validUntil");
		return until != null && currentTimeSec() < until.longValue();
	}

	/**
	 * true when the card's results are published (its "log" has a non-empty "publish" list) and
	 * its "validUntil", if given, has not passed.
	 */
	public static boolean checkPublishValidUntil(JSONObject entity) {
		if (!isPublished(entity)) {
			return false;
		}
		Long until = getJsonLongByName(entity, "validUntil");
		return until == null || currentTimeSec() < until.longValue();
	}

	/** true when the entry's "entered" (seconds) is three months or more ago, or missing. */
	public static boolean checkPastThreeMonth(JSONObject log) {
		Long entered = getJsonLongByName(log, "entered");
		if (entered == null) {
			return true;
		}
		Calendar limit = Calendar.getInstance();
		limit.add(Calendar.MONTH, -3);
		return entered.longValue() * 1000L <= limit.getTimeInMillis();
	}

	// ---------------------------------------------------------------- attend numbers and cards

	private static final int[][] VERHOEFF_D = {
		{0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
		{1, 2, 3, 4, 0, 6, 7, 8, 9, 5},
		{2, 3, 4, 0, 1, 7, 8, 9, 5, 6},
		{3, 4, 0, 1, 2, 8, 9, 5, 6, 7},
		{4, 0, 1, 2, 3, 9, 5, 6, 7, 8},
		{5, 9, 8, 7, 6, 0, 4, 3, 2, 1},
		{6, 5, 9, 8, 7, 1, 0, 4, 3, 2},
		{7, 6, 5, 9, 8, 2, 1, 0, 4, 3},
		{8, 7, 6, 5, 9, 3, 2, 1, 0, 4},
		{9, 8, 7, 6, 5, 4, 3, 2, 1, 0}
	};

	private static final int[][] VERHOEFF_P = {
		{0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
		{1, 5, 7, 6, 2, 8, 3, 0, 9, 4},
		{5, 8, 0, 3, 7, 9, 6, 1, 4, 2},
		{8, 9, 1, 6, 0, 4, 3, 5, 2, 7},
		{9, 4, 5, 3, 1, 2, 6, 8, 7, 0},
		{4, 2, 8, 6, 5, 7, 3, 9, 0, 1},
		{2, 7, 9, 3, 8, 0, 6, 4, 1, 5},
		{7, 0, 4, 6, 9, 1, 3, 2, 5, 8}
	};

	/** true when the last digit of number is the Verhoeff check digit of the digits before it. */
	public static boolean validate_verhoeff(String number) {
		if (number == null || number.length() == 0) {
			return false;
		}
		int c = 0;
		int len = number.length();
		for (int i = 0; i < len; i++) {
			char ch = number.charAt(len - 1 - i);
			if (ch < '0' || ch > '9') {
				return false;
			}
			c = VERHOEFF_D[c][VERHOEFF_P[i % 8][ch - '0']];
		}
		return c == 0;
	}

	/** The card type is the attend number's first digit (0..7); anything else gives 0. */
	public static int getCardTypeNumber(String attendNumber) {
		if (attendNumber == null || attendNumber.length() == 0) {
			return 0;
		}
		char ch = attendNumber.charAt(0);
		if (ch < '0' || ch > '7') {
			return 0;
		}
		return ch - '0';
	}

	/** 1 for a room card (qtype "c"), else 0. */
	public static int getCardTypeC(String qtype) {
		return "c".equals(qtype) ? 1 : 0;
	}

	/** The number in groups of three digits, e.g. "123 456 789"; "" for null. */
	public static String formatAttendNumber(String number) {
		if (number == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			if (i > 0 && i % 3 == 0) {
				sb.append(' ');
			}
			sb.append(number.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * "year term day period" of a course (or of a card carrying its course under "course"), in
	 * the device language; missing parts are left out.
	 */
	public static String getCourseTimeString(JSONObject course) {
		if (course == null) {
			return "";
		}
		if (course.optJSONObject("course") != null) {
			course = course.optJSONObject("course");
		}
		String lang = SharedData.isJapanese() ? "_ja" : "_en";
		String[] parts = {
			getJsonStringByName(course, "year"),
			getJsonStringByName(course, "term" + lang),
			getJsonStringByName(course, "dayofweek" + lang),
			getJsonStringByName(course, "period" + lang)
		};
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part != null && part.length() > 0) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(part);
			}
		}
		return sb.toString();
	}

	private static final int[] CHOICE_COLORS = {
		0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFDD835, 0xFF8E24AA,
		0xFFFB8C00, 0xFF00ACC1, 0xFFD81B60, 0xFF7CB342, 0xFF5E35B1,
		0xFF6D4C41, 0xFF546E7A, 0xFFC0CA33, 0xFF3949AB, 0xFFF4511E,
		0xFF00897B, 0xFFFFB300, 0xFF8D6E63, 0xFF039BE5, 0xFF757575
	};

	/** Colour of choice number index (repeats after the palette's end). */
	public static int getChoiceCoilor(int index) {
		if (index < 0) {
			index = 0;
		}
		return CHOICE_COLORS[index % CHOICE_COLORS.length];
	}

	/** "#RRGGBB" of an ARGB colour. */
	public static String getHexColor(int color) {
		return String.format("#%06X", color & 0xFFFFFF);
	}

	/** true when the "role" list holds "teacher". */
	public static boolean checkAccountRoleTeacher(JSONObject json) {
		try {
			JSONArray role = json.getJSONArray("role");
			for (int i = 0; i < role.length(); i++) {
				if (role.getString(i).equals("teacher")) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isTrial(JSONObject entry) {
		return "1".equals(getJsonStringByName(entry, "trial"));
	}

	/**
	 * Lock state in a server reply, field "lock": 1 = temporary lock, 2 = permanent lock,
	 * 3 = account lock; 0 when absent or anything else.
	 */
	public static int bruteForceAttackCheck(JSONObject resp) {
		String lock = getJsonStringByName(resp, "lock");
		if ("1".equals(lock)) {
			return 1;
		} else if ("2".equals(lock)) {
			return 2;
		} else if ("3".equals(lock)) {
			return 3;
		}
		return 0;
	}

	/**
	 * Whether an entry whose card already holds this user's answers must not be posted again:
	 * attendance cards (types 1 and 7) take one post a student.
	 */
	public static boolean doublePostCheck(JSONObject entry) {
		int type = getCardTypeNumber(getJsonStringByName(entry, "attend_number"));
		return type == 1 || type == SharedData.kujiTYPE;
	}

	/** The value of the ["posted", value] pair among the reply's "answers", or null. */
	public static String getAnswersPosted(JSONObject resp) {
		try {
			JSONArray answers = resp.getJSONArray("answers");
			for (int i = 0; i < answers.length(); i++) {
				JSONArray pair = answers.optJSONArray(i);
				if (pair != null && pair.length() >= 2 && "posted".equals(pair.optString(0))) {
					return pair.getString(1);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * The complete state of st's family: N and pending states give X_pending_complete, the
	 * others X_complete.
	 */
	public static String getCompleteStatus(ATTEND_STATE st) {
		String code = st.getStatusCode();
		if (code.startsWith("N")) {
			return ATTEND_STATE.N_pending_complete.getStatusCode();
		}
		boolean pending = code.contains("_pending");
		if (code.startsWith("B")) {
			return pending ? ATTEND_STATE.B_pending_complete.getStatusCode() : ATTEND_STATE.B_complete.getStatusCode();
		}
		return pending ? ATTEND_STATE.P_pending_complete.getStatusCode() : ATTEND_STATE.P_complete.getStatusCode();
	}

	/** A log entry may open the shared results player: it is complete and the results are published. */
	public static boolean checkAuthPlayer(JSONObject entity) {
		return checkAuthPlayerIgnoreStatus(entity, false);
	}

	/**
	 * The card's results are published (its "log" has a non-empty "publish" list); unless
	 * ignoreStatus, the entry's "attend_status" must also be a complete state.
	 */
	public static boolean checkAuthPlayerIgnoreStatus(JSONObject entity, boolean ignoreStatus) {
		if (!ignoreStatus) {
			try {
				if (ATTEND_STATE.valueOf(getJsonStringByName(entity, "attend_status")).getStatusEntry() != ATTEND_ENTRY_STATE.TYPE_COMPLETE) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return isPublished(entity);
	}

	private static boolean isPublished(JSONObject entity) {
		try {
			JSONArray publish = entity.getJSONObject("log").getJSONArray("publish");
			return publish.length() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- news

	/** true when the item's "newsid" is above SharedData.mLastNewsId (or none is stored). */
	public static boolean isUnReadNews(JSONObject news) {
		try {
			long newsid = Long.parseLong(getJsonStringByName(news, "newsid"));
			return SharedData.mLastNewsId == null || Long.parseLong(SharedData.mLastNewsId) < newsid;
		} catch (Exception e) {
			return false;
		}
	}

	/** Raises SharedData.mLastNewsId to the item's "newsid" when that is higher. */
	public static void CheckNewsId(JSONObject news) {
		if (isUnReadNews(news)) {
			SharedData.mLastNewsId = Long.toString(getJsonLongByName(news, "newsid").longValue());
		}
	}

	// ---------------------------------------------------------------- accounts

	/** Key of the current account's rows (welvatro_url column); null when there is no account. */
	public static String makeUserAccountURLKey() {
		String key = SharedData.mWelvatroDiscernmentId;
		if (key == null || key.length() == 0) {
			return null;
		}
		return key;
	}

	/** A new account key, to be stored in SharedData.mWelvatroDiscernmentId. */
	public static String makeUserAccountURLKey_BASE() {
		return UUID.randomUUID().toString();
	}
}
