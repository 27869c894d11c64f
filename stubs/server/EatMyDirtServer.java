// Stands in for the app's HTTP server (EatMyDirtAPI.DEFAULT_URL): its calls and JSON answers, data in memory, on 127.0.0.1.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start: java stubs/server/EatMyDirtServer.java PORT, or EatMyDirtServer.start(port) (0 = any free port).
 * A run scores max(1, round(race metres / 100 / its place)) when sent; a user's score is the sum of their runs'.
 */
public class EatMyDirtServer implements HttpHandler {
	static final double TOLERANCE = 15; // metres, the app's CHECKPOINT_TOLERANCE
	private static final Pattern SESSION = Pattern.compile("sessionid=([A-Za-z0-9]+)");

	static class User { int id, lastScore; String facebookId, name, device; }
	static class Race { int id, transport, distance; boolean active = true; User creator; String name, description;
		List<Map<String, Object>> checkpoints; Map<User, Integer> rates = new LinkedHashMap<User, Integer>(); }
	static class Run { int id, points; long millis; double topSpeed; Race race; User user; String time; List<Map<String, Object>> ghost; }
	static class Refused extends RuntimeException {
		final int status;
		Refused(int status, String message) { super(message); this.status = status; }
	}

	private final List<User> users = new ArrayList<User>();
	private final List<Race> races = new ArrayList<Race>();
	private final List<Run> runs = new ArrayList<Run>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final List<Map<String, String>> log = new ArrayList<Map<String, String>>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;

	public static EatMyDirtServer start(int port) throws IOException {
		EatMyDirtServer server = new EatMyDirtServer();
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/", server);
		server.http.start();
		return server;
	}

	public int getPort() { return http.getAddress().getPort(); }

	public String getUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

	public void stop() { http.stop(0); }

	/** The log/ entries received, each the posted form. */
	public synchronized List<Map<String, String>> getLog() { return new ArrayList<Map<String, String>>(log); }

	public static void main(String[] args) throws IOException {
		System.out.println("EatMyDirt server stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			body = answer(ex);
		} catch (Refused e) {
			status = e.status;
			body = write(map("detail", e.getMessage()));
		} catch (RuntimeException e) {
			status = 400;
			body = write(map("detail", "Bad request: " + e));
		}
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized String answer(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
		Map<String, String> form = method.equals("POST") ? form(ex) : null;
		User me = null;
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		for (String cookie : cookies == null ? new ArrayList<String>() : cookies) {
			Matcher m = SESSION.matcher(cookie);
			if (m.find())
				me = sessions.get(m.group(1));
		}
		switch (method + " " + p[0] + " " + p.length) {
		case "GET nearby 4":
			return nearby(map("lat", Double.valueOf(p[1]), "lon", Double.valueOf(p[2])), Double.parseDouble(p[3]));
		case "GET logintest 3":
			User known = byFacebookId(p[1]);
			return write(map("same_app_device_id", "" + (known != null && p[2].equals(known.device)),
					"facebook_id_exists", "" + (known != null), "user_id", known == null ? 0 : known.id));
		case "GET login 3":
			return login(ex, find(users, p[1], "user"), p[2]);
		case "GET globalleaderboard 1":
			Matcher n = Pattern.compile("nresults=(\\d+)").matcher("" + ex.getRequestURI().getQuery());
			return leaderboard(me, n.find() ? Integer.parseInt(n.group(1)) : 20);
		case "GET user 3":
			need(me);
			return userRaces(find(users, p[1], "user"), p[2]);
		case "GET race 2":
			need(me);
			return raceDetail(find(races, p[1], "race"));
		case "PUT race 3":
			need(me);
			Race race = find(races, p[1], "race");
			if (!p[2].equals("deactivate"))
				break;
			if (race.creator != me)
				throw new Refused(403, "Only the creator may deactivate a race");
			race.active = false;
			return write(map("id", race.id, "active", false));
		case "POST user 1":
			return register(param(form, "facebook_id"), param(form, "facebook_name"), param(form, "app_device_id"));
		case "POST race 1":
			return createRace(need(me), form);
		case "POST run 1":
			return addRun(need(me), find(races, form.get("race"), "race"), form);
		case "POST rate 1":
			User rater = need(me);
			Race rated = find(races, form.get("race"), "race");
			rated.rates.put(rater, Integer.valueOf(param(form, "value")));
			return write(map("rate_value", rateValue(rated), "rate_votes", rated.rates.size()));
		case "POST log 1":
			log.add(form);
			return write(map("logged", log.size()));
		}
		throw new Refused(404, "Not found");
	}

	private String nearby(Map<String, Object> here, double radius) {
		List<Object> found = new ArrayList<Object>();
		for (Race race : races)
			if (race.active && metres(here, race.checkpoints.get(0)) <= radius)
				found.add(raceJson(race));
		return write(map("races_result", found));
	}

	private String login(HttpExchange ex, User user, String device) {
		if (!device.equals(user.device))
			throw new Refused(403, "This user is not registered on this device");
		String token = new BigInteger(130, random).toString(32);
		sessions.put(token, user);
		ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + token + "; Path=/");
		int score = score(user), points = score - user.lastScore;
		user.lastScore = score;
		String message = "Welcome, " + user.name + "!" + (points > 0 ? " You won " + points + " points since your last login." : "");
		return write(map("message", message, "points", points, "score", score));
	}

	private String leaderboard(User me, int count) {
		final Map<User, Integer> scores = new HashMap<User, Integer>();
		for (User user : users)
			scores.put(user, score(user));
		List<User> ranked = new ArrayList<User>(users);
		Collections.sort(ranked, new Comparator<User>() {
			@Override
			public int compare(User a, User b) { return scores.get(b) - scores.get(a); }
		});
		List<Object> top = new ArrayList<Object>();
		for (User user : ranked.subList(0, Math.min(count, ranked.size())))
			top.add(person(user, "score", scores.get(user)));
		Map<String, Object> answer = map("races users", top);
		if (me != null) {
			answer.put("position", ranked.indexOf(me) + 1);
			answer.put("score", scores.get(me));
		}
		return write(answer);
	}

	private String userRaces(User user, String what) {
		List<Object> list = new ArrayList<Object>();
		if (what.equals("racescreated")) {
			for (Race race : races)
				if (race.creator == user)
					list.add(raceJson(race));
			return write(map("races_result", list, "user", person(user, "score", score(user))));
		}
		if (!what.equals("racesrun"))
			throw new Refused(404, "Not found");
		List<Object> positions = new ArrayList<Object>(), origins = new ArrayList<Object>();
		for (Run run : runs)
			if (run.user == user) {
				Race race = run.race;
				list.add(map("id", run.id, "time", run.time, "top_speed", run.topSpeed,
						"race", map("id", race.id, "name", race.name, "description", race.description, "best_distance", race.distance,
								"rate_value", rateValue(race), "rate_votes", race.rates.size(), "transport", race.transport, "active", race.active,
								"races_user", person(race.creator, "myraces_newrunners", runners(race) - 1)),
						"races_user", person(user, null, null)));
				positions.add(position(run));
				origins.add(race.checkpoints.get(0));
			}
		return write(map("runs", list, "positions", positions, "origin", origins));
	}

	private String raceDetail(Race race) {
		List<Run> ranked = runsOf(race);
		List<Object> list = new ArrayList<Object>(), ghost = new ArrayList<Object>();
		for (Run run : ranked)
			list.add(map("id", run.id, "time", run.time, "top_speed", run.topSpeed,
					"races_user_id", run.user.id, "facebook_name", run.user.name, "facebook_id", run.user.facebookId));
		for (Map<String, Object> g : ranked.get(0).ghost) // every race has its creator's run
			ghost.add(map("lat", g.get("lat"), "lon", g.get("lon"), "speed", g.get("speed"), "heading", g.get("heading"), "time", g.get("time")));
		return write(map("runs", list, "ghost", ghost, "checkpoints", race.checkpoints,
				"rate_value", Math.round(rateValue(race)), "runs_num_distinct_users", runners(race)));
	}

	private String register(String facebookId, String name, String device) {
		User user = byFacebookId(facebookId);
		if (user == null) {
			user = new User();
			user.id = users.size() + 1;
			user.facebookId = facebookId;
			users.add(user);
		}
		user.name = name;
		user.device = device;
		return write(map("races_user", user.id));
	}

	private String createRace(User me, Map<String, String> form) {
		Race race = new Race();
		race.creator = me;
		race.name = param(form, "name");
		race.description = param(form, "description");
		race.transport = Integer.parseInt(param(form, "transport"));
		race.checkpoints = points(param(form, "checkpoints"));
		double distance = 0;
		for (int i = 1; i < race.checkpoints.size(); i++)
			distance += metres(race.checkpoints.get(i - 1), race.checkpoints.get(i));
		race.distance = (int) Math.round(distance);
		Run run = newRun(me, race, form);
		if (run == null)
			return write(map("error_code", "8"));
		race.id = races.size() + 1;
		races.add(race);
		save(run);
		return write(map("race_id", race.id, "position", position(run), "run_score", run.points));
	}

	private String addRun(User me, Race race, Map<String, String> form) {
		Run run = newRun(me, race, form);
		if (run == null)
			return write(map("error_code", "1"));
		save(run);
		return write(map("position", position(run), "run_score", run.points));
	}

	/** The run the form describes, or null when its ghost misses the race's checkpoints. */
	private Run newRun(User me, Race race, Map<String, String> form) {
		List<Map<String, Object>> ghost = points(param(form, "ghost_geometry"));
		int passed = 0;
		for (Map<String, Object> point : ghost)
			while (passed < race.checkpoints.size() && metres(point, race.checkpoints.get(passed)) <= TOLERANCE)
				passed++;
		if (race.checkpoints.isEmpty() || passed < race.checkpoints.size())
			return null;
		Run run = new Run();
		run.user = me;
		run.race = race;
		run.ghost = ghost;
		run.time = (String) ghost.get(ghost.size() - 1).get("time");
		String[] t = run.time.split("[:.]");
		run.millis = ((Long.parseLong(t[0]) * 60 + Long.parseLong(t[1])) * 60 + Long.parseLong(t[2])) * 1000 + (t.length > 3 ? Long.parseLong(t[3]) : 0);
		run.topSpeed = Double.parseDouble(param(form, "top_speed"));
		return run;
	}

	private void save(Run run) {
		run.id = runs.size() + 1;
		runs.add(run);
		run.points = (int) Math.max(1, Math.round(run.race.distance / 100.0 / position(run)));
	}

	private List<Run> runsOf(Race race) {
		List<Run> list = new ArrayList<Run>();
		for (Run run : runs)
			if (run.race == race)
				list.add(run);
		Collections.sort(list, new Comparator<Run>() {
			@Override
			public int compare(Run a, Run b) { return Long.compare(a.millis, b.millis); }
		});
		return list;
	}

	private int position(Run run) { return runsOf(run.race).indexOf(run) + 1; }

	private int runners(Race race) {
		HashSet<User> seen = new HashSet<User>();
		for (Run run : runsOf(race))
			seen.add(run.user);
		return seen.size();
	}

	private int score(User user) {
		int score = 0;
		for (Run run : runs)
			if (run.user == user)
				score += run.points;
		return score;
	}

	private static double rateValue(Race race) {
		double sum = 0;
		for (int value : race.rates.values())
			sum += value;
		return race.rates.isEmpty() ? 0 : sum / race.rates.size();
	}

	private Map<String, Object> raceJson(Race race) {
		return map("id", race.id, "user_id", race.creator.id, "facebook_id", race.creator.facebookId, "facebook_name", race.creator.name,
				"name", race.name, "description", race.description, "transport", race.transport, "distance", race.distance,
				"active", race.active, "rate_value", rateValue(race), "rate_votes", race.rates.size(),
				"runs_distinct_users", runners(race), "origin", Collections.singletonList(race.checkpoints.get(0)));
	}

	private static Map<String, Object> person(User user, String key, Object value) {
		Map<String, Object> m = map("id", user.id, "facebook_id", user.facebookId, "facebook_name", user.name);
		if (key != null)
			m.put(key, value);
		return m;
	}

	private User byFacebookId(String facebookId) {
		for (User user : users)
			if (user.facebookId.equals(facebookId))
				return user;
		return null;
	}

	private static User need(User me) {
		if (me == null)
			throw new Refused(403, "Authentication credentials were not provided.");
		return me;
	}

	private static <T> T find(List<T> list, String id, String what) {
		int n = Integer.parseInt(id);
		if (n < 1 || n > list.size())
			throw new Refused(404, "No such " + what);
		return list.get(n - 1);
	}

	private static String param(Map<String, String> form, String key) {
		if (form.get(key) == null)
			throw new Refused(400, "Missing " + key);
		return form.get(key);
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1").split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0)
				form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return form;
	}

	/** UTF-8 if the bytes are UTF-8, else ISO-8859-1 (what the app's HttpClient form sends). */
	private static String decode(String text) throws IOException {
		byte[] bytes = URLDecoder.decode(text, "ISO-8859-1").getBytes("ISO-8859-1");
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, "ISO-8859-1");
		}
	}

	static double metres(Map<String, Object> a, Map<String, Object> b) {
		double lat1 = Math.toRadians(num(a, "lat")), lat2 = Math.toRadians(num(b, "lat"));
		double dLon = Math.toRadians(num(b, "lon") - num(a, "lon"));
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static double num(Map<String, Object> m, String key) { return ((Number) m.get(key)).doubleValue(); }

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	/** One line of JSON, ASCII only. */
	static String write(Object o) {
		StringBuilder sb = new StringBuilder();
		write(o, sb);
		return sb.toString();
	}

	private static void write(Object o, StringBuilder sb) {
		if (o instanceof Map || o instanceof List) {
			boolean isMap = o instanceof Map;
			sb.append(isMap ? '{' : '[');
			for (Object item : isMap ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
				if (sb.charAt(sb.length() - 1) != (isMap ? '{' : '['))
					sb.append(',');
				if (isMap) {
					write(((Map.Entry<?, ?>) item).getKey(), sb);
					sb.append(':');
					item = ((Map.Entry<?, ?>) item).getValue();
				}
				write(item, sb);
			}
			sb.append(isMap ? '}' : ']');
		} else if (o instanceof String) {
			sb.append('"');
			for (char c : ((String) o).toCharArray())
				sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' || c > '~' ? String.format("\\u%04x", (int) c) : "" + c);
			sb.append('"');
		} else
			sb.append(o);
	}

	/** The app's checkpoints and ghost_geometry: arrays of flat objects. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> points(String json) {
		return (List<Map<String, Object>>) new Json(json).value();
	}

	private static class Json {
		private final String s;
		private int i;

		Json(String s) { this.s = s; }

		Object value() {
			char c = next();
			if (c == '{' || c == '[') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				List<Object> l = new ArrayList<Object>();
				char close = c == '{' ? '}' : ']';
				i++;
				if (next() == close)
					i++;
				else
					do {
						if (c == '[')
							l.add(value());
						else {
							String key = (String) value();
							if (next() != ':')
								throw new IllegalArgumentException("JSON: ':' expected at " + i);
							i++;
							m.put(key, value());
						}
					} while (more(close));
				return c == '{' ? m : l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				i++;
				for (char ch; (ch = s.charAt(i++)) != '"';) {
					if (ch == '\\') {
						ch = s.charAt(i++);
						ch = ch == 'u' ? (char) Integer.parseInt(s.substring(i, i += 4), 16) : ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch;
					}
					b.append(ch);
				}
				return b.toString();
			}
			int start = i;
			while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "+-.".indexOf(s.charAt(i)) >= 0))
				i++;
			String word = s.substring(start, i);
			return word.equals("true") || word.equals("false") ? (Object) Boolean.valueOf(word) : word.equals("null") ? null : Double.valueOf(word);
		}

		private char next() {
			while (Character.isWhitespace(s.charAt(i)))
				i++;
			return s.charAt(i);
		}

		private boolean more(char close) {
			char c = next();
			i++;
			if (c != ',' && c != close)
				throw new IllegalArgumentException("JSON: ',' or '" + close + "' expected at " + i);
			return c == ',';
		}
	}
}
