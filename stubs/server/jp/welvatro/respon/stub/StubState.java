package jp.welvatro.respon.stub;

/*
 * Part of the stub server (a stand-in for the app maker's server, written from the app's client code; see
 * StubServer): its in-memory state and the rules on it. The public synchronized methods are the back office a
 * real server has and the client cannot reach (mail inbox, accounts, courses, enrolment, news); tests use them
 * through StubServer.state(). Everything the client can do goes through the endpoints.
 */

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StubState {

	public static final String SYSTEM_ID = "stub01";
	/** Most open cards a course may have; app_newcardi / app_newcardcheck answer "limit" beyond it. */
	public static final int OPEN_CARD_LIMIT = 10;

	private final SecureRandom random = new SecureRandom();
	private long nextUserId = 1;
	private long nextOid = 501;
	private long nextCardId = 1001;
	private long nextNewsId = 1;
	long nextAnswerId = 1;

	final Map<String, Mias> mias = new HashMap<>();
	final Map<String, User> usersByMail = new LinkedHashMap<>();
	final Map<Long, Course> courses = new LinkedHashMap<>();
	final Map<Long, Card> cardsById = new LinkedHashMap<>();
	final Map<String, Card> cardsByNo = new HashMap<>();
	final List<News> news = new ArrayList<>();

	/** app_status: android_version (an update is out when greater than SharedData.APP_VERSION). */
	public String androidVersion = "1";
	public boolean maintenance = false;
	public long maintenanceStart = 0;
	public long maintenanceEnd = 0;
	public String maintenanceMessage = "";
	public String maintenanceMessageEn = "";
	/** app_info "ngcard_send". */
	public boolean ngcardSend = true;
	/** NG-card reports received: "attendNo mail attend_status". */
	public final List<String> ngReports = Collections.synchronizedList(new ArrayList<>());
	/** app_status "history": the learning-history service is offered (the app's history banner). */
	public boolean historyService = false;
	/** app_chatlist: rooms are not offered yet ("disable":"hide"); at most roomOverflow rooms are shown. */
	public boolean roomsHidden = false;
	public int roomOverflow = 30;

	/** The running GP season (startGP); none while gpSeason is null. Times in seconds. */
	String gpSeason;
	String gpName = "";
	String gpNameEn = "";
	long gpStart;
	long gpEnd;
	/** banner.json "url": where a tap on the banner leads. */
	public String bannerUrl = "https://service.example/";
	/** app_info "debugserver" of the app server (a development server the client refuses to register). */
	public boolean debugServer = false;
	/** app_info "studenthistory": the server keeps learning histories (app_studentdata). */
	public boolean studentHistory = true;
	/** Words app_userinfo_edit / app_courseinfo_*_edit refuse in a name (error "NGWords"). */
	public final Set<String> ngWords = new LinkedHashSet<>(List.of("badword"));

	// ---------------------------------------------------------------- model

	/** One MIAS mail registration (an app id proving it owns a mail address). */
	static final class Mias {
		String mail;
		String appid;
		String authkey;
		/** "pending" until the code is confirmed, then "ok". */
		String status;
		String miasoid;
		long until;
	}

	static final class User {
		long id;
		String mail;
		String name;
		String nameEn;
		boolean teacher;
		String studentId;
		/** Login session (cookie sessionid) and API token (cookie bahamatoken); null until logged in. */
		String sessionid;
		String bahamatoken;
		/** miasoid linked by app_miasinfo_set. */
		String miasoid;
		String miashost;
		/** Open-edition account (on OPEN_HOST): its password for app_directlogin. */
		String passwd;
		/** Wrong attend numbers in a row (brute-force lock) and when the last one came. */
		int failures;
		long lastFailure;
	}

	static final class Course {
		long oid;
		String nameloc;
		String nameint;
		User teacher;
		final Set<User> students = new LinkedHashSet<>();
		String year = "2026";
		String termJa = "前期";
		String termEn = "Spring";
		String dayJa = "月";
		String dayEn = "Mon";
		String periodJa = "1限";
		String periodEn = "1st";
		/** Course icon (PNG) sent by app_courseinfo_{oid}_icon, or null. */
		byte[] icon;
	}

	static final class Card {
		long cardId;
		String attendNo;
		int type;
		Course course;
		/** q1..qN -> {text, choice[], type}; built with Json.obj. */
		Map<String, Object> questions = new LinkedHashMap<>();
		String memo = "";
		String pubmemo = "";
		boolean room;
		boolean anonymous;
		long created;
		/** 0 while open, else the closing time (sec). */
		long closed;
		String secretKey;
		/** The next answer posted is sent back (reply "resubmit":"1"). */
		boolean resubmit;
		final List<Answer> answers = new ArrayList<>();
		/** authenticity_token handed out by answer/{attendNo} -> the account it was handed to. */
		final Map<String, User> answerTokens = new HashMap<>();

		/** Cards accept answers until closed, or for a day after they were opened. */
		long validUntil() {
			return closed > 0 ? closed : created + 24 * 3600;
		}

		boolean isOpen() {
			return now() < validUntil();
		}

		Answer answerOf(User u) {
			for (Answer a : answers) {
				if (a.user == u) {
					return a;
				}
			}
			return null;
		}

		/** Answers that count (trial answers of the teacher do not). */
		int count() {
			int n = 0;
			for (Answer a : answers) {
				if (!a.trial) {
					n++;
				}
			}
			return n;
		}

		/** Who may watch the results besides the teacher (log "publish", e.g. "submitter"). */
		final List<String> publish = new ArrayList<>();
		/** Stars given: answerId -> the accounts that gave one. */
		final Map<Long, List<User>> stars = new LinkedHashMap<>();
		/** Answers (answerId, or answerId_qkey for one item) hidden from the results. */
		final List<String> forbidden = new ArrayList<>();
		/** Answers a free account's player shows (log "freeMaxPosts"; 0: no limit). */
		int freeMaxPosts;
		/** Most results-player sockets open at once on this card. */
		int viewerLimit = 100;

		/** The teacher, and members who answered once the results are published to submitters. */
		boolean mayWatch(User u) {
			return course.teacher == u || (publish.contains("submitter") && answerOf(u) != null);
		}

		/** A room card's chat: who entered its page, how many may, and what was said ([name, text]). */
		final Set<User> roomMembers = new LinkedHashSet<>();
		int roomLimit = 50;
		final List<String[]> talks = new ArrayList<>();

		/** The room takes no one else: full, and the account has not entered it before. */
		boolean roomFull(User u) {
			return roomMembers.size() >= roomLimit && !roomMembers.contains(u);
		}
	}

	static final class Answer {
		long answerId;
		User user;
		final List<String[]> pairs = new ArrayList<>();
		long posted;
		long accepted;
		boolean trial;
		boolean anonymous;
		int order;
		/** app_gpslatitude, app_gpslongitude as posted. */
		String latitude;
		String longitude;
	}

	static final class News {
		long newsid;
		String cls;
		String text;
		Course course;
		Card card;
		long published;
		long expire;
		final Set<User> to = new LinkedHashSet<>();
	}

	// ---------------------------------------------------------------- back office (tests)

	/** Creates an account on the login server (teacher or student). Returns its user id. */
	public synchronized long addUser(String mail, String name, String nameEn, boolean teacher) {
		User u = usersByMail.get(norm(mail));
		if (u == null) {
			u = new User();
			u.id = nextUserId++;
			u.mail = norm(mail);
			u.studentId = String.format("s%06d", u.id);
			usersByMail.put(u.mail, u);
		}
		u.name = name;
		u.nameEn = nameEn;
		u.teacher = teacher;
		return u.id;
	}

	/** The code the server "mailed" for a pending registration, or null. */
	public synchronized String mailedAuthKey(String mail) {
		Mias m = mias.get(norm(mail));
		return m == null || !"pending".equals(m.status) ? null : m.authkey;
	}

	/**
	 * Registers and confirms a mail address for an app id at once (what app_mail_add + app_mail_auth do) and
	 * returns its miasoid.
	 */
	public synchronized String registerMail(String appid, String mail) {
		Mias m = mailAdd(appid, mail);
		return mailAuth(m, m.authkey) ? m.miasoid : null;
	}

	/**
	 * Logs a confirmed mail in as /ct/app_autologin does (creating a student account on first login) and
	 * returns the eight login cookies as name -> value (values URL-encoded, as the page sets them).
	 */
	public synchronized Map<String, String> login(String mail, String miasoid, String host) {
		User u = autologin(mail, miasoid);
		return u == null ? null : loginCookies(u, host);
	}

	/**
	 * Logs the open-edition account of a confirmed mail in on the open server (what app_trialinfo +
	 * app_directlogin do) and returns its login cookies as name -> value.
	 */
	public synchronized Map<String, String> loginOpen(String mail) {
		Mias m = mias.get(norm(mail));
		if (m == null || !"ok".equals(m.status)) {
			return null;
		}
		User u = openAccount(m);
		u.sessionid = hex(16);
		u.bahamatoken = hex(20);
		u.miasoid = m.miasoid;
		return loginCookies(u, StubServer.OPEN_HOST);
	}

	/** The miasoid app_miasinfo_set linked to the account of the mail, or null. */
	public synchronized String linkedMiasoid(String mail) {
		User u = usersByMail.get(norm(mail));
		return u == null ? null : u.miasoid;
	}

	/** The user name (screenname) of the account of the mail ("#open" after it for its open account). */
	public synchronized String userName(String mail) {
		User u = usersByMail.get(mail);
		return u == null ? null : u.name;
	}

	/** The first course the account of the mail teaches: its name, and its icon (PNG) or null. */
	public synchronized Object[] taughtCourse(String mail) {
		for (Course c : courses.values()) {
			if (c.teacher == usersByMail.get(mail)) {
				return new Object[] { c.nameloc, c.icon };
			}
		}
		return null;
	}

	/** Creates a course taught by the teacher account of the mail. Returns its oid. */
	public synchronized long addCourse(String teacherMail, String nameloc, String nameint) {
		User t = usersByMail.get(norm(teacherMail));
		if (t == null) {
			throw new IllegalArgumentException("no account " + teacherMail);
		}
		Course c = new Course();
		c.oid = nextOid++;
		c.nameloc = nameloc;
		c.nameint = nameint;
		c.teacher = t;
		courses.put(c.oid, c);
		return c.oid;
	}

	/** Enrols the account of the mail in the course as a student. */
	public synchronized void enrol(long oid, String mail) {
		User u = usersByMail.get(norm(mail));
		Course c = courses.get(oid);
		if (u == null || c == null) {
			throw new IllegalArgumentException("no account or course");
		}
		c.students.add(u);
	}

	/**
	 * Creates a card of a type (1 attendance, 2 clicker, 3 questionnaire, 4/6 questionnaire, 7 lottery) in a
	 * course, with the questions the type asks for; room = chat room card. Returns its attend number.
	 */
	public synchronized String addCard(long oid, int type, boolean room) {
		Course c = courses.get(oid);
		if (c == null) {
			throw new IllegalArgumentException("no course " + oid);
		}
		Card card = newCard(c, type);
		card.room = room;
		if (type == 2) {
			card.questions = clickerQuestions();
		} else if (type != 1 && type != 7) {
			card.questions.put("q1", Json.obj("text", "Question 1", "choice", Json.arr("A", "B", "C")));
			card.questions.put("q2", Json.obj("text", "Comment"));
		}
		return card.attendNo;
	}

	/** Posts a news item to every member of the course (class e.g. "qheader", "summon"). Returns its id. */
	public synchronized long addNews(long oid, String cls, String text, String attendNo) {
		Course c = courses.get(oid);
		if (c == null) {
			throw new IllegalArgumentException("no course " + oid);
		}
		News n = new News();
		n.newsid = nextNewsId++;
		n.cls = cls;
		n.text = text;
		n.course = c;
		n.card = attendNo == null ? null : cardsByNo.get(attendNo);
		n.published = now();
		n.expire = n.published + 7 * 24 * 3600;
		n.to.add(c.teacher);
		n.to.addAll(c.students);
		news.add(n);
		return n.newsid;
	}

	/** Sets when a news item expires (seconds; in the past = expired). */
	public synchronized void setNewsExpire(long newsid, long expire) {
		for (News n : news) {
			if (n.newsid == newsid) {
				n.expire = expire;
			}
		}
	}

	/** Makes question q of the card a several-choice (checkbox) question with these choices. */
	public synchronized void setCheckboxQuestion(String attendNo, String q, String text, String... choices) {
		cardsByNo.get(attendNo).questions.put(q, Json.obj("text", text, "choice", Json.arr((Object[]) choices), "type", "checkbox"));
	}

	/** The teacher closes the card now. */
	public synchronized void closeCard(String attendNo) {
		cardsByNo.get(attendNo).closed = now();
	}

	/** The teacher sends the answers back: the next answer posted to the card is asked to be resubmitted. */
	public synchronized void sendBack(String attendNo) {
		cardsByNo.get(attendNo).resubmit = true;
	}

	/** The answer pairs [name, value] the account has on the card, or null when it has none. */
	public synchronized List<String[]> answerOf(String attendNo, String mail) {
		Answer a = cardsByNo.get(attendNo).answerOf(usersByMail.get(norm(mail)));
		return a == null ? null : new ArrayList<>(a.pairs);
	}

	/** Starts a GP season that began an hour ago and runs for 30 days. */
	public synchronized void startGP(String season, String name, String nameEn) {
		gpSeason = season;
		gpName = name;
		gpNameEn = nameEn;
		gpStart = now() - 3600;
		gpEnd = now() + 30L * 24 * 3600;
	}

	/** Another account checks in on an attendance or lottery card (as its own phone would). */
	public synchronized void checkIn(String attendNo, String mail) {
		Card c = cardsByNo.get(attendNo);
		Answer a = new Answer();
		a.answerId = nextAnswerId++;
		a.user = usersByMail.get(norm(mail));
		a.accepted = now();
		a.posted = a.accepted;
		a.order = c.count() + 1;
		c.answers.add(a);
	}

	/** "latitude,longitude" the account's answer on the card was posted with, or null when it has none. */
	public synchronized String locationOf(String attendNo, String mail) {
		Answer a = cardsByNo.get(attendNo).answerOf(usersByMail.get(norm(mail)));
		return a == null ? null : a.latitude + "," + a.longitude;
	}

	/** Ends every login session (the client then has to recover or log in again). */
	public synchronized void expireSessions() {
		for (User u : usersByMail.values()) {
			u.sessionid = null;
		}
	}

	// ---------------------------------------------------------------- rules used by the endpoints

	/** GP points of an entry: 1, plus 3, 2 and 1 for a gold, silver and bronze medal (arrival order 1 to 3). */
	static int gpPoints(Answer a) {
		return 1 + (a.order <= 3 ? 4 - a.order : 0);
	}

	/** The cards of the account's GP entries: its answers on attendance and lottery cards accepted in the season. */
	List<Card> gpCards(User u) {
		List<Card> list = new ArrayList<>();
		for (Card c : cardsById.values()) {
			Answer a = c.answerOf(u);
			if ((c.type == 1 || c.type == 7) && a != null && !a.trial && a.order > 0 && a.accepted >= gpStart
					&& a.accepted <= gpEnd) {
				list.add(c);
			}
		}
		return list;
	}

	int gpScore(User u) {
		int score = 0;
		for (Card c : gpCards(u)) {
			score += gpPoints(c.answerOf(u));
		}
		return score;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String norm(String mail) {
		return mail == null ? null : mail.trim().toLowerCase();
	}

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	/** Starts (or restarts) a pending registration with a fresh 6-digit code. */
	Mias mailAdd(String appid, String mail) {
		Mias m = mias.get(norm(mail));
		if (m == null) {
			m = new Mias();
			m.mail = norm(mail);
			mias.put(m.mail, m);
		}
		m.appid = appid;
		m.status = "pending";
		m.authkey = String.format("%06d", random.nextInt(1000000));
		return m;
	}

	/** Confirms a pending registration when the code matches; a mail keeps its miasoid across registrations. */
	boolean mailAuth(Mias m, String authkey) {
		if (m == null || !"pending".equals(m.status) || authkey == null || !authkey.trim().equals(m.authkey)) {
			return false;
		}
		m.status = "ok";
		m.authkey = null;
		if (m.miasoid == null) {
			m.miasoid = String.valueOf(100000 + random.nextInt(900000));
		}
		m.until = now() + 365L * 24 * 3600;
		return true;
	}

	Mias miasByOid(String miasoid) {
		for (Mias m : mias.values()) {
			if (miasoid != null && miasoid.equals(m.miasoid)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * The login server's single sign-on: a mail confirmed through MIAS with its miasoid logs in; an unknown
	 * mail gets a student account. Each login opens a new session and API token.
	 */
	User autologin(String mail, String miasoid) {
		Mias m = mias.get(norm(mail));
		if (m == null || !"ok".equals(m.status) || miasoid == null || !miasoid.equals(m.miasoid)) {
			return null;
		}
		User u = usersByMail.get(m.mail);
		if (u == null) {
			String local = m.mail.contains("@") ? m.mail.substring(0, m.mail.indexOf('@')) : m.mail;
			addUser(m.mail, local, local, false);
			u = usersByMail.get(m.mail);
		}
		u.sessionid = hex(16);
		u.bahamatoken = hex(20);
		return u;
	}

	/** The eight login cookies the client reads after /ct/app_autologin (values URL-encoded). */
	Map<String, String> loginCookies(User u, String host) {
		Map<String, String> c = new LinkedHashMap<>();
		c.put("sessionid", u.sessionid);
		c.put("manabaurl", enc("https://" + host + "/ct/"));
		c.put("manabaservice", "stub");
		c.put("manabaname", enc(u.name));
		c.put("manabaname_en", enc(u.nameEn));
		c.put("manabauserid", String.valueOf(u.id));
		c.put("bahamatoken", u.bahamatoken);
		c.put("manabapc", "1");
		return c;
	}

	static String enc(String s) {
		return java.net.URLEncoder.encode(s == null ? "" : s, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
	}

	User userBySession(Map<String, String> cookies) {
		String sid = cookies.get("sessionid");
		String tok = cookies.get("bahamatoken");
		for (User u : usersByMail.values()) {
			if (sid != null && sid.equals(u.sessionid)) {
				return u;
			}
		}
		return tok == null ? null : userByToken(tok);
	}

	User userByToken(String token) {
		for (User u : usersByMail.values()) {
			if (token != null && token.equals(u.bahamatoken)) {
				return u;
			}
		}
		return null;
	}

	boolean isMember(User u, Course c) {
		return c.teacher == u || c.students.contains(u);
	}

	int openCards(Course c) {
		int n = 0;
		for (Card card : cardsById.values()) {
			if (card.course == c && card.isOpen()) {
				n++;
			}
		}
		return n;
	}

	Card newCard(Course c, int type) {
		Card card = new Card();
		card.cardId = nextCardId++;
		card.type = type;
		card.course = c;
		card.created = now();
		card.secretKey = hex(12);
		do {
			card.attendNo = mintAttendNumber(type);
		} while (cardsByNo.containsKey(card.attendNo));
		cardsById.put(card.cardId, card);
		cardsByNo.put(card.attendNo, card);
		return card;
	}

	static Map<String, Object> clickerQuestions() {
		Map<String, Object> q = new LinkedHashMap<>();
		q.put("q1", Json.obj("text", "", "choice", Json.arr("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")));
		q.put("q2", Json.obj("text", ""));
		return q;
	}

	/** 9 digits: the card type, 7 random digits, then the Verhoeff check digit of the 8 before it. */
	String mintAttendNumber(int type) {
		StringBuilder sb = new StringBuilder().append(type);
		for (int i = 0; i < 7; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.append(verhoeffDigit(sb.toString())).toString();
	}

	private static final int[][] VD = {
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 1, 2, 3, 4, 0, 6, 7, 8, 9, 5 }, { 2, 3, 4, 0, 1, 7, 8, 9, 5, 6 },
			{ 3, 4, 0, 1, 2, 8, 9, 5, 6, 7 }, { 4, 0, 1, 2, 3, 9, 5, 6, 7, 8 }, { 5, 9, 8, 7, 6, 0, 4, 3, 2, 1 },
			{ 6, 5, 9, 8, 7, 1, 0, 4, 3, 2 }, { 7, 6, 5, 9, 8, 2, 1, 0, 4, 3 }, { 8, 7, 6, 5, 9, 3, 2, 1, 0, 4 },
			{ 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 } };
	private static final int[][] VP = {
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 1, 5, 7, 6, 2, 8, 3, 0, 9, 4 }, { 5, 8, 0, 3, 7, 9, 6, 1, 4, 2 },
			{ 8, 9, 1, 6, 0, 4, 3, 5, 2, 7 }, { 9, 4, 5, 3, 1, 2, 6, 8, 7, 0 }, { 4, 2, 8, 6, 5, 7, 3, 9, 0, 1 },
			{ 2, 7, 9, 3, 8, 0, 6, 4, 1, 5 }, { 7, 0, 4, 6, 9, 1, 3, 2, 5, 8 } };
	private static final int[] VINV = { 0, 4, 3, 2, 1, 5, 6, 7, 8, 9 };

	static int verhoeffDigit(String digits) {
		int c = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			c = VD[c][VP[(i + 1) % 8][d]];
		}
		return VINV[c];
	}

	/**
	 * Records an account's answer to a card as the answer post does (pairs "q1", "A", "q2", "text", ...) and
	 * pushes it to the card's open results sockets. Returns its answerId.
	 */
	public synchronized long answer(String attendNo, String mail, String... pairs) {
		Card c = cardsByNo.get(attendNo);
		User u = usersByMail.get(norm(mail));
		if (c == null || u == null) {
			throw new IllegalArgumentException("no card or account");
		}
		Answer a = new Answer();
		a.answerId = nextAnswerId++;
		a.user = u;
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			a.pairs.add(new String[] { pairs[i], pairs[i + 1] });
		}
		a.accepted = a.posted = now();
		a.order = c.count() + 1;
		c.answers.add(a);
		PlayerSocket.push(c, a);
		return a.answerId;
	}

	/** Publishes a card's results to its submitters (what the teacher's "publish" does). */
	public synchronized void publishResults(String attendNo) {
		cardsByNo.get(attendNo).publish.add("submitter");
	}

	/** Limits how many results sockets a card takes at once (0: every connection is rejected). */
	public synchronized void limitViewers(String attendNo, int limit) {
		cardsByNo.get(attendNo).viewerLimit = limit;
	}

	// ---------------------------------------------------------------- open edition, names

	/** Longest user or post name app_userinfo_edit / app_courseinfo_*_edit take. */
	static final int MAX_NAME_LEN = 16;

	/**
	 * The open-edition account of a confirmed mail (created on first ask): a teacher of one course of its own,
	 * logged in on the open server with a password.
	 */
	User openAccount(Mias m) {
		String key = m.mail + "#open";
		User u = usersByMail.get(key);
		if (u == null) {
			u = new User();
			u.id = nextUserId++;
			u.mail = key;
			u.studentId = String.format("s%06d", u.id);
			String local = m.mail.contains("@") ? m.mail.substring(0, m.mail.indexOf('@')) : m.mail;
			u.name = local;
			u.nameEn = local;
			u.teacher = true;
			u.passwd = hex(8);
			usersByMail.put(key, u);
			Course c = new Course();
			c.oid = nextOid++;
			c.nameloc = local;
			c.nameint = local;
			c.teacher = u;
			courses.put(c.oid, c);
		}
		return u;
	}

	/** Null when the name may be used, else the error: "NGWords" or the length rule. */
	String nameError(String name) {
		if (name == null || name.trim().isEmpty() || name.length() > MAX_NAME_LEN) {
			return "name must be 1 to " + MAX_NAME_LEN + " characters";
		}
		for (String w : ngWords) {
			if (name.toLowerCase().contains(w.toLowerCase())) {
				return "NGWords";
			}
		}
		return null;
	}

	/** Shows free accounts no more than this many answers of the card in the results player. */
	public synchronized void limitFreePosts(String attendNo, int limit) {
		cardsByNo.get(attendNo).freeMaxPosts = limit;
	}

	/** The account of the mail gives the answer a star, as star/{cardId}/{answerId}/add does (no limit checked). */
	public synchronized void giveStar(String attendNo, String mail, long answerId) {
		Card c = cardsByNo.get(attendNo);
		List<User> by = c.stars.computeIfAbsent(answerId, k -> new ArrayList<>());
		by.add(usersByMail.get(norm(mail)));
		PlayerSocket.pushStar(c, answerId, by);
	}

	/** How many members a room card's chat takes (0: it is full for everyone who has not entered). */
	public synchronized void limitRoom(String attendNo, int limit) {
		cardsByNo.get(attendNo).roomLimit = limit;
	}

	/** The account says something in a room card's chat (as its room page would post it). */
	public synchronized void talk(String attendNo, String mail, String text) {
		cardsByNo.get(attendNo).talks.add(new String[] { usersByMail.get(norm(mail)).name, text });
	}
}
