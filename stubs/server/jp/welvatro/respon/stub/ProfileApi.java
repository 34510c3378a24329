package jp.welvatro.respon.stub;

/*
 * Part of the stub server (a stand-in for the app maker's server, written from the app's client code; see
 * StubServer): the account's name (app_userinfo, app_userinfo_edit), its course's name and icon (app_courseinfo_{oid},
 * _edit, _icon, and the icon files), the learning history (app_studentdata, /ct/studenthistory) and the doc pages
 * (terms, FAQ). What is set is what is given back next.
 */

import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.welvatro.respon.stub.StubServer.Req;
import jp.welvatro.respon.stub.StubServer.Resp;
import jp.welvatro.respon.stub.StubState.Course;
import jp.welvatro.respon.stub.StubState.User;

final class ProfileApi {

	static final String ICON_PATH = "/icon/course_";

	private ProfileApi() {
	}

	static void register() {
		StubServer.route("/app/app_userinfo", ProfileApi::userinfo);
		StubServer.route("/app/app_userinfo_edit", ProfileApi::userinfoEdit);
		StubServer.routePrefix("/app/app_courseinfo_", ProfileApi::courseinfo);
		StubServer.routePrefix(ICON_PATH, ProfileApi::icon);
		StubServer.route("/app/app_studentdata", ProfileApi::studentdata);
		StubServer.route("/ct/studenthistory", ProfileApi::historyPage);
		for (String page : List.of("agreement_ja", "agreement_en", "faq_ja", "faq_en")) {
			StubServer.route("/doc/" + page + ".htm", ProfileApi::doc);
		}
	}

	private static StubState st() {
		return StubServer.state();
	}

	private static User user(Req r) {
		User u = st().userBySession(r.cookies);
		return u == null || u.sessionid == null ? null : u;
	}

	static Resp userinfo(Req r) {
		User u = user(r);
		if (u == null) {
			return Resp.error("error", "login required");
		}
		return Resp.ok("screenname", u.name, "screenname_en", u.nameEn);
	}

	static Resp userinfoEdit(Req r) {
		User u = user(r);
		if (u == null) {
			return Resp.error("error", "login required");
		}
		String name = r.param("gscreenname");
		String error = st().nameError(name);
		if (error != null) {
			return Resp.error("error", error);
		}
		u.name = name;
		u.nameEn = name;
		return Resp.ok();
	}

	/** /app/app_courseinfo_{oid}, _{oid}_edit (gname), _{oid}_icon (multipart iconfile) of a course the account teaches. */
	static Resp courseinfo(Req r) {
		User u = user(r);
		if (u == null) {
			return Resp.error("error", "login required");
		}
		String rest = r.path.substring("/app/app_courseinfo_".length());
		int end = 0;
		while (end < rest.length() && Character.isDigit(rest.charAt(end))) {
			end++;
		}
		Course c = end == 0 ? null : st().courses.get(Long.parseLong(rest.substring(0, end)));
		if (c == null || c.teacher != u) {
			return Resp.error("error", "not a course you teach");
		}
		String op = rest.substring(end);
		if (op.isEmpty()) {
			return Resp.ok("courseinfo", AppApi.courseJson(c));
		}
		if (op.equals("_edit")) {
			String name = r.param("gname");
			String error = st().nameError(name);
			if (error != null) {
				return Resp.error("error", error);
			}
			c.nameloc = name;
			c.nameint = name;
			return Resp.ok();
		}
		if (op.equals("_icon")) {
			byte[] png = filePart(r, "iconfile");
			if (png == null || png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
				return Resp.error("error", "iconfile is not a PNG image");
			}
			c.icon = png;
			return Resp.ok();
		}
		return Resp.error("error", "unknown call");
	}

	/** The path of the course icon on the app server ("" without one); the large one ends in .appl.jpg. */
	static String iconPath(Course c) {
		return c.icon == null ? "" : ICON_PATH + c.oid + ".app.png";
	}

	static Resp icon(Req r) {
		String rest = r.path.substring(ICON_PATH.length());
		int end = 0;
		while (end < rest.length() && Character.isDigit(rest.charAt(end))) {
			end++;
		}
		Course c = end == 0 ? null : st().courses.get(Long.parseLong(rest.substring(0, end)));
		if (c == null || c.icon == null) {
			return new Resp(404, "text/plain; charset=UTF-8", "not found");
		}
		return Resp.bytes("image/png", c.icon);
	}

	/** The learning-history status of the account of the API token (X-Respon-API-Key). */
	static Resp studentdata(Req r) {
		User u = st().userByToken(r.raw.getHeader("X-Respon-API-Key"));
		if (u == null || !st().studentHistory) {
			return Resp.error("error", "no history");
		}
		return Resp.ok("idstatus", u.teacher ? "inactive" : "active", "dlstatus", "ok");
	}

	static Resp historyPage(Req r) {
		User u = user(r);
		return Resp.html("<html><body><p>" + (u == null ? "Not logged in." : "Learning history of "
				+ AppApi.escape(u.name)) + "</p></body></html>");
	}

	static Resp doc(Req r) {
		String page = r.path.substring("/doc/".length());
		String title = page.startsWith("faq") ? (page.endsWith("_ja.htm") ? "よくある質問" : "FAQ")
				: (page.endsWith("_ja.htm") ? "利用規約" : "Terms of use");
		return Resp.html("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>");
	}

	/** The bytes of the multipart part with that name, or null. */
	static byte[] filePart(Req r, String name) {
		String ct = r.raw.getHeader("Content-Type");
		int b = ct == null ? -1 : ct.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		String boundary = "--" + ct.substring(b + "boundary=".length()).trim();
		String body = new String(r.raw.getBody().readByteArray(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head > 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
				String data = part.substring(head + 4);
				if (data.endsWith("\r\n")) {
					data = data.substring(0, data.length() - 2);
				}
				return data.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return null;
	}
}
