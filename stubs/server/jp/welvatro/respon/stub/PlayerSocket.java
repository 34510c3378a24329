package jp.welvatro.respon.stub;

/*
 * Part of the stub server (a stand-in for the app maker's server, written from the app's client code; see
 * StubServer): the results player's WebSocket on the attend host, wss://attend host:443/?token=&cardid=N&time=T.
 * The client's one message {id1: systemid, id2: cardId, id3: secretKey, limitFreeField, from, star} is answered
 * with {"connection":"ok"} (or "rejected": wrong id or key, or more viewers than the card allows), the card's
 * aggregation, every answer from the "from"-th on as a userdata message, the stars and a section marker; each
 * answer recorded later, and each change of an answer's stars, is pushed to the card's open sockets. A
 * several-choice answer (kept as q3j = ["X","Z"]) goes out as one pair a choice. The socket stays open until
 * the client leaves.
 */

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.welvatro.respon.stub.StubState.Answer;
import jp.welvatro.respon.stub.StubState.Card;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class PlayerSocket extends WebSocketListener {

	/** Accepted sockets by card. Guarded by the state object, as the rest of the server. */
	private static final Map<Card, List<WebSocket>> OPEN = new IdentityHashMap<>();

	private final String cardId;

	private PlayerSocket(String cardId) {
		this.cardId = cardId;
	}

	static MockResponse upgrade(RecordedRequest request) {
		StubServer.Req req = StubServer.Req.of(request);
		return new MockResponse().withWebSocketUpgrade(new PlayerSocket(req.query.get("cardid")));
	}

	@Override
	public void onMessage(WebSocket ws, String text) {
		StubState st = StubServer.state();
		synchronized (st) {
			Card c = st.cardsById.get(AppApi.num(cardId));
			String id2 = field(text, "id2");
			List<WebSocket> open = c == null ? null : OPEN.computeIfAbsent(c, k -> new ArrayList<>());
			if (c == null || !StubState.SYSTEM_ID.equals(field(text, "id1")) || !cardId.equals(id2)
					|| !c.secretKey.equals(field(text, "id3")) || open.size() >= c.viewerLimit) {
				ws.send(Json.write(Json.obj("connection", "rejected")));
				return;
			}
			open.add(ws);
			ws.send(Json.write(Json.obj("connection", "ok")));
			ws.send(Json.write(Json.obj("aggregation", aggregation(c))));
			long from = Math.max(1, AppApi.num(field(text, "from")));
			for (int i = (int) from - 1; i < c.answers.size(); i++) {
				ws.send(userdata(c, c.answers.get(i)));
			}
			for (Map.Entry<Long, List<StubState.User>> s : c.stars.entrySet()) {
				ws.send(star(s.getKey(), s.getValue()));
			}
			ws.send(Json.write(Json.obj("section", c.isOpen() ? "live" : "replay")));
		}
	}

	@Override
	public void onClosing(WebSocket ws, int code, String reason) {
		ws.close(code, null);
		forget(ws);
	}

	@Override
	public void onFailure(WebSocket ws, Throwable t, Response response) {
		forget(ws);
	}

	private static void forget(WebSocket ws) {
		synchronized (StubServer.state()) {
			for (List<WebSocket> l : OPEN.values()) {
				l.remove(ws);
			}
		}
	}

	/** Sends a newly recorded answer to every open socket of its card (called with the state locked). */
	static void push(Card c, Answer a) {
		List<WebSocket> open = OPEN.get(c);
		if (open != null) {
			for (WebSocket ws : open) {
				ws.send(userdata(c, a));
			}
		}
	}

	/** total, the last answerid counted, and per choice question [[value, count], ...] ("NA" = not answered). */
	static Map<String, Object> aggregation(Card c) {
		Map<String, Object> m = Json.obj("total", String.valueOf(c.count()), "answerid", "0");
		long last = 0;
		for (Answer a : c.answers) {
			last = Math.max(last, a.answerId);
		}
		m.put("answerid", String.valueOf(last));
		for (Map.Entry<String, Object> q : c.questions.entrySet()) {
			if (!(q.getValue() instanceof Map) || !((Map<?, ?>) q.getValue()).containsKey("choice")) {
				continue;
			}
			Map<String, Integer> counts = new LinkedHashMap<>();
			for (Answer a : c.answers) {
				if (!a.trial) {
					String v = value(a, q.getKey());
					for (String one : v == null ? List.of("NA") : choices(v)) {
						counts.merge(one, 1, Integer::sum);
					}
				}
			}
			List<Object> list = new ArrayList<>();
			for (Map.Entry<String, Integer> e : counts.entrySet()) {
				list.add(Json.arr(e.getKey(), String.valueOf(e.getValue())));
			}
			m.put(q.getKey(), list);
		}
		return m;
	}

	private static String value(Answer a, String q) {
		for (String[] p : a.pairs) {
			if (p[0].equals(q) || p[0].equals(q + "j")) {
				return p[1];
			}
		}
		return null;
	}

	static String userdata(Card c, Answer a) {
		List<Object> answers = new ArrayList<>();
		for (String[] p : a.pairs) {
			if (p[0].endsWith("j")) {
				for (String one : choices(p[1])) {
					answers.add(Json.arr(p[0].substring(0, p[0].length() - 1), one));
				}
			} else {
				answers.add(Json.arr(p[0], p[1]));
			}
		}
		boolean hidden = a.anonymous || c.anonymous;
		return Json.write(Json.obj("userdata", Json.obj("studentId", hidden ? "" : a.user.studentId,
						"displayName", hidden ? "" : a.user.name, "displayNameEn", hidden ? "" : a.user.nameEn),
				"answerid", String.valueOf(a.answerId), "answers", answers, "username", String.valueOf(a.user.id),
				"order", String.valueOf(a.order), "expired", a.accepted > c.validUntil(), "trial", a.trial));
	}

	/** The choices of a several-choice value ["X","Z"], or the value itself. */
	static List<String> choices(String v) {
		if (!v.startsWith("[")) {
			return List.of(v);
		}
		List<String> l = new ArrayList<>();
		Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(v);
		while (m.find()) {
			l.add(m.group(1));
		}
		return l;
	}

	/** Sends an answer's stars to every open socket of its card (called with the state locked). */
	static void pushStar(Card c, long answerId, List<StubState.User> by) {
		List<WebSocket> open = OPEN.get(c);
		if (open != null) {
			for (WebSocket ws : open) {
				ws.send(star(answerId, by));
			}
		}
	}

	static String star(long answerId, List<StubState.User> by) {
		List<Object> users = new ArrayList<>();
		for (StubState.User u : by) {
			users.add(Json.obj("username", String.valueOf(u.id)));
		}
		return Json.write(Json.obj("star", Json.obj("answerId", String.valueOf(answerId), "by", users)));
	}

	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))");

	/** A string or number field of the client's flat JSON message, or null. */
	static String field(String json, String name) {
		Matcher m = FIELD.matcher(json);
		while (m.find()) {
			if (m.group(1).equals(name)) {
				return m.group(2) != null ? m.group(2) : m.group(3);
			}
		}
		return null;
	}
}
