package jp.welvatro.respon.stub;

/*
 * Part of the stub server (a stand-in for the app maker's server, written from the app's client code; see
 * StubServer): the GP (ranking) server's /gp/cardinfo, computed from the entries the attend server accepted.
 * Authenticated by the header X-Respon-API-Key = the account's bahamatoken. GP replies carry "status":"0".
 */

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.welvatro.respon.stub.StubServer.Req;
import jp.welvatro.respon.stub.StubServer.Resp;
import jp.welvatro.respon.stub.StubState.Card;
import jp.welvatro.respon.stub.StubState.User;

final class GpApi {

	private GpApi() {
	}

	static void register() {
		StubServer.route("/gp/cardinfo", GpApi::cardinfo);
	}

	/**
	 * The running season, the account's points, rank (1 + accounts with more points), tie (accounts with the same
	 * points) and its GP cards with their arrival order. The ranking is live, so the next update is now.
	 */
	static Resp cardinfo(Req r) {
		StubState st = StubServer.state();
		User u = st.userByToken(r.raw.getHeader("X-Respon-API-Key"));
		if (u == null) {
			return Resp.error("error", "invalid token");
		}
		if (st.gpSeason == null || StubState.now() > st.gpEnd) {
			return Resp.error("error", "no season");
		}
		int score = st.gpScore(u);
		int higher = 0;
		int same = 0;
		int participants = 0;
		int top = 0;
		for (User o : st.usersByMail.values()) {
			int s = st.gpScore(o);
			if (s > 0) {
				participants++;
				top = Math.max(top, s);
				higher += s > score ? 1 : 0;
				same += s == score ? 1 : 0;
			}
		}
		List<Object> cards = new ArrayList<>();
		for (Card c : st.gpCards(u)) {
			StubState.Answer a = c.answerOf(u);
			cards.add(Json.obj("cardid", String.valueOf(c.cardId), "order", String.valueOf(a.order),
					"accepted", String.valueOf(a.accepted)));
		}
		Map<String, Object> m = Json.obj("status", "0", "season", st.gpSeason, "name", st.gpName, "name_en", st.gpNameEn,
				"start_at", String.valueOf(st.gpStart), "end_at", String.valueOf(st.gpEnd),
				"score_total", String.valueOf(score), "rank_total", String.valueOf(score > 0 ? higher + 1 : 0),
				"rank_tie", String.valueOf(score > 0 ? same : 0), "participants", String.valueOf(participants),
				"next_update", String.valueOf(StubState.now()), "score_1st", String.valueOf(top), "cards", cards);
		return Resp.json(m);
	}
}
