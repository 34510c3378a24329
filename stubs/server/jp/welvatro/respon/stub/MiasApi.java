package jp.welvatro.respon.stub;

/*
 * Part of the stub server (a stand-in for the app maker's server, written from the app's client code; see
 * StubServer): the MIAS mail registration endpoints (ResponNetwork.MIAS_SERVER /app/app_mail_add, app_mail_auth,
 * app_mail_delete, app_reset, app_trialinfo: the open-edition account of a mail).
 */

import jp.welvatro.respon.stub.StubServer.Req;
import jp.welvatro.respon.stub.StubServer.Resp;
import jp.welvatro.respon.stub.StubState.Mias;
import jp.welvatro.respon.stub.StubState.User;

final class MiasApi {

	private MiasApi() {
	}

	static void register() {
		StubServer.route("/app/app_mail_add", MiasApi::mailAdd);
		StubServer.route("/app/app_mail_auth", MiasApi::mailAuth);
		StubServer.route("/app/app_mail_delete", MiasApi::mailDelete);
		StubServer.route("/app/app_reset", MiasApi::reset);
		StubServer.route("/app/app_trialinfo", MiasApi::trialInfo);
	}

	private static StubState st() {
		return StubServer.state();
	}

	/** A confirmed address answers the error with mailstatus "ok" (the client then resets and adds again). */
	static Resp mailAdd(Req r) {
		String appid = r.param("appid");
		String mail = StubState.norm(r.param("mailaddr"));
		if (appid == null || appid.isEmpty() || mail == null || !mail.contains("@")) {
			return Resp.error("error", "invalid mail address", "mailstatus", "error");
		}
		Mias m = st().mias.get(mail);
		if (m != null && "ok".equals(m.status)) {
			return Resp.error("error", "already registered", "mailstatus", "ok");
		}
		st().mailAdd(appid, mail);
		return Resp.ok("mailstatus", "pending");
	}

	static Resp mailAuth(Req r) {
		String appid = r.param("appid");
		String mail = StubState.norm(r.param("mailaddr"));
		Mias m = mail == null ? null : st().mias.get(mail);
		if (m == null || m.appid == null || !m.appid.equals(appid)) {
			return Resp.error("error", "not registered", "mailstatus", "none");
		}
		if ("ok".equals(m.status)) {
			return Resp.ok("mailstatus", "ok", "miasoid", m.miasoid, "until", String.valueOf(m.until));
		}
		if (!st().mailAuth(m, r.param("authkey"))) {
			return Resp.error("error", "wrong code", "mailstatus", "pending",
					"errmsg", Json.obj("title", "Authentication failed", "body", "The code does not match."));
		}
		return Resp.ok("mailstatus", "ok", "miasoid", m.miasoid, "until", String.valueOf(m.until));
	}

	static Resp mailDelete(Req r) {
		String mail = StubState.norm(r.param("mailaddr"));
		Mias m = mail == null ? null : st().mias.get(mail);
		if (m == null || m.appid == null || !m.appid.equals(r.param("appid"))) {
			return Resp.error("error", "not registered");
		}
		st().mias.remove(mail);
		return Resp.ok();
	}

	/** Frees an address registered from another app id so it can be added again (keeps its miasoid). */
	static Resp reset(Req r) {
		String mail = StubState.norm(r.param("mailaddr"));
		Mias m = mail == null ? null : st().mias.get(mail);
		if (m == null) {
			return Resp.error("error", "not registered");
		}
		m.status = "none";
		m.appid = null;
		m.authkey = null;
		return Resp.ok();
	}

	/**
	 * The open-edition account of a mail this app id confirmed: its login (userid, passwd) and server (host), for
	 * app_directlogin; refused once the registration's "until" has passed.
	 */
	static Resp trialInfo(Req r) {
		String mail = StubState.norm(r.param("mailaddr"));
		Mias m = mail == null ? null : st().mias.get(mail);
		if (m == null || !"ok".equals(m.status) || m.appid == null || !m.appid.equals(r.param("appid"))) {
			return Resp.error("error", "not registered", "mailstatus", "none");
		}
		if (m.until < StubState.now()) {
			return Resp.error("expired", "the trial has ended", "mailstatus", m.status, "until", String.valueOf(m.until));
		}
		User u = st().openAccount(m);
		return Resp.ok("mailstatus", m.status, "until", String.valueOf(m.until),
				"userid", String.valueOf(u.id), "passwd", u.passwd, "host", StubServer.OPEN_HOST);
	}
}
