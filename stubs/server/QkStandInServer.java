/*
 * Stand-in for the game's server.
 *
 * The app (connection/client/IQkApiService) is a client of its game's server, which can't be had here. This small
 * HTTP server, built on the JDK only (com.sun.net.httpserver), stands in for it on 127.0.0.1 so that the app's jobs run
 * on this machine: users and sessions (cookie "auth"), games between two players (random, named, bot), rounds with
 * questions drawn from questions.tsv, answers and scores, messages, friends and blocked players, stats and top lists
 * computed from its own games, the monthly quiz, written questions and their ratings. State lives in memory only.
 * It grants no premium and no coins beyond a starting balance: store purchases can't be verified here, and it knows
 * no promo codes. In lifeline games (mode 1) each player has free lifelines per game; others cost coins.
 * The hmac/clientdate headers the app signs its calls with are not verified.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class QkStandInServer
{
	private static final int N_ROUNDS = 6;
	private static final int N_QUESTIONS = 3;
	private static final int N_CAT_ALT = 3;
	private static final int GIVE_UP_POINT_LOSS = 20;
	private static final int QUIZ_QUESTIONS = 18;
	private static final int PAGE_SIZE = 100;
	private static final int VOTES_TO_RATE = 3;
	private static final String DEFAULT_AVATAR = "0000000000";
	/** Free lifelines per player and game: [0] of any type, [1..3] of that type; beyond them a lifeline costs coins. */
	private static final int[] FREE_LIFELINES = {0, 1, 1, 1}, LIFELINE_COINS = {0, 2, 1, 2};
	private static final int STARTING_COINS = 10;

	private final HttpServer mHttp;
	private final SecureRandom mRandom = new SecureRandom();
	private final List<Question> mQuestions = new ArrayList<>();
	private final Map<Long, Player> mPlayers = new LinkedHashMap<>();
	private final Map<String, Player> mSessions = new HashMap<>();
	private final Map<Long, Game> mGames = new LinkedHashMap<>();
	private final Map<Integer, Map<Long, QuizEntry>> mQuizEntries = new HashMap<>();
	private final Map<Long, Written> mWritten = new LinkedHashMap<>();
	private final List<Map<String, Object>> mReports = new ArrayList<>();
	private long mNextUserId = 1;
	private long mNextGameId = 1;
	private long mNextMessageId = 1;
	private long mNextWrittenId = 1;

	// ------------------------------------------------------------------ model

	static final class Question
	{
		long id;
		int catId;
		String catName, color, text, correct;
		String[] wrong;
	}

	static final class Player
	{
		long id;
		String name, pwd, email, facebookId, vkId, gender, deviceToken, tvToken;
		String avatar = DEFAULT_AVATAR, tagline = "";
		final Set<Long> friends = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
		long lastSeen;
	}

	static final class Message
	{
		long id, from, to;
		String text, created;
	}

	static final class Game
	{
		long id;
		Player a, b;            // a started the game; b is null while a random game waits for its opponent
		boolean random, bot, accepted, declined;
		Player gaveUp;
		int mode;
		final List<List<Integer>> answers = Arrays.asList(new ArrayList<Integer>(), new ArrayList<Integer>());
		final List<List<Integer>> types = Arrays.asList(new ArrayList<Integer>(), new ArrayList<Integer>());
		final String[] lifelines = {"[]", "[]"};
		final List<Integer> cats = new ArrayList<>();
		Question[] questions;
		final List<Message> messages = new ArrayList<>();
		long lastMove;
	}

	static final class QuizEntry
	{
		List<Object> answers = new ArrayList<>();
		boolean giveUp;
		long finished;
	}

	static final class Written
	{
		long id, created;
		Player author;
		int catId;
		String catName, text, correct, w1, w2, w3;
		boolean image, cancelled;
		final Map<Long, Integer> stars = new LinkedHashMap<>();
		/** Each rater's complaints: the vote's JSON array of complaint type ids. */
		final Map<Long, String> complaints = new LinkedHashMap<>();
	}

	// ------------------------------------------------------------------ start, stop

	private QkStandInServer(int port) throws IOException
	{
		loadQuestions();
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mHttp.createContext("/", this::handle);
		mHttp.start();
	}

	public static QkStandInServer start(int port)
	{
		try
		{
			return new QkStandInServer(port);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Stand-in server can't listen on 127.0.0.1:" + port, e);
		}
	}

	public void stop()
	{
		mHttp.stop(0);
	}

	public static void main(String[] args) throws InterruptedException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
		start(port);
		System.out.println("Stand-in game server on http://127.0.0.1:" + port + "/");
		Thread.currentThread().join();
	}

	private void loadQuestions() throws IOException
	{
		InputStream in = QkStandInServer.class.getResourceAsStream("/server/questions.tsv");
		if (in == null)
		{
			throw new IOException("resource /server/questions.tsv not found");
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = r.readLine()) != null)
			{
				String[] f = line.split("\t");
				if (line.startsWith("#") || f.length < 9)
				{
					continue;
				}
				Question q = new Question();
				q.id = Long.parseLong(f[0]);
				q.catId = Integer.parseInt(f[1]);
				q.catName = f[2];
				q.color = f[3];
				q.text = f[4];
				q.correct = f[5];
				q.wrong = new String[]{f[6], f[7], f[8]};
				mQuestions.add(q);
			}
		}
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			if (path.equals("web/quiz_card.png"))
			{
				send(ex, "image/png", cardImage(), null);
				return;
			}
			Map<String, String> p = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
			{
				parseMultipart(body, type, p);
			}
			else
			{
				parseForm(new String(body, StandardCharsets.UTF_8), p);
			}
			String[] cookie = new String[1];
			Object reply;
			synchronized (this)
			{
				Player me = mSessions.get(cookieValue(ex.getRequestHeaders().getFirst("Cookie")));
				if (me != null)
				{
					me.lastSeen = System.currentTimeMillis();
				}
				reply = route(path, p, me, cookie, ex.getRequestHeaders().getFirst("Host"));
			}
			send(ex, "application/json; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8), cookie[0]);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			send(ex, "application/json; charset=utf-8",
					json(error("Error", "The server could not handle this request.")).getBytes(StandardCharsets.UTF_8), null);
		}
	}

	private static void send(HttpExchange ex, String type, byte[] bytes, String cookie) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		if (cookie != null)
		{
			ex.getResponseHeaders().add("Set-Cookie", "auth=" + cookie + "; Path=/");
		}
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(bytes);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
		{
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void parseForm(String s, Map<String, String> into)
	{
		if (s == null || s.isEmpty())
		{
			return;
		}
		for (String pair : s.split("&"))
		{
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try
			{
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
			catch (IOException | IllegalArgumentException ignored)
			{
				into.put(k, v);
			}
		}
	}

	/** Text parts go into the map by name; a file part (image_data) is kept as a marker of its size. */
	private static void parseMultipart(byte[] body, String type, Map<String, String> into)
	{
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!bm.find())
		{
			return;
		}
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + Pattern.quote(bm.group(1))))
		{
			int sep = part.indexOf("\r\n\r\n");
			if (sep < 0)
			{
				continue;
			}
			Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, sep));
			if (!nm.find())
			{
				continue;
			}
			String value = part.substring(sep + 4);
			if (value.endsWith("\r\n"))
			{
				value = value.substring(0, value.length() - 2);
			}
			boolean file = part.substring(0, sep).contains("filename=");
			into.put(nm.group(1), file ? "bytes:" + value.length()
					: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	private static String cookieValue(String header)
	{
		if (header != null)
		{
			for (String c : header.split(";"))
			{
				String t = c.trim();
				if (t.startsWith("auth="))
				{
					return t.substring(5);
				}
			}
		}
		return null;
	}

	private byte[] cardImage() throws IOException
	{
		BufferedImage img = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
		{
			for (int y = 0; y < 40; y++)
			{
				img.setRGB(x, y, y < 8 ? 0xFFFFFF : 0x2E86C1);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ routing

	private Object route(String path, Map<String, String> p, Player me, String[] cookie, String host)
	{
		if (host != null)
		{
			mHost = host;
		}
		switch (path)
		{
			case "users/create":
				return createUser(p, cookie);
			case "users/login":
				return login(p, cookie);
			case "users/login_facebook_user":
				return loginBy(findBy(p.get("facebook_id"), true), "FACEBOOK_FIRST_LOGIN", cookie);
			case "users/login_vk_user":
				return loginBy(findBy(p.get("vk_id"), false), "vk_first_login", cookie);
			case "users/current_user_games_f":
				if (me == null)
				{
					return obj("access", false);
				}
				if (p.get("device_token") != null)
				{
					me.deviceToken = p.get("device_token");
				}
				return state(me);
			case "users/forgot_pwd":
				return forgotPassword(p.get("email"));
			case "users/request_pin_email":
				return error("E-mail", "This stand-in server sends no e-mail, so it can't send a PIN.");
			case "users/enterprise_settings":
				return obj("name", "Stand-in", "logo", "", "token", "", "max_tagline_length", 40, "color_scheme", 0);
			case "web/categories":
				return categories();
			default:
				break;
		}
		if (me == null)
		{
			return error("Not logged in", "Please log in again.");
		}
		if (path.startsWith("users/current_user_games_"))
		{
			return state(me);
		}
		switch (path)
		{
			case "games_f":
			case "games_m":
				return loadGame(me, p.get("gids"));
			case "games/short_games":
				return shortGames(me, p.get("gids"));
			case "games/create_game":
				return createGame(me, p.get("opponent_id"), p.get("mode"));
			case "games/start_random_game":
				return randomGame(me, p.get("mode"));
			case "games/start_bot_game":
				return botGame(me);
			case "games/upload_round_answers":
				return uploadRound(me, p);
			case "games/give_up":
				return giveUp(me, p.get("game_id"));
			case "games/accept":
				return accept(me, p.get("game_id"), "1".equals(p.get("accept")));
			case "games/send_message":
				return sendMessage(me, p.get("game_id"), p.get("text"));
			case "users/update_user":
				return updateUser(me, p);
			case "users/update_avatar":
				if (p.get("avatar_code") == null || !p.get("avatar_code").matches("\\d{1,20}"))
				{
					return error("Avatar", "That avatar can't be used.");
				}
				me.avatar = p.get("avatar_code");
				return obj("t", true);
			case "users/add_device_token_android":
				me.deviceToken = p.get("device_token");
				return obj("t", true);
			case "users/remove_facebook_connection":
				me.facebookId = null;
				return obj("t", true);
			case "users/remove_vk_connection":
				me.vkId = null;
				return obj("t", true);
			case "users/add_friend":
				return addFriend(me, player(p.get("friend_id")));
			case "users/remove_friend":
				me.friends.remove(parseLong(p.get("friend_id")));
				return obj("t", true);
			case "users/add_blocked":
			{
				Player other = player(p.get("blocked_id"));
				if (other == null || other == me)
				{
					return error("Block", "There is no such player.");
				}
				me.blocked.add(other.id);
				me.friends.remove(other.id);
				return obj("t", true);
			}
			case "users/remove_blocked":
				me.blocked.remove(parseLong(p.get("blocked_id")));
				return obj("t", true);
			case "users/find_user":
				return findUser(me, p.get("opponent_name"));
			case "users/find_suggested_opponents":
				return suggestedOpponents(me);
			case "users/find_users_facebook":
				return facebookFriends(me, p.get("fids"));
			case "users/find_users_vk":
				// VK's friend lists can't be asked from here: no VK friends are known.
				return obj("friends", new ArrayList<>());
			case "users/top_list_rating":
				return topList(false);
			case "users/top_list_rating_lifelines":
				return topList(true);
			case "users/top_list_writers":
				return writersTopList();
			case "users/promo_code":
				return error("Promo code", "That code is not valid.");
			case "users/add_coins_android":
				return withT(error("Purchase", "This stand-in server can't verify store purchases, so no coins were added."),
						"coins", coins(me));
			case "users/give_premium":
				return withT(error("Premium", "This stand-in server can't verify store purchases, so no premium was given."));
			case "users/can_give_premium":
				return withT(error("Premium", "Premium can't be given through this stand-in server."));
			case "tv/create_tv_user":
				me.tvToken = token().substring(0, 8);
				return state(me);
			case "stats/my_stats":
				return myStats(me);
			case "stats/my_game_stats":
				return myGameStats(me);
			case "quizzes/":
				return quizReply(me, p.get("quiz_id"));
			case "quizzes/my_answers":
				return quizAnswers(me, p);
			case "quizzes/global_toplist":
				return quizTopList(me, p.get("quiz_id"), null);
			case "quizzes/friends_toplist":
				return quizTopList(me, p.get("quiz_id"), p.get("fids"));
			case "quizzes/yearly_friends_toplist":
				return yearlyTopList(me, p.get("year"), p.get("fids"));
			case "web/write_question":
				return writeQuestion(me, p);
			case "web/report_question":
				return reportQuestion(me, p);
			case "crowdquestions/complaint_types":
				return obj("complaint_types", obj("1", "Wrong answer", "2", "Spelling", "3", "Wrong category",
						"4", "Inappropriate"));
			case "crowdquestions/questions":
				return questionsToRate(me);
			case "crowdquestions/vote":
				return vote(me, p);
			case "crowdquestions/my_declined_questions":
				return myWritten(me, "declined", p.get("page"));
			case "crowdquestions/my_unrated_questions":
				return myWritten(me, "unrated", p.get("page"));
			case "crowdquestions/my_crowd_approved_questions":
				return myWritten(me, "crowd", p.get("page"));
			case "crowdquestions/my_editor_approved_questions":
				return myWritten(me, "editor", p.get("page"));
			case "crowdquestions/cancel_submitted_question":
				return cancelWritten(me, p.get("q_id"));
			default:
				return error("Error", "Unknown request: " + path);
		}
	}

	// ------------------------------------------------------------------ replies

	private static Map<String, Object> error(String title, String message)
	{
		return obj("popup_title", title, "popup_mess", message, "skip", true);
	}

	private static Map<String, Object> popup(String title, String message)
	{
		return obj("popup_title", title, "popup_mess", message);
	}

	/** A refusal that callers reading "t" see as such: the popup is shown, then onApiSuccess reads t=false. */
	private static Map<String, Object> withT(Map<String, Object> err, Object... more)
	{
		err.remove("skip");
		err.put("t", false);
		for (int i = 0; i < more.length; i += 2)
		{
			err.put((String) more[i], more[i + 1]);
		}
		return err;
	}

	private Map<String, Object> userJson(Player u)
	{
		Map<String, Object> o = obj("user_id", u.id, "name", u.name, "avatar_code", u.avatar, "tagline", u.tagline,
				"feo", false, "fulmium", false, "qc", false, "board_game_player", false, "show_gift", false);
		putIf(o, "gender", u.gender);
		putIf(o, "facebook_id", u.facebookId);
		putIf(o, "vk_id", u.vkId);
		return o;
	}

	private static void putIf(Map<String, Object> o, String k, Object v)
	{
		if (v != null)
		{
			o.put(k, v);
		}
	}

	private Map<String, Object> coins(Player u)
	{
		// The starting balance less the lifelines bought; purchases can't be verified here, and none are generated.
		long n = STARTING_COINS;
		for (Game g : mGames.values())
		{
			if (g.mode == 1 && (g.a == u || g.b == u))
			{
				n -= lifelinesLeft(g.lifelines[side(g, u)])[4];
			}
		}
		return obj("n_coins", n, "n_coins_to_generate", 0, "next_coin_generation", 0.0);
	}

	/** The free lifelines a player's recorded ones leave in a game ([0..3]), and what the others cost ([4]). */
	private static int[] lifelinesLeft(String recorded)
	{
		int[] left = Arrays.copyOf(FREE_LIFELINES, 5);
		for (Object q : asList(parseJson(recorded)))
		{
			for (Object l : asList(q))
			{
				int t = ((Number) ((Map<?, ?>) l).get("type")).intValue(), i = left[t] > 0 ? t : left[0] > 0 ? 0 : 4;
				left[i] -= i == 4 ? LIFELINE_COINS[t] : 1;
			}
		}
		left[4] = -left[4];
		return left;
	}

	private static List<Object> lifelinesLeftJson(String recorded)
	{
		List<Object> l = new ArrayList<>();
		for (int i = 0; i < 4; i++)
		{
			l.add(lifelinesLeft(recorded)[i]);
		}
		return l;
	}

	/** The lifeline types used per question, if each question has at most one of types 1..3, else null. */
	private static List<Object> lifelineTypes(Object recorded)
	{
		List<Object> types = new ArrayList<>();
		for (Object q : asList(recorded))
		{
			List<Object> l = asList(q);
			Object t = l.isEmpty() ? 0L : l.get(0) instanceof Map ? ((Map<?, ?>) l.get(0)).get("type") : null;
			if (!(q instanceof List) || l.size() > 1 || !(t instanceof Long) || (Long) t < (l.isEmpty() ? 0 : 1) || (Long) t > 3)
			{
				return null;
			}
			types.add(t);
		}
		return types;
	}

	private static Map<String, Object> bundle(int coins)
	{
		return obj("coins", coins, "coins_str", coins + " coins");
	}

	private static Map<String, Object> settings()
	{
		return obj("feos", 0.0, "max_free_games", 10, "give_up_point_loss", GIVE_UP_POINT_LOSS, "ppf", 0.0,
				"splash_freq", 0.0, "ad_provider", "", "ad_frequency_for_lifelines", 0.0, "refresh_frequency", 2000,
				"refresh_table_freq", 600000, "override", obj(), "lifelines_enabled", true, "lifelines", obj(
						"1", obj("name", "50/50", "description", "Removes two wrong answers.", "coins", LIFELINE_COINS[1], "button", "Use"),
						"2", obj("name", "Statistics", "description", "Shows how others answered.", "coins", LIFELINE_COINS[2], "button", "Use"),
						"3", obj("name", "Guard", "description", "Gives you a second try.", "coins", LIFELINE_COINS[3], "button", "Use")),
				"coin_bundles", obj("coins_bundle_1", bundle(20), "coins_bundle_2", bundle(50), "coins_bundle_3", bundle(120),
						"coins_bundle_4", bundle(300), "coins_bundle_5", bundle(800)),
				"free_coin_generation_time", 0.0, "n_free_coins_per_generation", 0, "n_starting_coins", STARTING_COINS,
				"n_image_question_retries", 1, "fba_enabled", false, "cqm_enabled", true, "wiq_enabled", true,
				"promo_code_enabled", true, "review_popup_enabled", false, "feo", false, "fulmium", false);
	}

	private Map<String, Object> state(Player me)
	{
		Map<String, Object> user = userJson(me);
		putIf(user, "email", me.email);
		putIf(user, "tt2", me.tvToken);
		user.put("coins", coins(me));
		List<Object> games = new ArrayList<>();
		for (Game g : mGames.values())
		{
			if (visibleTo(g, me))
			{
				games.add(gameJson(g, me, false));
			}
		}
		user.put("games", games);
		user.put("quizzes", list(quizJson(me, currentQuizId())));
		user.put("friends", users(me.friends));
		user.put("blocked", users(me.blocked));
		return obj("logged_in", true, "access", true, "show_fb_popup", false, "user", user, "settings", settings());
	}

	private List<Object> users(Set<Long> ids)
	{
		List<Object> l = new ArrayList<>();
		for (Long id : ids)
		{
			if (mPlayers.containsKey(id))
			{
				l.add(userJson(mPlayers.get(id)));
			}
		}
		return l;
	}

	// ------------------------------------------------------------------ users

	private Object createUser(Map<String, String> p, String[] cookie)
	{
		String name = p.get("name") == null ? "" : p.get("name").trim();
		if (name.isEmpty() || name.length() > 20)
		{
			return error("Username", "Choose a name of 1 to 20 characters.");
		}
		if (byName(name) != null)
		{
			return error("Username taken", "The name " + name + " is already taken. Please choose another one.");
		}
		String email = emptyToNull(p.get("email"));
		if (email != null && byEmail(email) != null)
		{
			return error("E-mail taken", "There is already an account with that e-mail address.");
		}
		if (findBy(p.get("facebook_id"), true) != null || findBy(p.get("vk_id"), false) != null)
		{
			return error("Account exists", "There is already an account connected to that login.");
		}
		if (p.get("pwd") == null || p.get("pwd").isEmpty())
		{
			return error("Password", "A password is needed.");
		}
		Player u = new Player();
		u.id = mNextUserId++;
		u.name = name;
		u.pwd = p.get("pwd");
		u.email = email;
		u.facebookId = emptyToNull(p.get("facebook_id"));
		u.vkId = emptyToNull(p.get("vk_id"));
		u.lastSeen = System.currentTimeMillis();
		mPlayers.put(u.id, u);
		return session(u, cookie);
	}

	private Object login(Map<String, String> p, String[] cookie)
	{
		Player u = p.get("name") != null ? byName(p.get("name").trim()) : byEmail(p.get("email"));
		if (u == null || u.pwd == null || !u.pwd.equals(p.get("pwd")))
		{
			return error("Wrong login", "The username or the password is wrong.");
		}
		return session(u, cookie);
	}

	private Object loginBy(Player u, String firstLoginKey, String[] cookie)
	{
		// The social access token can't be checked with Facebook or VK from here; the id alone finds the account.
		return u == null ? obj(firstLoginKey, true) : session(u, cookie);
	}

	private Object session(Player u, String[] cookie)
	{
		cookie[0] = token();
		mSessions.put(cookie[0], u);
		u.lastSeen = System.currentTimeMillis();
		return state(u);
	}

	private String token()
	{
		byte[] b = new byte[20];
		mRandom.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
		{
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private Object forgotPassword(String email)
	{
		if (email == null || byEmail(email) == null)
		{
			return error("Forgot password", "There is no account with that e-mail address.");
		}
		return popup("Forgot password", "This stand-in server sends no e-mail, so no new password was sent.");
	}

	private Object updateUser(Player me, Map<String, String> p)
	{
		String name = p.get("name") == null ? null : p.get("name").trim();
		if (name != null && (name.isEmpty() || name.length() > 20))
		{
			return error("Username", "Choose a name of 1 to 20 characters.");
		}
		if (name != null && byName(name) != null && byName(name) != me)
		{
			return error("Username taken", "The name " + name + " is already taken. Please choose another one.");
		}
		String email = emptyToNull(p.get("email"));
		if (email != null && byEmail(email) != null && byEmail(email) != me)
		{
			return error("E-mail taken", "There is already an account with that e-mail address.");
		}
		Player fb = findBy(p.get("facebook_id"), true), vk = findBy(p.get("vk_id"), false);
		if ((fb != null && fb != me) || (vk != null && vk != me))
		{
			return error("Account exists", "Another account is already connected to that login.");
		}
		if (name != null)
		{
			me.name = name;
		}
		if (email != null)
		{
			me.email = email;
		}
		if (p.get("pwd") != null && !p.get("pwd").isEmpty())
		{
			me.pwd = p.get("pwd");
		}
		if (emptyToNull(p.get("facebook_id")) != null)
		{
			me.facebookId = p.get("facebook_id");
		}
		if (emptyToNull(p.get("vk_id")) != null)
		{
			me.vkId = p.get("vk_id");
		}
		if (p.get("tagline") != null)
		{
			me.tagline = p.get("tagline");
		}
		return state(me);
	}

	private Object addFriend(Player me, Player other)
	{
		if (other == null || other == me)
		{
			return error("Friend", "There is no such player.");
		}
		me.friends.add(other.id);
		me.blocked.remove(other.id);
		return popup("New friend", other.name + " is now your friend.");
	}

	private Object findUser(Player me, String name)
	{
		Player u = name == null ? null : byName(name.trim());
		if (u == null || u == me || u.blocked.contains(me.id))
		{
			return obj();
		}
		return obj("u", userJson(u));
	}

	private Object suggestedOpponents(Player me)
	{
		List<Player> all = new ArrayList<>(mPlayers.values());
		all.sort((x, y) -> Long.compare(y.lastSeen, x.lastSeen));
		List<Object> l = new ArrayList<>();
		for (Player u : all)
		{
			if (u != me && !blocks(me, u) && l.size() < 10)
			{
				l.add(userJson(u));
			}
		}
		return obj("opponents", l);
	}

	private Object facebookFriends(Player me, String fids)
	{
		Set<String> ids = new HashSet<>();
		for (Object o : asList(parseJson(fids)))
		{
			ids.add(String.valueOf(o));
		}
		List<Object> l = new ArrayList<>();
		for (Player u : mPlayers.values())
		{
			if (u != me && u.facebookId != null && ids.contains(u.facebookId))
			{
				l.add(userJson(u));
			}
		}
		return obj("friends", l);
	}

	private Player byName(String name)
	{
		for (Player u : mPlayers.values())
		{
			if (u.name.equalsIgnoreCase(name))
			{
				return u;
			}
		}
		return null;
	}

	private Player byEmail(String email)
	{
		for (Player u : mPlayers.values())
		{
			if (email != null && email.equalsIgnoreCase(u.email))
			{
				return u;
			}
		}
		return null;
	}

	private Player findBy(String id, boolean facebook)
	{
		if (emptyToNull(id) == null)
		{
			return null;
		}
		for (Player u : mPlayers.values())
		{
			if (id.equals(facebook ? u.facebookId : u.vkId))
			{
				return u;
			}
		}
		return null;
	}

	private Player player(String id)
	{
		return mPlayers.get(parseLong(id));
	}

	private static boolean blocks(Player x, Player y)
	{
		return x.blocked.contains(y.id) || y.blocked.contains(x.id);
	}

	// ------------------------------------------------------------------ games

	private int side(Game g, Player me)
	{
		return g.a == me ? 0 : 1;
	}

	private int rounds(Game g, int side)
	{
		return g.answers.get(side).size() / N_QUESTIONS;
	}

	/** Round r is chosen by the starter when r is even, by the opponent when odd. */
	private static int chooser(int round)
	{
		return round % 2;
	}

	/** The side whose move it is, or -1 when the game is over. */
	private int turn(Game g)
	{
		int ra = rounds(g, 0), rb = rounds(g, 1);
		if (isOver(g))
		{
			return -1;
		}
		return ra < rb ? 0 : rb < ra ? 1 : chooser(ra);
	}

	private boolean isOver(Game g)
	{
		return g.declined || g.gaveUp != null || (rounds(g, 0) == N_ROUNDS && rounds(g, 1) == N_ROUNDS);
	}

	/** A named invitation is shown to the invited player once the starter has played the first round. */
	private boolean visibleTo(Game g, Player me)
	{
		if (g.a == me)
		{
			return true;
		}
		return g.b == me && !(g.declined && !g.accepted) && (g.accepted || g.random || rounds(g, 0) > 0);
	}

	private int correct(List<Integer> answers)
	{
		int n = 0;
		for (int x : answers)
		{
			if (x == 0)
			{
				n++;
			}
		}
		return n;
	}

	/** Rating change of one side in a finished game against a human or the bot. */
	private int bonus(Game g, int side)
	{
		if (!isOver(g) || g.declined || (g.b == null && !g.bot))
		{
			return 0;
		}
		if (g.gaveUp != null)
		{
			return side(g, g.gaveUp) == side ? -GIVE_UP_POINT_LOSS : GIVE_UP_POINT_LOSS;
		}
		int mine = correct(g.answers.get(side)), theirs = correct(g.answers.get(1 - side));
		return mine > theirs ? 20 : mine == theirs ? 5 : -10;
	}

	private int stateCode(Game g)
	{
		if (g.declined)
		{
			return -1;
		}
		if (g.gaveUp != null)
		{
			return 5;
		}
		if (isOver(g))
		{
			return 2;
		}
		// Invited (0) once the starter has played the first round: INVITE for the invited, WAITING_ACCEPT for the starter.
		return !g.random && !g.bot && !g.accepted && rounds(g, 0) > 0 ? 0 : 1;
	}

	private Map<String, Object> gameJson(Game g, Player me, boolean full)
	{
		int side = side(g, me);
		Player other = side == 0 ? g.b : g.a;
		Object opponent = g.bot ? obj("user_id", -2, "name", "Bot", "avatar_code", "0499999999")
				: other == null ? obj("user_id", -1, "name", "Random opponent", "avatar_code", DEFAULT_AVATAR)
				: userJson(other);
		List<Object> messages = new ArrayList<>();
		for (Message m : g.messages)
		{
			messages.add(messageJson(m));
		}
		Map<String, Object> o = obj("game_id", g.id, "state", stateCode(g), "your_turn", turn(g) == side,
				"opponent", opponent, "your_answers", g.answers.get(side), "opponent_answers", g.answers.get(1 - side),
				"cat_choices", g.cats, "messages", messages, "your_question_types", g.types.get(side),
				"opponent_question_types", g.types.get(1 - side), "rating_bonus", bonus(g, side),
				"elapsed_min", (System.currentTimeMillis() - g.lastMove) / 60000, "mode", g.mode,
				"you_gave_up", g.gaveUp == me, "is_image_question_disabled", false);
		if (g.mode == 1)
		{
			o.put("your_lifelines", parseJson(g.lifelines[side]));
			o.put("opponent_lifelines", parseJson(g.lifelines[1 - side]));
			o.put("your_lifelines_left", lifelinesLeftJson(g.lifelines[side]));
			o.put("opponent_lifelines_left", lifelinesLeftJson(g.lifelines[1 - side]));
		}
		if (full)
		{
			List<Object> qs = new ArrayList<>();
			for (Question q : g.questions)
			{
				qs.add(questionJson(q));
			}
			o.put("questions", qs);
		}
		return o;
	}

	private Map<String, Object> questionJson(Question q)
	{
		int[] pc = answerPercents(q.id);
		return obj("q_id", q.id, "question", q.text, "cat_name", q.catName, "cat_id", q.catId, "timestamp",
				String.valueOf(q.id), "correct", q.correct, "wrong1", q.wrong[0], "wrong2", q.wrong[1], "wrong3",
				q.wrong[2], "answer_time", 20.0, "category", obj("cat_id", q.catId, "name", q.catName, "color", q.color),
				"stats", obj("correct_answer_percent", pc[0], "wrong1_answer_percent", pc[1], "wrong2_answer_percent",
						pc[2], "wrong3_answer_percent", pc[3]));
	}

	/** How players of this server's games answered a question, in percent per alternative. */
	private int[] answerPercents(long questionId)
	{
		int[] n = new int[4];
		int total = 0;
		for (Game g : mGames.values())
		{
			for (int i = 0; i < g.questions.length; i++)
			{
				if (g.questions[i].id != questionId)
				{
					continue;
				}
				for (int side = 0; side < 2; side++)
				{
					Integer a = answerTo(g, side, i);
					if (a != null && a < 4)
					{
						n[a]++;
						total++;
					}
				}
			}
		}
		int[] pc = new int[4];
		for (int i = 0; i < 4; i++)
		{
			pc[i] = total == 0 ? 0 : Math.round(100f * n[i] / total);
		}
		return pc;
	}

	/** The answer one side gave to question index i of a game (index = round*9 + set*3 + q), or null. */
	private Integer answerTo(Game g, int side, int i)
	{
		int round = i / (N_CAT_ALT * N_QUESTIONS), set = (i / N_QUESTIONS) % N_CAT_ALT, q = i % N_QUESTIONS;
		List<Integer> ans = g.answers.get(side);
		if (round >= g.cats.size() || g.cats.get(round) != set || ans.size() <= round * N_QUESTIONS + q)
		{
			return null;
		}
		return ans.get(round * N_QUESTIONS + q);
	}

	private static Map<String, Object> messageJson(Message m)
	{
		return obj("id", String.valueOf(m.id), "text", m.text, "to", m.to, "from", m.from, "created_at", m.created);
	}

	private Game newGame(Player a, Player b, int mode)
	{
		Game g = new Game();
		g.id = mNextGameId++;
		g.a = a;
		g.b = b;
		g.mode = mode == 1 ? 1 : 0;
		g.questions = drawQuestions();
		g.lastMove = System.currentTimeMillis();
		mGames.put(g.id, g);
		return g;
	}

	/** 6 rounds of 3 categories with 3 questions each; no question twice in a game while the file has enough. */
	private Question[] drawQuestions()
	{
		Map<Integer, List<Question>> byCat = new LinkedHashMap<>();
		for (Question q : mQuestions)
		{
			byCat.computeIfAbsent(q.catId, k -> new ArrayList<>()).add(q);
		}
		for (List<Question> l : byCat.values())
		{
			Collections.shuffle(l, mRandom);
		}
		Question[] out = new Question[N_ROUNDS * N_CAT_ALT * N_QUESTIONS];
		for (int r = 0; r < N_ROUNDS; r++)
		{
			List<Integer> cats = new ArrayList<>();
			for (Map.Entry<Integer, List<Question>> e : byCat.entrySet())
			{
				if (e.getValue().size() >= N_QUESTIONS)
				{
					cats.add(e.getKey());
				}
			}
			if (cats.size() < N_CAT_ALT)
			{
				return drawQuestionsWithRepeats();
			}
			Collections.shuffle(cats, mRandom);
			for (int s = 0; s < N_CAT_ALT; s++)
			{
				List<Question> l = byCat.get(cats.get(s));
				for (int q = 0; q < N_QUESTIONS; q++)
				{
					out[r * N_CAT_ALT * N_QUESTIONS + s * N_QUESTIONS + q] = l.remove(l.size() - 1);
				}
			}
		}
		return out;
	}

	private Question[] drawQuestionsWithRepeats()
	{
		Question[] out = new Question[N_ROUNDS * N_CAT_ALT * N_QUESTIONS];
		for (int i = 0; i < out.length; i++)
		{
			out[i] = mQuestions.get(mRandom.nextInt(mQuestions.size()));
		}
		return out;
	}

	private Map<String, Object> gameReply(Game g, Player me)
	{
		return obj("game", gameJson(g, me, true), "coins", coins(me));
	}

	private Game myGame(Player me, String id)
	{
		Game g = mGames.get(parseLong(id));
		return g != null && visibleTo(g, me) ? g : null;
	}

	private Object loadGame(Player me, String gids)
	{
		List<Object> ids = asList(parseJson(gids));
		Game g = myGame(me, ids.isEmpty() ? gids : String.valueOf(ids.get(0)));
		return g == null ? error("Game", "That game doesn't exist.") : obj("game", gameJson(g, me, true));
	}

	private Object shortGames(Player me, String gids)
	{
		List<Object> games = new ArrayList<>();
		for (Object id : asList(parseJson(gids)))
		{
			Game g = myGame(me, String.valueOf(id));
			if (g != null)
			{
				games.add(gameJson(g, me, false));
			}
		}
		return obj("games", games, "coins", coins(me));
	}

	private Object createGame(Player me, String opponentId, String mode)
	{
		Player other = player(opponentId);
		if (other == null || other == me)
		{
			return error("New game", "There is no such player.");
		}
		if (blocks(me, other))
		{
			return error("New game", "You can't start a game with " + other.name + ".");
		}
		Game g = newGame(me, other, parseInt(mode));
		Map<String, Object> reply = gameReply(g, me);
		reply.put("connect_inactive_user", System.currentTimeMillis() - other.lastSeen > 7L * 24 * 3600 * 1000);
		return reply;
	}

	/** Joins the oldest random game that waits for an opponent, or opens one that waits with the random placeholder. */
	private Object randomGame(Player me, String mode)
	{
		int m = parseInt(mode) == 1 ? 1 : 0;
		for (Game g : mGames.values())
		{
			if (g.random && g.b == null && g.a != me && g.mode == m && !isOver(g) && !blocks(me, g.a))
			{
				g.b = me;
				g.accepted = true;
				g.lastMove = System.currentTimeMillis();
				return gameReply(g, me);
			}
		}
		Game g = newGame(me, null, m);
		g.random = true;
		return gameReply(g, me);
	}

	private Object botGame(Player me)
	{
		Game g = newGame(me, null, 0);
		g.bot = true;
		g.accepted = true;
		return gameReply(g, me);
	}

	/** The bot chooses a category when it must and answers right about 60% of the time. */
	private void botMoves(Game g)
	{
		while (g.bot && turn(g) == 1)
		{
			int r = rounds(g, 1);
			if (r == g.cats.size())
			{
				g.cats.add(mRandom.nextInt(N_CAT_ALT));
			}
			for (int q = 0; q < N_QUESTIONS; q++)
			{
				g.answers.get(1).add(mRandom.nextInt(10) < 6 ? 0 : 1 + mRandom.nextInt(3));
				g.types.get(1).add(0);
			}
		}
	}

	private Object uploadRound(Player me, Map<String, String> p)
	{
		Game g = myGame(me, p.get("game_id"));
		if (g == null)
		{
			return error("Game", "That game doesn't exist.");
		}
		int side = side(g, me);
		if (turn(g) != side)
		{
			return error("Game", isOver(g) ? "This game is over." : "It's not your turn.");
		}
		List<Integer> old = g.answers.get(side), sent = new ArrayList<>();
		for (Object o : asList(parseJson(p.get("answers"))))
		{
			int a = ((Number) o).intValue();
			if (a < 0 || (a > 3 && a != 8 && a != 9))
			{
				return error("Game", "Those answers can't be read.");
			}
			sent.add(a);
		}
		if (sent.size() <= old.size() || sent.size() % N_QUESTIONS != 0 || sent.size() > N_ROUNDS * N_QUESTIONS
				|| !sent.subList(0, old.size()).equals(old))
		{
			return error("Game", "Those answers don't fit this game.");
		}
		List<Integer> cats = new ArrayList<>(g.cats);
		int otherRounds = rounds(g, 1 - side);
		for (int r = old.size() / N_QUESTIONS; r < sent.size() / N_QUESTIONS; r++)
		{
			boolean myMove = r < otherRounds || (r == otherRounds && chooser(r) == side);
			if (!myMove || r > cats.size())
			{
				return error("Game", "It's not your turn.");
			}
			if (r == cats.size())
			{
				int c = parseInt(p.get("cat_choice"));
				if (p.get("cat_choice") == null || c < 0 || c >= N_CAT_ALT)
				{
					return error("Game", "No category was chosen.");
				}
				cats.add(c);
			}
		}
		// Lifelines: one per question at most, none on unplayed ones, earlier ones unchanged, the bought ones paid for.
		if (g.mode == 1)
		{
			String lifelines = p.getOrDefault("lifelines", "[]");
			List<Object> now = lifelineTypes(parseJson(lifelines)), had = lifelineTypes(parseJson(g.lifelines[side]));
			boolean fits = now != null;
			for (int i = 0; fits && i < Math.max(now.size(), old.size()); i++)
			{
				Object t = i < now.size() ? now.get(i) : 0L;
				fits = i < old.size() ? t.equals(i < had.size() ? had.get(i) : 0L) : i < sent.size() || t.equals(0L);
			}
			if (!fits)
			{
				return error("Game", "Those lifelines don't fit this game.");
			}
			if (((Number) coins(me).get("n_coins")).longValue() < lifelinesLeft(lifelines)[4] - lifelinesLeft(g.lifelines[side])[4])
			{
				return error("Coins", "You don't have enough coins for those lifelines.");
			}
			g.lifelines[side] = lifelines;
		}
		g.cats.clear();
		g.cats.addAll(cats);
		old.clear();
		old.addAll(sent);
		List<Integer> types = g.types.get(side);
		types.clear();
		for (Object o : asList(parseJson(p.get("question_types"))))
		{
			types.add(((Number) o).intValue());
		}
		if (side == 1)
		{
			g.accepted = true;
		}
		g.lastMove = System.currentTimeMillis();
		botMoves(g);
		return gameReply(g, me);
	}

	private Object giveUp(Player me, String id)
	{
		Game g = myGame(me, id);
		if (g == null || isOver(g))
		{
			return error("Give up", g == null ? "That game doesn't exist." : "This game is already over.");
		}
		g.gaveUp = me;
		g.lastMove = System.currentTimeMillis();
		Map<String, Object> reply = gameReply(g, me);
		reply.put("popup", obj("popup_title", "You gave up",
				"popup_mess", g.b == null && !g.bot ? "The game is over." : "You lost " + GIVE_UP_POINT_LOSS + " points."));
		return reply;
	}

	private Object accept(Player me, String id, boolean yes)
	{
		Game g = myGame(me, id);
		if (g == null || g.b != me || g.accepted || isOver(g))
		{
			return error("Invitation", "There is no such invitation.");
		}
		if (yes)
		{
			g.accepted = true;
		}
		else
		{
			g.declined = true;
		}
		g.lastMove = System.currentTimeMillis();
		return obj("t", true);
	}

	private Object sendMessage(Player me, String id, String text)
	{
		Game g = myGame(me, id);
		if (g == null || (g.b == null && !g.bot) || text == null || text.trim().isEmpty())
		{
			return error("Message", g == null ? "That game doesn't exist." : "The message can't be sent yet.");
		}
		Player other = side(g, me) == 0 ? g.b : g.a;
		if (other != null && blocks(me, other))
		{
			return error("Message", "The message can't be sent.");
		}
		Message m = new Message();
		m.id = mNextMessageId++;
		m.from = me.id;
		m.to = other == null ? -2 : other.id;
		m.text = text;
		m.created = format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
		g.messages.add(m);
		List<Object> l = new ArrayList<>();
		for (Message x : g.messages)
		{
			l.add(messageJson(x));
		}
		return obj("m", l);
	}

	// ------------------------------------------------------------------ stats and top lists

	/** A player's stats over the finished games of a mode (-1: of every mode). */
	private Map<String, Object> modeStats(Player me, int mode)
	{
		int played = 0, won = 0, lost = 0, tied = 0, perfect = 0, answered = 0, right = 0;
		Map<String, int[]> perCat = new LinkedHashMap<>();
		for (Game g : mGames.values())
		{
			if ((g.a != me && g.b != me) || (mode >= 0 && g.mode != mode) || !isOver(g) || g.declined || (g.b == null && !g.bot))
			{
				continue;
			}
			int side = side(g, me), b = bonus(g, side);
			played++;
			if (g.gaveUp != null)
			{
				if (b > 0)
				{
					won++;
				}
				else
				{
					lost++;
				}
			}
			else if (b == 20)
			{
				won++;
			}
			else if (b == 5)
			{
				tied++;
			}
			else
			{
				lost++;
			}
			if (correct(g.answers.get(side)) == N_ROUNDS * N_QUESTIONS)
			{
				perfect++;
			}
			for (int i = 0; i < g.questions.length; i++)
			{
				Integer a = answerTo(g, side, i);
				if (a != null)
				{
					answered++;
					right += a == 0 ? 1 : 0;
					int[] c = perCat.computeIfAbsent(g.questions[i].catName, k -> new int[2]);
					c[0]++;
					c[1] += a == 0 ? 1 : 0;
				}
			}
		}
		List<Object> catStats = new ArrayList<>();
		for (Map.Entry<String, int[]> e : perCat.entrySet())
		{
			catStats.add(obj("cat_name", e.getKey(), "percent", (double) e.getValue()[1] / e.getValue()[0]));
		}
		return obj("n_games_played", played, "n_games_won", won, "n_games_lost", lost, "n_games_tied", tied,
				"n_perfect_games", perfect, "n_questions_answered", answered, "n_questions_correct", right,
				"cat_stats", catStats);
	}

	private int rating(Player u, int mode)
	{
		int r = 0;
		for (Game g : mGames.values())
		{
			if ((g.a == u || g.b == u) && (mode < 0 || g.mode == mode))
			{
				r += bonus(g, side(g, u));
			}
		}
		return Math.max(0, r);
	}

	private Object myStats(Player me)
	{
		Map<String, Object> all = modeStats(me, 0), lifelines = modeStats(me, 1);
		Map<String, Object> o = new LinkedHashMap<>(modeStats(me, -1));
		int rank = 1, rating = rating(me, -1);
		for (Player u : mPlayers.values())
		{
			rank += u != me && rating(u, -1) > rating ? 1 : 0;
		}
		o.put("rank", rank);
		o.put("n_users", mPlayers.size());
		o.put("rating", rating(me, 0));
		o.put("rating_lifelines", rating(me, 1));
		o.put("n_approved_questions", approvedCount(me));
		o.put("n_submitted_questions", writtenBy(me).size());
		o.put("modes", obj("0", all, "1", lifelines));
		return o;
	}

	private Object myGameStats(Player me)
	{
		Map<Long, int[]> vs = new LinkedHashMap<>();
		for (Game g : mGames.values())
		{
			if ((g.a != me && g.b != me) || g.b == null || !isOver(g) || g.declined)
			{
				continue;
			}
			int side = side(g, me), b = bonus(g, side);
			int[] c = vs.computeIfAbsent((side == 0 ? g.b : g.a).id, k -> new int[3]);
			c[b > 5 ? 0 : b == 5 && g.gaveUp == null ? 2 : 1]++;
		}
		List<Object> l = new ArrayList<>();
		for (Map.Entry<Long, int[]> e : vs.entrySet())
		{
			Player u = mPlayers.get(e.getKey());
			l.add(obj("name", u.name, "avatar_code", u.avatar, "tagline", u.tagline, "n_games_won", e.getValue()[0],
					"n_games_lost", e.getValue()[1], "n_games_tied", e.getValue()[2]));
		}
		return obj("game_stats", l);
	}

	private Object topList(boolean lifelines)
	{
		List<Map<String, Object>> l = new ArrayList<>();
		String key = lifelines ? "rating_lifelines" : "rating";
		for (Player u : mPlayers.values())
		{
			l.add(obj("user_id", u.id, "name", u.name, "avatar_code", u.avatar, "tagline", u.tagline, key,
					rating(u, lifelines ? 1 : 0)));
		}
		l.sort((x, y) -> (Integer) y.get(key) - (Integer) x.get(key));
		return obj("users", new ArrayList<Object>(l.subList(0, Math.min(100, l.size()))));
	}

	private Object writersTopList()
	{
		List<Map<String, Object>> l = new ArrayList<>();
		for (Player u : mPlayers.values())
		{
			int n = approvedCount(u);
			if (n > 0)
			{
				l.add(obj("user_id", u.id, "name", u.name, "avatar_code", u.avatar, "tagline", u.tagline,
						"n_approved_questions", n));
			}
		}
		l.sort((x, y) -> (Integer) y.get("n_approved_questions") - (Integer) x.get("n_approved_questions"));
		return obj("users", new ArrayList<Object>(l));
	}

	// ------------------------------------------------------------------ monthly quiz

	/** A quiz per calendar month (UTC), its id yyyyMM, its 18 questions drawn from the question file by its id. */
	private static int currentQuizId()
	{
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
	}

	private static boolean validQuizId(int id)
	{
		return id / 100 >= 2000 && id % 100 >= 1 && id % 100 <= 12 && id <= currentQuizId();
	}

	private List<Question> quizQuestions(int quizId)
	{
		List<Question> l = new ArrayList<>(mQuestions);
		Collections.shuffle(l, new Random(quizId));
		while (l.size() < QUIZ_QUESTIONS)
		{
			l.addAll(new ArrayList<>(l));
		}
		return l.subList(0, QUIZ_QUESTIONS);
	}

	private long[] monthRange(int quizId)
	{
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(quizId / 100, quizId % 100 - 1, 1);
		long lower = c.getTimeInMillis();
		c.add(Calendar.MONTH, 1);
		return new long[]{lower, c.getTimeInMillis() - 1000};
	}

	private Map<Long, QuizEntry> entries(int quizId)
	{
		return mQuizEntries.computeIfAbsent(quizId, k -> new LinkedHashMap<>());
	}

	private int quizScore(QuizEntry e)
	{
		int n = 0;
		for (Object o : e.answers)
		{
			Object a = o instanceof Map ? ((Map<?, ?>) o).get("answer") : null;
			n += a instanceof Number && ((Number) a).intValue() == 0 ? 1 : 0;
		}
		return n;
	}

	/** Finished entries, best score first, earlier finish first on a tie. */
	private List<Map.Entry<Long, QuizEntry>> ranking(int quizId)
	{
		List<Map.Entry<Long, QuizEntry>> l = new ArrayList<>();
		for (Map.Entry<Long, QuizEntry> e : entries(quizId).entrySet())
		{
			if (e.getValue().finished > 0)
			{
				l.add(e);
			}
		}
		l.sort((x, y) -> quizScore(x.getValue()) != quizScore(y.getValue())
				? quizScore(y.getValue()) - quizScore(x.getValue())
				: Long.compare(x.getValue().finished, y.getValue().finished));
		return l;
	}

	private Map<String, Object> quizJson(Player me, int quizId)
	{
		long[] range = monthRange(quizId);
		List<Object> questions = new ArrayList<>();
		List<Question> qs = quizQuestions(quizId);
		for (int i = 0; i < qs.size(); i++)
		{
			Question q = qs.get(i);
			int[] n = new int[4];
			int total = 0;
			for (QuizEntry e : entries(quizId).values())
			{
				Object o = i < e.answers.size() ? e.answers.get(i) : null;
				Object a = o instanceof Map ? ((Map<?, ?>) o).get("answer") : null;
				if (a instanceof Number && ((Number) a).intValue() >= 0 && ((Number) a).intValue() < 4)
				{
					n[((Number) a).intValue()]++;
					total++;
				}
			}
			Map<String, Object> stats = new LinkedHashMap<>();
			String[] keys = {"correct_answer_percent", "wrong1_answer_percent", "wrong2_answer_percent",
					"wrong3_answer_percent"};
			for (int k = 0; k < 4; k++)
			{
				stats.put(keys[k], total == 0 ? 0 : Math.round(100f * n[k] / total));
			}
			questions.add(obj("id", quizId * 100L + i, "question", q.text, "correct", q.correct, "wrong1", q.wrong[0],
					"wrong2", q.wrong[1], "wrong3", q.wrong[2], "question_type", 0,
					"category", obj("name", q.catName, "color", q.color), "stats", stats));
		}
		Map<String, Object> o = obj("quiz_id", String.valueOf(quizId),
				"name", "Monthly quiz " + format("MMMM yyyy", range[0]), "n_players", entries(quizId).size(),
				"pub_daterange", obj("lower", iso(range[0]), "upper", iso(range[1])),
				"card_image", obj("url_ldpi", cardUrl(), "url_mdpi", cardUrl(), "url_hdpi", cardUrl(), "url_xhdpi", cardUrl()),
				"questions", questions);
		QuizEntry mine = entries(quizId).get(me.id);
		long rank = 0;
		List<Map.Entry<Long, QuizEntry>> ranking = ranking(quizId);
		for (int i = 0; i < ranking.size(); i++)
		{
			rank = ranking.get(i).getKey() == me.id ? i + 1 : rank;
		}
		o.put("your_ranking", rank);
		if (mine != null)
		{
			Map<String, Object> answers = obj("give_up", mine.giveUp, "answers", mine.answers);
			putIf(answers, "finish_date", mine.finished > 0 ? iso(mine.finished) : null);
			o.put("your_answers", answers);
		}
		return o;
	}

	private String mHost = "127.0.0.1:18765";

	private String cardUrl()
	{
		return "http://" + mHost + "/web/quiz_card.png";
	}

	private Object quizReply(Player me, String id)
	{
		int quizId = parseInt(id);
		return validQuizId(quizId) ? obj("quiz", quizJson(me, quizId)) : error("Monthly quiz", "There is no such quiz.");
	}

	private Object quizAnswers(Player me, Map<String, String> p)
	{
		int quizId = parseInt(p.get("quiz_id"));
		if (quizId != currentQuizId())
		{
			return error("Monthly quiz", "This quiz is closed.");
		}
		QuizEntry e = entries(quizId).computeIfAbsent(me.id, k -> new QuizEntry());
		if (e.finished > 0)
		{
			return error("Monthly quiz", "You have already played this quiz.");
		}
		List<Object> answers = asList(parseJson(p.get("answer_dicts")));
		if (answers.size() > QUIZ_QUESTIONS || answers.size() < e.answers.size())
		{
			return error("Monthly quiz", "Those answers don't fit this quiz.");
		}
		e.answers = answers;
		e.giveUp = "1".equals(p.get("give_up"));
		if (e.giveUp || answers.size() == QUIZ_QUESTIONS)
		{
			e.finished = System.currentTimeMillis();
		}
		return obj("quiz", quizJson(me, quizId));
	}

	private Set<Long> friendIds(Player me, String fids)
	{
		Set<String> fb = new HashSet<>();
		for (Object o : asList(parseJson(fids)))
		{
			fb.add(o instanceof Number ? String.valueOf(((Number) o).longValue()) : String.valueOf(o));
		}
		Set<Long> ids = new HashSet<>(me.friends);
		ids.add(me.id);
		for (Player u : mPlayers.values())
		{
			if (u.facebookId != null && fb.contains(u.facebookId))
			{
				ids.add(u.id);
			}
		}
		return ids;
	}

	private Object quizTopList(Player me, String id, String fids)
	{
		int quizId = parseInt(id);
		if (!validQuizId(quizId))
		{
			return error("Monthly quiz", "There is no such quiz.");
		}
		Set<Long> only = fids == null ? null : friendIds(me, fids);
		List<Object> l = new ArrayList<>();
		for (Map.Entry<Long, QuizEntry> e : ranking(quizId))
		{
			if (only == null || only.contains(e.getKey()))
			{
				l.add(obj("user", userJson(mPlayers.get(e.getKey())), "score", quizScore(e.getValue()),
						"finish_date", format("yyyy-MM-dd'T'HH:mm:ss", e.getValue().finished)));
			}
		}
		return obj("toplist", l);
	}

	private Object yearlyTopList(Player me, String year, String fids)
	{
		int y = parseInt(year);
		Map<Long, Integer> sum = new LinkedHashMap<>();
		for (long id : friendIds(me, fids))
		{
			for (int m = 1; m <= 12; m++)
			{
				QuizEntry e = entries(y * 100 + m).get(id);
				if (e != null && e.finished > 0)
				{
					sum.merge(id, quizScore(e), Integer::sum);
				}
			}
		}
		List<Map.Entry<Long, Integer>> sorted = new ArrayList<>(sum.entrySet());
		sorted.sort((a, b) -> b.getValue() - a.getValue());
		List<Object> l = new ArrayList<>();
		for (Map.Entry<Long, Integer> e : sorted)
		{
			l.add(obj("user", userJson(mPlayers.get(e.getKey())), "quiz_stats", obj("n_questions_correct", e.getValue())));
		}
		return obj("toplist", l);
	}

	// ------------------------------------------------------------------ written questions

	private Object categories()
	{
		Map<String, Object> cats = new LinkedHashMap<>();
		for (Question q : mQuestions)
		{
			cats.put(String.valueOf(q.catId), obj("cat_id", q.catId, "name", q.catName, "color", q.color));
		}
		return obj("categories", cats);
	}

	private Object writeQuestion(Player me, Map<String, String> p)
	{
		String[] need = {p.get("question"), p.get("correct"), p.get("wrong1"), p.get("wrong2"), p.get("wrong3")};
		for (String s : need)
		{
			if (s == null || s.trim().isEmpty())
			{
				return error("Write a question", "The question and all four answers are needed.");
			}
		}
		String catName = null;
		for (Question q : mQuestions)
		{
			catName = q.catId == parseInt(p.get("cat_id")) ? q.catName : catName;
		}
		if (catName == null)
		{
			return error("Write a question", "Choose a category.");
		}
		Written w = new Written();
		w.id = mNextWrittenId++;
		w.created = System.currentTimeMillis();
		w.author = me;
		w.catId = parseInt(p.get("cat_id"));
		w.catName = catName;
		w.text = p.get("question").trim();
		w.correct = p.get("correct").trim();
		w.w1 = p.get("wrong1").trim();
		w.w2 = p.get("wrong2").trim();
		w.w3 = p.get("wrong3").trim();
		w.image = p.get("image_data") != null;
		mWritten.put(w.id, w);
		return popup("Thank you", "Your question was sent. Other players will rate it.");
	}

	private Object reportQuestion(Player me, Map<String, String> p)
	{
		Map<String, Object> r = new LinkedHashMap<String, Object>(p);
		r.put("reporter", me.id);
		mReports.add(r);
		return popup("Thank you", "Your report was received.");
	}

	private List<Written> writtenBy(Player me)
	{
		List<Written> l = new ArrayList<>();
		for (Written w : mWritten.values())
		{
			if (w.author == me && !w.cancelled)
			{
				l.add(w);
			}
		}
		return l;
	}

	private static double stars(Written w)
	{
		double s = 0;
		for (int x : w.stars.values())
		{
			s += x;
		}
		return w.stars.isEmpty() ? 0 : s / w.stars.size();
	}

	/** unrated: fewer than 3 ratings; crowd: rated 3 stars or more on average; declined: below that. */
	private static String status(Written w)
	{
		return w.stars.size() < VOTES_TO_RATE ? "unrated" : stars(w) >= 3 ? "crowd" : "declined";
	}

	private int approvedCount(Player u)
	{
		int n = 0;
		for (Written w : writtenBy(u))
		{
			n += status(w).equals("crowd") ? 1 : 0;
		}
		return n;
	}

	private Map<String, Object> writtenJson(Written w)
	{
		return obj("q_id", w.id, "cat_id", w.catId, "cat_name", w.catName, "question", w.text, "correct", w.correct,
				"wrong1", w.w1, "wrong2", w.w2, "wrong3", w.w3, "n_reviewers", w.stars.size(),
				"crowd_approved", status(w).equals("crowd"), "editor_approved", false,
				"progress", Math.min(1.0, (double) w.stars.size() / VOTES_TO_RATE), "stars", stars(w),
				"complaints", new ArrayList<>(w.complaints.values()));
	}

	private Object myWritten(Player me, String which, String page)
	{
		List<Object> all = new ArrayList<>();
		for (Written w : writtenBy(me))
		{
			if (status(w).equals(which))
			{
				all.add(writtenJson(w));
			}
		}
		int from = Math.max(0, parseInt(page) - 1) * PAGE_SIZE;
		return obj("questions", new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + PAGE_SIZE, all.size()))));
	}

	private Object questionsToRate(Player me)
	{
		List<Object> l = new ArrayList<>();
		for (Written w : mWritten.values())
		{
			if (w.author != me && !w.cancelled && status(w).equals("unrated") && !w.stars.containsKey(me.id))
			{
				l.add(writtenJson(w));
			}
		}
		return obj("questions", l);
	}

	private Object vote(Player me, Map<String, String> p)
	{
		Written w = mWritten.get(parseLong(p.get("q_id")));
		int stars = parseInt(p.get("stars"));
		if (w == null || w.cancelled || w.author == me || stars < 1 || stars > 5)
		{
			return error("Rate", "That question can't be rated.");
		}
		w.stars.put(me.id, stars);
		w.complaints.put(me.id, p.get("complaints"));
		return obj("t", true);
	}

	private Object cancelWritten(Player me, String id)
	{
		Written w = mWritten.get(parseLong(id));
		if (w == null || w.author != me || !status(w).equals("unrated"))
		{
			return error("Cancel", "That question can't be cancelled.");
		}
		w.cancelled = true;
		return obj("t", true);
	}

	// ------------------------------------------------------------------ small helpers

	private static String emptyToNull(String s)
	{
		return s == null || s.trim().isEmpty() || s.equals("null") ? null : s.trim();
	}

	private static long parseLong(String s)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (RuntimeException e)
		{
			return Long.MIN_VALUE;
		}
	}

	private static int parseInt(String s)
	{
		long v = parseLong(s);
		return v < Integer.MIN_VALUE || v > Integer.MAX_VALUE ? -1 : (int) v;
	}

	private static String format(String pattern, long millis)
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	private static String iso(long millis)
	{
		return format("yyyy-MM-dd'T'HH:mm:ss'Z'", millis);
	}

	static Map<String, Object> obj(Object... kv)
	{
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
		{
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static List<Object> list(Object... items)
	{
		return new ArrayList<>(Arrays.asList(items));
	}

	@SuppressWarnings("unchecked")
	private static List<Object> asList(Object o)
	{
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	// ------------------------------------------------------------------ JSON

	static String json(Object o)
	{
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o)
	{
		if (o == null)
		{
			sb.append("null");
		}
		else if (o instanceof Map)
		{
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
			{
				sb.append(first ? "" : ",");
				first = false;
				write(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		}
		else if (o instanceof List)
		{
			sb.append('[');
			boolean first = true;
			for (Object x : (List<?>) o)
			{
				sb.append(first ? "" : ",");
				first = false;
				write(sb, x);
			}
			sb.append(']');
		}
		else if (o instanceof Number || o instanceof Boolean)
		{
			sb.append(o);
		}
		else
		{
			sb.append('"');
			for (char c : o.toString().toCharArray())
			{
				if (c == '"' || c == '\\')
				{
					sb.append('\\').append(c);
				}
				else if (c < 0x20)
				{
					sb.append(String.format("\\u%04x", (int) c));
				}
				else
				{
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}

	/** Reads the JSON values the app sends inside form fields; null when the text isn't JSON. */
	static Object parseJson(String s)
	{
		if (s == null)
		{
			return null;
		}
		try
		{
			int[] pos = {0};
			Object v = value(s, pos);
			skip(s, pos);
			return pos[0] == s.length() ? v : null;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private static void skip(String s, int[] pos)
	{
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0])))
		{
			pos[0]++;
		}
	}

	private static Object value(String s, int[] pos)
	{
		skip(s, pos);
		char c = s.charAt(pos[0]);
		if (c == '{' || c == '[')
		{
			boolean isObj = c == '{';
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			pos[0]++;
			skip(s, pos);
			if (s.charAt(pos[0]) == (isObj ? '}' : ']'))
			{
				pos[0]++;
				return isObj ? m : l;
			}
			while (true)
			{
				if (isObj)
				{
					String k = (String) value(s, pos);
					skip(s, pos);
					if (s.charAt(pos[0]++) != ':')
					{
						throw new IllegalArgumentException();
					}
					m.put(k, value(s, pos));
				}
				else
				{
					l.add(value(s, pos));
				}
				skip(s, pos);
				char d = s.charAt(pos[0]++);
				if (d == (isObj ? '}' : ']'))
				{
					return isObj ? m : l;
				}
				if (d != ',')
				{
					throw new IllegalArgumentException();
				}
			}
		}
		if (c == '"')
		{
			StringBuilder sb = new StringBuilder();
			for (pos[0]++; s.charAt(pos[0]) != '"'; pos[0]++)
			{
				char x = s.charAt(pos[0]);
				if (x == '\\')
				{
					char e = s.charAt(++pos[0]);
					if (e == 'u')
					{
						sb.append((char) Integer.parseInt(s.substring(pos[0] + 1, pos[0] + 5), 16));
						pos[0] += 4;
					}
					else
					{
						sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
					}
				}
				else
				{
					sb.append(x);
				}
			}
			pos[0]++;
			return sb.toString();
		}
		int start = pos[0];
		while (pos[0] < s.length() && "+-0123456789.eEtruefalsn".indexOf(s.charAt(pos[0])) >= 0)
		{
			pos[0]++;
		}
		String t = s.substring(start, pos[0]);
		if (t.equals("true") || t.equals("false"))
		{
			return Boolean.valueOf(t);
		}
		if (t.equals("null"))
		{
			return null;
		}
		return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
	}
}
