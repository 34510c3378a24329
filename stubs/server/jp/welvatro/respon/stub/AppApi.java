package jp.welvatro.respon.stub;

/*
 * Part of the stub server (a stand-in for the app maker's server, written from the app's client code; see
 * StubServer): the status server (/app/app_status), the login page (/ct/app_autologin) and the app server's
 * /app/* endpoints. /app/* calls are authenticated by the login cookies (sessionid, else bahamatoken).
 */

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.welvatro.respon.stub.StubServer.Req;
import jp.welvatro.respon.stub.StubServer.Resp;
import jp.welvatro.respon.stub.StubState.Card;
import jp.welvatro.respon.stub.StubState.Course;
import jp.welvatro.respon.stub.StubState.Mias;
import jp.welvatro.respon.stub.StubState.News;
import jp.welvatro.respon.stub.StubState.User;

final class AppApi {

	/** Lifetime of the login cookies (seconds). */
	static final int COOKIE_AGE = 30 * 24 * 3600;

	private AppApi() {
	}

	static void register() {
		StubServer.route("/app/app_status", AppApi::status);
		StubServer.route("/app/app_info", AppApi::info);
		StubServer.route("/ct/app_autologin", AppApi::autologin);
		StubServer.route("/ct/", AppApi::home);
		StubServer.route("/app/app_miasinfo_set", AppApi::miasinfoSet);
		StubServer.route("/app/app_directlogin", AppApi::directlogin);
		StubServer.route("/app/app_miasinfo_delete", AppApi::miasinfoDelete);
		StubServer.route("/app/app_logout", AppApi::logout);
		StubServer.route("/app/app_news", AppApi::news);
		StubServer.route("/app/app_recovery", AppApi::recovery);
		StubServer.route("/app/app_attendlist", AppApi::attendlist);
		StubServer.route("/app/app_courselist", AppApi::courselist);
		StubServer.routePrefix("/app/app_newcardi_", AppApi::newCard);
		StubServer.routePrefix("/app/app_newcardcheck_", AppApi::newCardCheck);
		StubServer.route("/app/app_closecard", AppApi::closeCard);
		StubServer.routePrefix("/app/app_courseattendlist_closed_", AppApi::closedList);
		StubServer.route("/app/app_attendlog", AppApi::attendlog);
		StubServer.route("/app/app_cardconf", AppApi::cardconf);
	}

	private static StubState st() {
		return StubServer.state();
	}

	private static Resp loginRequired() {
		return Resp.error("error", "login required");
	}

	static Resp status(Req r) {
		StubState s = st();
		return Resp.ok("android_version", s.androidVersion,
				"maintenance", s.maintenance ? "1" : "0",
				"maintenance_start", String.valueOf(s.maintenanceStart),
				"maintenance_end", String.valueOf(s.maintenanceEnd),
				"maintenance_message_a", s.maintenanceMessage,
				"maintenance_message_b", "",
				"maintenance_message_a_en", s.maintenanceMessageEn,
				"maintenance_message_b_en", "",
				"history", s.historyService ? "1" : "0");
	}

	/** Server settings; "teacher" tells whether the logged-in account (if any) teaches. */
	static Resp info(Req r) {
		User u = st().userBySession(r.cookies);
		String attend = "https://" + StubServer.ATTEND_HOST;
		boolean open = StubServer.OPEN_HOST.equals(r.host);
		return Resp.ok("trialmanaba", open ? "1" : "0",
				"debugserver", !open && st().debugServer ? "1" : "0",
				"studenthistory", st().studentHistory ? "1" : "0",
				"attendserver", attend,
				"systemid", StubState.SYSTEM_ID,
				"teacher", u != null && u.teacher ? "1" : "0",
				"beta", "0",
				"appver_android", st().androidVersion,
				"ngcard_url", attend + "/rest/" + StubState.SYSTEM_ID + "/ngcard",
				"ngcard_send", st().ngcardSend ? "1" : "0");
	}

	/** Login page: cookies mailaddr + miasoid of a confirmed MIAS registration log the account in. */
	static Resp autologin(Req r) {
		String mail = dec(r.cookies.get("mailaddr"));
		String miasoid = dec(r.cookies.get("miasoid"));
		User u = st().autologin(mail, miasoid);
		if (u == null) {
			return Resp.html("<html><body><p>Login failed.</p></body></html>");
		}
		Resp resp = Resp.html("<html><body><p>Logged in as " + escape(u.name) + ".</p></body></html>");
		setLoginCookies(resp, u, r.host);
		return resp;
	}

	/**
	 * The open server's login of an open-edition account (userid, passwd from app_trialinfo; miasoid of its
	 * mail): sets the login cookies and lists them as app_recovery does.
	 */
	static Resp directlogin(Req r) {
		User u = null;
		for (User x : st().usersByMail.values()) {
			if (String.valueOf(x.id).equals(r.param("userid"))) {
				u = x;
			}
		}
		Mias m = st().miasByOid(r.param("miasoid"));
		if (!StubServer.OPEN_HOST.equals(r.host) || u == null || u.passwd == null || !u.passwd.equals(r.param("passwd"))
				|| m == null || !u.mail.equals(m.mail + "#open")) {
			return Resp.error("error", "login failed");
		}
		u.sessionid = st().hex(16);
		u.bahamatoken = st().hex(20);
		u.miasoid = m.miasoid;
		u.miashost = r.param("miashost");
		Resp resp = Resp.ok("list", cookieList(u, r.host));
		setLoginCookies(resp, u, r.host);
		return resp;
	}

	static List<Object> cookieList(User u, String host) {
		String expires = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
				.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).plusSeconds(COOKIE_AGE));
		List<Object> list = new ArrayList<>();
		for (Map.Entry<String, String> e : st().loginCookies(u, host).entrySet()) {
			list.add(Json.obj("name", e.getKey(), "value", e.getValue(), "expires", expires));
		}
		return list;
	}

	static Resp home(Req r) {
		User u = st().userBySession(r.cookies);
		return Resp.html("<html><body><p>" + (u == null ? "Not logged in." : "Home of " + escape(u.name)) + "</p></body></html>");
	}

	static void setLoginCookies(Resp resp, User u, String host) {
		for (Map.Entry<String, String> e : st().loginCookies(u, host).entrySet()) {
			resp.cookie(e.getKey() + "=" + e.getValue() + "; Path=/; Max-Age=" + COOKIE_AGE);
		}
	}

	static Resp miasinfoSet(Req r) {
		User u = st().userBySession(r.cookies);
		if (u == null) {
			return loginRequired();
		}
		Mias m = st().miasByOid(r.param("miasoid"));
		if (m == null || !"ok".equals(m.status)) {
			return Resp.error("error", "unknown miasoid");
		}
		u.miasoid = m.miasoid;
		u.miashost = r.param("miashost");
		return Resp.ok();
	}

	static Resp miasinfoDelete(Req r) {
		User u = st().userBySession(r.cookies);
		if (u == null) {
			return loginRequired();
		}
		if (u.miasoid == null || !u.miasoid.equals(r.param("miasoid"))) {
			return Resp.error("error", "not linked");
		}
		u.miasoid = null;
		u.miashost = null;
		return Resp.ok();
	}

	static Resp logout(Req r) {
		User u = st().userBySession(r.cookies);
		if (u == null) {
			return loginRequired();
		}
		u.sessionid = null;
		return Resp.ok();
	}

	/** News for the account newer than "since"; the login cookies are re-issued (refreshed lifetime). */
	static Resp news(Req r) {
		User u = st().userBySession(r.cookies);
		if (u == null || u.sessionid == null) {
			return loginRequired();
		}
		long since = num(r.query.get("since"));
		List<Object> list = new ArrayList<>();
		for (News n : st().news) {
			if (n.newsid > since && n.to.contains(u)) {
				Map<String, Object> item = Json.obj("newsid", String.valueOf(n.newsid), "text", n.text, "class", n.cls,
						"course", courseShort(n.course),
						"expire", String.valueOf(n.expire), "published", String.valueOf(n.published));
				if (n.card != null) {
					item.put("card", Json.obj("cardno", n.card.attendNo, "cardid", String.valueOf(n.card.cardId),
							"pubmemo", n.card.pubmemo));
				}
				list.add(item);
			}
		}
		Resp resp = Resp.ok("list", list);
		setLoginCookies(resp, u, r.host);
		return resp;
	}

	/** A valid bahamatoken opens a new session; the reply lists the login cookies to set. */
	static Resp recovery(Req r) {
		User u = st().userByToken(r.param("bahamatoken"));
		if (u == null) {
			return Resp.error("error", "invalid token");
		}
		u.sessionid = st().hex(16);
		String expires = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
				.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).plusSeconds(COOKIE_AGE));
		List<Object> list = new ArrayList<>();
		for (Map.Entry<String, String> e : st().loginCookies(u, r.host).entrySet()) {
			list.add(Json.obj("name", e.getKey(), "value", e.getValue(), "expires", expires));
		}
		Resp resp = Resp.ok("list", list);
		setLoginCookies(resp, u, r.host);
		return resp;
	}

	/**
	 * Attend numbers of the cards of the account's courses, newest first: since=N only cards with a larger
	 * cardId, role=teacher only the open cards of courses it teaches, enable=room also room cards, recentonly=1
	 * only open cards.
	 */
	static Resp attendlist(Req r) {
		User u = st().userBySession(r.cookies);
		if (u == null || u.sessionid == null) {
			return loginRequired();
		}
		long since = num(r.query.get("since"));
		boolean teacherOnly = "teacher".equals(r.query.get("role"));
		boolean rooms = "room".equals(r.query.get("enable"));
		boolean recent = "1".equals(r.query.get("recentonly"));
		List<Object> list = new ArrayList<>();
		List<Card> cards = new ArrayList<>(st().cardsById.values());
		for (int i = cards.size() - 1; i >= 0; i--) {
			Card c = cards.get(i);
			boolean member = teacherOnly ? c.course.teacher == u : st().isMember(u, c.course);
			if (member && c.cardId > since && (rooms || !c.room) && (!(recent || teacherOnly) || c.isOpen())) {
				list.add(c.attendNo);
			}
		}
		return Resp.ok("list", list);
	}

	static Resp courselist(Req r) {
		User u = st().userBySession(r.cookies);
		if (u == null || u.sessionid == null) {
			return loginRequired();
		}
		List<Object> list = new ArrayList<>();
		for (Course c : st().courses.values()) {
			if (c.teacher == u) {
				list.add(courseJson(c));
			}
		}
		for (Course c : st().courses.values()) {
			if (c.students.contains(u)) {
				list.add(courseJson(c));
			}
		}
		return Resp.ok("course", list);
	}

	/** The course of /app/app_xxx_{oid}... when the account teaches it, else null. */
	private static Course taughtCourse(Req r, String prefix, User u) {
		String rest = r.path.substring(prefix.length());
		int end = 0;
		while (end < rest.length() && Character.isDigit(rest.charAt(end))) {
			end++;
		}
		Course c = end == 0 ? null : st().courses.get(Long.parseLong(rest.substring(0, end)));
		return c != null && c.teacher == u ? c : null;
	}

	private static Resp limit() {
		return Resp.error("limit", "card limit reached");
	}

	/** Creates a clicker (type=2) or questionnaire (type=3, Survey* fields) card in a course the account teaches. */
	static Resp newCard(Req r) {
		User u = st().userBySession(r.cookies);
		if (u == null || u.sessionid == null) {
			return loginRequired();
		}
		Course c = taughtCourse(r, "/app/app_newcardi_", u);
		if (c == null) {
			return Resp.error("error", "not a course you teach");
		}
		String type = r.param("type");
		if (!"2".equals(type) && !"3".equals(type)) {
			return Resp.error("error", "unknown card type");
		}
		if (st().openCards(c) >= StubState.OPEN_CARD_LIMIT) {
			return limit();
		}
		Map<String, Object> questions;
		if ("2".equals(type)) {
			questions = StubState.clickerQuestions();
		} else {
			questions = new java.util.LinkedHashMap<>();
			for (int i = 1; r.param("SurveyIndex" + i) != null; i++) {
				String title = r.param("SurveyTitle" + i);
				String kind = r.param("SurveyType" + i);
				String labels = r.param("SurveyLabels" + i);
				if (title == null || title.trim().isEmpty()) {
					return Resp.error("error", "question " + i + " has no title");
				}
				Map<String, Object> q = Json.obj("text", title);
				if ("selectone".equals(kind)) {
					List<Object> choice = new ArrayList<>();
					for (String l : (labels == null ? "" : labels).split("\n")) {
						if (!l.trim().isEmpty()) {
							choice.add(l.trim());
						}
					}
					if (choice.isEmpty()) {
						return Resp.error("error", "question " + i + " has no choices");
					}
					q.put("choice", choice);
				} else if (!"freewrite".equals(kind)) {
					return Resp.error("error", "unknown question type");
				}
				questions.put("q" + i, q);
			}
			if (questions.isEmpty()) {
				return Resp.error("error", "no question");
			}
		}
		Card card = st().newCard(c, Integer.parseInt(type));
		card.questions = questions;
		String memo = r.param("csmemo");
		card.memo = memo == null ? "" : memo;
		return Resp.ok("id", card.attendNo, "cardId", String.valueOf(card.cardId));
	}

	static Resp newCardCheck(Req r) {
		User u = st().userBySession(r.cookies);
		if (u == null || u.sessionid == null) {
			return loginRequired();
		}
		Course c = taughtCourse(r, "/app/app_newcardcheck_", u);
		if (c == null) {
			return Resp.error("error", "not a course you teach");
		}
		return st().openCards(c) >= StubState.OPEN_CARD_LIMIT ? limit() : Resp.ok();
	}

	static Resp closeCard(Req r) {
		User u = st().userBySession(r.cookies);
		if (u == null || u.sessionid == null) {
			return loginRequired();
		}
		Card card = st().cardsById.get(num(r.param("cardid")));
		if (card == null || card.course.teacher != u) {
			return Resp.error("error", "no such card");
		}
		if (!card.isOpen()) {
			return Resp.error("closed", "card has already been closed");
		}
		// The client sends its own clock as "closed"; the server's time is what counts.
		card.closed = StubState.now();
		return Resp.ok();
	}

	/**
	 * Closed cards of a course the account teaches, newest first: since=N only larger cardIds, until=N only
	 * smaller ones, count=N at most N (default 10), enable=room also room cards.
	 */
	static Resp closedList(Req r) {
		User u = st().userBySession(r.cookies);
		if (u == null || u.sessionid == null) {
			return loginRequired();
		}
		Course c = taughtCourse(r, "/app/app_courseattendlist_closed_", u);
		if (c == null) {
			return Resp.error("error", "not a course you teach");
		}
		long since = num(r.query.get("since"));
		long until = num(r.query.get("until"));
		long count = num(r.query.get("count"));
		if (count <= 0) {
			count = 10;
		}
		boolean rooms = "room".equals(r.query.get("enable"));
		List<Object> list = new ArrayList<>();
		List<Card> cards = new ArrayList<>(st().cardsById.values());
		for (int i = cards.size() - 1; i >= 0 && list.size() < count; i--) {
			Card card = cards.get(i);
			if (card.course == c && !card.isOpen() && card.cardId > since && (until <= 0 || card.cardId < until)
					&& (rooms || !card.room)) {
				list.add(Json.obj("cardno", card.attendNo, "cardid", String.valueOf(card.cardId), "qtype", card.room ? "c" : "",
						"memo", card.memo,
						"scheduled", String.valueOf(card.created), "submitcount", String.valueOf(card.count()),
						"datebegin", String.valueOf(card.created), "dateend", String.valueOf(card.validUntil())));
			}
		}
		return Resp.ok("list", list);
	}

	/** Publication of a card's results (cardid = the cardId, _logStatus e.g. "submitter"; none = not published). */
	static Resp cardconf(Req r) {
		User u = st().userBySession(r.cookies);
		if (u == null || u.sessionid == null) {
			return loginRequired();
		}
		Card card = st().cardsById.get(num(r.param("cardid")));
		if (card == null || card.course.teacher != u) {
			return Resp.error("error", "no such card");
		}
		String status = r.param("_logStatus");
		card.publish.clear();
		if (status != null && !status.isEmpty()) {
			card.publish.add(status);
		}
		return Resp.ok();
	}

	/**
	 * The account's own answers (its attend log), newest first, as cards with the answer: logid (the answer id),
	 * since=N the oldest larger logids, until=N the newest smaller ones, count=N at most N (default 5), enable=room also room
	 * cards. A teacher's trial answers are not listed.
	 */
	static Resp attendlog(Req r) {
		User u = st().userBySession(r.cookies);
		if (u == null || u.sessionid == null) {
			return loginRequired();
		}
		long since = num(r.query.get("since"));
		long until = num(r.query.get("until"));
		long count = num(r.query.get("count"));
		if (count <= 0) {
			count = 5;
		}
		boolean rooms = "room".equals(r.query.get("enable"));
		List<StubState.Answer> mine = new ArrayList<>();
		List<Card> of = new ArrayList<>();
		for (Card c : st().cardsById.values()) {
			StubState.Answer a = c.answerOf(u);
			if (a != null && !a.trial && (rooms || !c.room) && a.answerId > since && (until <= 0 || a.answerId < until)) {
				int at = 0;
				while (at < mine.size() && mine.get(at).answerId > a.answerId) {
					at++;
				}
				mine.add(at, a);
				of.add(at, c);
			}
		}
		List<Object> list = new ArrayList<>();
		int from = since > 0 ? (int) Math.max(0, mine.size() - count) : 0;
		for (int i = from; i < mine.size() && list.size() < count; i++) {
			StubState.Answer a = mine.get(i);
			Map<String, Object> m = RestApi.cardJson(of.get(i), u);
			List<Object> pairs = new ArrayList<>();
			for (String[] p : a.pairs) {
				pairs.add(Json.arr(p[0], p[1]));
			}
			pairs.add(Json.arr("posted", String.valueOf(a.posted)));
			m.putAll(Json.obj("logid", String.valueOf(a.answerId), "answerId", String.valueOf(a.answerId),
					"answers", pairs, "accepted", String.valueOf(a.accepted), "posted", String.valueOf(a.posted),
					"anonymous", a.anonymous ? "1" : "0", "orderOfArrival", String.valueOf(a.order),
					"studentId", u.studentId));
			list.add(m);
		}
		return Resp.ok("card", list);
	}

	static Map<String, Object> courseShort(Course c) {
		return Json.obj("oid", String.valueOf(c.oid), "nameloc", c.nameloc, "nameint", c.nameint,
				"teacher", c.teacher.name, "teacherint", c.teacher.nameEn);
	}

	static Map<String, Object> courseJson(Course c) {
		Map<String, Object> m = courseShort(c);
		m.putAll(Json.obj("year", c.year, "term_ja", c.termJa, "term_en", c.termEn,
				"dayofweek_ja", c.dayJa, "dayofweek_en", c.dayEn, "period_ja", c.periodJa, "period_en", c.periodEn,
				"lectureinfoloc", "", "lectureinfoint", "", "courseicon", ProfileApi.iconPath(c)));
		return m;
	}

	static long num(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String dec(String s) {
		return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
