package jp.welvatro.respon.stub;

/*
 * Part of the stub server (a stand-in for the app maker's server, written from the app's client code; see
 * StubServer): the attend server's REST endpoints under https://attend host/rest/{systemid}/, authenticated by
 * token = the account's bahamatoken.
 */

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.welvatro.respon.stub.StubServer.Req;
import jp.welvatro.respon.stub.StubServer.Resp;
import jp.welvatro.respon.stub.StubState.Card;
import jp.welvatro.respon.stub.StubState.User;

final class RestApi {

	static final String BASE = "/rest/" + StubState.SYSTEM_ID + "/";

	private RestApi() {
	}

	static void register() {
		StubServer.route(BASE + "card", RestApi::card);
		StubServer.route(BASE + "ngcard", RestApi::ngcard);
		StubServer.routePrefix(BASE + "answer/", RestApi::answer);
		StubServer.route(BASE + "log", RestApi::log);
		StubServer.routePrefix(BASE + "star/", RestApi::star);
		StubServer.routePrefix(BASE + "forbid/", RestApi::forbid);
		StubServer.routePrefix(BASE + "permit/", RestApi::permit);
	}

	private static StubState st() {
		return StubServer.state();
	}

	/** R1 card?cardId=N / R2 card?id=attendNo[,attendNo...]: the cards the account may see (its courses). */
	static Resp card(Req r) {
		User u = st().userByToken(r.query.get("token"));
		if (u == null) {
			return Resp.error("error", "invalid token");
		}
		List<Card> found = new ArrayList<>();
		String cardId = r.query.get("cardId");
		String ids = r.query.get("id");
		if (cardId != null) {
			Card c = st().cardsById.get(AppApi.num(cardId));
			if (c != null) {
				found.add(c);
			}
		} else if (ids != null) {
			for (String no : ids.split(",")) {
				Card c = st().cardsByNo.get(no.trim());
				if (c != null && !found.contains(c)) {
					found.add(c);
				}
			}
		}
		// a locked account (wrong numbers) sees "lock" on the reply (the player reads it) and on each card (news)
		String locked = lock(u);
		List<Object> list = new ArrayList<>();
		for (Card c : found) {
			if (st().isMember(u, c.course)) {
				Map<String, Object> m = cardJson(c, u);
				if (locked != null) {
					m.put("lock", locked);
				}
				list.add(m);
			}
		}
		if (list.isEmpty()) {
			return Resp.error("error", "no such card");
		}
		return locked == null ? Resp.ok("card", list) : Resp.ok("card", list, "lock", locked);
	}

	/** Wrong numbers in a row before a temporary lock ("lock":"1", 10 minutes) and a permanent one ("2"). */
	static final int TEMP_LOCK_AFTER = 5;
	static final int PERM_LOCK_AFTER = 20;
	static final long TEMP_LOCK_SEC = 600;

	/** GET answer/{attendNo} (ready) or POST answer/{cardId} (post an answer). */
	static Resp answer(Req r) {
		String key = r.path.substring((BASE + "answer/").length());
		return "POST".equals(r.method) ? post(r, key) : ready(r, key);
	}

	private static String lock(User u) {
		if (u.failures >= PERM_LOCK_AFTER) {
			return "2";
		}
		if (u.failures >= TEMP_LOCK_AFTER && StubState.now() - u.lastFailure < TEMP_LOCK_SEC) {
			return "1";
		}
		return null;
	}

	/**
	 * Looks a card up by attend number for answering: hands out the authenticity_token for the post and, if the
	 * account answered already, its answers (with ["posted", time]). Wrong numbers count towards the lock.
	 */
	static Resp ready(Req r, String attendNo) {
		User u = st().userByToken(r.query.get("token"));
		if (u == null) {
			return Resp.error("error", "invalid token");
		}
		String locked = lock(u);
		Card c = st().cardsByNo.get(attendNo);
		boolean none = c == null || (c.room && !"room".equals(r.query.get("enable")));
		if (locked != null && none) {
			return Resp.error("error", "locked", "lock", locked);
		}
		if (locked != null) {
			// a locked account gets the card, without a token, and "lock" on an ok reply (as cardByCardID)
			Map<String, Object> m = Json.obj("status", "ok");
			m.putAll(cardJson(c, u));
			m.put("lock", locked);
			return Resp.json(m);
		}
		if (none) {
			u.failures++;
			u.lastFailure = StubState.now();
			locked = lock(u);
			return locked == null ? Resp.error("error", "no such card") : Resp.error("error", "no such card", "lock", locked);
		}
		u.failures = 0;
		if (!c.isOpen()) {
			return Resp.error("closed", "card has already been closed");
		}
		String token = st().hex(16);
		c.answerTokens.put(token, u);
		Map<String, Object> m = Json.obj("status", "ok");
		m.putAll(cardJson(c, u));
		m.put("authenticity_token", token);
		StubState.Answer a = c.answerOf(u);
		if (a != null) {
			List<Object> pairs = new ArrayList<>();
			for (String[] p : a.pairs) {
				pairs.add(Json.arr(p[0], p[1]));
			}
			pairs.add(Json.arr("posted", String.valueOf(a.posted)));
			m.put("answers", pairs);
			m.put("anonymous", a.anonymous ? "1" : "0");
		}
		return Resp.json(m);
	}

	/**
	 * Stores the account's answer (q1, q2, ... and q1j for checkboxes). Attendance and lottery cards (types 1 and
	 * 7) take one answer a student; other cards replace the earlier answer. A teacher's trial=1 answer is kept
	 * apart from the count.
	 */
	static Resp post(Req r, String cardId) {
		Card c = st().cardsById.get(AppApi.num(cardId));
		String token = r.param("authenticity_token");
		User u = c == null || token == null ? null : c.answerTokens.get(token);
		if (u == null) {
			return Resp.error("error", "invalid authenticity token");
		}
		if (!c.isOpen()) {
			return Resp.error("closed", "card has already been closed");
		}
		boolean trial = "1".equals(r.param("trial"));
		if (trial && c.course.teacher != u) {
			return Resp.error("error", "trial is for the teacher");
		}
		StubState.Answer a = c.answerOf(u);
		if (a != null && (c.type == 1 || c.type == 7) && !a.trial) {
			return Resp.error("error", "has already been taken");
		}
		List<String[]> pairs = new ArrayList<>();
		for (Map.Entry<String, String> e : r.form.entrySet()) {
			String q = e.getKey().endsWith("j") ? e.getKey().substring(0, e.getKey().length() - 1) : e.getKey();
			if (q.matches("q\\d+")) {
				if (!c.questions.containsKey(q)) {
					return Resp.error("error", "no question " + q);
				}
				pairs.add(new String[] { e.getKey(), e.getValue() });
			}
		}
		if (c.type >= 2 && c.type != 7 && pairs.isEmpty()) {
			return Resp.error("error", "no answer");
		}
		if (a != null) {
			c.answers.remove(a);
		}
		StubState.Answer n = new StubState.Answer();
		n.answerId = st().nextAnswerId++;
		n.user = u;
		n.pairs.addAll(pairs);
		n.trial = trial;
		n.anonymous = "1".equals(r.param("anonymous"));
		n.latitude = r.param("app_gpslatitude");
		n.longitude = r.param("app_gpslongitude");
		n.accepted = StubState.now();
		long posted = AppApi.num(r.param("posted"));
		n.posted = posted > 0 ? posted : n.accepted;
		n.order = trial ? 0 : (a != null && !a.trial ? a.order : c.count() + 1);
		c.answers.add(n);
		PlayerSocket.push(c, n);
		boolean win = c.type == 7 && !trial && n.order <= LOTTERY_WINNERS;
		boolean sentBack = c.resubmit;
		c.resubmit = false;
		return Resp.ok("accepted", String.valueOf(n.accepted), "posted", String.valueOf(n.posted),
				"closed", String.valueOf(c.closed), "answerId", String.valueOf(n.answerId),
				"win", win ? "1" : "0", "orderOfArrival", String.valueOf(n.order), "studentId", u.studentId,
				"resubmit", sentBack ? "1" : "0");
	}

	/** Lottery cards: the first arrivals win. */
	static final int LOTTERY_WINNERS = 3;

	/** log?id=cardId[,cardId...]: publication settings, closing time and answer count of cards of the account's courses. */
	static Resp log(Req r) {
		User u = st().userByToken(r.query.get("token"));
		if (u == null) {
			return Resp.error("error", "invalid token");
		}
		String ids = r.query.get("id");
		List<Object> list = new ArrayList<>();
		for (String id : (ids == null ? "" : ids).split(",")) {
			Card c = st().cardsById.get(AppApi.num(id));
			if (c != null && (st().isMember(u, c.course) || c.answerOf(u) != null)) {
				boolean teacher = c.course.teacher == u;
				list.add(Json.obj("cardId", String.valueOf(c.cardId), "id", c.attendNo, "log", logJson(c, teacher),
						"authorized", Json.arr(), "validUntil", String.valueOf(c.validUntil()),
						"answers", String.valueOf(c.count())));
			}
		}
		if (list.isEmpty()) {
			return Resp.error("error", "no such card");
		}
		return Resp.ok("card", list);
	}

	static Map<String, Object> logJson(Card c, boolean teacher) {
		return Json.obj("pubmemo", c.pubmemo, "memo", teacher ? c.memo : "", "header", "", "footer", "",
				"color1", "", "protectlevel", "0", "publish", c.publish, "freeMaxPosts", String.valueOf(c.freeMaxPosts));
	}

	/** NG-card report (app_info.ngcard_url): an entry the app could not send; token = bahamatoken. */
	static Resp ngcard(Req r) {
		User u = st().userByToken(r.param("authenticity_token"));
		if (u == null) {
			return Resp.error("error", "invalid token");
		}
		Card c = st().cardsById.get(AppApi.num(r.param("cardId")));
		if (c == null) {
			return Resp.error("error", "no such card");
		}
		st().ngReports.add(c.attendNo + " " + u.mail + " " + r.param("attend_status"));
		return Resp.ok();
	}

	static Map<String, Object> cardJson(Card c, User u) {
		boolean teacher = c.course.teacher == u;
		Map<String, Object> m = Json.obj("id", c.attendNo, "cardId", String.valueOf(c.cardId),
				"qtype", c.room ? "c" : "",
				"course", AppApi.courseJson(c.course),
				"questions", c.questions,
				"startAccept", String.valueOf(c.created),
				"closed", String.valueOf(c.closed),
				"role", Json.arr(teacher ? "teacher" : "student"),
				"anonymous", c.anonymous ? "1" : "0",
				"registered", st().isMember(u, c.course) ? "1" : "0",
				"log", logJson(c, teacher));
		if (c.mayWatch(u)) {
			m.put("secretKey", c.secretKey);
		}
		return m;
	}

	/** The card of star/{cardId}... or forbid/{cardId}... when the token's account may watch its results. */
	private static Card watched(Req r, String prefix) {
		User u = st().userByToken(r.query.get("token"));
		String[] parts = r.path.substring((BASE + prefix).length()).split("/");
		Card c = st().cardsById.get(AppApi.num(parts[0]));
		return u != null && c != null && c.mayWatch(u) ? c : null;
	}

	/**
	 * R9 star/{cardId}: the stars an account may give on the card (total) and the answer of each star it gave;
	 * R10 star/{cardId}/{answerId}/add or /del gives or takes back one of the account's stars, while the card is
	 * open, and pushes the answer's stars to the card's sockets.
	 */
	static Resp star(Req r) {
		Card c = watched(r, "star/");
		if (c == null) {
			return Resp.error("error", "no such card");
		}
		User u = st().userByToken(r.query.get("token"));
		String[] parts = r.path.substring((BASE + "star/").length()).split("/");
		if (parts.length == 3) {
			return changeStar(c, u, AppApi.num(parts[1]), "add".equals(parts[2]));
		}
		List<Object> addto = new ArrayList<>();
		for (Map.Entry<Long, List<User>> s : c.stars.entrySet()) {
			for (User x : s.getValue()) {
				if (x == u) {
					addto.add(String.valueOf(s.getKey()));
				}
			}
		}
		return Resp.ok("star", Json.obj("total", String.valueOf(STARS_PER_ACCOUNT), "addto", addto));
	}

	static final int STARS_PER_ACCOUNT = 3;

	private static Resp changeStar(Card c, User u, long answerId, boolean add) {
		if (!c.isOpen()) {
			return Resp.error("closed", "card has already been closed");
		}
		boolean known = false;
		for (StubState.Answer a : c.answers) {
			known |= a.answerId == answerId;
		}
		if (!known) {
			return Resp.error("error", "no such answer");
		}
		List<User> by = c.stars.computeIfAbsent(answerId, k -> new ArrayList<>());
		if (add) {
			int given = 0;
			for (List<User> l : c.stars.values()) {
				for (User x : l) {
					given += x == u ? 1 : 0;
				}
			}
			if (given >= STARS_PER_ACCOUNT) {
				return Resp.error("limit", "no stars left");
			}
			by.add(u);
		} else if (!by.remove(u)) {
			return Resp.error("error", "no star given");
		}
		PlayerSocket.pushStar(c, answerId, by);
		return Resp.ok();
	}

	/**
	 * R6 forbid/{cardId}: the answers hidden from the results; R7 forbid/{cardId}/{answerId}/alltext (one answer)
	 * or forbid/{cardId}/alltext (every answer so far): the teacher hides answers.
	 */
	static Resp forbid(Req r) {
		Card c = watched(r, "forbid/");
		if (c == null) {
			return Resp.error("error", "no such card");
		}
		String[] parts = r.path.substring((BASE + "forbid/").length()).split("/");
		if (parts.length > 1) {
			return changeForbidden(r, c, parts, true);
		}
		List<Object> list = new ArrayList<>();
		for (String id : c.forbidden) {
			list.add(Json.obj("id", id));
		}
		return Resp.ok("forbiddenAnswers", list);
	}

	/** R8 permit/{cardId}/{answerId}/alltext or permit/{cardId}/alltext: the teacher shows hidden answers again. */
	static Resp permit(Req r) {
		Card c = watched(r, "permit/");
		String[] parts = r.path.substring((BASE + "permit/").length()).split("/");
		if (c == null || parts.length < 2) {
			return Resp.error("error", "no such card");
		}
		return changeForbidden(r, c, parts, false);
	}

	private static Resp changeForbidden(Req r, Card c, String[] parts, boolean hide) {
		if (c.course.teacher != st().userByToken(r.query.get("token"))) {
			return Resp.error("error", "for the teacher");
		}
		List<String> ids = new ArrayList<>();
		if (parts.length == 3) {
			ids.add(parts[1]);
		} else {
			for (StubState.Answer a : c.answers) {
				ids.add(String.valueOf(a.answerId));
			}
		}
		for (String id : ids) {
			c.forbidden.remove(id);
			if (hide) {
				c.forbidden.add(id);
			}
		}
		if (!hide && parts.length == 2) {
			c.forbidden.clear();
		}
		return Resp.ok();
	}
}
