package schoolserver;

import static schoolserver.Req.done;
import static schoolserver.Req.ok;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main panel and settings: 20006 user info, 20007/20011 profile, 10401 menu, 10402/10403 menu state, 10005 time,
 * 10023 ads, 10024 daily notice, 20801 feedback, 20806 share text, 21007 push switch, 110101 share record.
 */
class PanelCommands {

	static void register(SchoolServer s) {
		s.on("20006", r -> {
			long id = r.lng("UserId");
			JSONObject me = r.user(), u = id == 0 ? me : r.st.user(id);
			if (u == null)
				throw new Req.Fail("没有这个用户");
			return userInfo(r.st, u);
		});
		s.on("20007", r -> {
			long id = r.lng("UserId");
			JSONObject me = r.user(), u = id == 0 ? me : r.st.user(id);
			if (u == null)
				throw new Req.Fail("没有这个用户");
			return ok().put("UserId", u.optLong("UserId")).put("Name", u.optString("Name"))
					.put("Career", u.optString("Career")).put("Birthday", u.optString("Birthday"))
					.put("ComeFrom", u.optString("ComeFrom")).put("University", u.optString("University"))
					.put("Memo", u.optString("Memo")).put("Mobile", u.optString("Mobile")).put("Email", u.optString("Email"))
					.put("ImageUrl", r.st.face(u)).put("FileInfo", u.optString("FileInfo")).put("Sex", u.optInt("Sex"))
					.put("Sign", u.optString("Sign"));
		});
		s.on("20011", PanelCommands::updateProfile);
		s.on("10401", PanelCommands::menu);
		s.on("10402", r -> {
			Map<String, Boolean> m = r.st.desktop.computeIfAbsent(r.uid(), k -> new HashMap<>());
			for (String id : r.str("AppIds").split(","))
				if (!id.trim().isEmpty())
					m.put(id.trim(), r.num("Status", 1) == 1);
			return done(true);
		});
		s.on("10403", r -> {
			long uid = r.uid();
			if ("-1".equals(r.str("AppIds")) || r.str("AppIds").isEmpty())
				r.st.desktop.remove(uid);
			else if (r.st.desktop.containsKey(uid))
				for (String id : r.str("AppIds").split(","))
					r.st.desktop.get(uid).remove(id.trim());
			return done(true);
		});
		s.on("10005", r -> ok().put("Time", State.now()));
		s.on("10023", r -> {
			JSONArray list = new JSONArray();
			for (JSONObject ad : r.st.ads)
				if (r.str("Position").isEmpty() || r.str("Position").equals(ad.optString("Position")))
					list.put(r.st.expand(ad).put("AdImageUrl", r.st.fileUrl(ad.optString("AdImageUrl"))));
			return ok().put("AdImageList", list);
		});
		s.on("10024", r -> {
			JSONObject u = r.user(), n = r.st.seed.optJSONObject("DailyNotice");
			if (n == null || !inRoles(n, u))
				return ok().put("IsAlert", false);
			JSONObject reply = ok().put("IsAlert", n.optBoolean("IsAlert")).put("Msg", n.optString("Msg"));
			return n.optString("ShowUrl").isEmpty() ? reply : reply.put("ShowUrl", r.st.expand(n.optString("ShowUrl")));
		});
		s.on("20801", r -> {
			if (r.str("Content").isEmpty())
				return done(false, "内容不能为空");
			r.st.feedback.add(new JSONObject().put("UserId", r.uid()).put("Content", r.str("Content")).put("Time", State.now()));
			return done(true);
		});
		s.on("20806", r -> r.st.expand(r.st.seed.getJSONObject("Share")).put("ResultState", 1));
		s.on("21007", r -> {
			r.user().put("IsAcceptPushMsg", r.bool("Flag", true));
			return done(true);
		});
		s.on("110101", r -> {
			r.st.shares.add(new JSONObject().put("UserId", r.uid()).put("IMEI", r.str("IMEI"))
					.put("DefinitionNo", r.str("DefinitionNo")).put("Time", State.now()));
			return done(true);
		});
	}

	static boolean inRoles(JSONObject item, JSONObject u) {
		return !item.has("Roles") || State.ids(item.opt("Roles")).contains((long) State.type(u));
	}

	/** 20006: the user, the children, the classes and the courses. */
	static JSONObject userInfo(State st, JSONObject u) throws JSONException {
		long uid = u.optLong("UserId");
		int type = State.type(u);
		JSONArray children = new JSONArray(), classList = new JSONArray(), courseList = new JSONArray();
		for (JSONObject c : st.childrenOf(u)) {
			JSONObject cls = st.classes.get(c.optLong("ClassId"));
			children.put(new JSONObject().put("UserId", c.optLong("UserId")).put("Name", c.optString("Name"))
					.put("ClassId", c.optLong("ClassId")).put("ClassName", cls == null ? "" : cls.optString("Name"))
					.put("ImageUrl", st.face(c)));
		}
		for (JSONObject c : st.classesOf(u))
			classList.put(new JSONObject().put("SchoolId", st.school.optLong("SchoolId"))
					.put("SchoolName", st.school.optString("Name")).put("ClassId", c.optLong("ClassId"))
					.put("Name", c.optString("Name")).put("IsClassHeader", type == 40 && c.optLong("HeadTeacherId") == uid)
					.put("SchoolType", st.school.optString("SchoolType")));
		for (JSONObject c : st.coursesOf(u)) {
			StringBuilder ids = new StringBuilder();
			for (long id : State.ids(c.opt("ClassIds")))
				ids.append(ids.length() > 0 ? "," : "").append(id);
			courseList.put(new JSONObject().put("CourseId", c.optLong("CourseId")).put("Name", c.optString("Name"))
					.put("ClassIds", ids.toString()));
		}
		JSONObject powers = u.optJSONObject("Powers");
		if (powers == null)
			powers = new JSONObject().put("SmsSign", type == 40).put("EditMobile", true).put("SchoolNotice", false);
		return ok().put("UserId", uid).put("Name", u.optString("Name")).put("UserFace", st.face(u))
				.put("Mobiles", u.optString("Mobile")).put("Sign", u.optString("Sign")).put("UserTitle", u.optString("Title"))
				.put("UserType", type).put("IsAcceptPushMsg", u.optBoolean("IsAcceptPushMsg", true))
				.put("Children", children).put("ClassList", classList).put("CourseList", courseList).put("Powers", powers);
	}

	/** 20011: profile fields and the photo (Data part) of the logged-in user. */
	static JSONObject updateProfile(Req r) throws JSONException {
		JSONObject u = r.user();
		for (String k : new String[] { "Email", "Birthday", "Sign" })
			if (r.p.has(k))
				u.put(k, r.str(k));
		if (r.p.has("Sex"))
			u.put("Sex", r.num("Sex", 0));
		if (r.p.has("Telephone")) {
			List<String> phones = new ArrayList<>();
			for (String t : r.str("Telephone").split(","))
				if (!t.trim().isEmpty() && !"null".equals(t.trim()))
					phones.add(t.trim());
			u.put("Mobile", String.join(",", phones));
		}
		for (Req.Part part : r.files("Data"))
			u.put("Face", r.st.saveFile(part));
		return done(true).put("ImageUrl", r.st.face(u));
	}

	/**
	 * 10401: the menu items of the user's role. IsDesktop is the item's default place (the app shows every item
	 * it gets, keeps the user's own arrangement itself, and goes back to IsDesktop on 默认); the user's choices
	 * (10402) are kept in State.desktop, and 10403 clears them.
	 */
	static JSONObject menu(Req r) throws JSONException {
		JSONObject u = r.user();
		JSONArray list = new JSONArray();
		for (JSONObject item : r.st.menu)
			if (inRoles(item, u)) {
				JSONObject m = r.st.expand(item, "Roles");
				m.put("IsDesktop", item.optBoolean("IsDesktop", true));
				list.put(m);
			}
		return ok().put("List", list);
	}
}
