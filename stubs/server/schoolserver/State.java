package schoolserver;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's data, in memory: read once from the seed file, then changed by the commands.
 * Records are the seed's JSON objects (users, classes, courses, menu items ...), changed in place.
 * Tests read and change these fields directly (lock on this object while the server runs).
 */
public class State {
	/** The server's own address, "http://127.0.0.1:PORT/"; "{base}" in seed texts stands for it. */
	public final String base;
	public final JSONObject seed;
	public final JSONObject school;
	public final Map<Long, JSONObject> users = new LinkedHashMap<>();
	public final Map<Long, JSONObject> classes = new LinkedHashMap<>();
	public final List<JSONObject> courses = new ArrayList<>();
	public final List<JSONObject> platforms = new ArrayList<>();
	public final List<JSONObject> menu = new ArrayList<>();
	public final List<JSONObject> ads = new ArrayList<>();
	/** Timeline messages (SysMsg), each with its receivers and who has read or deleted it. */
	public final List<Msg> messages = new ArrayList<>();
	public final Map<String, Session> sessions = new LinkedHashMap<>();
	/** Uploaded files (and the seed's "Files": name -> text, e.g. the client's install package) by name, served at {base}files/NAME. */
	public final Map<String, StoredFile> files = new HashMap<>();
	/** Image names -> colour "#RRGGBB": served at {base}files/NAME as a generated solid PNG. */
	public final Map<String, String> images = new HashMap<>();
	/** Short messages the server "sent" (validation codes, passwords): {Mobile, Content, Time}. */
	public final List<JSONObject> outbox = new ArrayList<>();
	public final List<JSONObject> feedback = new ArrayList<>();
	public final List<JSONObject> shares = new ArrayList<>();
	/** Tokens handed out by 10108/60201: token -> {UserId, AppKey ...}. */
	public final Map<String, JSONObject> tokens = new HashMap<>();
	/** Per user: menu AppId -> on the desktop (10402/10403); absent = the seed's IsDesktop. */
	public final Map<Long, Map<String, Boolean>> desktop = new HashMap<>();
	/** "UserId/IMEI" pairs that passed the SMS code check: no code is asked there again. */
	public final Set<String> validatedDevices = new HashSet<>();
	private long seq = 100000;
	private final SecureRandom random = new SecureRandom();

	public State(String seedText, String base) throws JSONException {
		this.base = base;
		seed = new JSONObject(seedText);
		school = seed.getJSONObject("School");
		for (JSONObject o : objects("Users"))
			users.put(o.getLong("UserId"), o);
		for (JSONObject o : objects("Classes"))
			classes.put(o.getLong("ClassId"), o);
		courses.addAll(objects("Courses"));
		platforms.addAll(objects("Platforms"));
		menu.addAll(objects("Menu"));
		ads.addAll(objects("Ads"));
		JSONObject fls = seed.optJSONObject("Files");
		if (fls != null)
			for (Iterator<String> it = fls.keys(); it.hasNext();) {
				String k = it.next();
				files.put(k, new StoredFile(k, k, Http.contentType(k), fls.getString(k).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
			}
		JSONObject img = seed.optJSONObject("Images");
		if (img != null)
			for (Iterator<String> it = img.keys(); it.hasNext();) {
				String k = it.next();
				images.put(k, img.getString(k));
			}
		for (JSONObject o : objects("Messages")) {
			Msg m = new Msg(o, ids(o.remove("To")));
			m.read.addAll(ids(o.remove("Read")));
			messages.add(m);
			seq = Math.max(seq, o.optLong("MessageId") + 1);
		}
	}

	/** The seed's array under key, as a list of objects (empty when absent). */
	public List<JSONObject> objects(String key) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = seed.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	public static List<Long> ids(Object arr) {
		List<Long> l = new ArrayList<>();
		if (arr instanceof JSONArray)
			for (int i = 0; i < ((JSONArray) arr).length(); i++)
				l.add(((JSONArray) arr).optLong(i));
		return l;
	}

	public synchronized long nextId() {
		return ++seq;
	}

	public String token() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	public String newCode() {
		return String.format("%06d", random.nextInt(1000000));
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** "{base}" replaced by this server's address. */
	public String expand(String s) {
		return s == null ? "" : s.replace("{base}", base);
	}

	/** A copy of a seed object with "{base}" expanded in its texts, without the listed keys. */
	public JSONObject expand(JSONObject o, String... drop) throws JSONException {
		JSONObject c = new JSONObject(expand(o.toString()));
		for (String k : drop)
			c.remove(k);
		return c;
	}

	/** URL of a file or image name; a full URL stays as it is. */
	public String fileUrl(String name) {
		if (name == null || name.isEmpty())
			return "";
		return name.startsWith("http") ? expand(name) : base + "files/" + name;
	}

	// ---------------------------------------------------------------- people and classes

	public JSONObject user(long id) {
		return users.get(id);
	}

	public JSONObject userByAccount(String account) {
		for (JSONObject u : users.values())
			if (account != null && account.equals(u.optString("Account")))
				return u;
		return null;
	}

	public static int type(JSONObject u) {
		return u.optInt("UserType");
	}

	public String face(JSONObject u) {
		return u == null ? "" : fileUrl(u.optString("Face"));
	}

	public List<JSONObject> childrenOf(JSONObject u) {
		List<JSONObject> l = new ArrayList<>();
		for (long id : ids(u.opt("ChildIds")))
			if (users.containsKey(id))
				l.add(users.get(id));
		return l;
	}

	/** Teacher: the classes taught; parent: the children's classes; student: the own class. */
	public List<JSONObject> classesOf(JSONObject u) {
		List<Long> ids = new ArrayList<>();
		if (type(u) == 40)
			ids.addAll(ids(u.opt("ClassIds")));
		else if (u.has("ClassId"))
			ids.add(u.optLong("ClassId"));
		for (JSONObject c : childrenOf(u))
			if (!ids.contains(c.optLong("ClassId")))
				ids.add(c.optLong("ClassId"));
		List<JSONObject> l = new ArrayList<>();
		for (long id : ids)
			if (classes.containsKey(id))
				l.add(classes.get(id));
		return l;
	}

	/** Teacher: the courses taught; others: the courses of their classes. */
	public List<JSONObject> coursesOf(JSONObject u) {
		Set<Long> cls = new HashSet<>();
		for (JSONObject c : classesOf(u))
			cls.add(c.optLong("ClassId"));
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject c : courses) {
			boolean mine = type(u) == 40 ? c.optLong("TeacherId") == u.optLong("UserId") : false;
			if (type(u) != 40)
				for (long id : ids(c.opt("ClassIds")))
					mine |= cls.contains(id);
			if (mine)
				l.add(c);
		}
		return l;
	}

	/** The users of a class: its students, their parents and its teachers. */
	public List<Long> membersOf(long classId) {
		List<Long> l = new ArrayList<>();
		for (JSONObject u : users.values()) {
			long id = u.optLong("UserId");
			if ((type(u) == 50 && u.optLong("ClassId") == classId) || ids(u.opt("ClassIds")).contains(classId))
				l.add(id);
			for (JSONObject c : childrenOf(u))
				if (c.optLong("ClassId") == classId && !l.contains(id))
					l.add(id);
		}
		return l;
	}

	public List<JSONObject> platformsOf(JSONObject u) {
		List<JSONObject> l = new ArrayList<>();
		JSONArray keys = u.optJSONArray("Platforms");
		for (JSONObject p : platforms)
			for (int i = 0; keys != null && i < keys.length(); i++)
				if (p.optString("Key").equals(keys.optString(i)))
					l.add(p);
		return l;
	}

	// ---------------------------------------------------------------- sessions

	public Session login(JSONObject u, String imei) {
		Session s = new Session(token(), u.optLong("UserId"), imei);
		sessions.put(s.id, s);
		return s;
	}

	/** The validation code of the account's newest session (for tests). */
	public String lastCode(String account) {
		JSONObject u = userByAccount(account);
		String code = null;
		for (Session s : sessions.values())
			if (u != null && s.userId == u.optLong("UserId") && s.code != null)
				code = s.code;
		return code;
	}

	/** Records a short message to a user's first mobile number. */
	public void sendSms(JSONObject u, String content) throws JSONException {
		outbox.add(new JSONObject().put("Mobile", u.optString("Mobile").split(",")[0]).put("Content", content)
				.put("Time", now()));
	}

	// ---------------------------------------------------------------- files

	public String saveFile(Req.Part part) {
		String ext = "";
		String fn = part.filename == null ? "" : part.filename;
		if (fn.lastIndexOf('.') >= 0)
			ext = fn.substring(fn.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "");
		String name = "up" + nextId() + ext;
		String type = part.type == null || part.type.startsWith("application/octet-stream") ? Http.contentType(fn) : part.type;
		files.put(name, new StoredFile(name, fn, type, part.data));
		return name;
	}

	// ---------------------------------------------------------------- messages

	/**
	 * Adds a timeline message (SysMsg fields: MsgKey, Title, Content, RelationId, AdderId ...) for the receivers;
	 * MessageId, AddTime and the adder's name are filled in when missing.
	 */
	public Msg addMessage(JSONObject d, Collection<Long> to) throws JSONException {
		if (!d.has("MessageId"))
			d.put("MessageId", String.valueOf(nextId()));
		if (!d.has("AddTime"))
			d.put("AddTime", now());
		for (String k : new String[] { "RelationId", "Title", "Content" })
			if (!d.has(k))
				d.put(k, "");
		JSONObject adder = users.get(d.optLong("AdderId"));
		if (adder != null && !d.has("AdderName"))
			d.put("AdderName", adder.optString("Name"));
		Msg m = new Msg(d, to);
		messages.add(m);
		return m;
	}

	/** The user's messages (not deleted, not scheduled for later unless his own), newest first; keys empty = every key. */
	public List<Msg> messagesOf(long uid, Set<String> keys) {
		List<Msg> l = new ArrayList<>();
		for (Msg m : messages)
			if (m.to.contains(uid) && !m.deleted.contains(uid) && (keys.isEmpty() || keys.contains(m.key()))
					&& !(m.d.optBoolean("IsTiming") && m.d.optString("SendTime").compareTo(now()) > 0
							&& !m.d.optString("AdderId").equals(String.valueOf(uid))))
				l.add(m);
		l.sort((a, b) -> {
			int c = b.d.optString("AddTime").compareTo(a.d.optString("AddTime"));
			return c != 0 ? c : Long.compare(b.d.optLong("MessageId"), a.d.optLong("MessageId"));
		});
		return l;
	}

	/** A message as the user sees it: IsNew / NotReadCount from the user's read mark, the adder's face. */
	public JSONObject view(Msg m, long uid) throws JSONException {
		JSONObject v = expand(m.d);
		boolean unread = !m.read.contains(uid);
		v.put("IsNew", unread).put("NotReadCount", unread ? 1 : 0);
		if (!v.has("UserFace"))
			v.put("UserFace", face(users.get(m.d.optLong("AdderId"))));
		return v;
	}

	public static class Msg {
		public final JSONObject d;
		public final Set<Long> to = new HashSet<>(), read = new HashSet<>(), deleted = new HashSet<>();

		Msg(JSONObject d, Collection<Long> to) {
			this.d = d;
			this.to.addAll(to);
		}

		public String key() {
			return d.optString("MsgKey");
		}

		public String id() {
			return d.optString("MessageId");
		}
	}

	public static class Session {
		public final String id, imei;
		public final long userId;
		/** The SMS validation code last sent for this session (10001/10020), checked by 10021. */
		public String code;
		public boolean needCode, validated;

		Session(String id, long userId, String imei) {
			this.id = id;
			this.userId = userId;
			this.imei = imei;
		}
	}

	public static class StoredFile {
		public final String name, originalName, type;
		public final byte[] data;

		StoredFile(String name, String originalName, String type, byte[] data) {
			this.name = name;
			this.originalName = originalName;
			this.type = type;
			this.data = data;
		}
	}
}
