package schoolserver;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One request to the stub server: the JSON "request" fields, uploaded parts, the session cookie. */
public class Req {
	public final State st;
	/** The "request" JSON (CMD and its fields); for the SSO and list URLs the query parameters. */
	public final JSONObject p;
	/** Uploaded file parts by form name ("Data"). */
	public final Map<String, List<Part>> parts;
	final List<String> cookieIds;
	/** Set by a handler (login) to send Set-Cookie: JSESSIONID=... with the reply. */
	String newSession;

	Req(State st, JSONObject p, Map<String, List<Part>> parts, List<String> cookieIds) {
		this.st = st;
		this.p = p;
		this.parts = parts;
		this.cookieIds = cookieIds;
	}

	/** The session the cookie names, validated or not; none -> the reply is {"ResultState":101}. */
	public State.Session session() {
		for (String id : cookieIds) {
			State.Session s = st.sessions.get(id);
			if (s != null)
				return s;
		}
		throw new NoSession();
	}

	/** The logged-in user; a session still waiting for its SMS code counts as none. */
	public JSONObject user() {
		State.Session s = session();
		if (s.needCode && !s.validated)
			throw new NoSession();
		return st.users.get(s.userId);
	}

	public long uid() {
		return user().optLong("UserId");
	}

	public String str(String key) {
		return p.isNull(key) ? "" : p.optString(key, "").trim();
	}

	public long lng(String key) {
		return p.optLong(key, 0);
	}

	public int num(String key, int def) {
		return p.optInt(key, def);
	}

	public boolean bool(String key, boolean def) {
		return p.optBoolean(key, def);
	}

	/** A comma list field ("notice,sms") as a set, with "classManage" standing for its two keys. */
	public Set<String> keys(String key) {
		Set<String> set = new LinkedHashSet<>();
		for (String k : str(key).split(",")) {
			k = k.trim();
			if (k.isEmpty())
				continue;
			set.add(k);
			if ("classManage".equals(k)) {
				set.add("classAttendance");
				set.add("classPerformance");
			}
		}
		return set;
	}

	public List<Part> files(String name) {
		List<Part> l = parts.get(name);
		return l == null ? Collections.<Part>emptyList() : l;
	}

	/** One page (PageIndex from 1, PageSize) of the list, with Count = the whole list's size. */
	public JSONObject page(List<JSONObject> all) throws JSONException {
		long size = Math.max(1, num("PageSize", 20));
		long index = Math.max(1, num("PageIndex", 1));
		JSONArray arr = new JSONArray();
		for (long i = (index - 1) * size; i < all.size() && i < index * size; i++)
			arr.put(all.get((int) i));
		return ok().put("Count", all.size()).put("List", arr);
	}

	public static JSONObject ok() {
		try {
			return new JSONObject().put("ResultState", 1);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reply of a write: ResultState 1 and Success. */
	public static JSONObject done(boolean success) throws JSONException {
		return ok().put("Success", success);
	}

	public static JSONObject done(boolean success, String msg) throws JSONException {
		return done(success).put("Msg", msg);
	}

	/** A part of a multipart/form-data body. */
	public static class Part {
		public final String name, filename, type;
		public final byte[] data;

		Part(String name, String filename, String type, byte[] data) {
			this.name = name;
			this.filename = filename;
			this.type = type;
			this.data = data;
		}

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/** No valid session: the server answers {"ResultState":101}. */
	public static class NoSession extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/** A refused request: the server answers ResultState 102 with Name = the message (the app shows it). */
	public static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public Fail(String msg) {
			super(msg);
		}
	}

	static Map<String, List<Part>> newParts() {
		return new LinkedHashMap<>();
	}
}
