package jp.welvatro.respon.stub;

/*
 * Part of the stub server (a stand-in for the app maker's server, written from the app's client code; see
 * StubServer): the rooms of room cards. /app/app_chatlist lists which of the room ids the app keeps are still
 * active for the account (mode=count: how many; mode=leave: the account leaves every room), and /t/chat_{cardId}
 * is the room's chat page the app shows in its web view. Opening the page enters the room; a room takes
 * roomLimit members. The page's script calls the app through the bridge object "android" and answers the app's
 * roomCommand("copy" | "foreground_2" | "location [[name,value],...]").
 */

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.welvatro.respon.stub.StubServer.Req;
import jp.welvatro.respon.stub.StubServer.Resp;
import jp.welvatro.respon.stub.StubState.Card;
import jp.welvatro.respon.stub.StubState.User;

final class ChatApi {

	/** Card numbers said in a room: 9 or 12 digits. */
	private static final Pattern CARD_NUMBER = Pattern.compile("\\b(\\d{12}|\\d{9})\\b");

	private ChatApi() {
	}

	static void register() {
		StubServer.route("/app/app_chatlist", ChatApi::chatlist);
		StubServer.routePrefix("/t/chat_", ChatApi::page);
	}

	private static StubState st() {
		return StubServer.state();
	}

	/** The open room card of the id whose course the account belongs to, else null. */
	private static Card room(String cardId, User u) {
		Card c = st().cardsById.get(AppApi.num(cardId));
		return c != null && c.room && c.isOpen() && st().isMember(u, c.course) ? c : null;
	}

	static Resp chatlist(Req r) {
		User u = st().userBySession(r.cookies);
		if (u == null || u.sessionid == null) {
			return Resp.error("error", "login required");
		}
		String mode = r.query.get("mode");
		if ("leave".equals(mode)) {
			for (Card c : st().cardsById.values()) {
				c.roomMembers.remove(u);
			}
			return Resp.ok();
		}
		if (st().roomsHidden) {
			return Resp.ok("disable", "hide", "activelist", new ArrayList<>());
		}
		Set<String> ids = new LinkedHashSet<>();
		for (String id : (r.param("id") == null ? "" : r.param("id")).split(",")) {
			ids.add(id.trim());
		}
		List<Object> list = new ArrayList<>();
		for (String id : ids) {
			Card c = room(id, u);
			if (c != null) {
				String cardId = String.valueOf(c.cardId);
				list.add(Json.obj("cardId", cardId, "cardid", cardId, "cardno", c.attendNo,
						"coursenameloc", c.course.nameloc, "coursenameint", c.course.nameint,
						"att_num", c.roomFull(u) ? "-1" : String.valueOf(c.roomMembers.size()),
						"smiley", "\u263a", "talk_num", String.valueOf(c.talks.size()), "balloon", "\u2709",
						"iconurl", "", "dateend", String.valueOf(c.validUntil())));
			}
		}
		if ("count".equals(mode)) {
			return Resp.ok("count", String.valueOf(list.size()));
		}
		return Resp.ok("overflow", String.valueOf(st().roomOverflow), "activelist", list);
	}

	/** The chat page: GET shows it (entering the room), POST text=... says something first. */
	static Resp page(Req r) {
		User u = st().userBySession(r.cookies);
		if (u == null) {
			return new Resp(403, "text/html; charset=UTF-8", "<html><body><p>Please log in again.</p></body></html>");
		}
		String id = r.path.substring("/t/chat_".length());
		Card c = room(id, u);
		if (c == null) {
			return new Resp(404, "text/html; charset=UTF-8", "<html><body><p>There is no such room.</p></body></html>");
		}
		if (c.roomFull(u)) {
			return new Resp(403, "text/html; charset=UTF-8", "<html><body><p>This room is full.</p></body></html>");
		}
		c.roomMembers.add(u);
		String text = r.form.get("text");
		if ("POST".equals(r.method) && text != null && !text.trim().isEmpty()) {
			c.talks.add(new String[] { u.name, text.trim() });
		}
		StringBuilder talks = new StringBuilder();
		for (String[] t : c.talks) {
			talks.append("<li><b>").append(AppApi.escape(t[0])).append("</b> ").append(AppApi.escape(t[1]));
			Matcher m = CARD_NUMBER.matcher(t[1]);
			while (m.find()) {
				talks.append(" <button onclick=\"android.setWebViewGoNum('go ").append(m.group(1)).append("')\">")
						.append(m.group(1)).append("</button>");
			}
			talks.append("</li>\n");
		}
		String link = "https://" + r.host + "/t/chat_" + c.cardId;
		return Resp.html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>Room</title></head><body>\n"
				+ "<h1>" + AppApi.escape(c.course.nameloc) + "</h1>\n"
				+ "<p>Members: " + c.roomMembers.size() + "</p>\n"
				+ "<ul>\n" + talks + "</ul>\n"
				+ "<form method=\"post\" action=\"" + link + "\"><input name=\"text\"><button>Say</button></form>\n"
				+ "<p><button onclick=\"android.setLocation()\">Where am I?</button> <span id=\"where\"></span></p>\n"
				+ "<p><button onclick=\"android.setWebViewReopen()\">Reload</button>"
				+ " <button onclick=\"android.setWebViewClose()\">Back to the rooms</button></p>\n"
				+ "<input id=\"link\" readonly value=\"" + link + "\">\n"
				+ "<script>\n"
				+ "function roomCommand(c) {\n"
				+ "  if (c == 'copy') {\n"
				+ "    var l = document.getElementById('link'); l.select(); document.execCommand('copy');\n"
				+ "    android.setAlert('Copied: ' + l.value);\n"
				+ "  } else if (c.indexOf('location ') == 0) {\n"
				+ "    var where = {}; JSON.parse(c.substring(9)).forEach(function (p) { where[p[0]] = p[1]; });\n"
				+ "    document.getElementById('where').textContent = where.app_gpslatitude === undefined\n"
				+ "      ? 'no location' : where.app_gpslatitude + ', ' + where.app_gpslongitude;\n"
				+ "  }\n"
				+ "}\n"
				+ "</script>\n</body></html>");
	}
}
